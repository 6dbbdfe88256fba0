/*
 * Holds the metadata of one media entry and moves it between components as a Parcelable. That
 * metadata covers ids, content and thumbnail URIs, file paths, size, dimensions, duration and
 * flags. The parcel constructor and writeToParcel must visit fields in the same order, since a
 * parcel carries no field names. Static helpers accept a null item and derive a string or a
 * validity flag from whichever of the content uri and file path is present. They fall back to
 * FileUtil and MediaStoreUtil for extension lookup and unreadable paths. Equality and hashing
 * cover every field, including the mutable selection flag.
 */
package com.simple.apps.recorder.screen.util.media;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.simple.apps.recorder.screen.util.FileUtil;

import java.io.File;

public class MediaStoreItem implements Parcelable {
    /**
     * Defaults to the primary external volume name on API level Q and later, and to the generic
     * external volume on older releases. The parcel constructor overwrites it with the value that
     * was sent, so a received item keeps the sender's choice.
     */
    private String volumeName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.VOLUME_EXTERNAL_PRIMARY : MediaStore.VOLUME_EXTERNAL;
    /**
     * 标识
     */
    private int index;
    /**
     * 唯一id
     */
    private long id;
    /**
     * 相对路径
     */
    private String relativePath;
    /**
     * 展示名称（应包含扩展名）
     */
    private String displayName;
    /**
     * content uri
     */
    private Uri uri;
    /**
     * file path
     */
    private String filePath;

    /**
     * Carried through parcels, equals, hashCode and toString like the other path fields; this
     * class reads or sets it only through its accessors.
     */
    private String tempPath;
    /**
     * mime type
     */
    private String mimeType;
    /**
     * width
     */
    private int width;
    /**
     * height
     */
    private int height;
    /**
     * orientation
     */
    private int orientation;
    /**
     * duration
     */
    private long duration;
    /**
     * file size
     */
    private long fileSize;
    /**
     * is pending
     */
    private int isPending;
    /**
     * is checked
     */
    private boolean isChecked;
    /**
     * 有声音
     */
    private boolean hasSound = true;
    /**
     * id
     */
    private long thumbId;
    /**
     * thumb uri
     */
    private Uri thumbUri;

    /**
     * Travels with the item exactly like tempPath; only its accessors touch it here.
     */
    private String thumbPath;

