/*
 * Shows a full-window overlay that dims the activity, cuts a hole around a target view and lays
 * component views out around that hole. show() resolves the target, measures its rectangle with
 * padding converted from dp, builds a MaskView holding the components' views and adds it to the
 * window's decor view; dismiss() removes it again. mMaskView is non-null only between the two
 * calls, and that is what blocks a second show and a second dismiss. MaskView reads the shared
 * configuration at draw and touch time and calls back into dismiss() when tapped.
 */
package cn.lormerel.ares.framework.view.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * A guide overlay built by GuideBuilder: a dimming mask over the whole window with the target
 * view left lit, and the components' views placed around the target.
 */
public class Guide {
    private final GuideBuilder.Configuration mConfiguration;
    private final List<Component> mComponents;
    private final GuideBuilder.OnVisibilityChangedListener mListener;
    private boolean mShouldCheckLocInWindow = true;
    private MaskView mMaskView;

    Guide(GuideBuilder.Configuration configuration, List<Component> components,
          GuideBuilder.OnVisibilityChangedListener listener) {
        mConfiguration = configuration;
        mComponents = components;
        mListener = listener;
    }

    /**
     * True measures the target in window coordinates (the mask lies in the window's decor view);
     * false uses screen coordinates.
     */
    public void setShouldCheckLocInWindow(boolean shouldCheckLocInWindow) {
        mShouldCheckLocInWindow = shouldCheckLocInWindow;
    }

