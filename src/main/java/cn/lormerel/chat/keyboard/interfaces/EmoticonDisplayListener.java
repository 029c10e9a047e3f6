/*
 * Binds an emoticon item, or the delete button when isDelBtn is set, into an EmoticonsAdapter view
 * holder.
 */
package cn.lormerel.chat.keyboard.interfaces;

import android.view.ViewGroup;

import cn.lormerel.chat.keyboard.adapter.EmoticonsAdapter;

public interface EmoticonDisplayListener<T> {
    void onBindView(int position, ViewGroup parent, EmoticonsAdapter.ViewHolder viewHolder, T o, boolean isDelBtn);
}
