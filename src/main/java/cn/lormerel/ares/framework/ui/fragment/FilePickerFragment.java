/*
 * Lists the files under a starting directory, lets the user walk into folders and back out, and
 * then either returns the chosen paths to the host activity or deletes them. Settings arrive as a
 * serialized FilePickerParam in the arguments; initData builds the extension filter and adapter
 * from them and loads the first listing through queryFiles. Each rebuild of a listing clears
 * internalList, adds a "..." entry pointing at the parent unless the folder's name equals the
 * root's name, and lets Utility fill in the filtered entries. The selection lives in the static
 * MarkedItemList, which sendFiles, deleteFiles, finish and onDestroy read or clear. The host
 * learns counts and titles through the optional FragmentListener.
 */
package cn.lormerel.ares.framework.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.file.FileApi;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.filepicker.NotifyItemChecked;
import cn.lormerel.filepicker.adapters.FileListAdapter;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.filepicker.model.FilePickerParam;
import cn.lormerel.filepicker.model.MarkedItemList;
import cn.lormerel.filepicker.utils.ExtensionFilter;
import cn.lormerel.filepicker.utils.FileUtil;
import cn.lormerel.filepicker.utils.Utility;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;

public class FilePickerFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    public final static String REQUEST_CODE_FILE_PICKER = "file_chooses";
    public static final String ARG_FILE_PICKER_PARAM = "filePickerParam";

    /**
     * Entries currently shown, replaced on each folder change; below the root, its first entry is
     * the "..." parent link.
     */
    private ArrayList<FileListItem> internalList;
    /**
     * Source list that search filters; once search has run it is the same list object as
     * internalList.
     */
    private ArrayList<FileListItem> originalList = new ArrayList<>();

    /**
     * Folder entered by a click or by back. It stays null until then, and deleteFiles falls back
     * to the root while it is null.
     */
    private File mCurrDir;

    private FileListAdapter mFileListAdapter;

    private ListView listView;

    private TextView dname;

    private ExtensionFilter filter;

    private FilePickerParam properties;
    private FragmentListener mFragmentListener;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_file_picker;
    }

    @Override
    public void decodeArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Stays null when there are no arguments; initData then builds nothing and the adapter
            // stays null.
            properties = (FilePickerParam) args.getSerializable(ARG_FILE_PICKER_PARAM);
        }
    }

    @Override
    public void initView(View convertView) {
        listView = (ListView) convertView.findViewById(R.id.listview_file);
        dname = (TextView) convertView.findViewById(R.id.dname);
    }

    @Override
    public void initData() {
        if (properties != null) {
            // Needs properties from decodeArguments and listView from initView to be set already.
            filter = new ExtensionFilter(properties);
            internalList = new ArrayList<>();

            mFileListAdapter = new FileListAdapter(internalList, getActivity(), properties);
            listView.setAdapter(mFileListAdapter);

            queryFiles();
        }
    }

    public void queryFiles() {
        if (mFragmentListener != null) {
            // The button starts disabled with the no-choice label until a file is picked.
            mFragmentListener.setRightBtnTitle(false, true, getActivity().getString(R.string.label_no_choose));
        }
        // Without storage permission nothing is listed and no click listener is attached, so the
        // list stays empty.
        if (Utility.checkStorageAccessPermissions(getActivity())) {
            File currLoc;
            if (properties.root.exists() && properties.root.isDirectory()) {
                currLoc = new File(properties.root.getAbsolutePath());
            } else {
                // Falls back to a fixed storage path when the configured root is missing or is not
                // a directory, and tells the user with a toast.
                currLoc = new File("/sdcard");
                Toast.makeText(getActivity(), getActivity().getString(R.string.directory_not_found), Toast.LENGTH_SHORT).show();
            }
            if (mFragmentListener != null) {
                // action_Mode 1 shows a fixed manager title; any other mode shows the folder name.
                mFragmentListener.setTitle(properties.action_Mode != 1 ? currLoc.getName() : getString(R.string.label_manager_file), currLoc.getAbsolutePath(), null);
            }
            dname.setText(currLoc.getName());
            internalList.clear();
            // The cleared list is handed to Utility to fill, and the returned list is kept as the
            // new internalList.
            internalList = Utility.prepareFileListEntries(internalList, currLoc, filter);
            mFileListAdapter.notifyDataSetChanged();
            listView.setOnItemClickListener(this);
        }

    }

    @Override
    public void setListener() {
        // Uses the adapter made in initData, so properties must have been present.
        mFileListAdapter.setNotifyItemCheckedListener(new NotifyItemChecked() {

            @Override
            public void notifyCheckBoxIsClicked() {
                setChoosedCount();
                // In selection_mode 0 every row is redrawn on each checkbox change, not only the
                // tapped one.
                if (properties.selection_mode == 0) {
                    mFileListAdapter.notifyDataSetChanged();
                }

            }
        });
    }


    /**
     * The button follows the shared selection count. With 0 it is disabled and shows the no-choice
     * label; with 3 files chosen in any mode other than 1 it is enabled and reads the choose label
     * followed by " (3)".
     */
    private void setChoosedCount() {
        int size = MarkedItemList.getFileCount();
        String strSubmit = null;

        if (properties.action_Mode != 1) {
            strSubmit = getActivity().getString(R.string.label_choose_button);
        } else {
            strSubmit = getActivity().getString(R.string.label_delete_button);
        }
        if (mFragmentListener != null) {
            if (size == 0) {
                mFragmentListener.setRightBtnTitle(false, true, getActivity().getString(R.string.label_no_choose));
            } else {
                mFragmentListener.setRightBtnTitle(true, true, strSubmit + " (" + size + ")");
            }
        }
    }

    public void sendFiles() {
        // Paths are read before finish runs, because finish clears the shared selection.
        String[] paths = MarkedItemList.getSelectedPaths();

        Intent returnIntent = new Intent();
        // The host reads the paths from the result intent under the "file_chooses" key.
        returnIntent.putExtra(REQUEST_CODE_FILE_PICKER,
                paths);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    private void deleteFiles() {

        String[] paths = MarkedItemList.getSelectedPaths();
        // Each selected path is deleted through FileUtil; the selection is then cleared and the
        // folder is listed again so deleted entries disappear.
        for (String deletePath : paths) {
            FileUtil.deleteFileOrFolder(deletePath);
        }
        if (MarkedItemList.getFileCount() > 0) {
            MarkedItemList.clearSelectionList();
        }
        internalList.clear();
        // Adds the same "..." parent entry as onItemClick, left out when the current folder has
        // the root's name.
        if (mCurrDir != null && !mCurrDir.getName().equals(properties.root.getName())) {
            FileListItem item = new FileListItem();
            item.setFilename("...");
            item.setDirectory(true);
            item.setLocation(mCurrDir.getParentFile().getAbsolutePath());
            item.setTime(mCurrDir.lastModified());
            internalList.add(item);
        }
        File root = mCurrDir == null ? properties.root : mCurrDir;
        internalList = Utility.prepareFileListEntries(internalList, root, filter);
        mFileListAdapter.notifyDataSetChanged();
        setChoosedCount();
    }

    /**
     * A null hitText falls back to the default delete message. Confirming runs deleteFiles;
     * cancelling only closes the dialog.
     */
    public void showDeleteDialog(String hitText) {
        String alertTitle = getString(R.string.dialog_tips);
        String alertMsg = hitText == null ? getString(R.string.delete_file) : hitText;
        String sureText = getString(R.string.sure);
        String cancelText = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(getActivity(),
                alertTitle, alertMsg,
                sureText, cancelText,
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        deleteFiles();
                    }
                }, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });
    }

    public void showDeleteDialog() {
        showDeleteDialog(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignores positions past the end of internalList.
        if (internalList.size() > position) {
            // else action depending upon the mode
            FileListItem fitem = (FileListItem) parent.getItemAtPosition(position);
            // With selection_type 3 a tapped entry is opened for preview instead of being browsed
            // or selected.
            if (properties.selection_type == 3) {
                openAndPreviewFile(fitem.getLocation());
            } else {
                if (fitem.isDirectory()) {
                    // Unreadable folders are not entered; a toast is shown and the current listing
                    // stays.
                    if (new File(fitem.getLocation()).canRead()) {
                        File currLoc = new File(fitem.getLocation());
                        dname.setText(currLoc.getName());
                        if (mFragmentListener != null) {
                            mFragmentListener.setTitle(properties.action_Mode != 1 ? currLoc.getName() : getString(R.string.label_manager_file), currLoc.getAbsolutePath(), null);
                        }
                        internalList.clear();
                        if (!currLoc.getName().equals(properties.root.getName())) {
                            FileListItem item = new FileListItem();
                            item.setFilename("...");
                            item.setDirectory(true);
                            item.setLocation(currLoc.getParentFile().getAbsolutePath());
                            item.setTime(currLoc.lastModified());
                            internalList.add(item);
                        }
                        // Recorded so that deleteFiles lists this folder again after a delete.
                        mCurrDir = currLoc;
                        internalList = Utility.prepareFileListEntries(internalList, currLoc, filter);
                        mFileListAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getActivity(), getActivity().getString(R.string.directory_no_accessed), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Empty files are refused. Sizes above 1073741824 bytes are refused as well,
                    // while a file of exactly that size passes.
                    if (fitem.getSize() == 0) {
                        Toast.makeText(getActivity(), R.string.message_compose_attachment_size_zero, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (fitem.getSize() > 1073741824L) { // 1GB
                        Toast.makeText(getActivity(), R.string.message_compose_attachment_size, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The adapter records the file in the selection, and the count label is
                    // refreshed afterwards.
                    mFileListAdapter.chooseFile(fitem);
                }
                setChoosedCount();
            }
        }
    }

    public FileListAdapter getAdapter() {
        return mFileListAdapter;
    }

    public FilePickerParam getProperties() {
        return properties;
    }

    public void setProperties(FilePickerParam properties) {
        this.properties = properties;
        filter = new ExtensionFilter(properties);
    }

    /**
     * Going up relies on the first entry of internalList being the "..." parent link, whose
     * location becomes the new folder. When the shown folder name equals the root's name, or the
     * list is empty, the activity is finished instead.
     */
    @Override
    public boolean onBackPressed() {
        boolean result = false;
        String currentDirName = dname.getText().toString();
        if (internalList.size() > 0) {
            FileListItem fitem = internalList.get(0);
            File currLoc = new File(fitem.getLocation());
            if (currentDirName.equals(properties.root.getName())) {
                finish();
                result = super.onBackPressed();
            } else {
                if (mFragmentListener != null) {
                    mFragmentListener.setTitle(properties.action_Mode != 1 ? currLoc.getName() : getString(R.string.label_manager_file), currLoc.getAbsolutePath(), null);
                }
                dname.setText(currLoc.getName());
                internalList.clear();
                if (!currLoc.getName().equals(properties.root.getName())) {
                    FileListItem item = new FileListItem();
                    item.setFilename("...");
                    item.setDirectory(true);
                    item.setLocation(currLoc.getParentFile().getAbsolutePath());
                    item.setTime(currLoc.lastModified());
                    internalList.add(item);
                }
                mCurrDir = currLoc;
                internalList = Utility.prepareFileListEntries(internalList, currLoc, filter);
                mFileListAdapter.notifyDataSetChanged();
                setChoosedCount();
                // True tells the caller that the back press was used up by moving to the parent
                // folder.
                result = true;
            }
        } else {
            this.finish();
            result = super.onBackPressed();
        }
        return result;
    }

    @Override
    public void onDestroy() {
        // A screen rotating keeps the selection for the fragment that is restored.
        if (MarkedItemList.getFileCount() > 0 && (getActivity() == null || !getActivity().isChangingConfigurations())) {
            MarkedItemList.clearSelectionList();
        }
        if (internalList != null && internalList.size() > 0) {
            internalList.clear();
        }
        super.onDestroy();
    }

    /**
     * Clears the shared selection and this list, then finishes the host activity; the fragment
     * must still be attached.
     */
    public void finish() {
        MarkedItemList.clearSelectionList();
        internalList.clear();
        getActivity().finish();
    }

    public FragmentListener getFragmentListener() {
        return mFragmentListener;
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    private void openAndPreviewFile(String fileAbsolutePath) {
        File file = new File(fileAbsolutePath);
        // Opens the file only when it exists, passing the stored TBS preference and true on to
        // FileApi.
        if (file != null && file.exists()) {
            FileApi.open(getActivity(), file, GlobalPreferences.isEnableTbs(), true);
        }
    }

    /**
     * Matching uses a case-sensitive contains, so an empty keyword keeps every entry that has a
     * name. The current list is captured as the source while originalList is empty, and later
     * calls filter that source. Only the adapter's data is replaced; internalList is left as it
     * was.
     */
    public void search(String keyword) {
        if (originalList.isEmpty()) {
            originalList = internalList;
        }
        if (!originalList.isEmpty()) {
            ArrayList<FileListItem> list = new ArrayList<>();
            for (FileListItem item : originalList) {
                if (item.getFilename() != null && item.getFilename().contains(keyword)) {
                    list.add(item);
                }
            }
            mFileListAdapter.setData(list);
            mFileListAdapter.notifyDataSetChanged();
        }
    }
}