    public void show(Activity activity) {
        // Calling show while already shown, with a null activity or with a finishing activity does
        // nothing and fires no callback.
        if (mMaskView != null || activity == null || activity.isFinishing()) {
            return;
        }
        View target = mConfiguration.mTargetView;
        // A view given directly wins; the id is looked up only when no view was set.
        if (target == null && mConfiguration.mTargetViewId != View.NO_ID) {
            target = activity.findViewById(mConfiguration.mTargetViewId);
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        float density = activity.getResources().getDisplayMetrics().density;
        Rect targetRect = new Rect();
        // Without a target the rect stays empty, so no hole is cut and components are placed
        // around the top-left corner.
        if (target != null) {
            int[] location = new int[2];
            if (mShouldCheckLocInWindow) {
                target.getLocationInWindow(location);
            } else {
                target.getLocationOnScreen(location);
            }
            int pad = dp(mConfiguration.mPadding, density);
            // Uniform and per-side padding add up: at density 2, with target x 100, padding 4 and
            // left padding 2, left = 100 - 8 - 4 = 88.
            targetRect.set(location[0] - pad - dp(mConfiguration.mPaddingLeft, density),
                    location[1] - pad - dp(mConfiguration.mPaddingTop, density),
                    location[0] + target.getWidth() + pad + dp(mConfiguration.mPaddingRight, density),
                    location[1] + target.getHeight() + pad + dp(mConfiguration.mPaddingBottom, density));
        }
        mMaskView = new MaskView(activity, targetRect, density);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : mComponents) {
            View view = component.getView(inflater);
            // The tag carries the component so onLayout can read its anchor, fit and offsets; the
            // view's tag must not be reused for anything else.
            view.setTag(component);
            mMaskView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Filling the decor view puts the mask at the window's origin, so the target's window
        // coordinates match the mask's own.
        decor.addView(mMaskView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (mListener != null) {
            mListener.onShown();
        }
    }

    public void dismiss() {
        if (mMaskView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) mMaskView.getParent();
        if (parent != null) {
            parent.removeView(mMaskView);
        }
        // Clearing the field lets the same Guide be shown again.
        mMaskView = null;
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    private static int dp(int value, float density) {
        // Rounds to the nearest px: 3 dp at density 1.5 is 4.5, which gives 5.
        return Math.round(value * density);
    }

    /**
     * Inner rather than static, because it reads mConfiguration and calls dismiss() of the
     * enclosing Guide.
     */
    private class MaskView extends ViewGroup {
        private final Rect mTargetRect;
        private final float mDensity;
        private final Paint mEraser = new Paint(Paint.ANTI_ALIAS_FLAG);

        MaskView(Context context, Rect targetRect, float density) {
            super(context);
            mTargetRect = targetRect;
            mDensity = density;
            // CLEAR makes every pixel drawn with this paint fully transparent, which is how the
            // hole is made.
            mEraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            // ViewGroups skip onDraw by default; without this call the mask would not be painted.
            setWillNotDraw(false);
            // Draws the mask in its own software layer, so the CLEAR paint erases only the mask's
            // pixels and the activity shows through the hole.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes the whole size offered and lets each child wrap its content up to that size.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The l and t arguments are ignored; children are positioned from mTargetRect, which
            // shares the mask's coordinates when measured in the window.
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = (Component) child.getTag();
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int left;
                int top;
                switch (component.getAnchor()) {
                    case Component.ANCHOR_LEFT:
                        // A left anchor puts the child's right edge on the target's left edge; the
                        // top, right and bottom anchors work the same way on their own sides.
                        left = mTargetRect.left - w;
                        top = fitVertical(component, h);
                        break;
                    case Component.ANCHOR_TOP:
                        left = fitHorizontal(component, w);
                        top = mTargetRect.top - h;
                        break;
                    case Component.ANCHOR_RIGHT:
                        left = mTargetRect.right;
                        top = fitVertical(component, h);
                        break;
                    case Component.ANCHOR_BOTTOM:
                        left = fitHorizontal(component, w);
                        top = mTargetRect.bottom;
                        break;
                    default:
                        // Any other anchor value centres the child on the target.
                        left = mTargetRect.centerX() - w / 2;
                        top = mTargetRect.centerY() - h / 2;
                        break;
                }
                // Offsets are in dp and are applied after the anchor position.
                left += dp(component.getXOffset(), mDensity);
                top += dp(component.getYOffset(), mDensity);
                child.layout(left, top, left + w, top + h);
            }
        }

        private int fitHorizontal(Component component, int w) {
            // FIT_START lines up the left edges, FIT_END the right edges, and anything else
            // centres; with a target of 100..300 and width 80 this gives 100, 220 or 160.
            switch (component.getFitPosition()) {
                case Component.FIT_START:
                    return mTargetRect.left;
                case Component.FIT_END:
                    return mTargetRect.right - w;
                default:
                    return mTargetRect.centerX() - w / 2;
            }
        }

        private int fitVertical(Component component, int h) {
            switch (component.getFitPosition()) {
                case Component.FIT_START:
                    return mTargetRect.top;
                case Component.FIT_END:
                    return mTargetRect.bottom - h;
                default:
                    return mTargetRect.centerY() - h / 2;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Paints black at the configured alpha over the whole mask, including the area where
            // the hole is cut next.
            canvas.drawColor(Color.argb(mConfiguration.mAlpha, 0, 0, 0));
            if (!mConfiguration.mOverlayTarget && !mTargetRect.isEmpty()) {
                // The radius is half the longer side, so a 200x100 rect gives a 100 px circle
                // round its centre.
                if (mConfiguration.mGraphStyle == Component.CIRCLE) {
                    canvas.drawCircle(mTargetRect.exactCenterX(), mTargetRect.exactCenterY(),
                            Math.max(mTargetRect.width(), mTargetRect.height()) / 2f, mEraser);
                } else {
                    // The corner radius is set in dp and drawn in px.
                    float corner = mConfiguration.mCorner * mDensity;
                    canvas.drawRoundRect(new RectF(mTargetRect), corner, corner, mEraser);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // touches that go through end here at their first event, so those dismiss on the down
            int dismissOn = mConfiguration.mOutsideTouchable ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            // Nothing is dismissed when auto-dismiss is off, but the touch is still handled as
            // below.
            if (event.getActionMasked() == dismissOn && mConfiguration.mAutoDismiss) {
                dismiss();
            }
            // False hands the touch to the views below the mask; true keeps every touch on the
            // mask.
            return !mConfiguration.mOutsideTouchable;
        }
    }
}
