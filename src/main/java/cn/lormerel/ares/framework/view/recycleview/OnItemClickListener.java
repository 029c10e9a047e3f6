/*
 * Callback pair for an item's click and long click, with its position.
 */
package cn.lormerel.ares.framework.view.recycleview;

import android.view.View;
import android.view.ViewGroup;

public interface OnItemClickListener<T> {
    void onItemClick(ViewGroup parent, View view, T t, int position);

    boolean onItemLongClick(ViewGroup parent, View view, T t, int position);

}
