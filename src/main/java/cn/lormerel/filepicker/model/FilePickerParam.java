/*
 * Serializable set of picker options. Its defaults are choose mode, file-only selection, single
 * mode and the default root directory, and extensions starts as null.
 */
package cn.lormerel.filepicker.model;

import java.io.File;
import java.io.Serializable;

public class FilePickerParam implements Serializable
{
    public int selection_mode = FilePickerConfigs.CHOOSE_MODE;
    public int selection_type = FilePickerConfigs.FILE_SELECT;
    public int action_Mode = FilePickerConfigs.SINGLE_MODE;
    public File root = new File(FilePickerConfigs.DEFAULT_DIR);

    public String[] extensions = null;
}
