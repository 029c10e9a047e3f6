/*
 * Abstract screen with two panels: one asks for the password of an already bound mail account, the
 * other offers joining with a temporary mail. initView looks up the views, and setListener wires
 * the buttons, so it must run after initView because it uses the fields set there. chooseOALayout
 * decides which panel is visible. The actual login and join actions are left to subclasses through
 * the two abstract methods, which onClick calls.
 */
package cn.lormerel.ares.account.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.R;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.Utility;

public abstract class AccountOABindMailLoginActitvty extends BaseActivity {
    protected LinearLayout mHadBingMailLayout,mJoinMcLayout;
    protected TextView mOaBindMailTv,mTempMailPromptTv;
    protected EditText mOaBindMailPswEt;
    protected Button mOaBindMailLoginBt,mJoinMcBt;
    protected ImageView mBackIv;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_oa_bindmail_login;
    }

    @Override
    public void initView() {
        mHadBingMailLayout = (LinearLayout) findViewById(R.id.ly_had_bing_mail);
        mOaBindMailTv = (TextView) findViewById(R.id.tv_oa_bind_mail);
        mOaBindMailPswEt = (EditText) findViewById(R.id.et_oa_bind_psw);
        mOaBindMailLoginBt = (Button) findViewById(R.id.bt_oa_bind_mail_login);
        mJoinMcLayout = (LinearLayout) findViewById(R.id.ly_join_mc);
        mTempMailPromptTv = (TextView) findViewById(R.id.tv_temp_mail_prompt);
        mJoinMcBt = (Button) findViewById(R.id.bt_join_mc);
        mBackIv = (ImageView) findViewById(R.id.iv_back);
    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        mOaBindMailLoginBt.setOnClickListener(this);
        mJoinMcBt.setOnClickListener(this);
        // The back arrow gets its own listener, so its clicks never reach onClick; it only closes
        // the activity.
        mBackIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.bt_oa_bind_mail_login) {
            // If the check on the password field fails, only a toast is shown and no login is
            // attempted.
            if(!Utility.requiredFieldValid(mOaBindMailPswEt)){
                Toast.makeText(this,getString(R.string.ac_password_wrong),Toast.LENGTH_LONG).show();
            }else{
                // The text is passed on exactly as typed, without trimming.
                String psw = mOaBindMailPswEt.getText().toString();
                oaBindMaillogin(psw);
            }
        } else if (viewId == R.id.bt_join_mc) {
            oaTempMailJoin();
        }
    }

    /**
     * true shows the back arrow and the bound-mail panel and hides the join panel; false does the
     * reverse, so exactly one of the two panels is visible after each call.
     */
    public void chooseOALayout(boolean isOnBind){
        if(isOnBind) {
            mBackIv.setVisibility(View.VISIBLE);
            mHadBingMailLayout.setVisibility(View.VISIBLE);
            mJoinMcLayout.setVisibility(View.GONE);
        }else{
            mBackIv.setVisibility(View.GONE);
            mHadBingMailLayout.setVisibility(View.GONE);
            mJoinMcLayout.setVisibility(View.VISIBLE);
        }
    }

    public abstract void oaBindMaillogin(String psw);
    public abstract void oaTempMailJoin();

}
