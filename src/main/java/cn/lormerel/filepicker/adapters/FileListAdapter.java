/*
 * Binds a list of file entries to rows built in code and reused through a holder. The checked
 * state lives in the static MarkedItemList, keyed by each entry's location, not in the rows. That
 * keeps checks across scrolling, re-binding and setData. chooseFile toggles an entry and refreshes
 * the list; a check box click goes through the same setChecked path and then tells
 * notifyItemChecked.
 */
package cn.lormerel.filepicker.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.filepicker.NotifyItemChecked;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.filepicker.model.FilePickerConfigs;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.filepicker.model.MarkedItemList;

import java.util.ArrayList;
import java.util.Date;

/**
 * Rows of the file browser: name, size and date, and a check box on the entries that may be
 * picked (files, directories or both, by the picker's selection type). Picks go to
 * MarkedItemList; in single selection mode a pick replaces the previous one.
 */
public class FileListAdapter extends BaseAdapter {
    private ArrayList<FileListItem> listItem;
    private final Context context;
    private final FilePickerParam properties;
    /**
     * Optional, and called after every check box click but not after chooseFile.
     */
    private NotifyItemChecked notifyItemChecked;

    public FileListAdapter(ArrayList<FileListItem> listItem, Context context, FilePickerParam properties) {
        this.listItem = listItem;
        this.context = context;
        this.properties = properties;
    }

    public void setNotifyItemCheckedListener(NotifyItemChecked notifyItemChecked) {
        this.notifyItemChecked = notifyItemChecked;
    }

    public void setData(ArrayList<FileListItem> listItem) {
        // Replaces the list without notifying, so a redraw needs notifyDataSetChanged.
        this.listItem = listItem;
    }

    @Override
    public int getCount() {
        return listItem.size();
    }

    @Override
    public FileListItem getItem(int i) {
        return listItem.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay stable across setData.
        return i;
    }

    private boolean isSelectable(FileListItem item) {
        // Entries named "..." are never selectable, whatever the selection type.
        if ("...".equals(item.getFilename())) {
            return false;
        }
        switch (properties.selection_type) {
            case FilePickerConfigs.FILE_SELECT:
                return !item.isDirectory();
            case FilePickerConfigs.DIR_SELECT:
                return item.isDirectory();
            case FilePickerConfigs.FILE_AND_DIR_SELECT:
                return true;
            // An unknown selection type makes nothing selectable.
            default:
                return false;
        }
    }

    /**
     * Picks the item, or unpicks it if it was picked.
     */
    public void chooseFile(FileListItem item) {
        if (!isSelectable(item)) {
            return;
        }
        // The new state is the opposite of whether the location is already marked, so a second tap
        // unpicks.
        setChecked(item, !MarkedItemList.hasItem(item.getLocation()));
        notifyDataSetChanged();
    }

    private void setChecked(FileListItem item, boolean checked) {
        // Unchecking removes by location, in either selection mode.
        if (!checked) {
            MarkedItemList.removeSelectedItem(item.getLocation());
        } else if (properties.selection_mode == FilePickerConfigs.MULTI_MODE) {
            MarkedItemList.addSelectedItem(item);
        } else {
            MarkedItemList.addSingleFile(item);
        }
    }

    public ArrayList<String> getCheckedItemFileNameList() {
        ArrayList<String> names = new ArrayList<>();
        // Takes names only, in MarkedItemList's order, from all marked items and not just those in
        // the current list.
        for (FileListItem item : MarkedItemList.getSelectedItems()) {
            names.add(item.getFilename());
        }
        return names;
    }

    public ArrayList<String> getCheckedItemAbsoluteFileNameList() {
        ArrayList<String> paths = new ArrayList<>();
        // Copies the marked paths into a new list, so the caller may change the result without
        // touching MarkedItemList.
        for (String path : MarkedItemList.getSelectedPaths()) {
            paths.add(path);
        }
        return paths;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        RowHolder holder;
        // Rows are built once and reused, with the holder kept in the row's tag.
        if (view == null) {
            holder = new RowHolder(context);
            view = holder.row;
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }
        final FileListItem item = listItem.get(i);
        holder.name.setText(item.getFilename());
        // Directories and "..." show only a date. Files show their size, two spaces, then the
        // date, both in the device's locale formats.
        if (item.isDirectory() || "...".equals(item.getFilename())) {
            holder.info.setText(DateFormat.getDateFormat(context).format(new Date(item.getTime())));
        } else {
            holder.info.setText(Formatter.formatFileSize(context, item.getSize()) + "  "
                    + DateFormat.getDateFormat(context).format(new Date(item.getTime())));
        }
        boolean selectable = isSelectable(item);
        // INVISIBLE rather than GONE keeps the text column the same width on every row.
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setOnClickListener(null);
        // The state comes from MarkedItemList rather than from the recycled box, so a reused row
        // shows the right check.
        holder.checkBox.setChecked(selectable && MarkedItemList.hasItem(item.getLocation()));
        // The listener is replaced on every bind, because a recycled row still holds the handler
        // for the entry it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isChecked already holds the state after the click's toggle, so it is the new
                // state to store.
                setChecked(item, ((CheckBox) v).isChecked());
                if (notifyItemChecked != null) {
                    notifyItemChecked.notifyCheckBoxIsClicked();
                }
            }
        });
        return view;
    }

    private static class RowHolder {
        final LinearLayout row;
        final TextView name;
        final TextView info;
        final CheckBox checkBox;

        RowHolder(Context context) {
            // 12 dp converted to pixels, with half that as vertical padding.
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            name = new TextView(context);
            name.setTextColor(Color.BLACK);
            name.setSingleLine(true);
            info = new TextView(context);
            info.setTextColor(Color.GRAY);
            texts.addView(name);
            texts.addView(info);
            // Width 0 with weight 1 lets the text column take all the room the check box leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            checkBox = new CheckBox(context);
            // A focusable check box would take focus from the row, and the list would stop
            // delivering row clicks.
            checkBox.setFocusable(false);
            row.addView(checkBox);
        }
    }
}
