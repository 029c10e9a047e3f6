/*
 * Filters a directory listing for the file picker. Readable directories pass so they can be
 * browsed, and plain files pass by extension. The extension list is normalised once in the
 * constructor, so each accept call only compares lowercase strings.
 */
package cn.lormerel.filepicker.utils;

import cn.lormerel.filepicker.model.FilePickerConfigs;
import cn.lormerel.filepicker.model.FilePickerParam;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Lets through the readable directories (to browse into) and, unless only directories are picked,
 * the files whose extension is one of the picker's extensions (all files when none are given).
 */
public class ExtensionFilter implements FileFilter {
    private final String[] mExtensions;
    private final boolean mDirectoriesOnly;

    public ExtensionFilter(FilePickerParam properties) {
        String[] extensions = properties.extensions;
        if (extensions != null) {
            mExtensions = new String[extensions.length];
            for (int i = 0; i < extensions.length; i++) {
                // Lowercasing with Locale.ROOT and dropping one leading dot makes ".PDF", "pdf"
                // and ".pdf" all store as "pdf".
                String extension = extensions[i].toLowerCase(Locale.ROOT);
                mExtensions[i] = extension.startsWith(".") ? extension.substring(1) : extension;
            }
        } else {
            mExtensions = null;
        }
        mDirectoriesOnly = properties.selection_type == FilePickerConfigs.DIR_SELECT;
    }

    @Override
    public boolean accept(File file) {
        // Directories are judged before the directories-only check, so browsing still works when
        // only directories are picked; unreadable directories are hidden.
        if (file.isDirectory()) {
            return file.canRead();
        }
        if (mDirectoriesOnly) {
            return false;
        }
        if (mExtensions == null) {
            return true;
        }
        // The extension is what follows the last dot, so "a.tar.gz" gives "gz" and a name with no
        // dot yields an empty extension.
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1);
        for (String wanted : mExtensions) {
            if (wanted.equals(extension)) {
                return true;
            }
        }
        return false;
    }
}
