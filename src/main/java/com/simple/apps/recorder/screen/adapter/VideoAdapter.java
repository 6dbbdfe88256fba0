package com.simple.apps.recorder.screen.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MultiVideoSelectorActivity;
import com.simple.apps.recorder.screen.contents.VideoInfo;

import java.util.ArrayList;

/**
 * Grid cells of the device videos: the thumbnail, or a frame of the video, and a check box that
 * tells the screen which videos are checked.
 */
public class VideoAdapter extends BaseAdapter {
    private final MultiVideoSelectorActivity activity;
    private ArrayList<VideoInfo> infoList;

    public VideoAdapter(MultiVideoSelectorActivity activity, ArrayList<VideoInfo> infoList) {
        this.activity = activity;
        this.infoList = infoList;
    }

    public void setInfoList(ArrayList<VideoInfo> infoList) {
        this.infoList = infoList;
    }

    @Override
    public int getCount() {
        return infoList.size();
    }

    @Override
    public VideoInfo getItem(int position) {
        return infoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return infoList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.grid_item, parent, false);
        }
        final VideoInfo info = getItem(position);
        // A null thumbnail path falls back to the video file itself.
        String thumbPath = info.getThumbPath() != null ? info.getThumbPath() : info.getVideoPath();
        ImageLoader.getInstance().displayImage("file://" + thumbPath, (ImageView) convertView.findViewById(R.id.thumb));

        CheckBox checkBox = convertView.findViewById(R.id.check);
        // Set on every bind, because a recycled view still shows the last item's box.
        checkBox.setChecked(info.isChecked());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setChecked(info.getId(), ((CheckBox) v).isChecked());
            }
        });
        return convertView;
    }

    /**
     * Stops the thumbnails still loading.
     */
    public void onDestory() {
        ImageLoader.getInstance().stop();
    }
}
