/*
 * Email-provider picker: initView binds one row per provider plus a help text, and setListener
 * routes all their clicks to this activity. onClick turns the clicked row into a mail domain
 * string kept in mSelectEmail. The toolbar title comes from initData. Nothing here starts another
 * screen; the chosen domain only stays in the protected field.
 */
package cn.lormerel.ares.account.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.R;
import cn.lormerel.ares.framework.base.BaseActivity;

/*************
 * 选择邮件(邮箱类型)
 */

public class AccountSelectEmailActivity extends BaseActivity {

    protected static final int SELECT_EMAIL_TYPE = 0;
    protected static final int SELECT_HELP_TYPE = 1;

    protected int selectType;
    /**
     * Holds the domain of the last clicked provider; it starts empty and is reset at the start of
     * each click.
     */
    protected String mSelectEmail = "";

    protected LinearLayout mail_enterprise;
    protected LinearLayout mail_35;
    protected LinearLayout mail_oa;
    protected LinearLayout mail_netease;
    protected LinearLayout mail_qq;
    protected LinearLayout mail_aliyun;
    protected LinearLayout mail_139;
    protected LinearLayout mail_189;
    protected LinearLayout mail_sina;
    protected LinearLayout mail_outlook;
    protected LinearLayout mail_add;
    protected TextView mChatHelpTxt;

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_account_select_email;
    }

    @Override
    public void initView() {
        mail_enterprise = (LinearLayout) findViewById(R.id.mail_enterprise);
        mail_35 = (LinearLayout) findViewById(R.id.mail_35);
        mail_oa = (LinearLayout) findViewById(R.id.mail_oa);
        mail_netease = (LinearLayout) findViewById(R.id.mail_netease);
        mail_qq = (LinearLayout) findViewById(R.id.mail_qq);
        mail_aliyun = (LinearLayout) findViewById(R.id.mail_aliyun);
        mail_139 = (LinearLayout) findViewById(R.id.mail_139);
        mail_189 = (LinearLayout) findViewById(R.id.mail_189);
        mail_sina = (LinearLayout) findViewById(R.id.mail_sina);
        mail_outlook = (LinearLayout) findViewById(R.id.mail_outlook);
        mail_add = (LinearLayout) findViewById(R.id.mail_add);
        mChatHelpTxt = (TextView)findViewById(R.id.tv_chat_help);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.ac_select_email_login));
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void setListener() {
        // Every row bound in initView gets this activity as listener, along with the help text; a
        // row left out here would never set a domain.
        mail_enterprise.setOnClickListener(this);
        mail_netease.setOnClickListener(this);
        mail_qq.setOnClickListener(this);
        mail_aliyun.setOnClickListener(this);
        mail_139.setOnClickListener(this);
        mail_189.setOnClickListener(this);
        mail_sina.setOnClickListener(this);
        mail_outlook.setOnClickListener(this);
        mail_add.setOnClickListener(this);
        mail_35.setOnClickListener(this);
        mail_oa.setOnClickListener(this);
        mChatHelpTxt.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Reset first so that a click on a view with no matching branch, such as the help text,
        // does not keep the previous provider's domain.
        mSelectEmail = "";
        int viewId = v.getId();
        // Each provider row maps to one fixed domain, for example the row with id mail_qq yields
        // qq.com and mail_189 yields 189.cn.
        if (viewId == R.id.mail_35) {
            mSelectEmail = "35.cn";
        } else if (viewId == R.id.mail_enterprise) {
            mSelectEmail = "enterprise.com";
        } else if (viewId == R.id.mail_oa) {
            mSelectEmail = "oa.com";
        } else if (viewId == R.id.mail_netease) {
            mSelectEmail = "netease.com";
        } else if (viewId == R.id.mail_qq) {
            mSelectEmail = "qq.com";
        } else if (viewId == R.id.mail_aliyun) {
            mSelectEmail = "aliyun.com";
        } else if (viewId == R.id.mail_139) {
            mSelectEmail = "139.com";
        } else if (viewId == R.id.mail_189) {
            mSelectEmail = "189.cn";
        } else if (viewId == R.id.mail_sina) {
            mSelectEmail = "sina.com";
        } else if (viewId == R.id.mail_outlook) {
            mSelectEmail = "outlook.com";
        } else if (viewId == R.id.mail_add) {
            // The add row also yields a fixed domain, other.com, rather than anything the user
            // types.
            mSelectEmail = "other.com";
        }

    }

}
