package cn.lormerel.ares.framework.view.guideview;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the settings of a guide overlay (target, mask, highlight shape, components) and builds
 * the Guide. The setters return the builder so they can be chained. Sizes are in dp.
 */
public class GuideBuilder {

    /**
     * Settings read by Guide.
     */
    static class Configuration {
        View mTargetView;
        int mTargetViewId = View.NO_ID;
        int mAlpha = 255;
        int mCorner;
        int mPadding;
        int mPaddingLeft;
        int mPaddingTop;
        int mPaddingRight;
        int mPaddingBottom;
        int mGraphStyle = Component.ROUNDRECT;
        boolean mOverlayTarget;
        boolean mOutsideTouchable;
        boolean mAutoDismiss = true;
    }

    public interface OnVisibilityChangedListener {
        void onShown();

        void onDismiss();
    }

    private final Configuration mConfiguration = new Configuration();
    private final List<Component> mComponents = new ArrayList<>();
    private OnVisibilityChangedListener mOnVisibilityChangedListener;
    private boolean mBuilt;

    public GuideBuilder setTargetView(View targetView) {
        checkNotBuilt();
        mConfiguration.mTargetView = targetView;
        return this;
    }

    /**
     * The target is looked up in the activity that the guide is shown in.
     */
    public GuideBuilder setTargetViewId(int targetViewId) {
        checkNotBuilt();
        mConfiguration.mTargetViewId = targetViewId;
        return this;
    }

    /**
     * Mask opacity, 0 (clear) to 255.
     */
    public GuideBuilder setAlpha(int alpha) {
        checkNotBuilt();
        if (alpha < 0 || alpha > 255) {
            alpha = 0;
        }
        mConfiguration.mAlpha = alpha;
        return this;
    }

    /**
     * Component.ROUNDRECT or Component.CIRCLE.
     */
    public GuideBuilder setHighTargetGraphStyle(int style) {
        checkNotBuilt();
        mConfiguration.mGraphStyle = style;
        return this;
    }

    public GuideBuilder setHighTargetCorner(int corner) {
        checkNotBuilt();
        mConfiguration.mCorner = Math.max(corner, 0);
        return this;
    }

    public GuideBuilder setHighTargetPadding(int padding) {
        checkNotBuilt();
        mConfiguration.mPadding = Math.max(padding, 0);
        return this;
    }

    public GuideBuilder setHighTargetPaddingLeft(int padding) {
        checkNotBuilt();
        mConfiguration.mPaddingLeft = Math.max(padding, 0);
        return this;
    }

    public GuideBuilder setHighTargetPaddingTop(int padding) {
        checkNotBuilt();
        mConfiguration.mPaddingTop = Math.max(padding, 0);
        return this;
    }

    public GuideBuilder setHighTargetPaddingRight(int padding) {
        checkNotBuilt();
        mConfiguration.mPaddingRight = Math.max(padding, 0);
        return this;
    }

    public GuideBuilder setHighTargetPaddingBottom(int padding) {
        checkNotBuilt();
        mConfiguration.mPaddingBottom = Math.max(padding, 0);
        return this;
    }

    /**
     * True covers the target with the mask as well, instead of leaving it lit.
     */
    public GuideBuilder setOverlayTarget(boolean overlayTarget) {
        checkNotBuilt();
        mConfiguration.mOverlayTarget = overlayTarget;
        return this;
    }

    /**
     * True lets touches go through the mask to the screen below.
     */
    public GuideBuilder setOutsideTouchable(boolean touchable) {
        checkNotBuilt();
        mConfiguration.mOutsideTouchable = touchable;
        return this;
    }

    /**
     * True dismisses the guide on a tap anywhere on the mask.
     */
    public GuideBuilder setAutoDismiss(boolean autoDismiss) {
        checkNotBuilt();
        mConfiguration.mAutoDismiss = autoDismiss;
        return this;
    }

    public GuideBuilder setOnVisibilityChangedListener(OnVisibilityChangedListener listener) {
        checkNotBuilt();
        mOnVisibilityChangedListener = listener;
        return this;
    }

    public GuideBuilder addComponent(Component component) {
        checkNotBuilt();
        mComponents.add(component);
        return this;
    }

    /**
     * Builds the guide; the builder cannot be changed afterwards.
     */
    public Guide createGuide() {
        mBuilt = true;
        return new Guide(mConfiguration, new ArrayList<>(mComponents), mOnVisibilityChangedListener);
    }

    private void checkNotBuilt() {
        if (mBuilt) {
            throw new IllegalStateException("Already created, rebuild a new one.");
        }
    }
}
