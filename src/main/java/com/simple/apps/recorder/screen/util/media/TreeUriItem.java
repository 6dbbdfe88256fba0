/*
 * Plain value pair of a directory path and a tree uri, both kept as strings. Equality, hashing and
 * toString are built from the two fields. Both start null and change only through the setters.
 */
package com.simple.apps.recorder.screen.util.media;

import androidx.annotation.NonNull;

public class TreeUriItem {
    private String dirPath;
    private String treeUri;

    protected boolean canEqual(Object other) {
        return other instanceof TreeUriItem;
    }

    /**
     * Two items are equal when both fields match, with two nulls counting as equal; canEqual lets
     * a subclass refuse the match.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof TreeUriItem)) return false;
        final TreeUriItem other = (TreeUriItem) o;
        if (!other.canEqual(this)) return false;
        final Object this$dirPath = this.getDirPath();
        final Object other$dirPath = other.getDirPath();
        if (this$dirPath == null ? other$dirPath != null : !this$dirPath.equals(other$dirPath))
            return false;
        final Object this$treeUri = this.getTreeUri();
        final Object other$treeUri = other.getTreeUri();
        if (this$treeUri == null ? other$treeUri != null : !this$treeUri.equals(other$treeUri))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // With both fields null the result is (1 * 59 + 43) * 59 + 43 = 6061. Changing either
        // field through a setter changes the hash, so avoid that while the item is a hash key.
        final int PRIME = 59;
        int result = 1;
        final Object $dirPath = this.getDirPath();
        result = result * PRIME + ($dirPath == null ? 43 : $dirPath.hashCode());
        final Object $treeUri = this.getTreeUri();
        result = result * PRIME + ($treeUri == null ? 43 : $treeUri.hashCode());
        return result;
    }

    @NonNull
    @Override
    public String toString() {
        // Prints both fields, with null shown as "null".
        return "TreeUriItem(dirPath=" + this.getDirPath() + ", treeUri=" + this.getTreeUri() + ")";
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getTreeUri() {
        return treeUri;
    }

    public void setDirPath(String dirPath) {
        this.dirPath = dirPath;
    }

    public void setTreeUri(String treeUri) {
        this.treeUri = treeUri;
    }
}
