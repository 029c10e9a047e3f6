/*
 * Adapts a list of photo directories to a list widget, where each row is the platform's
 * single-text item showing the directory name and its photo count.
 */
package cn.lormerel.photopicker.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.lormerel.photopicker.entity.PhotoDirectory;

/**
 * List of the image folders for the folder popup: the name and the number of photos of each.
 */
public class DirectoryAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The constructor stores the caller's list itself rather than a copy, so changes to it show
     * once the adapter is told to refresh.
     */
    private final List<PhotoDirectory> directories;

    public DirectoryAdapter(FragmentActivity activity, List<PhotoDirectory> directories) {
        this.inflater = LayoutInflater.from(activity);
        this.directories = directories;
    }

    @Override
    public int getCount() {
        return directories.size();
    }

    @Override
    public PhotoDirectory getItem(int position) {
        return directories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays tied to a folder only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are, and only a missing row is inflated; every row has
        // its text set again below.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        // For example, a folder named Camera with 12 photos reads "Camera (12)".
        PhotoDirectory directory = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1))
                .setText(directory.getName() + " (" + directory.getPhotos().size() + ")");
        return convertView;
    }
}
