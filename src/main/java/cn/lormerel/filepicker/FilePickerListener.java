/*
 * Callback interface that receives the paths of the files the user selected.
 */
package cn.lormerel.filepicker;

/**
 * 选择文件监听
 */

public interface FilePickerListener {
    void onSelectedFilePaths(String[] files);
}
