/*
 * Constants for the file picker: the default root path and separator, plus codes for the picker
 * mode, single or multiple selection, and what may be selected. The same values repeat across
 * groups, so 0x00 means something different depending on which field holds it.
 */
package cn.lormerel.filepicker.model;

public abstract class FilePickerConfigs
{
    public static final String DEFAULT_DIR = "/sdcard";
    public static final String DIRECTORY_SEPERATOR = "/";
    public static final String STORAGE_DIR = "sdcard";

    public static final int CHOOSE_MODE = 0x00;
    public static final int DELETE_MODE = 0x01;

    public static final int SINGLE_MODE = 0x00;
    public static final int MULTI_MODE = 0x01;

    public static final int FILE_SELECT = 0x00;
    public static final int DIR_SELECT = 0x01;
    public static final int FILE_AND_DIR_SELECT = 0x02;
    public static final int NO_SELECT = 0x03;

    public static final int MAX_ALLOW_SEND = 0x40000000;
}
