/*
 * Shows the gesture password switch and, when it is on, a reset row; taps start the set or check
 * activities that change the password. The checkbox is reloaded from GesturePasswordManager in
 * each onResume. A tap therefore flips it only for now, and the real state shows once the fragment
 * resumes after the launched activity.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.gesture.GesturePasswordManager;
import cn.lormerel.ui.activity.GesturePasswordCheckActivity;
import cn.lormerel.ui.activity.GesturePasswordSetActivity;

import com.umeng.analytics.MobclickAgent;

public class SecretProtectedFragment extends BaseFragment {

    protected RelativeLayout mLayoutSettingGusturePwd;
    protected CheckBox mCheckBoxGusturePwd;
    protected RelativeLayout mLayoutSettingGusturePwdReset;
    protected View mResetLineView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_secret_protected_setting;
    }

    @Override
    public void decodeArguments() {

    }

    /**
     * Refreshing here rather than in initData picks up the state after returning from the set or
     * check activity, including when that activity was cancelled.
     */
    @Override
    public void onResume() {
        super.onResume();
        gesturePasswordViewShow();
    }

    @Override
    public void initView(View rootView) {
        mLayoutSettingGusturePwd = (RelativeLayout) rootView.findViewById(R.id.layout_setting_gusture_pwd);
        mCheckBoxGusturePwd = (CheckBox) rootView.findViewById(R.id.cb_gusture_pwd);
        mLayoutSettingGusturePwdReset = (RelativeLayout) rootView.findViewById(R.id.layout_setting_gesture_password_reset);
        mResetLineView = (View) rootView.findViewById(R.id.view_gusture_pwd_reset);
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        mLayoutSettingGusturePwd.setOnClickListener(this);
        mCheckBoxGusturePwd.setOnClickListener(this);
        mLayoutSettingGusturePwdReset.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The row case falls through on purpose: it flips the checkbox and then shares the
        // checkbox handling, where the new checked state picks the action.
        switch (v.getId()) {
            case R.id.layout_setting_gusture_pwd:
                mCheckBoxGusturePwd.setChecked(!mCheckBoxGusturePwd.isChecked());
            case R.id.cb_gusture_pwd:
                // Checked means the user is turning the password on, so the set screen opens;
                // unchecked opens the check screen with the close action string. The analytics
                // event below records the requested state, not what the launched activity ends up
                // doing.
                if (mCheckBoxGusturePwd.isChecked()) {
                    GesturePasswordSetActivity.actionGesturePasswordSetActivity(getActivity());
                } else {
                    GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(getActivity(), "ACTION_CLOSE_GESTURE_PASSWORD");
                }
                /**
                 * 统计手势密码开关情况
                 */
                if (mCheckBoxGusturePwd.isChecked()) {
                    MobclickAgent.onEvent(getActivity(), "open_gesture_password");
                } else {
                    MobclickAgent.onEvent(getActivity(), "close_gesture_password");
                }
                break;
            case R.id.layout_setting_gesture_password_reset:
                // Reset also goes through the check screen, with its own action string.
                GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(getActivity(), "ACTION_RESET_GESTURE_PASSWORD");
                break;
        }
    }

    /**
     * The reset row and its divider appear only while the manager reports a gesture password.
     */
    private void gesturePasswordViewShow(){
        mCheckBoxGusturePwd.setChecked(GesturePasswordManager.getInstance().isGesture());
        if(mCheckBoxGusturePwd.isChecked()){
            mLayoutSettingGusturePwdReset.setVisibility(View.VISIBLE);
            mResetLineView.setVisibility(View.VISIBLE);
        }else {
            mLayoutSettingGusturePwdReset.setVisibility(View.GONE);
            mResetLineView.setVisibility(View.GONE);
        }
    }
}
