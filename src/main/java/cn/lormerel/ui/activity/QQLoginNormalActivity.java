/*
 * Logs a QQ mail account in with an address and an authorisation code through MailManager. The
 * address box is prefilled from the intent extra. A tap on the login button checks both fields,
 * builds an Account with the code as its password and starts the login. A controller passed to
 * MailManager supplies the server settings and handles the result: success records the account,
 * opens the main screen and closes this one, while failure enables the button again and shows a
 * toast.
 */
package cn.lormerel.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;

/**
 * QQ邮箱普通登录: QQ mail takes an authorisation code instead of the password; the user enters
 * it for the QQ number passed by LoginActivity ("intent_key_qq").
 */
public class QQLoginNormalActivity extends BaseActivity {
    public static final String INTENT_KEY_QQ = "intent_key_qq";

    private EditText mEmailView;
    private EditText mAuthCodeView;
    private Button mLoginButton;
    /**
     * Held so that the success callback can hand LoginHelper the same account that started the
     * login.
     */
    private Account mAccount;

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_qq_login_normal;
    }

    @Override
    public void initView() {
        mEmailView = (EditText) findViewById(R.id.et_qq_email);
        mAuthCodeView = (EditText) findViewById(R.id.et_qq_auth_code);
        mLoginButton = (Button) findViewById(R.id.btn_qq_login);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.qq_login_title));
        String qq = getIntent().getStringExtra(INTENT_KEY_QQ);
        if (!TextUtils.isEmpty(qq)) {
            mEmailView.setText(qq.contains("@") ? qq : qq + "@qq.com");
        }
    }

    @Override
    public void setListener() {
        mLoginButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_qq_login) {
            login(mEmailView.getText().toString().trim(), mAuthCodeView.getText().toString().trim());
        }
    }

    private void login(String email, String authCode) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(authCode)) {
            Toast.makeText(this, R.string.qq_login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until the outcome is known, so repeated taps do not start a second login; only
        // the failure path enables it again.
        mLoginButton.setEnabled(false);
        mAccount = new Account(this, email);
        mAccount.setPassword(authCode);
        MailManager.getInstance(this).login(mAccount, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccountLoginTemp) {
                LoginHelper.fetchServerSetting(mailAccountLoginTemp);
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccountLoginTemp) {
                LoginHelper.accountLoginSuccess(mailAccountLoginTemp, mAccount);
                MainActivity.actionMain(QQLoginNormalActivity.this, true);
                finish();
            }

            @Override
            public void onLoginFail(MailAccount mailAccountLoginTemp) {
                // The button and the toast are touched on the main thread, whichever thread
                // reports the failure.
                runOnUiThread(() -> {
                    mLoginButton.setEnabled(true);
                    Toast.makeText(QQLoginNormalActivity.this, R.string.qq_login_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }
}
