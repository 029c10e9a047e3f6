/*
 * Supplies the folder list shown by SelectFolderActivity, one row per folder displaying its name.
 * setDatas flattens the given folders through MailHelper.getExpandedFolders, passes the result to
 * the activity's filterFolder, and then redraws. getView reuses rows through a tag-held
 * ViewHolder.
 */
package cn.lormerel.ares.mail.ui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.activity.SelectFolderActivity;
import cn.lormerel.ares.mail.util.MailHelper;

import java.util.ArrayList;
import java.util.List;

public class SelectFolderAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private List<MailFolder> folders = new ArrayList<>();
    private SelectFolderActivity selectFolderActivity;

    public SelectFolderAdapter(SelectFolderActivity context) {
        selectFolderActivity = context;
        layoutInflater = LayoutInflater.from(context);
    }


    /**
     * Replaces the list with the expanded one returned by MailHelper rather than the caller's
     * list. filterFolder runs on it before notifyDataSetChanged, so the redraw happens after that
     * call returns.
     */
    public void setDatas(List<MailFolder> newFolders) {
        folders.clear();
        folders = MailHelper.getExpandedFolders(newFolders);
        selectFolderActivity.filterFolder(folders);
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public Object getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when setDatas changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and tags a holder only for a fresh row; recycled rows already carry their
        // holder in the tag read below.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_select_folder, parent, false);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.folderNameTextView = (TextView) convertView.findViewById(R.id.folder_name_tv);
            convertView.setTag(viewHolder);
        }
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        MailFolder mailFolder = folders.get(position);
        viewHolder.folderNameTextView.setText(mailFolder.getName());
        return convertView;
    }


    class ViewHolder {
        TextView folderNameTextView;
    }


}
