/*
 * Lets the user set a gesture password by drawing the same pattern twice on a lock view. The first
 * stroke whose pattern string has at least four characters is held as the candidate and shown in a
 * thumbnail. A second stroke must match that string exactly before it is saved through the shared
 * password manager and the screen closes. The candidate string and its cells are kept in the saved
 * instance bundle so they survive recreation.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.contact.utils.StringUtil;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.lockview.LockPatternThumbailView;
import cn.lormerel.ares.framework.view.lockview.LockPatternView;

import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GesturePasswordSetActivity extends AppCompatActivity{
	
	/**
	 * Cells of the first drawing, mirrored into the thumbnail; it must stay a Serializable list
	 * because onSaveInstanceState casts it.
	 */
	private List<LockPatternView.Cell> mPattern = new ArrayList<LockPatternView.Cell>();
	private Toolbar mToolbar;
	private TextView mGesturePromptTv;
	
	private LockPatternView mLockPatternView;
	/**
	 * Stays null until a first valid pattern is drawn; the listener treats null as the
	 * first-drawing stage and non-null as the confirm stage.
	 */
	private String mGesturePassword;
	private LockPatternThumbailView mLockPatternThumbailView;
	private GesturePasswordManager mGesturePasswordManager;

    public static void actionGesturePasswordSetActivity(Context context) {
		Intent intent = new Intent(context, GesturePasswordSetActivity.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_password);
		initView();
		initData();
		setListener();
		// The listener is already registered before restoring, and the thumbnail is redrawn only
		// when a candidate password was held; otherwise it stays empty.
		if (savedInstanceState != null) {
			mGesturePassword = savedInstanceState.getString("psw");
			mPattern = (List<LockPatternView.Cell>) savedInstanceState.getSerializable("pattern");
			if(!StringUtil.isEmpty(mGesturePassword)){
				mLockPatternThumbailView.setPattern(mPattern);
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in onCreate.
		outState.putString("psw", mGesturePassword);
		outState.putSerializable("pattern", (Serializable) mPattern);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the onResume call so the analytics library can time the session on this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	private void initView() {
		mGesturePromptTv = (TextView) findViewById(R.id.tv_gesture_prompt);
		mLockPatternThumbailView = (LockPatternThumbailView) findViewById(R.id.view_thumbail_lock);
		
		mLockPatternThumbailView.setVisibility(View.VISIBLE);
		mLockPatternView = (LockPatternView) findViewById(R.id.view_lock);
		
		initActionBar();
	}

	private void initActionBar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
		mToolbar.setTitle("");
		((TextView)findViewById(R.id.toolbar_title)).setText(R.string.text_set_password);
		setSupportActionBar(mToolbar);
		// Leaving by the back arrow discards any held candidate without saving it.
		mToolbar.setNavigationOnClickListener(v -> finish());
	}

	private void initData() {
		mGesturePasswordManager = GesturePasswordManager.getInstance();
		mLockPatternView.setDiameterFactor(0.1f);
		mLockPatternView.setTactileFeedbackEnabled(true);
	}
	
	private void setListener() {
		mLockPatternView.setOnPatternListener(setListener);
	}
	
	/**
	 * Every drawing on the lock view arrives here; it is built when the activity object is
	 * created, before onCreate registers it.
	 */
	private LockPatternView.OnPatternListener setListener = new LockPatternView.OnPatternListener() {

		public void onPatternStart() {
			
		}

		// Any clearing of the lock view also empties the thumbnail.
		public void onPatternCleared() {
			mLockPatternThumbailView.resetPattern();
		}

		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
			// The list is cleared and refilled rather than replaced, so mPattern stays the same
			// list object that onSaveInstanceState writes out.
			// The thumbnail only follows the live stroke during the first drawing; once a password
			// is held it keeps showing the first pattern for comparison.
			if(mGesturePassword==null){
				mPattern.clear();
				mPattern.addAll(pattern);
				mLockPatternThumbailView.setPattern(pattern);
			}
		}

		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			String patternStr = LockPatternView.patternToString(pattern);
			final int length = patternStr.length();
			// The stroke is cleared before checking it, so each branch starts from an empty lock
			// view.
			mLockPatternView.clearPattern();
			if (mGesturePassword == null) {
				//首次绘制阶段
				if(length<4){
					ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
					mLockPatternThumbailView.resetPattern();
				}else{
					// Keeping the string moves the flow into the confirm stage.
					mGesturePassword = patternStr;
					mGesturePromptTv.setText(R.string.text_draw_again);
				}
			} else {
				// A short second stroke only shows the toast; the held candidate is kept.
				if(length<4){
					ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
				}else{
					if(mGesturePassword.equals(patternStr)){
						// 保存密码
						GesturePasswordManager.getInstance().saveGesturePassword(mGesturePassword);
						mGesturePromptTv.setText(R.string.text_setup_complete);
				        mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
				        ToastUtil.toast(R.string.text_setup_complete);
				        finish();
					}else{
						mGesturePromptTv.setText(R.string.text_draw_inconformity);
				        mGesturePromptTv.setTextColor(
				                getResources().getColor(R.color.gesture_red));
				        // On a mismatch, stealth mode is turned off so the wrong pattern is drawn
				        // in the error display mode; the candidate stays held, so the user can try
				        // again.
				        mLockPatternView.setInStealthMode(false);
						mLockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
						mLockPatternView.invalidate();
					}
				}
			}
		}
	};
}
