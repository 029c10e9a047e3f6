/*
 * Pull-to-refresh container whose spinner cycles through four app colours. Both constructors end
 * in the two-argument one, so instances built in code and instances inflated from XML look alike.
 */
package cn.lormerel.ares.framework.layout;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Pull-to-refresh container of the mail lists, with the app's refresh colours.
 */
public class SwipeLayout extends SwipeRefreshLayout {

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The four colour resources are shown in turn, in this order, while the refresh spinner
        // turns.
        setColorSchemeResources(cn.lormerel.ares.framework.R.color.holo_blue_bright,
                cn.lormerel.ares.framework.R.color.holo_green_light,
                cn.lormerel.ares.framework.R.color.holo_orange_light,
                cn.lormerel.ares.framework.R.color.holo_red_light);
    }
}
