package cn.lormerel.ares.framework.base;

import android.view.View;

/**
 * Setup hooks for fragments; decodeArguments reads the fragment's arguments before view and data
 * setup.
 */
public interface IFragment {

    /**
     * decode fragment arguments
     */
    void decodeArguments();

    /**
     * initialize view
     */
    void initView(View view);

    /**
     * initialize data
     */
    void initData();

    /**
     * set listener
     */
    void setListener();
}
