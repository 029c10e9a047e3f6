/*
 * Shows a full-screen, focusable popup anchored to the bottom of a container view, with a
 * translucent mask view laid over the activity's decor view behind it. show() looks the mask up by
 * its resource id, creates and attaches it only when it is absent, then makes it visible.
 * Dismissing hides the mask through the same lookup, so the mask is attached at most once per
 * decor view and reused across shows.
 */
package cn.lormerel.ares.mail.ui.view.popwin;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import cn.lormerel.ares.mail.R;

public class MailDetailPopWin extends PopupWindow {

    /**
     * 最外层根布局，用于计算位置
     */
    private View containerRootView;
    private View maskView;
    private Activity mContext;
    protected LayoutInflater layoutInflater;

    public MailDetailPopWin(Activity context, View containerRootView) {
        super();
        this.containerRootView = containerRootView;
        this.mContext = context;
        this.layoutInflater = LayoutInflater.from(context);
        //设置外部点击可以消失
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        setAnimationStyle(R.style.bottomPopwinAnimStyle);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Looks the mask up again rather than reading the field, so the mask is hidden
                // even if show() was never called on this instance.
                View maskView = findMaskView();
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        });
    }


    public void show() {

        maskView = findMaskView();
        if (maskView == null) {
            maskView = new View(mContext);
            maskView.setId(R.id.mail_detail_popwin_mask_view);//  保证只添加一次
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams
                    (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            maskView.setLayoutParams(lp);
            maskView.setBackgroundColor(mContext.getResources().getColor(R.color.translucent));

            // Adding the mask to the decor view places it above all activity content; the popup is
            // a separate window and stays above the mask.
            ViewGroup rootView = (ViewGroup) mContext.getWindow().getDecorView();
            rootView.addView(maskView);
        }
        maskView.setVisibility(View.VISIBLE);

        showAtLocation(containerRootView, Gravity.BOTTOM, 0, 0);
    }


    private View findMaskView() {
        ViewGroup rootView = (ViewGroup) mContext.getWindow().getDecorView();
        View maskView = rootView.findViewById(R.id.mail_detail_popwin_mask_view);
        return maskView;
    }

}
