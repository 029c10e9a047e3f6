package cn.lormerel.filepicker.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import cn.lormerel.filepicker.model.FileListItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helpers of the file picker.
 */
public class Utility {

    private Utility() {
    }

    /**
     * Whether the app may read external storage (always true before Android 6).
     */
    public static boolean checkStorageAccessPermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Appends the entries of the directory that pass the filter, sorted, to the list and returns
     * the same list; entries already in it (such as the "..." row) stay in front.
     */
    public static ArrayList<FileListItem> prepareFileListEntries(ArrayList<FileListItem> internalList, File inter,
                                                                 ExtensionFilter filter) {
        File[] files = inter.listFiles(filter);
        if (files == null) {
            return internalList;
        }
        List<FileListItem> entries = new ArrayList<>(files.length);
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
