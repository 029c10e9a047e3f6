package cn.lormerel.ares.framework.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.lormerel.ares.framework.listener.ISecurityGesture;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackHelper;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackLayout;
import cn.lormerel.ares.framework.view.swipeback.SwipeBackUtil;

/**
* Activity with support of swipe-back function
*/
public class BaseSwipeBackActivity extends AppCompatActivity implements ISecurityGesture {
    private SwipeBackHelper mSwipeBackHelper;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The helper exists only after setSwipeBack(); without it the activity behaves as a plain
        // AppCompatActivity.
        if (mSwipeBackHelper != null) {
            mSwipeBackHelper.onPostCreate();
        }
    }

    /**
     * Falls back to the swipe-back layout when the view is not found in the content.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        T v = super.findViewById(id);
        if (v == null && mSwipeBackHelper != null)
            v = (T) mSwipeBackHelper.findViewById(id);
        return v;
    }

    /**
     * Enable swipe back function
     */
    public void setSwipeBack() {
        // Class names ending in "MainActivity" never get the helper, so getSwipeBackLayout()
        // throws NullPointerException for them.
        if (!getClass().getCanonicalName().endsWith("MainActivity")) {

            mSwipeBackHelper = new SwipeBackHelper(this);
            getSwipeBackLayout().setEdgeTrackingEnabled(1);
        }
    }

    /**
     * set finish indicator
     */
    public void setFinishIndicator(SwipeBackLayout.SwipeFinishIndicator swipeFinishIndicator) {
        // getSwipeBackLayout() itself throws if setSwipeBack() was not called or skipped the
        // helper, so the helper is checked first.
        if (mSwipeBackHelper != null && getSwipeBackLayout() != null) {
            getSwipeBackLayout().setFinishIndicator(swipeFinishIndicator);
        }
    }

    /**
     * Get SwipeBackLayout
     */
    public SwipeBackLayout getSwipeBackLayout() {
        return mSwipeBackHelper.getSwipeBackLayout();
    }

    /**
     * Set whether ignore SwipeBack function
     */
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    /**
     * scroll out of activity
     */
    public void scrollToFinishActivity() {
        SwipeBackUtil.convertActivityToTranslucent(this);
        getSwipeBackLayout().scrollToFinishActivity();
    }
}
