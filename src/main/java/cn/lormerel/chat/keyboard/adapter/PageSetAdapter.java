/*
 * Lays the pages of every added set end to end as one page sequence for a ViewPager. A flat
 * position is turned into a set and a page within it by subtracting each set's page count in list
 * order. The page entities build the views themselves; the adapter only attaches them to the
 * container and removes them again.
 */
package cn.lormerel.chat.keyboard.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.chat.keyboard.model.PageEntity;
import cn.lormerel.chat.keyboard.model.PageSetEntity;

import java.util.ArrayList;

/**
 * Pager over the pages of all page sets, one after the other.
 */
public class PageSetAdapter extends PagerAdapter {

    private final ArrayList<PageSetEntity> mPageSetEntityList = new ArrayList<>();

    /**
     * Returns the live list, not a copy, and add does not notify, so after changes the pager needs
     * notifyDataSetChanged.
     */
    public ArrayList<PageSetEntity> getPageSetEntityList() {
        return mPageSetEntityList;
    }

    public void add(PageSetEntity pageSetEntity) {
        mPageSetEntityList.add(pageSetEntity);
    }

    /**
     * Position of the first page of the given set.
     */
    public int getPageSetStartPosition(PageSetEntity pageSetEntity) {
        // Sums the page counts of the sets before the match, so with sets of 3, 2 and 4 pages the
        // third starts at 5. Sets are compared by identity, and an unknown set gives 0.
        int count = 0;
        for (PageSetEntity entity : mPageSetEntityList) {
            if (entity == pageSetEntity) {
                return count;
            }
            count += entity.getPageCount();
        }
        return 0;
    }

    public PageEntity getPageEntity(int position) {
        // With sets of 3 and 2 pages, position 4 skips the first set (4 - 3 = 1) and yields page 1
        // of the second; positions past the end give null.
        for (PageSetEntity entity : mPageSetEntityList) {
            if (position < entity.getPageCount()) {
                return (PageEntity) entity.getPageEntityList().get(position);
            }
            position -= entity.getPageCount();
        }
        return null;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (PageSetEntity entity : mPageSetEntityList) {
            count += entity.getPageCount();
        }
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageEntity pageEntity = getPageEntity(position);
        View view = pageEntity.instantiateItem(container, position, pageEntity);
        // A view that already has a parent is not added again, since adding it a second time would
        // throw.
        if (view.getParent() == null) {
            container.addView(view);
        }
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }
}
