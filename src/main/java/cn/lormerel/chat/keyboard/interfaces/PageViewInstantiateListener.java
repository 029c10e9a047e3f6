/*
 * Builds the view for the page at a given position in a container, given that page's PageEntity.
 */
package cn.lormerel.chat.keyboard.interfaces;

import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.chat.keyboard.model.PageEntity;

public interface PageViewInstantiateListener<T extends PageEntity> {
    View instantiateItem(ViewGroup container, int position, T pageEntity);
}
