/*
 * Base screen for the app's activities that runs language setup, a custom toolbar, swipe-back,
 * analytics and permission results in one fixed startup order. onCreate requests the progress
 * feature and sets the subclass layout. When hasActionBar is true, it then finds the toolbar,
 * inflates a custom layout into it and caches that layout's child views in protected fields,
 * before setSwipeBack and the init hooks run. The setters then show, hide and label those cached
 * views, and each one returns early or skips when the action bar is off or a view is missing.
 * Clicks on the toolbar buttons all go to this activity's onClick, for subclasses to handle.
 */
package cn.lormerel.ares.framework.base;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.permissions.PermissionsManager;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.ToolbarUtils;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends BaseSwipeBackActivity implements IActivity, View.OnClickListener {
    //震动时间
    private static final int VIBRATE_DURATION = 20;
    protected LayoutInflater mInflater;

    protected ImageView mImgEdittextClean;
    protected EditText mSearchEditText;
    public Toolbar mToolbar;
    protected TextView mTextViewSubTitle;
    protected TextView mTextViewTitle;
    protected TextView mTextViewRightSubmit;
    protected ImageView mImageviewRightSubmit;
    protected RelativeLayout layoutToolbarRightsummit;
    protected RelativeLayout layoutMenuSearch;
    protected RelativeLayout layoutMenuOther;
    protected RelativeLayout layoutMenuTextTitlesRight;
    protected ImageView rightMenuSearchImage;
    protected TextView rightMenuContactText;
    protected ImageView rightMenuOtherImage;
    protected TextView mTextViewMenuText1;
    protected TextView mTextViewMenuText2;
    protected LinearLayout mlayoutToolbarTitle;
    protected ImageView mImgMenuMoreArrow;//标题右侧箭头

    protected ImageView mImgotherAccountUnread;

    protected RelativeLayout layoutMenuLeftDrawer;
    protected ImageView leftMenuDrawerImage;
    protected ProgressBar mConnectStateProgressBar;
    /**
     * Set in initToolBar, and stays 0 when the layout has no toolbar.
     */
    protected int mToolbarHeight;
    /**
     * Reflects only the first entry of the latest permission result.
     */
    protected boolean isShowMyPermissionsDialog = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped before anything else, so this activity resolves resources
        // through the context that MultiLanguageUtil returns.
        super.attachBaseContext(MultiLanguageUtil.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Runs before the layout is set, so subclasses can adjust the window here.
        onBeforeSetContentLayout();

        // A value of -1 means no layout is set here; the method is called twice, so it must return
        // the same value each time and have no side effects.
        if (getContentViewLayoutId(savedInstanceState) != -1) {
            this.setContentView(getContentViewLayoutId(savedInstanceState));
        }
        // The inflater must be ready before initToolBar, because setToolbarView inflates the
        // custom toolbar with it.
        mInflater = getLayoutInflater();
        if (hasActionBar()) {
            // The layout is expected to contain R.id.toolbar; without it initToolBar returns at
            // once, and every toolbar view field stays null.
            mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
            initToolBar(mToolbar);
            setToolBarValue();
        }

        setSwipeBack();
        // init runs after the toolbar setup, so a subclass's initView can already use the cached
        // toolbar views.
        init(savedInstanceState);
        PushAgent.getInstance(this).onAppStart();
    }


    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result decides the flag: if camera is granted and storage denied in one
        // request, the flag becomes false. An empty result array leaves the flag unchanged.
        if (grantResults.length > 0) {
            //授予权限
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                isShowMyPermissionsDialog = false;

            } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                isShowMyPermissionsDialog = true;

            }
        }
        //通知权限发生了改变
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
    }

    protected void onBeforeSetContentLayout() {
    }



    /**
     * 初始化数据、控件、监听事件
     */
    protected void init(Bundle savedInstanceState) {
        // Views are created first, then filled with data, then given listeners, so each step can
        // rely on the one before it.
        initView();
        initData();
        setListener();
    }


    /**
     * 是否需要自定义actionbar
     * 默认为true
     * [protected]
     */
    protected boolean hasActionBar() {
        return true;
    }

    /**
     * 是否有返回按钮
     * return true 有返回按钮
     */
    protected boolean hasBackButton() {
        return false;
    }

    /**
     * [protected]
     * 自定义头部时，设置头部内容等一些基础设置
     */
    protected void setToolBarValue() {

    }

    /**
     * 自定义头部layout
     * 默认为0,根据情况而定
     * [protected]
     *
     * @return ActionBarCustomView　layout
     */
    protected int getActionBarCustomView() {
        // Returning 0 makes initToolBar fall back to toolbar_custom_with_right_btn.
        return 0;
    }


    /**
     * 通过layoutId获取view
     * [protected]
     */
    protected View inflateView(int layoutId) {
        // With a null parent, the layout params of the inflated root are not applied until the
        // view is added somewhere.
        return mInflater.inflate(layoutId, null);
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * 加载toolbar和一些公共点击事件
     * [protected]
     */
    protected void initToolBar(Toolbar toolbar) {
        if (toolbar == null) {
            return;
        }
        // When initToolBar is reached from onCreate this is always true; the padding branch
        // applies only if a subclass calls initToolBar with the action bar turned off.
        if (hasActionBar()) {
            int actionBarCustomLayoutId = getActionBarCustomView();
            if (actionBarCustomLayoutId == 0) {
                actionBarCustomLayoutId = R.layout.toolbar_custom_with_right_btn;
            }
            setToolbarView(toolbar, actionBarCustomLayoutId);
        } else {
            toolbar.setPadding(0, 0, 0, 0);
        }
        mToolbarHeight = ToolbarUtils.getToolbarHeight(this);
        setSupportActionBar(toolbar);
        // The custom layout provides its own title view, so the built-in title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

    }

    private void setToolbarView(final Toolbar toolbar, int toolbarViewLayoutId) {
        // Lookups below return null for ids that the chosen layout doesn't contain, which is why
        // the setters check each field for null.
        View customActionBar = inflateView(toolbarViewLayoutId);
        mTextViewRightSubmit = (TextView) customActionBar.findViewById(R.id.textView_sure);
        mImageviewRightSubmit = (ImageView) customActionBar.findViewById(R.id.imageview_sure);
        layoutToolbarRightsummit = (RelativeLayout) customActionBar.findViewById(R.id.layout_toolbar_right_summit);
        mTextViewTitle = (TextView) customActionBar.findViewById(R.id.textView_toolbar_title);
        mTextViewSubTitle = (TextView) customActionBar.findViewById(R.id.textView_toolbar_sub_title);
        layoutMenuOther = (RelativeLayout) customActionBar.findViewById(R.id.layout_toolbar_menu_other);
        layoutMenuSearch = (RelativeLayout) customActionBar.findViewById(R.id.layout_toolbar_menu_search);
        layoutMenuTextTitlesRight = (RelativeLayout) customActionBar.findViewById(R.id.layout_toolbar_menu_text_titles_right);
        layoutMenuLeftDrawer = (RelativeLayout) customActionBar.findViewById(R.id.layout_toolbar_menu_folder);
        rightMenuSearchImage = (ImageView) customActionBar.findViewById(R.id.toolbar_menu_search_img);
        rightMenuContactText = (TextView) customActionBar.findViewById(R.id.toolbar_menu_contact_tv);
        rightMenuOtherImage = (ImageView) customActionBar.findViewById(R.id.toolbar_menu_other_img);
        leftMenuDrawerImage = (ImageView) customActionBar.findViewById(R.id.toolbar_menu_folder);
        mImgMenuMoreArrow = (ImageView) customActionBar.findViewById(R.id.toolbar_show_more);
        mImgotherAccountUnread = (ImageView) customActionBar.findViewById(R.id.img_unread_tag);
        mTextViewMenuText1 = (TextView) customActionBar.findViewById(R.id.toolbar_menu_text1);
        mTextViewMenuText2 = (TextView) customActionBar.findViewById(R.id.toolbar_menu_text2);
        mlayoutToolbarTitle = (LinearLayout) customActionBar.findViewById(R.id.layout_toolbar_title_view);
        mSearchEditText = (EditText) customActionBar.findViewById(R.id.edittext_search);
        mImgEdittextClean = (ImageView) customActionBar.findViewById(R.id.img_edittext_clean);
        toolbar.addView(customActionBar);
        // The back arrow calls onBackPressed, so a subclass's own back handling also applies to
        // the toolbar arrow.
        if (hasBackButton()) {
            mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.this.onBackPressed();
                }
            });
        }
        mConnectStateProgressBar = (ProgressBar) customActionBar.findViewById(R.id.progressbar_connecting);
    }

    public void setToolBarTitle(String titleStr) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewTitle != null) {
            mTextViewTitle.setText(titleStr);
        }
        // Setting a title hides the right text button: INVISIBLE keeps its layout space when there
        // is a back button, and GONE frees that space when there isn't.
        if (hasBackButton()) {
            setViewVisibility(mTextViewRightSubmit, View.INVISIBLE);
        } else {
            setViewVisibility(mTextViewRightSubmit, View.GONE);
        }
    }


    public void setToolBarTitleLeftIcon(Drawable image, boolean showIcon) {
        if (!hasActionBar() || mToolbar == null || mTextViewTitle == null) {
            return;
        }
        if (showIcon) {
            image.setBounds(0, 0, image.getMinimumWidth(), image.getMinimumHeight());
            mTextViewTitle.setCompoundDrawables(image, null, null, null);
        } else {
            mTextViewTitle.setCompoundDrawables(null, null, null, null);
        }
    }


    public void setToolBarTitleRightIcon(Drawable image, boolean showIcon) {
        if (!hasActionBar() || mToolbar == null || mTextViewTitle == null) {
            return;
        }
        if (showIcon) {
            // The left bound of 5 shifts the icon inside its own bounds; showing either icon
            // clears the other, because all four drawables are replaced.
            image.setBounds(5, 0, image.getMinimumWidth(), image.getMinimumHeight());
            mTextViewTitle.setCompoundDrawables(null, null, image, null);
        } else {
            mTextViewTitle.setCompoundDrawables(null, null, null, null);
        }
    }

    public void setToolBarTitle(String titleStr, String submittext) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewTitle != null) {
            mTextViewTitle.setText(titleStr);
        }
        setToolBarRightBtnText(submittext, true);
    }

    public void setToolBarRightBtnText(String submittext, final boolean visible) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewRightSubmit != null) {
            // The visibility change is posted to the view's queue and runs later, while the
            // listener and text are applied at once.
            mTextViewRightSubmit.post(new Runnable() {
                @Override
                public void run() {
                    setViewVisibility(mTextViewRightSubmit, (visible ? View.VISIBLE : View.INVISIBLE));
                }
            });
            mTextViewRightSubmit.setOnClickListener(this);
            mTextViewRightSubmit.setText(submittext);
        }
    }

    public void setToolBarRightBtnEnable(boolean isClickable) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewRightSubmit != null) {
            mTextViewRightSubmit.setEnabled(isClickable);
            if (!isClickable) {
                // A disabled button is greyed out, and enabling it again restores white text.
                mTextViewRightSubmit.setTextColor(ContextCompat.getColor(this, R.color.btn_gray_cannot_press));
            } else
                mTextViewRightSubmit.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }


    public void setToolBarRightDrawable(int drawableId, final boolean visible) {
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        // isShown is true only when the view and all its ancestors are visible; the text button is
        // hidden so the image button takes its place.
        if (mTextViewRightSubmit != null && mTextViewRightSubmit.isShown()) {
            setViewVisibility(mTextViewRightSubmit, View.GONE);
        }

        if (layoutToolbarRightsummit != null) {
            layoutToolbarRightsummit.setOnClickListener(this);
            if (mImageviewRightSubmit != null) {
                mImageviewRightSubmit.setImageResource(drawableId);
            }
            // Like the text button, the visibility change is posted and takes effect after the
            // current pass.
            layoutToolbarRightsummit.post(new Runnable() {
                @Override
                public void run() {
                    setViewVisibility(layoutToolbarRightsummit, (visible ? View.VISIBLE : View.INVISIBLE));
                }
            });
        }
    }

    public void setSubTitle(String subTtile) {
        // Empty text is ignored, so this method cannot clear a subtitle; hideSubTitle does that.
        if (TextUtils.isEmpty(subTtile)) {
            return;
        }
        if (!hasActionBar() || mToolbar == null) {
            return;
        }
        if (mTextViewSubTitle != null) {
            setViewVisibility(mTextViewSubTitle, View.VISIBLE);
            mTextViewSubTitle.setText(subTtile);
        }
    }

    public void showToolBar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    public void hideToolBar() {
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
    }

    /**
     * 全屏
     */
    public void fullScreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 退出全屏
     */
    public void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void hideSubTitle() {
        setViewVisibility(mTextViewSubTitle, View.GONE);
    }


    @Override
    public final void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
    }

    public void setSupportActionBar(Toolbar toolbar, boolean isSetNavigation) {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item triggers back navigation, and the superclass still receives the event
            // afterwards.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract int getContentViewLayoutId(Bundle savedInstanceState);

    public void setViewVisibility(View view, int visibility) {
        // Null views are ignored, so the setters can pass fields that the chosen layout did not
        // contain.
        if (view != null)
            view.setVisibility(visibility);
    }

    public void setLeftDrawerMenuVisibility(boolean visibility, int imageResource) {
        if (layoutMenuLeftDrawer != null) {
            setViewVisibility(layoutMenuLeftDrawer, visibility ? View.VISIBLE : View.GONE);
            layoutMenuLeftDrawer.setOnClickListener(this);
            // An imageResource of -1 keeps the current icon; the click listener is attached even
            // when the menu is hidden.
            if (leftMenuDrawerImage != null && imageResource != -1) {
                leftMenuDrawerImage.setImageResource(imageResource);
            }
        }
    }

    /**
     * 设置右侧有搜索按钮
     *
     * @param visibility    true表示可见
     * @param imageResource 搜索按钮使用的Icon
     */
    public void setRightSearchMenuVisibility(boolean visibility, int imageResource) {
        setRightSearchMenuVisibility(visibility, imageResource, false);
    }

    /**
     * 设置右侧有搜索按钮
     *
     * @param visibility    true表示可见
     * @param imageResource 搜索按钮使用的Icon
     * @param isContact     true表示显示联系人按钮icon。false表示显示搜索按钮icon
     */
    public void setRightSearchMenuVisibility(boolean visibility, int imageResource, boolean isContact) {
        if (layoutMenuSearch != null) {
            setViewVisibility(layoutMenuSearch, visibility ? View.VISIBLE : View.GONE);
            layoutMenuSearch.setOnClickListener(this);
            // Contact mode shows the text label, hides the icon and ignores imageResource; in icon
            // mode, -1 leaves both views as they are.
            if (isContact) {
                rightMenuSearchImage.setVisibility(View.GONE);
                rightMenuContactText.setVisibility(View.VISIBLE);
            } else if (rightMenuSearchImage != null && imageResource != -1) {
                rightMenuSearchImage.setVisibility(View.VISIBLE);
                rightMenuContactText.setVisibility(View.GONE);
                rightMenuSearchImage.setImageResource(imageResource);
            }
        }
    }

    public void setRightOtherMenuVisibility(boolean visibility, int imageResource) {
        if (layoutMenuOther != null) {
            setViewVisibility(layoutMenuOther, visibility ? View.VISIBLE : View.GONE);
            layoutMenuOther.setOnClickListener(this);
            // An imageResource of -1 keeps the current icon.
            if (rightMenuOtherImage != null && imageResource != -1) {
                rightMenuOtherImage.setImageResource(imageResource);
            }
        }
    }


    public void showMoreAccountsArrow(boolean visibility) {
        if (mImgMenuMoreArrow != null) {
            setViewVisibility(mImgMenuMoreArrow, visibility ? View.VISIBLE : View.GONE);
            // The title gets a click listener only while the arrow is shown; hiding the arrow does
            // not remove a listener set earlier.
            if (visibility && mlayoutToolbarTitle != null) {
                mlayoutToolbarTitle.setOnClickListener(this);
            }
        }
    }

    public void setRightTextTitlesMenuVisibility(boolean visibility, String textTitle2) {
        // Passing null for the first title hides the first text item, so only textTitle2 is shown.
        setRightTextTitlesMenuVisibility(visibility, null, textTitle2);
    }

    public void setRightTextTitlesMenuVisibility(boolean visibility, String textTitle1, String textTitle2) {
        if (layoutMenuTextTitlesRight != null) {
            setViewVisibility(layoutMenuTextTitlesRight, visibility ? View.VISIBLE : View.GONE);
            // Listeners are attached only when the menu is made visible.
            if (visibility) {
                mTextViewMenuText1.setOnClickListener(this);
                mTextViewMenuText2.setOnClickListener(this);
            }
            //mTextViewMenuText1是否显示
            setViewVisibility(mTextViewMenuText1, textTitle1 == null ? View.GONE : View.VISIBLE);
            if (mTextViewMenuText1 != null && textTitle1 != null) {
                mTextViewMenuText1.setText(textTitle1);
            }
            if (mTextViewMenuText2 != null && textTitle2 != null) {
                mTextViewMenuText2.setText(textTitle2);
            }
        }
    }
}
