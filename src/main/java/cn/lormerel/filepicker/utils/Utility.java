package cn.lormerel.filepicker.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import cn.lormerel.filepicker.model.FileListItem;

/**
 * File browser helpers: the storage permission check and the listing of one directory.
 */
public class Utility {

    public static boolean checkStorageAccessPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Appends the entries of inter that the filter accepts, sorted, to internalList (after what it
     * already holds, e.g. the "..." row) and returns that same list.
     */
    public static ArrayList<FileListItem> prepareFileListEntries(ArrayList<FileListItem> internalList, File inter,
                                                                 ExtensionFilter filter) {
        File[] files = inter.listFiles(filter);
        if (files == null) {
            return internalList;
        }
        ArrayList<FileListItem> entries = new ArrayList<>();
        for (File file : files) {
            FileListItem item = new FileListItem();
            item.setFilename(file.getName());
            item.setDirectory(file.isDirectory());
            item.setLocation(file.getAbsolutePath());
            item.setTime(file.lastModified());
            item.setSize(file.isDirectory() ? 0 : file.length());
            entries.add(item);
        }
        Collections.sort(entries);
        internalList.addAll(entries);
        return internalList;
    }
}
