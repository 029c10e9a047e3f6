package cn.lormerel.filepicker.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

import cn.lormerel.filepicker.model.FilePickerConfigs;
import cn.lormerel.filepicker.model.FilePickerParam;

/**
 * Keeps readable directories, and the files the picker may show: none when only directories are
 * picked, else those whose extension is one of the param's extensions (all when none are given).
 */
public class ExtensionFilter implements FileFilter {
    private final String[] validExtensions;
    private final FilePickerParam properties;

    public ExtensionFilter(FilePickerParam properties) {
        this.properties = properties;
        if (properties.extensions != null) {
            validExtensions = new String[properties.extensions.length];
            for (int i = 0; i < validExtensions.length; i++) {
                validExtensions[i] = properties.extensions[i].toLowerCase(Locale.US);
            }
        } else {
            validExtensions = null;
        }
    }

    @Override
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return file.canRead();
        }
        if (properties.selection_type == FilePickerConfigs.DIR_SELECT) {
            return false;
        }
        if (validExtensions == null) {
            return true;
        }
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : validExtensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
