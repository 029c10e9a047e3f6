package cn.lormerel.filepicker.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

import cn.lormerel.filepicker.NotifyItemChecked;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.filepicker.model.FilePickerConfigs;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.filepicker.model.MarkedItemList;

/**
 * Rows of the file browser with a check mark for picked files; picking in single mode replaces
 * the previous pick, in multi mode adds to it.
 */
public class FileListAdapter extends BaseAdapter {
    private ArrayList<FileListItem> listItem;
    private final Context context;
    private final FilePickerParam properties;
    private NotifyItemChecked notifyItemChecked;

    public FileListAdapter(ArrayList<FileListItem> listItem, Context context, FilePickerParam properties) {
        this.listItem = listItem;
        this.context = context;
        this.properties = properties;
    }

    public void setData(ArrayList<FileListItem> listItem) {
        this.listItem = listItem;
    }

    public void setNotifyItemCheckedListener(NotifyItemChecked notifyItemChecked) {
        this.notifyItemChecked = notifyItemChecked;
    }

    public void chooseFile(FileListItem item) {
        if (MarkedItemList.hasItem(item.getLocation())) {
            MarkedItemList.removeSelectedItem(item.getLocation());
        } else {
            if (properties.action_Mode == FilePickerConfigs.SINGLE_MODE) {
                MarkedItemList.clearSelectionList();
            }
            MarkedItemList.addSelectedItem(item);
        }
        notifyDataSetChanged();
        if (notifyItemChecked != null) {
            notifyItemChecked.notifyCheckBoxIsClicked();
        }
    }

    public ArrayList<String> getCheckedItemFileNameList() {
        ArrayList<String> names = new ArrayList<>();
        for (FileListItem item : MarkedItemList.getSelectedItems()) {
            names.add(item.getFilename());
        }
        return names;
    }

    public ArrayList<String> getCheckedItemAbsoluteFileNameList() {
        ArrayList<String> paths = new ArrayList<>();
        for (String path : MarkedItemList.getSelectedPaths()) {
            paths.add(path);
        }
        return paths;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public FileListItem getItem(int position) {
        return listItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
        }
        FileListItem item = getItem(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(android.R.id.text1);
        textView.setText(item.isDirectory() ? item.getFilename() + "/" : item.getFilename());
        textView.setChecked(!item.isDirectory() && MarkedItemList.hasItem(item.getLocation()));
        return convertView;
    }
}
