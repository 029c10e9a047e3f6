package cn.lormerel.filepicker.model;

import java.util.LinkedHashMap;

/**
 * The files picked in the file browser, kept across its screens in pick order, keyed by location.
 */
public class MarkedItemList {
    private static final LinkedHashMap<String, FileListItem> ourInstance = new LinkedHashMap<>();

    public static synchronized void addSelectedItem(FileListItem item) {
        ourInstance.put(item.getLocation(), item);
    }

    public static synchronized void removeSelectedItem(String location) {
        ourInstance.remove(location);
    }

    public static synchronized boolean hasItem(String location) {
        return ourInstance.containsKey(location);
    }

    public static synchronized void clearSelectionList() {
        ourInstance.clear();
    }

    public static synchronized int getFileCount() {
        return ourInstance.size();
    }

    public static synchronized String[] getSelectedPaths() {
        return ourInstance.keySet().toArray(new String[0]);
    }

    public static synchronized FileListItem[] getSelectedItems() {
        return ourInstance.values().toArray(new FileListItem[0]);
    }
}
