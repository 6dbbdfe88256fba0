/*
 * Holds the update list that AdmobUtil.connect parses from downloaded or stored JSON with Gson.
 * Gson fills the private fields by their names, so each field name has to match its JSON key as
 * spelled, "moveingName" included. Each Data entry describes one package. connect uses the entry
 * whose packageName equals the running app's and reads its versionCode, moveingName and
 * translateUrl; toString only feeds the log.
 */
package com.simple.apps.recorder.screen.util;

import java.util.ArrayList;
import java.util.Locale;

class AdmobList {
    /**
     * Filled from the JSON key "list"; if that key is missing it stays null, and connect's loop
     * over it then ends in connect's outer catch.
     */
    private ArrayList<Data> list;

    public ArrayList<Data> getDataList() {
        return list;
    }

    public void setDataList(ArrayList<Data> list) {
        this.list = list;
    }
    
    class Data {
        private String packageName;
        private String moveingName;
        private String versionCode;
        private String downloadApi;
        private String downloadPkg;
        private String translateUrl;

        @Override
        public String toString() {
            return  String.format(Locale.US, "packageName : %s,\nmoveingName : %s,\nversionCode : %s,\n" +
                    "downloadApi : %s,\ndownloadPkg : %s,\ntranslateUrl : %s",
                    packageName, moveingName, versionCode, downloadApi, downloadPkg, translateUrl);
        }
        
        public String getDownloadApi() {
            return downloadApi;
        }

        public String getDownloadPkg() {
            return downloadPkg;
        }

        public String getMoveingName() {
            return moveingName;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getTranslateUrl() {
            return translateUrl;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public void setDownloadApi(String downloadApi) {
            this.downloadApi = downloadApi;
        }

        public void setDownloadPkg(String downloadPkg) {
            this.downloadPkg = downloadPkg;
        }

        public void setMoveingName(String moveingName) {
            this.moveingName = moveingName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setTranslateUrl(String translateUrl) {
            this.translateUrl = translateUrl;
        }

        public void setVersionCode(String versionCode) {
            this.versionCode = versionCode;
        }
    }
}
