package cn.lormerel.filepicker.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The files picked so far, by path, in the order they were picked. Shared by the picker's screen
 * and list, which clear it when the picker closes.
 */
public class MarkedItemList {
    private static final LinkedHashMap<String, FileListItem> sItems = new LinkedHashMap<>();

    private MarkedItemList() {
    }

    public static synchronized void addSelectedItem(FileListItem item) {
        sItems.put(item.getLocation(), item);
    }

    /**
     * Single selection: the item replaces whatever was picked.
     */
    public static synchronized void addSingleFile(FileListItem item) {
        sItems.clear();
        sItems.put(item.getLocation(), item);
    }

    public static synchronized void removeSelectedItem(String location) {
        sItems.remove(location);
    }

    public static synchronized boolean hasItem(String location) {
        return sItems.containsKey(location);
    }

    public static synchronized void clearSelectionList() {
        sItems.clear();
    }

    public static synchronized int getFileCount() {
        return sItems.size();
    }

    public static synchronized String[] getSelectedPaths() {
        return sItems.keySet().toArray(new String[0]);
    }

    public static synchronized List<FileListItem> getSelectedItems() {
        return new ArrayList<>(sItems.values());
    }
}
