/*
 * Drives an email-account login screen that subclasses specialize by join type. onCreate inflates
 * the layout and wires the views, colors, delayed keyboard and listeners. Subclasses then call
 * initTitleView and initSelectEmailAutoCompleteTvData to set the title, hints, login type and the
 * domains offered for address completion. Domain lists are either fixed in code or read from asset
 * text files on a worker thread into the shared static domainsList, and a Handler installs the
 * adapter afterwards. Pressing login validates the fields, then hands off to the abstract reLogin,
 * login or gotoQQMailLogin.
 */
package cn.lormerel.ares.account.ui.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.R;
import cn.lormerel.ares.account.ui.adapter.AccountAutoCompleteAdapter;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.KeyboardUtils;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.Utility;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AccountLoginActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    /**
     * Length of the email text after trimming and half-width conversion, kept current by the email
     * TextWatcher. It is 0 when the field is empty. Being static, it holds the value from
     * whichever instance last edited its field.
     */
    public static int addresscharts;
    /**
     * Static so the static GetDomainsHandler can reach it without holding the activity. It points
     * at the field of the most recently created instance until that instance is destroyed.
     */
    protected static AutoCompleteTextView mEmailView;
    /**
     * Values for loginType. Any value other than WORKSPACE_LOGIN selects the plain mail messages
     * in onClick.
     */
    protected static int MAIL_LOGIN = 0;
    protected static int WORKSPACE_LOGIN = 1;
    /**
     * ALL_DOMAIN is used both as a GetDomainsThread type and as the Message.what that
     * GetDomainsHandler acts on.
     */
    private static final int ALL_DOMAIN = 0;
    private static final int DOMAIN_35 = 1;
    /**
     * Shared by every instance. GetDomainsThread replaces and fills it off the main thread, and
     * the adapter built in GetDomainsHandler receives this same list.
     */
    static List<String> domainsList = new ArrayList<>();
    private Handler mHandler = new Handler();
    private LinearLayout mPwdWrapperLinearLayout;
    private CheckBox mShowPasswordCheckBox;
    protected TextView mQQNormalLoginTextView;
    protected TextView mQQAuthLoginTextView;
    protected TextView mNeteaseAuthTextView;
    /**
     * True while the QQ authorization mode is shown. In that mode a password may be empty, and
     * login goes to gotoQQMailLogin.
     */
    protected boolean mQQAuthLogin;
    private EditText mPasswordView;
    private ImageView mCleanEmailImg, mCleanPasswordImg;
    private View mEmailLine, mPasswordLine;
    private Button mLoginButton;
    private TextView mTvHelp;
    private String mTitleName;
    private TextView mTitleTv;
    private Toolbar mToolbar;
    /**
     * Starts at MAIL_LOGIN because an int field defaults to 0. Only the "oa.com" join type
     * switches it to WORKSPACE_LOGIN.
     */
    private int loginType;
    protected AccountManager mAccountManager;
    private int mDefaultColor;
    private int mFocusColor;
    protected String mJoinType;
    /**
     * Read only in onClick. Reuse of an existing account needs this flag, WORKSPACE_LOGIN and a
     * stored account all at once.
     */
    protected boolean isRelogin = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The order below matters. initData and setListener use the views that initView looks up,
        // so swapping them would dereference null fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_login);
        setSwipeBack();
        initView();
        initData();
        setListener();
    }


    public void initView() {
        mEmailLine = findViewById(R.id.view_line_email);
        mPasswordLine = findViewById(R.id.view_line_password);
        mPwdWrapperLinearLayout = (LinearLayout) findViewById(R.id.pwd_wrapper_ll);
        mEmailView = (AutoCompleteTextView) findViewById(R.id.actv_account_email);
        mPasswordView = (EditText) findViewById(R.id.et_account_password);
        mLoginButton = (Button) findViewById(R.id.bt_login);
        mCleanEmailImg = (ImageView) findViewById(R.id.img_email_empty);
        mCleanPasswordImg = (ImageView) findViewById(R.id.img_psw_empty);
        mTvHelp = (TextView) findViewById(R.id.tv_help);
        mShowPasswordCheckBox = (CheckBox) findViewById(R.id.show_password);
        mQQNormalLoginTextView = (TextView) findViewById(R.id.tv_qq_normal_login);
        mQQAuthLoginTextView = (TextView) findViewById(R.id.tv_qq_auth_login);
        mNeteaseAuthTextView = (TextView) findViewById(R.id.tv_netease_auth);
        initActionBar();
    }

    private void initActionBar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(R.mipmap.toolbar_back_icon_normal);
        mToolbar.setTitle("");
        mTitleTv = (TextView) findViewById(R.id.toolbar_title);
        // mTitleName is usually still null here. initTitleView sets the real title later by
        // writing mTitleTv directly.
        mTitleTv.setText(mTitleName);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(view -> onBackPressed());
    }

    public void initData() {

        // Underline colors: the grey is used when a field loses focus, the blue while it has
        // focus.
        mDefaultColor = Color.parseColor("#888888");
        mFocusColor = Color.parseColor("#4284d9");

        mAccountManager = AccountManager.getInstance(this);

        // Schedules the keyboard to open on the email field one second later.
        showSoftInput();
    }


    public void setListener() {
        mCleanEmailImg.setOnClickListener(this);
        mCleanPasswordImg.setOnClickListener(this);
        mLoginButton.setOnClickListener(this);
        mTvHelp.setOnClickListener(this);
        mEmailView.setOnFocusChangeListener(focusListener);
        mPasswordView.setOnFocusChangeListener(focusListener);
        mShowPasswordCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            showPassword(isChecked);

        });

        mQQNormalLoginTextView.setOnClickListener(view -> {
            showNormalLoginUI();
            mQQAuthLogin = false;
        });

        mQQAuthLoginTextView.setOnClickListener(view -> {
            showQQAuthLoginUI();
            mQQAuthLogin = true;
        });

        mEmailView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String s1 = mEmailView.getText().toString();
                if (!TextUtils.isEmpty(s1)) {
                    mCleanEmailImg.setVisibility(View.VISIBLE);
                } else {
                    mCleanEmailImg.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {


                // Replace full-width characters with their half-width forms
                if (s != null && s.length() > 0) {
                    String email = s.toString();
                    String bjMail = StringUtils.qj2bj(email.trim());
                    addresscharts = bjMail.length();
                    if (!bjMail.equals(email)) {
                        // Clearing and appending triggers this watcher again. On that pass the
                        // text is already converted, so equals holds and the rewrite stops after
                        // one round.
                        s.clear();
                        s.append(bjMail);
                    }
                } else {
                    addresscharts = 0;
                }


            }
        });


        mPasswordView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (!TextUtils.isEmpty(mPasswordView.getText())) {
                    mCleanPasswordImg.setVisibility(View.VISIBLE);
                } else {
                    mCleanPasswordImg.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                if (s != null && s.length() > 0) {
                    String password = s.toString();
                    // Unlike the email field, the password is not trimmed, so surrounding spaces
                    // are kept.
                    String bjPassword = StringUtils.qj2bj(password);
                    if (!bjPassword.equals(password)) {
                        s.clear();
                        s.append(bjPassword);
                    }
                }

            }
        });
    }

    /**
     * Routes focus changes by view id to the matching underline and clear-icon handler. Ids other
     * than the two fields are ignored.
     */
    private View.OnFocusChangeListener focusListener = (view, hasFocus) -> {

        switch (view.getId()) {

            case R.id.actv_account_email:
                emailFocus(hasFocus);
                break;
            case R.id.et_account_password:
                passwordFocus(hasFocus);

                break;

        }
    };


    /**
     * On focus, the underline turns the focus color, and only this field's clear icon may show,
     * and only when the field has text. The password clear icon is always hidden. On blur, only
     * the underline changes, so the icons keep their last state.
     */
    private void emailFocus(boolean hasFocus) {
        if (hasFocus) {
            mEmailLine.setBackgroundColor(mFocusColor);
            if (!TextUtils.isEmpty(mEmailView.getText())) {
                mCleanEmailImg.setVisibility(View.VISIBLE);
                mCleanPasswordImg.setVisibility(View.INVISIBLE);
            } else {
                mCleanEmailImg.setVisibility(View.INVISIBLE);
                mCleanPasswordImg.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmailLine.setBackgroundColor(mDefaultColor);
        }
    }

    /**
     * Mirror of emailFocus for the password field. Focusing it hides the email clear icon.
     */
    private void passwordFocus(boolean hasFocus) {
        if (hasFocus) {
            mPasswordLine.setBackgroundColor(mFocusColor);
            if (!TextUtils.isEmpty(mPasswordView.getText())) {
                mCleanPasswordImg.setVisibility(View.VISIBLE);
                mCleanEmailImg.setVisibility(View.INVISIBLE);
            } else {
                mCleanEmailImg.setVisibility(View.INVISIBLE);
                mCleanPasswordImg.setVisibility(View.INVISIBLE);
            }
        } else {
            mPasswordLine.setBackgroundColor(mDefaultColor);
        }
    }

    /**
     * Switches the password field between the two input types, and logs an analytics event when it
     * is checked.
     */
    private void showPassword(boolean isShowPassword) {

        if (isShowPassword) {
            mPasswordView.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            MobclickAgent.onEvent(this, "login_show_password");
        } else {
            mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        Editable etable = mPasswordView.getText();
        // Puts the caret after the last character, so editing continues at the end after the input
        // type changes.
        Selection.setSelection(etable, etable.length());

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the clicked view. Help, the two clear icons and the login button
        // are the only ids handled.
        int i = v.getId();
        if (i == R.id.tv_help) {
            loginHelp();

        } else if (i == R.id.img_email_empty) {
            if (mEmailView.length() != 0) {
                mEmailView.setText("");
            }
        } else if (i == R.id.img_psw_empty) {
            if (mPasswordView.length() != 0) {
                mPasswordView.setText("");
            }
        } else if (i == R.id.bt_login) {
            // The email is trimmed before validation, but the password is taken exactly as typed.
            String email = mEmailView.getText().toString().trim();
            String password = mPasswordView.getText().toString();

            // This first message fires only when both fields fail Utility.requiredFieldValid. If
            // only one is empty, the later checks report it.
            if (!Utility.requiredFieldValid(mEmailView) && !Utility.requiredFieldValid(mPasswordView)) {
                Toast.makeText(this, loginType != WORKSPACE_LOGIN ?
                                getString(R.string.ac_format_password_wrong)
                                : getString(R.string.ac_oa_password_wrong)
                        , Toast.LENGTH_LONG).show();

                return;
            } else if (!StringUtils.isValidEmailAddress(email)) {
                Toast.makeText(this, loginType != WORKSPACE_LOGIN ?
                                getString(R.string.ac_format_wrong)
                                : getString(R.string.ac_oa_format_wrong)
                        , Toast.LENGTH_LONG).show();
                return;
            } else if (!Utility.requiredFieldValid(mPasswordView) && !(isQQMail(email) && mQQAuthLogin)) {
                Toast.makeText(this, getString(R.string.ac_password_wrong), Toast.LENGTH_LONG).show();
                return;
            }

            MobclickAgent.onEvent(this, "login");
            // Lowercased only after validation, so account lookup and account creation both use
            // the lowercase form.
            email = email.toLowerCase();

            Account loginAccount, account = mAccountManager.getAccountByEmail(email);
            // Reuses the stored Account object and overwrites its password. The duplicate check
            // below is skipped in this case, so workspace re-login works for an account that
            // already exists.
            if (loginType == WORKSPACE_LOGIN && isRelogin && account != null) {
                loginAccount = account;
                loginAccount.setPassword(password);
                reLogin(loginAccount, loginType);
            } else if (mAccountManager.isAccountExist(email)) {
                Toast.makeText(this, getString(R.string.ac_logined), Toast.LENGTH_LONG).show();
            } else {
                if (mQQAuthLogin) {
                    gotoQQMailLogin(email);
                } else {
                    // A new Account is built only for a normal login. The QQ auth path passes just
                    // the email and never uses the password.
                    loginAccount = new Account(this, email);
                    loginAccount.setPassword(password);
                    login(loginAccount, loginType);
                }

            }
        }
    }

    /**
     * Subclass hooks called from onClick. reLogin receives an existing account with its password
     * updated, login receives a new one, and loginType is WORKSPACE_LOGIN or MAIL_LOGIN.
     */
    public abstract void reLogin(Account loginAccount, int loginType);

    public abstract void login(Account loginAccount, int loginType);

    protected abstract void gotoQQMailLogin(String email);

    public abstract void loginHelp();

    public boolean isQQMail(String emailAddress) {
        return (emailAddress != null && (emailAddress.endsWith("@qq.com") || emailAddress.endsWith("@foxmail.com")));
    }

    public boolean isNeteaseMail(String emailAddress) {
        return (emailAddress != null && (emailAddress.endsWith("@yeah.net") || emailAddress.endsWith("@163.com") || emailAddress.endsWith("@126.com")));
    }

    /**
     * Shows the password row and the toggle, and offers the switch to auth mode. showQQAuthLoginUI
     * does the reverse. Both hide the link of the mode already active.
     */
    protected void showNormalLoginUI() {
        mPwdWrapperLinearLayout.setVisibility(View.VISIBLE);
        mShowPasswordCheckBox.setVisibility(View.VISIBLE);
        mQQNormalLoginTextView.setVisibility(View.GONE);
        mQQAuthLoginTextView.setVisibility(View.VISIBLE);
        mLoginButton.setText(R.string.ac_login);
    }

    protected void showQQAuthLoginUI() {
        mPwdWrapperLinearLayout.setVisibility(View.GONE);
        mShowPasswordCheckBox.setVisibility(View.GONE);
        mQQNormalLoginTextView.setVisibility(View.VISIBLE);
        mQQAuthLoginTextView.setVisibility(View.GONE);
        mLoginButton.setText(R.string.ac_qq_auth_login);
    }


    /**
     * Static with a WeakReference so queued messages do not keep a finished activity alive. If the
     * activity has been collected, the message is dropped.
     */
    static class GetDomainsHandler extends Handler {

        WeakReference<Activity> mActivityReference;

        GetDomainsHandler(Activity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final Activity activity = mActivityReference.get();
            if (activity != null && mEmailView != null) {
                switch (msg.what) {
                    // Runs after GetDomainsThread has filled domainsList, and builds the
                    // completion adapter on this handler's thread.
                    case ALL_DOMAIN:
                        ArrayList<String> arrayAccounts = new ArrayList<>();
                        AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(activity, arrayAccounts, domainsList);
                        mEmailView.setAdapter(adapter);
                        mEmailView.setDropDownBackgroundResource(R.drawable.shape_edit_bg_normal_nopadding);
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity.
     */
    GetDomainsHandler handler = new GetDomainsHandler(this);

    class GetDomainsThread extends Thread {
        private int domainType;

        public GetDomainsThread(int domainType) {
            this.domainType = domainType;
        }

        @Override
        public void run() {
            // Starts a fresh shared list before reading, so a second run replaces the domains
            // instead of adding to them, and an adapter holding the old list is left untouched.
            domainsList = new ArrayList<>();
            // Any type other than DOMAIN_35 reads both files. ALL_DOMAIN, for example, loads the
            // common file first and then the 35 file, in that order.
            if (domainType == DOMAIN_35) {
                getDomainsFromTxt("35Domains.txt");
            } else {
                getDomainsFromTxt("CommonDomains.txt");
                getDomainsFromTxt("35Domains.txt");
            }
            // Notifies the handler only after all files are read, so the adapter never sees a
            // half-filled list from this run.
            handler.sendEmptyMessage(ALL_DOMAIN);
        }
    }

    /**
     * Appends each line of the named asset file to domainsList as UTF-8 text. On an IOException,
     * the trace is printed and the lines read so far remain in the list.
     */
    private void getDomainsFromTxt(String File) {
        try (InputStream is = getResources().getAssets().open(File);
             InputStreamReader isr = new InputStreamReader(is, "UTF-8");
             BufferedReader bufferedReader = new BufferedReader(isr)) {
            String info;
            while ((info = bufferedReader.readLine()) != null) {
                domainsList.add(info);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the completion domains, hints and login type for a join type. Null or empty input
     * does nothing. The "35.cn", "enterprise.com" and "other.com" types install their adapter
     * asynchronously, and "oa.com" installs none. An unlisted join type becomes the only suggested
     * domain, so "example.org" offers just that domain.
     */
    public void initSelectEmailAutoCompleteTvData(String joinType) {

        if (!StringUtils.isEmpty(joinType)) {

            List<String> mailDomains = new ArrayList<>();

            switch (joinType) {
                case "35.cn":
                    new GetDomainsThread(DOMAIN_35).start();
                    break;
                case "netease.com":
                    initLgoinViewHint(joinType);

                    mailDomains.add("163.com");
                    mailDomains.add("126.com");
                    mailDomains.add("yeah.net");

                    initAutoCompleteTvData(mailDomains);

                    break;
                case "qq.com":
                    initLgoinViewHint(joinType);

                    mailDomains.add("qq.com");
                    mailDomains.add("foxmail.com");

                    initAutoCompleteTvData(mailDomains);

                    break;

                case "oa.com":
                    // The only place loginType becomes WORKSPACE_LOGIN. It changes the toast
                    // messages and allows the re-login path in onClick.
                    loginType = WORKSPACE_LOGIN;
                    initLgoinViewHint(joinType);
                    break;

                // The "outlook.com" and "sina.com" cases do not call initLgoinViewHint, so the
                // hints from the layout stay in place.
                case "outlook.com":
                    mailDomains.add("outlook.com");
                    mailDomains.add("hotmail.com");
                    mailDomains.add("live.cn");
                    mailDomains.add("msn.com");

                    initAutoCompleteTvData(mailDomains);

                    break;
                case "sina.com":
                    mailDomains.add("sina.com");
                    mailDomains.add("sina.cn");

                    initAutoCompleteTvData(mailDomains);

                    break;
                case "enterprise.com":
                case "other.com":
                    new GetDomainsThread(ALL_DOMAIN).start();

                    break;
                default:
                    mailDomains.add(joinType);

                    initAutoCompleteTvData(mailDomains);
                    break;
            }

        }

    }

    /**
     * Builds the adapter synchronously with an empty account list and the given domains. The
     * parameter shadows the static domainsList.
     */
    private void initAutoCompleteTvData(List<String> domainsList) {
        ArrayList<String> arrayAccounts = new ArrayList<>();
        AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(this, arrayAccounts, domainsList);
        mEmailView.setAdapter(adapter);
        mEmailView.setDropDownBackgroundResource(R.drawable.shape_edit_bg_normal_nopadding);
    }

    private void showSoftInput() {
        // The one-second delay gives the view time to be laid out before the keyboard is
        // requested.
        mHandler.postDelayed(() -> {
            KeyboardUtils.openSoftKeyboard(mEmailView);
        }, 1000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        KeyboardUtils.closeSoftKeyboard(this);
        mHandler.removeCallbacksAndMessages(null);
        if (mEmailView != null && mEmailView.getContext() == this) {
            mEmailView = null;
        }
    }


    /**
     * Sets the email and password hints per join type. Any type not listed gets the generic
     * address and password hints.
     */
    private void initLgoinViewHint(String joinType) {
        switch (joinType) {
            case "oa.com":
                mEmailView.setHint(R.string.ac_oa_account);
                mPasswordView.setHint(R.string.ac_oa_psw);
                break;
            case "netease.com":
                mEmailView.setHint(R.string.ac_email_address);
                mPasswordView.setHint(R.string.ac_auth_password);
                break;
            case "qq.com":
                mEmailView.setHint(R.string.ac_email_address);
                mPasswordView.setHint(R.string.ac_independent_password);
                break;
            default:
                mEmailView.setHint(R.string.ac_email_address);
                mPasswordView.setHint(R.string.ac_password);
                break;
        }

    }


    /**
     * Must run after initView, because it writes mTitleTv directly. A null joinType leaves the
     * title unchanged. A non-null type that is not listed falls back to the generic login title
     * set before the switch.
     */
    protected void initTitleView(String joinType) {

        if (joinType != null) {
            mTitleName = getString(R.string.ac_login);
            switch (joinType) {
                case "35.cn":
                    mTitleName = getString(R.string.ac_mail_35);
                    break;

                case "enterprise.com":
                    mTitleName = getString(R.string.ac_mail_enterprise);
                    break;

                case "oa.com":
                    mTitleName = getString(R.string.ac_mail_oa);
                    break;

                case "netease.com":
                    mTitleName = getString(R.string.ac_mail_netease);
                    break;

                case "qq.com":
                    mTitleName = getString(R.string.ac_mail_qq);
                    break;

                case "aliyun.com":
                    mTitleName = getString(R.string.ac_mail_aliyun);
                    break;

                case "139.com":
                    mTitleName = getString(R.string.ac_mail_139);
                    break;

                case "189.cn":
                    mTitleName = getString(R.string.ac_mail_189);
                    break;
                case "sina.com":
                    mTitleName = getString(R.string.ac_mail_sina);
                    break;

                case "outlook.com":
                    mTitleName = getString(R.string.ac_mail_outlook);
                    break;

                case "gmail.com":
                    mTitleName = getString(R.string.ac_mail_gmail);
                    break;

                case "other.com":
                    mTitleName = getString(R.string.ac_mail_add);
                    break;

                default:
                    break;
            }

            mTitleTv.setText(mTitleName);

        }
    }

}
