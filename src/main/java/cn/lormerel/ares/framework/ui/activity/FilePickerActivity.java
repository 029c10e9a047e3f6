/*
 * Hosts a FilePickerFragment inside a swipe-back screen with a toolbar, title and confirm button.
 * Callers launch it for a result with an args Bundle, and onCreate passes that bundle on to the
 * fragment. The confirm button finds the fragment by tag and calls sendFiles. initData must run
 * before setListener, because the title shown by setListener is read in initData.
 */
package cn.lormerel.ares.framework.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;

import com.umeng.analytics.MobclickAgent;

public class FilePickerActivity extends BaseSwipeBackActivity {

    /**
     * Tag under which initData adds the fragment; the confirm handler looks it up again by this
     * tag.
     */
    public static final String PICK_FILE_FRAGMENT_TAG = "pick_file_fragment_tag";
    /**
     * Intent extra holding the caller's Bundle; the activity reads its title from it, then hands
     * the same Bundle to the fragment as arguments.
     */
    public static final String BUNDLE_KEY_ARGS = "BUNDLE_KEY_ARGS";
    /**
     * Key inside the args Bundle, not a top-level intent extra.
     */
    public static final String EXTRA_KEY_TITLE = "BUNDLE_KEY_TITLE";
    private Intent data;
    private Toolbar toolbar;
    private TextView mSureTextView;
    private TextView mTitleTextView;
    /**
     * Default only; initData always overwrites it, falling back to the choose_file string
     * resource.
     */
    private String title = "选择文件";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        data = getIntent();
        if (data == null) {
            finish();
        }
        setContentView(R.layout.activity_pick_file);
        setSwipeBack();
        initView();
        initData();
        setListener();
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

    public static void actionPickFile(Activity context, int what, Bundle args) {
        Intent intent = new Intent(context, FilePickerActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        context.startActivityForResult(intent, what);
    }

    /**
     * Calling startActivityForResult on the support Fragment routes the result back to that
     * fragment's onActivityResult, not to the host activity's.
     */
    public static void actionPickFile(Fragment context, int what, Bundle args) {
        Intent intent = new Intent(context.getActivity(), FilePickerActivity.class);
        intent.putExtra(BUNDLE_KEY_ARGS, args);
        context.startActivityForResult(intent, what);
    }

    public void initView() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mSureTextView = (TextView) findViewById(R.id.sure_tv);
    }

    public void initData() {
        Fragment pickFileFragment = new FilePickerFragment();
        // Callers must always pass a non-null args Bundle; a null Bundle here makes the next line
        // throw.
        Bundle args = data.getBundleExtra(BUNDLE_KEY_ARGS);
        title = args.getString(EXTRA_KEY_TITLE, getString(R.string.choose_file));
        pickFileFragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(PICK_FILE_FRAGMENT_TAG) == null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.replace(R.id.frameLayout_container, pickFileFragment, PICK_FILE_FRAGMENT_TAG);
            trans.commit();
        }
    }

    public void setListener() {
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // The title is set only when the layout has a toolbar.
            mTitleTextView.setText(title);
        }
        mSureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the fragment added in initData is still attached under
                // PICK_FILE_FRAGMENT_TAG.
                FilePickerFragment filePickerFragment = (FilePickerFragment) getSupportFragmentManager()
                        .findFragmentByTag(PICK_FILE_FRAGMENT_TAG);
                filePickerFragment.sendFiles();
            }
        });
    }
}
