/*
 * A plain holder filled from a media store row. The id gives the grid its item ids and tells the
 * screen which video was checked. The paths feed the thumbnail loader, and checked is the per-item
 * selection state that the grid shows.
 */
package com.simple.apps.recorder.screen.contents;

/**
 * One video of the media store, as the device-videos grid shows it.
 */
public class VideoInfo {
    private int index;
    private int id;
    private String videoPath;
    private long fileSize;
    private String thumbPath;
    private boolean checked;

    public void setIndex(int index) {
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void setVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
