/*
 * Holds a set's toolbar icon and its ordered page list. The pager adapter counts and indexes pages
 * through it, and the toolbar tags its icon with the uuid.
 */
package cn.lormerel.chat.keyboard.model;

import java.util.ArrayList;
import java.util.UUID;

/**
 * A set of emoticon pages with its toolbar icon; the uuid tells sets apart.
 */
public class PageSetEntity<T extends PageEntity> {

    /**
     * Random for each instance, so two sets built from equal data still differ.
     */
    protected final String uuid = UUID.randomUUID().toString();
    protected int mIconResId;
    protected ArrayList<T> mPageEntityList;

    public PageSetEntity(int iconResId, ArrayList<T> pageEntityList) {
        mIconResId = iconResId;
        mPageEntityList = pageEntityList;
    }

    public String getUuid() {
        return uuid;
    }

    public int getIconResId() {
        return mIconResId;
    }

    public int getPageCount() {
        // A null page list counts as an empty set.
        return mPageEntityList == null ? 0 : mPageEntityList.size();
    }

    public ArrayList<T> getPageEntityList() {
        return mPageEntityList;
    }
}