    /**
     * Leaves fields at Java defaults, except volumeName, which its initializer sets, and hasSound,
     * which starts true.
     */
    public MediaStoreItem() {

    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Ints and longs come first, then
     * strings, the two Uris as parcelables, and booleans as one byte each, where any non-zero byte
     * reads as true. A new field must be added at the same position in both methods, or every
     * later field is read from the wrong offset.
     */
    protected MediaStoreItem(Parcel in) {
        index = in.readInt();
        id = in.readLong();
        volumeName = in.readString();
        relativePath = in.readString();
        displayName = in.readString();
        // The Uri class loader lets the parceled Uri be rebuilt; a null written by writeParcelable
        // reads back as null.
        uri = in.readParcelable(Uri.class.getClassLoader());
        filePath = in.readString();
        tempPath = in.readString();
        mimeType = in.readString();
        width = in.readInt();
        height = in.readInt();
        orientation = in.readInt();
        duration = in.readLong();
        fileSize = in.readLong();
        isPending = in.readInt();
        isChecked = in.readByte() != 0;
        hasSound = in.readByte() != 0;
        thumbId = in.readLong();
        thumbUri = in.readParcelable(Uri.class.getClassLoader());
        thumbPath = in.readString();
    }

    /**
     * The platform looks up this static CREATOR to rebuild items from a parcel. newArray only
     * allocates, leaving every slot null.
     */
    public static final Creator<MediaStoreItem> CREATOR = new Creator<MediaStoreItem>() {
        @Override
        public MediaStoreItem createFromParcel(Parcel in) {
            return new MediaStoreItem(in);
        }

        @Override
        public MediaStoreItem[] newArray(int size) {
            return new MediaStoreItem[size];
        }
    };

    /**
     * Checks presence only: true when a content uri is set or the file path is non-empty, without
     * touching the file system.
     */
    public boolean isValid() {
        return uri != null || !TextUtils.isEmpty(filePath);
    }

    /**
     * Stricter than the instance check. A null item gives false, and an item with a uri is
     * accepted without further checks. An item with only a path is accepted only if that file
     * exists now. Example: uri null and filePath "a.mp4" absent on disk returns false.
     */
    public static boolean isValid(MediaStoreItem item) {
        if (item != null) {
            Uri uri = item.getUri();
            String filePath = item.getFilePath();
            if (uri != null || !TextUtils.isEmpty(filePath)) {
                if (uri == null) {
                    try {
                        return new File(filePath).exists();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the uri as a string, or null when the item or its uri is null.
     */
    public static String getUri(MediaStoreItem item) {
        if (item != null) {
            Uri uri = item.getUri();
            if (uri != null) {
                return uri.toString();
            }
        }
        return null;
    }

    /**
     * Turns an empty path into null, so callers need only a null check.
     */
    public static String getFilePath(MediaStoreItem item) {
        if (item != null) {
            String filePath = item.getFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                return filePath;
            }
        }
        return null;
    }

    /**
     * Returns the stored path when this process can read the file. When it can't, or canRead
     * throws, the result comes from FileUtil.getProcPath instead. A null item or an empty path
     * returns null without calling the fallback.
     */
    public static String getReadableFilePath(Context context, MediaStoreItem item) {
        if (item != null) {
            String filePath = item.getFilePath();
            if (!TextUtils.isEmpty(filePath)) {
                try {
                    if (new File(filePath).canRead()) {
                        return filePath;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return FileUtil.getProcPath(context, filePath);
            }
        }
        return null;
    }

    /**
     * Never returns null. It starts empty and takes the extension parsed from the file path. It
     * asks MediaStoreUtil with the content uri only when that is empty, and turns any null back
     * into an empty string. An item failing the static isValid check yields an empty string, for
     * example when its only path points to a missing file.
     */
    public static String getExtension(Context context, MediaStoreItem item) {
        String extension = "";
        if (MediaStoreItem.isValid(item)) {
            extension = FileUtil.getFileExtensionFromUrl(item.getFilePath());
            if (TextUtils.isEmpty(extension)) {
                extension = MediaStoreUtil.getFileExtensionFromUri(context, item.getUri());
            }

            if (TextUtils.isEmpty(extension)) {
                extension = "";
            }
        }
        return extension;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format the parcel constructor depends on; keep both lists in
        // step.
        dest.writeInt(index);
        dest.writeLong(id);
        dest.writeString(volumeName);
        dest.writeString(relativePath);
        dest.writeString(displayName);
        // The caller's flags are passed on so the nested Uri is written under the same write
        // flags.
        dest.writeParcelable(uri, flags);
        dest.writeString(filePath);
        dest.writeString(tempPath);
        dest.writeString(mimeType);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(orientation);
        dest.writeLong(duration);
        dest.writeLong(fileSize);
        dest.writeInt(isPending);
        // Booleans travel as one byte, 1 for true and 0 for false, matching readByte() != 0 on the
        // reading side.
        dest.writeByte((byte) (isChecked ? 1 : 0));
        dest.writeByte((byte) (hasSound ? 1 : 0));
        dest.writeLong(thumbId);
        dest.writeParcelable(thumbUri, flags);
        dest.writeString(thumbPath);
    }


    public String getDisplayName() {
        return displayName;
    }

    public long getDuration() {
        return duration;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public int getHeight() {
        return height;
    }

    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public int getIsPending() {
        return isPending;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getOrientation() {
        return orientation;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public String getTempPath() {
        return tempPath;
    }

    public long getThumbId() {
        return thumbId;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public Uri getThumbUri() {
        return thumbUri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public int getWidth() {
        return width;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isHasSound() {
        return hasSound;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setHasSound(boolean hasSound) {
        this.hasSound = hasSound;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setIsPending(int isPending) {
        this.isPending = isPending;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public void setTempPath(String tempPath) {
        this.tempPath = tempPath;
    }

    public void setThumbId(long thumbId) {
        this.thumbId = thumbId;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public void setThumbUri(Uri thumbUri) {
        this.thumbUri = thumbUri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Lets a subclass that adds fields refuse equality with a plain MediaStoreItem. equals asks
     * the other object, so both directions must agree.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof MediaStoreItem;
    }

    /**
     * Compares every field, primitives first and then the nullable objects, where two nulls count
     * as equal. Because isChecked and index take part, toggling selection or re-indexing changes
     * both equality and hash. An item should therefore not be mutated while it sits in a HashSet
     * or serves as a HashMap key.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof MediaStoreItem)) return false;
        final MediaStoreItem other = (MediaStoreItem) o;
        if (!other.canEqual(this)) return false;
        if (this.getIndex() != other.getIndex()) return false;
        if (this.getId() != other.getId()) return false;
        if (this.getWidth() != other.getWidth()) return false;
        if (this.getHeight() != other.getHeight()) return false;
        if (this.getOrientation() != other.getOrientation()) return false;
        if (this.getDuration() != other.getDuration()) return false;
        if (this.getFileSize() != other.getFileSize()) return false;
        if (this.getIsPending() != other.getIsPending()) return false;
        if (this.isChecked() != other.isChecked()) return false;
        if (this.isHasSound() != other.isHasSound()) return false;
        if (this.getThumbId() != other.getThumbId()) return false;
        final Object this$volumeName = this.getVolumeName();
        final Object other$volumeName = other.getVolumeName();
        if (this$volumeName == null ? other$volumeName != null : !this$volumeName.equals(other$volumeName))
            return false;
        final Object this$relativePath = this.getRelativePath();
        final Object other$relativePath = other.getRelativePath();
        if (this$relativePath == null ? other$relativePath != null : !this$relativePath.equals(other$relativePath))
            return false;
        final Object this$displayName = this.getDisplayName();
        final Object other$displayName = other.getDisplayName();
        if (this$displayName == null ? other$displayName != null : !this$displayName.equals(other$displayName))
            return false;
        final Object this$uri = this.getUri();
        final Object other$uri = other.getUri();
        if (this$uri == null ? other$uri != null : !this$uri.equals(other$uri)) return false;
        final Object this$filePath = this.getFilePath();
        final Object other$filePath = other.getFilePath();
        if (this$filePath == null ? other$filePath != null : !this$filePath.equals(other$filePath))
            return false;
        final Object this$tempPath = this.getTempPath();
        final Object other$tempPath = other.getTempPath();
        if (this$tempPath == null ? other$tempPath != null : !this$tempPath.equals(other$tempPath))
            return false;
        final Object this$mimeType = this.getMimeType();
        final Object other$mimeType = other.getMimeType();
        if (this$mimeType == null ? other$mimeType != null : !this$mimeType.equals(other$mimeType))
            return false;
        final Object this$thumbUri = this.getThumbUri();
        final Object other$thumbUri = other.getThumbUri();
        if (this$thumbUri == null ? other$thumbUri != null : !this$thumbUri.equals(other$thumbUri))
            return false;
        final Object this$thumbPath = this.getThumbPath();
        final Object other$thumbPath = other.getThumbPath();
        if (this$thumbPath == null ? other$thumbPath != null : !this$thumbPath.equals(other$thumbPath))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes each field into a running value with multiplier 59. Nulls contribute 43, true 79
        // and false 97. Each long is folded by XOR of its high and low halves before the int cast.
        // Example: id 0x100000002 becomes 1 ^ 0x100000002, which casts to 3. Overflow simply wraps
        // under int arithmetic.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getIndex();
        final long $id = this.getId();
        result = result * PRIME + (int) ($id >>> 32 ^ $id);
        result = result * PRIME + this.getWidth();
        result = result * PRIME + this.getHeight();
        result = result * PRIME + this.getOrientation();
        final long $duration = this.getDuration();
        result = result * PRIME + (int) ($duration >>> 32 ^ $duration);
        final long $fileSize = this.getFileSize();
        result = result * PRIME + (int) ($fileSize >>> 32 ^ $fileSize);
        result = result * PRIME + this.getIsPending();
        result = result * PRIME + (this.isChecked() ? 79 : 97);
        result = result * PRIME + (this.isHasSound() ? 79 : 97);
        final long $thumbId = this.getThumbId();
        result = result * PRIME + (int) ($thumbId >>> 32 ^ $thumbId);
        final Object $volumeName = this.getVolumeName();
        result = result * PRIME + ($volumeName == null ? 43 : $volumeName.hashCode());
        final Object $relativePath = this.getRelativePath();
        result = result * PRIME + ($relativePath == null ? 43 : $relativePath.hashCode());
        final Object $displayName = this.getDisplayName();
        result = result * PRIME + ($displayName == null ? 43 : $displayName.hashCode());
        final Object $uri = this.getUri();
        result = result * PRIME + ($uri == null ? 43 : $uri.hashCode());
        final Object $filePath = this.getFilePath();
        result = result * PRIME + ($filePath == null ? 43 : $filePath.hashCode());
        final Object $tempPath = this.getTempPath();
        result = result * PRIME + ($tempPath == null ? 43 : $tempPath.hashCode());
        final Object $mimeType = this.getMimeType();
        result = result * PRIME + ($mimeType == null ? 43 : $mimeType.hashCode());
        final Object $thumbUri = this.getThumbUri();
        result = result * PRIME + ($thumbUri == null ? 43 : $thumbUri.hashCode());
        final Object $thumbPath = this.getThumbPath();
        result = result * PRIME + ($thumbPath == null ? 43 : $thumbPath.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Lists every field, including the uri and file paths, so any log line built from it
        // carries the item's location.
        return "MediaStoreItem(index=" + this.getIndex() + ", id=" + this.getId() + ", volumeName=" + this.getVolumeName() + ", relativePath=" + this.getRelativePath() + ", displayName=" + this.getDisplayName() + ", uri=" + this.getUri() + ", filePath=" + this.getFilePath() + ", tempPath=" + this.getTempPath() + ", mimeType=" + this.getMimeType() + ", width=" + this.getWidth() + ", height=" + this.getHeight() + ", orientation=" + this.getOrientation() + ", duration=" + this.getDuration() + ", fileSize=" + this.getFileSize() + ", isPending=" + this.getIsPending() + ", isChecked=" + this.isChecked() + ", hasSound=" + this.isHasSound() + ", thumbId=" + this.getThumbId() + ", thumbUri=" + this.getThumbUri() + ", thumbPath=" + this.getThumbPath() + ")";
    }
}
