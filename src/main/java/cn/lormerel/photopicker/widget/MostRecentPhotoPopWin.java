/*
 * A small popup that previews one photo above an anchor view and passes taps on that preview to a
 * listener supplied by the caller. The constructor inflates the layout, wires the click and fixes
 * the window size in pixels from the dp constants. setPhoto stores the photo that showUp later
 * loads into the image with Glide. showUp reads the anchor's screen position, dismisses any
 * current showing, and then places the window centred horizontally on the anchor with its bottom
 * at the anchor's top.
 */
package cn.lormerel.photopicker.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.lormerel.photopicker.R;
import cn.lormerel.photopicker.entity.Photo;

import com.bumptech.glide.Glide;

public class MostRecentPhotoPopWin extends PopupWindow {

    private static final int POPWIN_WIDTH_DP = 70;
    private static final int POPWIN_HEIGHT_DP = 120;
    private View mContentView; // 弹出窗口父元素
    private ImageView imageView;

    private Photo photo;

    private View anchor;
    private Activity activity;

    private View.OnClickListener onClickListener;


    public MostRecentPhotoPopWin(FragmentActivity activity, View anchor, View.OnClickListener onClickListener) {
        super(activity);
        this.onClickListener = onClickListener;
        this.anchor = anchor;
        this.activity = activity;
        this.mContentView = activity.getLayoutInflater().inflate(R.layout.popwin_most_recent_photo, null);
        imageView = (ImageView) mContentView.findViewById(R.id.most_recent_iv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MostRecentPhotoPopWin.this.onClickListener.onClick(v);
            }
        });

        this.setBackgroundDrawable(new BitmapDrawable());
        this.setContentView(mContentView);// 载入View内容
        this.setFocusable(true);// 设置PopupWindow可获得焦点
        this.setWidth((int) dp2px(POPWIN_WIDTH_DP));
        this.setHeight((int) dp2px(POPWIN_HEIGHT_DP));
        this.setOutsideTouchable(true);// 设置点击外部区域可关闭PopupWindow
    }

    /**
     * 判断调用此方法的activity是否正在结束
     */
    public boolean isActivityFinishing() {
        return activity.isFinishing();
    }

    /**
     * 向上弹出
     *
     * @param sXOffset 水平偏移量(dp)
     * @param moreH 额外的向上偏移量(dp)
     */
    public void showUp(int sXOffset, int moreH) {
        // Nothing is shown while the activity is finishing, so a late call after the screen closes
        // does nothing.
        if (!isActivityFinishing()) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location); //获取控件距离屏幕左边界的距离和上边界的距离
            // The window is dismissed first so that a repeated call shows it again at the newly
            // computed position.
            this.dismiss();

            // X centres the popup on the anchor, then moves it left by sXOffset; Y puts its bottom
            // edge on the anchor's top, raised by moreH. At density 2, with the anchor at (100,
            // 800), width 60 px and both offsets 0: x = 100 + 30 - 70 - 0 = 60 (dp2px(70) = 140.5,
            // cast to 140), and y = 800 - 240 - 0 = 560.
            this.showAtLocation(anchor, Gravity.NO_GRAVITY,
                    location[0] + anchor.getWidth() / 2 - (int) dp2px(POPWIN_WIDTH_DP) / 2 - (int) dp2px(sXOffset),
                    location[1] - (int) dp2px(POPWIN_HEIGHT_DP) - (int) dp2px(moreH));

            // With no photo set, the image view keeps whatever it showed before.
            if (null != photo) {
                Glide.with(activity)
                        .load("file:///" + photo.getPath())
                        .dontAnimate()
                        .dontTransform()
                        .into(imageView);
            }
        }
    }


    /**
     * 将dp转换为与之相等的px
     */
    private float dp2px(float value) {
        // The added 0.5 makes the int casts used by callers round to nearest instead of down: 5 dp
        // at density 1.5 gives 7.5 + 0.5 = 8.0, cast to 8.
        float scale = activity.getResources().getDisplayMetrics().density;
        return value * scale + 0.5F;
    }

    public Photo getPhoto() {
        return photo;
    }

    public void setPhoto(Photo photo) {
        this.photo = photo;
    }
}
