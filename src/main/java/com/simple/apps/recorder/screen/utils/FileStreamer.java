/*
 * Static helpers for reading, writing and deleting files and for finding the save folder and its
 * free space. Writes go through MakeDir so that a missing parent folder is created first, and the
 * two-argument WriteFile deletes any old file before it writes. Errors are caught inside each
 * method and come back as false, null or -1 rather than being thrown.
 */
package com.simple.apps.recorder.screen.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.simple.apps.recorder.screen.activity.PreferencesActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileStreamer {
	/**
	 * Returned by getAvailableExternalMemorySize when external storage is not mounted.
	 */
	private static final int ERROR = -1;

	
	/**
	 * Candidate external card mount points, with the primary external storage directory always as
	 * the last entry.
	 */
	@SuppressLint("SdCardPath") public static final String[] extPath = {"/mnt/sdcard/external SD", "/mnt/sdcard/external_sd", "/mnt/sdcard-ext", 
			"/mnt/sdcard/_ExternalSD", "/mnt/external1", "/mnt/extSdCard",
			"/mnt/external_sd", "/mnt/ext_card", 
			"/storage/external_SD", "/storage/sdcard1", Environment.getExternalStorageDirectory().getAbsolutePath()};
	
	public static boolean externalMemoryAvailable() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Get available storage in bytes
	 * 
	 * @return available size in bytes
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public static long getAvailableExternalMemorySize(SharedPreferences prefs) {
		if (externalMemoryAvailable()) {			
			// Free space is measured on the folder that holds the preference path, not on the path
			// itself.
			String path = PreferencesActivity.MyPreferenceFragment.getNewPath(prefs);
			File file = new File(path);
			file = file.getParentFile();
			StatFs stat = new StatFs(file.getPath());
			long blockSize, availableBlocks;
			availableBlocks = stat.getAvailableBlocks();
			blockSize = stat.getBlockSize();
			// The int getters always run first; when this check is true, the long getters replace
			// their values, so the product is computed in long either way.
			if (CommonUtils.hasJellyBeanMr2()) {
				availableBlocks = stat.getAvailableBlocksLong();
				blockSize = stat.getBlockSizeLong();
			}
			return availableBlocks * blockSize;
		} else {
			return ERROR;
		}
	}
	
	private String getExtDir() {
		String result;
		if (externalMemoryAvailable()) {
			result = Environment.getExternalStorageDirectory().getPath();
		} else {
			result = "";	
		}
		return result;
	}
	
	public static boolean WriteFile(String i_path, byte[] i_buffer){
		// Deleting first means the write starts a fresh file instead of appending to old data.
		DeleteFile(i_path);
		return WriteFile(i_path, i_buffer, false);
	}
	
	// Returns false when the file could not be opened or written.
	public static boolean WriteFile(String i_path, byte[] i_buffer, boolean i_bAppend){		
		MakeDir(i_path);
		try (FileOutputStream outStream = new FileOutputStream(i_path, i_bAppend)) {
			outStream.write(i_buffer);
			return true;
		} catch (Exception e) {		
		}	
		return false;
	}

	public static void MakeDir(String i_path){
		try {
			// A path with no "/" makes substring throw; the catch swallows it and no folder is
			// made.
			String dir = i_path.substring(0, i_path.lastIndexOf("/"));		
			File dirFile = new File(dir);
			if (!dirFile.isDirectory()) 
				dirFile.mkdirs();
		} catch (Exception e) {		
		}		
	}

	public static byte[] ReadFile(String i_path){
		return ReadFile(i_path, 0, 0);
	}

	
	public static byte[] ReadFile(String i_path, int i_offset, int i_len){
		byte[] buffer = null;
		
		// FileLength gives -1 for a missing path, so a missing or empty file skips the read and
		// null is returned.
		int len = (int) FileLength(i_path);
		
		if (len > 0){
			try (FileInputStream inputStream = new FileInputStream(i_path)) {
				// Clamping keeps the window inside the file: with len 10, offset 8 and i_len 5,
				// the end would be 13, so offset moves to 5 and the last 5 bytes are read; i_len 0
				// means read from offset to the end.
				if (i_offset < 0) i_offset = 0;			
				if (i_len <= 0) i_len = len - i_offset;
				if (i_len > len) i_len = len;
				if ((i_offset + i_len) > len) i_offset = len - i_len;
				
				byte[] head = null;
				// The head bytes are read only to move the stream to the offset and are then
				// dropped.
				if (i_offset > 0) 
					head = new byte[i_offset];
				
				byte[] data = new byte[i_len];
				
				if (head != null) inputStream.read(head, 0, i_offset);
				inputStream.read(data, 0, i_len);
				
				buffer = data;
			} catch (Exception e) {			
			}
		}			
		return buffer;
	}
	private static long FileLength(String str_file){
		long len = -1;
		File file = new File(str_file);
		if (file.exists() && file.isFile())
			len = file.length();
			
		return len;
	}
	public static void DeleteAll(String str_dir){
		File file = new File(str_dir);
		if (file.exists() && file.isDirectory()){
			File[] tempList = file.listFiles();				
			// Only direct entries are deleted; File.delete fails on a non-empty subfolder, so such
			// folders stay.
			for (int i=0; i<tempList.length; i++) tempList[i].delete();
		}
	}
	public static void DeleteFile(String str_file){
		File file = new File(str_file);
		if (file.exists() && file.isFile())
			file.delete();		
	}	
	public static boolean exists(String str_file){
		File file = new File(str_file);
		if (file.exists() && file.isFile())
			return true;
		else
			return false;
	}	
	public static String getExtPath(SharedPreferences prefs){
		// Without a saved "path" preference, a SimpleApps folder under external storage is used
		// instead.
		String ret = prefs.getString("path", null);
		if (ret==null)
			ret = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SimpleApps";
		File path = new File(ret);
		// The path is returned even if mkdirs fails or the folder already exists.
		path.mkdirs();
		return ret;
	}
}
