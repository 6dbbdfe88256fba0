/*
 * Backs a grid with a list of MediaStoreItem, reusing cell views and choosing for each cell the
 * best image source its item has. A tap on the check box reports the item's id, file path and new
 * state to MediaMultiSelectorActivity.setChecked, which keeps the selection. The checked state
 * shown here is read back from the item. setInfoList swaps the list without refreshing the grid,
 * so the caller has to call notifyDataSetChanged afterwards.
 */
package com.simple.apps.recorder.screen.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.simple.apps.recorder.screen.R;
import com.simple.apps.recorder.screen.activity.MediaMultiSelectorActivity;
import com.simple.apps.recorder.screen.util.media.MediaStoreItem;

import java.util.ArrayList;

/**
 * Grid cells of the recordings: the item's thumbnail, Uri or file through the image loader, and a
 * check box that tells the screen which items are checked.
 */
public class MediaStoreAdapter extends BaseAdapter {
    private final MediaMultiSelectorActivity activity;
    private ArrayList<MediaStoreItem> itemList;

    public MediaStoreAdapter(MediaMultiSelectorActivity activity, ArrayList<MediaStoreItem> itemList) {
        this.activity = activity;
        this.itemList = itemList;
    }

    public void setInfoList(ArrayList<MediaStoreItem> itemList) {
        this.itemList = itemList;
    }

    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public MediaStoreItem getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return itemList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.grid_item, parent, false);
        }
        final MediaStoreItem item = getItem(position);
        // The sources are tried in this order: thumbnail Uri, thumbnail file, the item's content
        // Uri, then its own file path as the fallback. For example, an item with only a content
        // Uri and a file path shows the Uri.
        String imageUri = "file://" + item.getFilePath();
        if (item.getThumbUri() != null) {
            imageUri = item.getThumbUri().toString();
        } else if (item.getThumbPath() != null) {
            imageUri = "file://" + item.getThumbPath();
        } else if (item.getUri() != null) {
            imageUri = item.getUri().toString();
        }
        ImageLoader.getInstance().displayImage(imageUri, (ImageView) convertView.findViewById(R.id.thumb));

        CheckBox checkBox = convertView.findViewById(R.id.check);
        // A reused view still carries the previous item's state. For that reason the box is set
        // from this item on every bind, and its listener is replaced.
        checkBox.setChecked(item.isChecked());
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setChecked(item.getId(), item.getFilePath(), ((CheckBox) v).isChecked());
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
