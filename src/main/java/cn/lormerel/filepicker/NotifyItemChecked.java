/*
 * Callback with no arguments, fired when an item's checkbox is clicked.
 */
package cn.lormerel.filepicker;

public interface NotifyItemChecked {
    void notifyCheckBoxIsClicked();
}
