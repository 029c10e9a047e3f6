/*
 * Describes one pager page as either a fixed root view or a PageViewInstantiateListener that
 * builds the view on demand. instantiateItem prefers the listener when one is set and otherwise
 * returns the stored root view, which is null if none was given.
 */
package cn.lormerel.chat.keyboard.model;

import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.chat.keyboard.interfaces.PageViewInstantiateListener;

public class PageEntity<T extends PageEntity> implements PageViewInstantiateListener<T> {
    protected PageViewInstantiateListener mPageViewInstantiateListener;
    protected View mRootView;

    public void setIPageViewInstantiateItem(PageViewInstantiateListener pageViewInstantiateListener) {
        this.mPageViewInstantiateListener = pageViewInstantiateListener;
    }

    public View getRootView() {
        return mRootView;
    }

    public void setRootView(View rootView) {
        this.mRootView = rootView;
    }

    public PageEntity() {
    }

    public PageEntity(View rootView) {
        this.mRootView = rootView;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position, T pageEntity) {
        // Passes this entity, not the pageEntity argument, so the listener sees the page it was
        // set on.
        return mPageViewInstantiateListener != null ? mPageViewInstantiateListener.instantiateItem(container, position, this) : getRootView();
    }
}
