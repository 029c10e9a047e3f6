package cn.lormerel.ares.framework.view.recycleview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * RecyclerView holder that caches the child views it has looked up, with helpers for rows that
 * show an avatar with an unread badge.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    /**
     * The unread badge added by createUnreadCountView (gone until a count is shown).
     */
    public TextView mUnreadCountView;
    /**
     * The small logo added by createLogoPromptView (gone until an image is set).
     */
    public ImageView mLogoPromptView;

    public ViewHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        View view = getView(viewId);
        if (view != null) {
            view.setOnClickListener(listener);
        }
        return this;
    }

    /**
     * Adds a red round count badge at the top right corner of the avatar container.
     */
    public void createUnreadCountView(Context context, RelativeLayout parent) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView badge = new TextView(context);
        badge.setTextColor(Color.WHITE);
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        badge.setGravity(Gravity.CENTER);
        badge.setMinWidth((int) (16 * density));
        badge.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#F44336"));
        background.setCornerRadius(8 * density);
        badge.setBackground(background);
        badge.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, (int) (16 * density));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(badge, params);
        mUnreadCountView = badge;
    }

    /**
     * Adds a small logo at the bottom right corner of the avatar container.
     */
    public void createLogoPromptView(Context context, RelativeLayout parent) {
        float density = context.getResources().getDisplayMetrics().density;
        ImageView logo = new ImageView(context);
        logo.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (14 * density), (int) (14 * density));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        parent.addView(logo, params);
        mLogoPromptView = logo;
    }
}
