package cn.lormerel.ares.framework.view.guideview;

import android.view.LayoutInflater;
import android.view.View;

/**
 * A guide overlay element placed relative to a target view by an anchor side, a fit position and
 * pixel offsets.
 */
public interface Component {
    int ROUNDRECT = 0;
    int CIRCLE = 1;

    View getView(LayoutInflater inflater); // get the custom view

    int getAnchor();

    int getFitPosition();

    int getXOffset(); // the x offset relative to the main location of target.

    int getYOffset(); // the y offset relative to the main location of target.

    /**
     * Anchor values say which side of the target the view is placed on; fit values are a separate
     * set.
     */
    int ANCHOR_LEFT = 1;//目标左边
    int ANCHOR_TOP = 2;//目标上面
    int ANCHOR_RIGHT = 3;//目标右边
    int ANCHOR_BOTTOM = 4;//目标底边
    int ANCHOR_OVER = 5;//目标中间重叠

    int FIT_START = 16;
    int FIT_CENTER = 32;
    int FIT_END = 48;
}
