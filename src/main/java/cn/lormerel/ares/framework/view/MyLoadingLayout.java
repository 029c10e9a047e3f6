/*
 * Placeholder layout that shows loading, error, empty and search states in place of content.
 * setLoadingType switches the image, progress bar, text and clickability for each state constant
 * and records the state. getLoadingState, isLoading and isLoadError read that recorded state. Taps
 * on the layout, image or text go to one listener set with setOnLayoutClickListener, but only
 * while the current state allows clicks.
 */
package cn.lormerel.ares.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.util.NetUtil;

/**
 * 加载布局
 */
public class MyLoadingLayout extends LinearLayout implements View.OnClickListener {

    public static final int HIDE_LAYOUT = 1;
    public static final int NETWORK_ERROR = 2;
    public static final int NETWORK_LOADING = 3;
    public static final int NODATA = 4;
    public static final int NODATA_ENABLE_CLICK = 5;
    public static final int NO_LOGIN = 6;
    public static final int SEARCH_VIEW = 7;
    public static final int SEARCH_VIEW_NODATA = 8;
    private ProgressBar animProgress;
    private final Context context;
    public ImageView img;
    private OnClickListener listener;
    private TextView tv;

    /**
     * Starts at 0, which matches no constant, until a state is set or the view is hidden.
     */
    private int mLoadingState;

    /**
     * Gates the layout, image and text click handlers alike.
     */
    private boolean clickEnable = true;
    private String strNoDataContent = "";

    public MyLoadingLayout(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public MyLoadingLayout(Context context, AttributeSet attr) {
        super(context, attr);
        this.context = context;
        init();
    }

    private void init() {
        View v = View.inflate(context, R.layout.view_loading, null);
        img = (ImageView) v.findViewById(R.id.img_error_layout);
        tv = (TextView) v.findViewById(R.id.tv_error_layout);
        animProgress = (ProgressBar) v.findViewById(R.id.animProgress);
        // -1 is the color int 0xFFFFFFFF, so the layout gets an opaque white background.
        setBackgroundColor(-1);
        setOnClickListener(this);
        img.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (clickEnable && listener != null)
                    listener.onClick(v);
            }
        });
        tv.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (clickEnable && listener != null)
                    listener.onClick(v);
            }
        });
        addView(v);
    }

    /**
     * Hides the layout; the overridden setVisibility also records HIDE_LAYOUT.
     */
    public void dismiss() {
        mLoadingState = HIDE_LAYOUT;
        setVisibility(GONE);
    }

    public int getLoadingState() {
        return mLoadingState;
    }

    public boolean isLoadError() {
        return mLoadingState == NETWORK_ERROR;
    }

    public boolean isLoading() {
        return mLoadingState == NETWORK_LOADING;
    }

    public void onClick(View v) {
        if (clickEnable && listener != null)
            listener.onClick(v);
    }

    public void setTextViewMessage(String msg) {
        tv.setText(msg);
    }

    public void setTextViewMessage(int msg) {
        tv.setText(msg);
    }

    /**
     * Sets the image source, which draws over the background resource that setLoadingType sets.
     * Any exception is ignored and the previous image stays.
     */
    public void setLoadingImag(int imgResource) {
        try {
            img.setImageResource(imgResource);
        } catch (Exception e) {
        }
    }

    /**
     * The view is made visible first. A type with no case, such as NO_LOGIN or an unknown value,
     * therefore only shows the layout and keeps the previous state and contents.
     */
    public void setLoadingType(int loadingType) {
        setVisibility(VISIBLE);
        switch (loadingType) {
            case HIDE_LAYOUT:
                setVisibility(GONE);
                break;
            case NETWORK_ERROR:
                mLoadingState = NETWORK_ERROR;
                // With a connection the failure is shown as a load error; without one it is shown
                // as a network error.
                if (NetUtil.isActive(context)) {
                    tv.setText(R.string.loading_view_load_error_click_to_refresh);
                    img.setBackgroundResource(R.mipmap.loading_view_failed);
                } else {
                    tv.setText(R.string.loading_view_network_error_click_to_refresh);
                    img.setBackgroundResource(R.mipmap.loading_view_network);
                }
                img.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                clickEnable = true;
                break;
            case NETWORK_LOADING:
                mLoadingState = NETWORK_LOADING;
                animProgress.setVisibility(VISIBLE);
                img.setVisibility(GONE);
                tv.setText(R.string.loading_view_loading);
                // Clicks are disabled while loading, so a tap cannot start another load.
                clickEnable = false;
                break;
            // Shows the same display as NODATA; only the recorded state differs.
            case NODATA_ENABLE_CLICK:
                mLoadingState = NODATA_ENABLE_CLICK;
                img.setBackgroundResource(R.mipmap.loading_view_empty);
                img.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                setTvNoDataContent();
                clickEnable = true;
                break;
            case NODATA:
                mLoadingState = NODATA;
                img.setBackgroundResource(R.mipmap.loading_view_empty);
                img.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                setTvNoDataContent();
                clickEnable = true;
                break;
            case SEARCH_VIEW:
                mLoadingState = SEARCH_VIEW;
                img.setBackgroundResource(R.mipmap.icon_search_bg);
                img.setVisibility(VISIBLE);
                animProgress.setVisibility(GONE);
                tv.setText("");
                clickEnable = false;
                break;
            // Shows text only, with the image hidden and clicks off.
            case SEARCH_VIEW_NODATA:
                mLoadingState = SEARCH_VIEW_NODATA;
                img.setVisibility(GONE);
                animProgress.setVisibility(GONE);
                setTvNoDataContent();
                clickEnable = false;
                break;

            default:
                break;
        }
    }

    /**
     * Must not be null, since setTvNoDataContent calls equals on it.
     */
    public void setNoDataContent(String noDataContent) {
        strNoDataContent = noDataContent;
    }

    public void setOnLayoutClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    /**
     * Uses the custom text when one was set, otherwise the default no-data string.
     */
    public void setTvNoDataContent() {
        if (!strNoDataContent.equals(""))
            tv.setText(strNoDataContent);
        else
            tv.setText(R.string.loading_view_no_data);
    }

    @Override
    public void setVisibility(int visibility) {
        // Any hiding, including direct calls from outside, records HIDE_LAYOUT, which keeps the
        // state in step with visibility.
        if (visibility == GONE) {
            mLoadingState = HIDE_LAYOUT;
        }
        super.setVisibility(visibility);
    }
}
