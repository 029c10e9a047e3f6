/*
 * Asks the user to draw their unlock pattern and, once it matches, carries out the action the
 * activity was started with: turning the pattern off, going on to set a new one, or marking the
 * app unlocked. The remaining-attempts counter is kept in GesturePasswordManager, so it survives
 * restarts: onStart reads it back, each wrong pattern lowers it, and after three wrong tries it is
 * stored as -1, which locks pattern input. From then on, only the forgot-password dialog can clear
 * the pattern and unlock, by comparing the typed text with the default account's password. For the
 * check action, the back key sends the task to the background instead of closing the screen.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.framework.view.lockview.LockPatternView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class GesturePasswordCheckActivity extends AppCompatActivity {
    public static final String ACTION_CLOSE_GESTURE_PASSWORD = "ACTION_CLOSE_GESTURE_PASSWORD";
    public static final String ACTION_RESET_GESTURE_PASSWORD = "ACTION_RESET_GESTURE_PASSWORD";
    public static final String ACTION_CHECK_GESTURE_PASSWORD = "ACTION_CHECK_GESTURE_PASSWORD";

    private Toolbar mToolbar;
    private TextView mGesturePromptTv ;
    private LockPatternView mLockPatternView;
    private TextView mForgetPasswordTv ;
    private final int MAX_INPUT_TIMES = 3;
    /**
     * Remaining attempts; onStart replaces this starting value with the stored count. A stored 0
     * means no failed run is pending, and -1 means locked out.
     */
    private int mInputCount = 3;
    private GesturePasswordManager mGesturePasswordManager;
    private String mIntentAction;


    /**
     * The action string decides what a correct pattern does; the three ACTION constants are the
     * ones handled.
     */
    public static void actionGesturePasswordCheckActivity(Context context, String intentAction) {
        Intent intent = new Intent(context, GesturePasswordCheckActivity.class);
        intent.setAction(intentAction);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, so the no-title and
        // fullscreen setup comes first.
        if(!GlobalPreferences.isGestureUnlock()){
            requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);//设置全屏
        }

        setContentView(R.layout.activity_gesture_password);

        // This order matters: initData and setListener use the views and mToolbar that initView
        // and initActionBar look up.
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

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from the background, so the prompt and lockout
        // state always follow the stored count.
        initCount2Set();
    }

    private void initView() {
        mGesturePromptTv = (TextView) findViewById(R.id.tv_gesture_prompt);
        mLockPatternView = (LockPatternView) findViewById(R.id.view_lock);
        mForgetPasswordTv = (TextView)findViewById(R.id.tv_forget_password);
        mForgetPasswordTv.setVisibility(View.VISIBLE);
        mGesturePromptTv.setText(getResources().getText(R.string.text_check_password));
        initActionBar();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
        mToolbar.setTitle("");
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.text_check_password);
        this.setSupportActionBar(mToolbar);
        // The toolbar arrow just finishes, unlike the hardware back key, which goes through
        // back().
        mToolbar.setNavigationOnClickListener(v->{
            finish();
        });
    }

    private void initData() {
        mGesturePasswordManager = GesturePasswordManager.getInstance();
        mIntentAction = getIntent().getAction();
        mLockPatternView.setDiameterFactor(0.1F);
        mLockPatternView.setTactileFeedbackEnabled(true);
        // With gesture unlock off, the screen is full-window: the toolbar is hidden and the logo
        // shown, matching the flags set in onCreate.
        if (!GlobalPreferences.isGestureUnlock()) {
            mToolbar.setVisibility(View.GONE);
            findViewById(R.id.img_logo).setVisibility(View.VISIBLE);
        }
    }

    private void setListener(){
        mLockPatternView.setOnPatternListener(setListener);
        mForgetPasswordTv.setOnClickListener(v->{
            forgetGPasswordDialog();
        });
    }

    private LockPatternView.OnPatternListener setListener = new LockPatternView.OnPatternListener() {
        @Override
        public void onPatternStart() {

        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

        }

        @Override
        public void onPatternDetected(List<LockPatternView.Cell> pattern) {
            String newpassword = LockPatternView.patternToString(pattern);
            int length = newpassword.length();

            // The grid is cleared before any check, so every outcome leaves an empty grid for the
            // next attempt.
            mLockPatternView.clearPattern();
            // A pattern string shorter than 4 characters is rejected without using up an attempt;
            // the toast message is formatted with 4.
            if (length < 4) {
                ToastUtil.toast(String.format(getResources().getString(R.string.text_resume_load), 4));
                return;
            }
            if (mGesturePasswordManager.verifyGesturePassword(newpassword)) {
                // Success stores 0, so the next onStart grants 3 fresh tries.
                mInputCount = 0;
                mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
                if (ACTION_CLOSE_GESTURE_PASSWORD.equals(mIntentAction)) {//关闭
                    ToastUtil.toast(R.string.text_close_success);
                    // Closing also wipes the saved pattern through GlobalPreferences.
                    GlobalPreferences.setGesturePassword("");
                } else {
                    if (ACTION_RESET_GESTURE_PASSWORD.equals(mIntentAction)) {//重置
                        GesturePasswordSetActivity.actionGesturePasswordSetActivity(GesturePasswordCheckActivity.this);
                    } else if(ACTION_CHECK_GESTURE_PASSWORD.equals(mIntentAction)){
                        mGesturePasswordManager.setGesturePasswordUnlock(true);
                    }
                }
                // Every action finishes the screen after success; reset starts the set screen
                // first.
                finish();
            } else {
                checkPasswordError(mIntentAction);
            }
        }
    };

    /**
     * Worked run from 3: a wrong pattern stores and shows 2 in red, the next stores 1, and the
     * third decrements to 0, which fails the > 0 test. The prompt then shows 0, the stored count
     * becomes -1 and the forgot dialog opens.
     */
    private void checkPasswordError(String mIntentAction) {
        if(--mInputCount > 0){
            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
            mGesturePromptTv.setText(String.format(getString(R.string.text_wrong_password), mInputCount));
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
        } else {
            mGesturePromptTv.setText(String.format(getString(R.string.text_wrong_password), mInputCount));
            // -1 is the lockout marker that initCount2Set and forgetGPasswordDialog read back.
            mInputCount = -1;
            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
            // For the check action, the prompt is replaced by the too-many-failures hint,
            // formatted with 3 and the forgot label.
            if(ACTION_CHECK_GESTURE_PASSWORD.equals(mIntentAction)){
                mGesturePromptTv.setText(String.format(getString(R.string.hint_toomuch_gesture_password_fail), 3, getString(R.string.text_forget_gestures_password)));
            }
            forgetGPasswordDialog();
        }
    }

    private void initCount2Set(){
        // Restores attempts from the manager: 0 grants 3 fresh tries, and -1 reopens the lockout
        // with the hint and the forgot dialog. Any other value, such as 2, leaves that many tries.
        mInputCount = mGesturePasswordManager.getmCheckedGesturePasswordCount();
        if(mInputCount == 0){
            mInputCount = 3;
            mGesturePromptTv.setText(R.string.text_check_password);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
        } else if(mInputCount == -1){
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.gesture_red));
            mGesturePromptTv.setText(String.format(getString(R.string.hint_toomuch_gesture_password_fail), 3, getString(R.string.text_forget_gestures_password)));
            forgetGPasswordDialog();
        } else {
            mGesturePromptTv.setText(R.string.text_check_password);
            mGesturePromptTv.setTextColor(getResources().getColor(R.color.black));
        }
    }

    private void forgetGPasswordDialog() {
        // Input is disabled only when locked out; opening the dialog from the forgot link with
        // tries left keeps the grid usable.
        if(mInputCount < 0){
            mLockPatternView.disableInput();
        }
        // The typed text is checked against the default account, whose email appears in the
        // message.
        Account defaultAccount = AccountManager.getInstance(this).getDefaultAccount();
        DialogHelper.getInstance().showInputDialog(this, false,
                getString(R.string.forgot_email_password_notice),
                String.format(getString(R.string.check_email_password_message),
                        defaultAccount.getEmail()),
                getString(R.string.sure),
                getString(R.string.dialog_cancel),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, getString(R.string.check_email_password_dialog_hint), "",
                new MaterialDialog.InputCallback() {

                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        //校验通过后清除手势密码并标记为已解锁
                        if(StringUtils.isEmpty(input)){
                            // Empty input only shows a toast and changes nothing else.
                            ToastUtil.toast(R.string.account_safe_setting_empty_password);
                        } else if(input.toString().trim().equals(defaultAccount.getPassword())){
                            // A trimmed match clears the saved pattern, marks the app unlocked and
                            // stores a count of 0, the same end state as a correct pattern.
                            mGesturePasswordManager.saveGesturePassword("");
                            mGesturePasswordManager.setGesturePasswordUnlock(true);
                            mInputCount = 0;
                            mGesturePasswordManager.setmCheckedGesturePasswordCount(mInputCount);
                            // Reset still goes on to set a new pattern; the other actions simply
                            // finish.
                            if(ACTION_RESET_GESTURE_PASSWORD.equals(mIntentAction)){
                                GesturePasswordSetActivity.actionGesturePasswordSetActivity(GesturePasswordCheckActivity.this);
                            }
                            finish();
                        } else {
                            // A wrong account password only shows a toast and uses up no attempts.
                            ToastUtil.toast(R.string.amend_password_title);
                        }
                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                    }
                },
                new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the key-down of back is consumed here; other keys get the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
              back();
              return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back(){
        // moveTaskToBack(true) sends the whole task to the background and leaves this activity in
        // place, so back cannot reveal the screens below it without a pattern.
        if(ACTION_CHECK_GESTURE_PASSWORD.equals(mIntentAction)){
            moveTaskToBack(true);
        } else {
            finish();
        }
    }
}
