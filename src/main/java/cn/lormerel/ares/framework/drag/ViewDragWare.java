package cn.lormerel.ares.framework.drag;

import android.app.Activity;
import android.view.View;

/**
 * Contract for a view that can be dragged: the original is hidden while a drag copy is shown, then
 * restored or confirmed.
 */
public interface ViewDragWare {

    /**
     * show the view which was hidden.
     */
    public void reShowOrgView();

    /**
     * hide the view.
     */
    public void hideOrgView();

    /**
     * if the drop effect successful , this will be callback.
     */
    public void doOnActionSuccess();

    public View getDragView();

    public Activity getActivity();

}
