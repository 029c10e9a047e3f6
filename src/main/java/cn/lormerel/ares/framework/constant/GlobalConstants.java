package cn.lormerel.ares.framework.constant;

import android.os.Environment;

import java.io.File;

/**
 * Directories shared by the modules.
 */
public class GlobalConstants {

    /**
     * "My documents": saved attachments and downloaded files (no trailing separator).
     */
    public static final String DOCUMENT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "lormerel" + File.separator + "documents";

    /**
     * Where pictures saved from the image browser go (with a trailing separator).
     */
    public static final String PHOTO_DEF_DIR = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + Environment.DIRECTORY_DCIM + File.separator + "lormerel" + File.separator;
}
