/*
 * Lets the user edit the IMAP and SMTP server settings for a mail address, in one of two modes
 * chosen in onCreate. In Normal mode it loads the stored mail account named by a UUID extra. Its
 * complete button runs a trial login through MailManager, which saves the settings on success or
 * shows the error on failure. In Login_Server_Setting mode, entered through the
 * INTENT_ACTION_LOGIN_SERVER_SETTING action, it fills the form from intent extras and returns the
 * edited values as an EXTRA_KEY_* result without checking them. The port-security fields and the
 * spinner listeners share state so that a loaded port is not overwritten by the default for its
 * security.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.event.PushAddEvent;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.util.ToastUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * All form state lives in instance fields, because the anonymous listeners installed by initView
 * read and write it long after onCreate returns.
 */
public class ServerSettingActivity extends BaseSwipeBackActivity {
    private Spinner accountSpinner;
    private EditText passwordText;
    private LinearLayout proSettingWrapperLinearLayout;
    private ImageView arrowImageView;
    private RelativeLayout toggleProSettingRelativeLayout;
    private EditText imapHostEditText;
    private EditText imapPortText;
    private Spinner imapSecuritySpinner;
    // The security whose port each port field shows; a report of that security keeps the port.
    private int imapPortSecurity = -1;
    private int smtpPortSecurity = -1;
    private EditText smtpHostEditText;
    private EditText smtpPortText;
    private Spinner smtpSecuritySpinner;
    private Toolbar toolbar;
    private TextView completeTextView;
    private Account account;
    private AccountManager accountManager;
    private MailManager mailManager;
    private String loginEmail;
    private String loginAccount;
    private String loginpassword;
    private String loginImapHost;
    private int loginImapPort;
    private int loginImapSecurity;
    /**
     * These are copied from launch extras only in Login_Server_Setting mode; in Normal mode
     * onCreate never assigns them, so the auth types stay at the int default 0 and reach the trial
     * login as 0.
     */
    private int loginImapAuthType;
    private String loginSmtpHost;
    private int loginSmtpPort;
    private int loginSmtpSecurity;
    private int loginSmtpAuthType;
    private MaterialDialog.Builder materialProgressDialogBuilder;
    private MaterialDialog materialProgressDialog;
    /**
     * Set once in onCreate and read by the complete button to choose between a trial login and
     * returning the values to the caller.
     */
    private ServerSettingActivity.Mode mode;
    private MailAccount mailAccount;
    /**
     * Assigned only in Normal mode from the stored account; the proxy spinner's third choice
     * writes these back into the host fields, undoing a proxy choice.
     */
    private String origImapHost;
    private String origSmtpServer;
    private Spinner switchProxySpinner;
    private LinearLayout switchProxyLinearLayout;
    /**
     * A proxy counts as selected only when both the IMAP and the SMTP host equal the same one of
     * these constants; see the positioning in onCreate.
     */
    private static final String Domestic_Proxy_Server = "domestic.proxy.example";
    private static final String Abroad_Proxy_Server = "abroad.proxy.example";
    private boolean initShowProSetting;
    public static final int REQUEST_CODE_FROM_SERVER_SETTING = 1001;
    /**
     * Launching with this action plus a valid EXTRA_ARG_KEY_EMAIL selects Login_Server_Setting
     * mode; neither static launcher below sets an action, so both open Normal mode.
     */
    public static String INTENT_ACTION_LOGIN_SERVER_SETTING = "INTENT_ACTION_LOGIN_SERVER_SETTING";
    /**
     * EXTRA_ARG_* keys are read at launch and EXTRA_KEY_* keys are written into the result. What
     * must match between sender and receiver is the key string, not the field name, so both sides
     * should use these constants.
     */
    public static String EXTRA_ARG_KEY_EMAIL = "EXTRA_ARG_KEY_EMAIL";
    public static String EXTRA_ARG_KEY_ACCOUNT = "EXTA_ARG_KEY_ACCOUNT";
    public static String EXTRA_ARG_KEY_PASSWORD = "EXTRA_ARG_KEY_PASSWORD";
    public static String EXTRA_ARG_KEY_IMAP_HOST = "EXTA_ARG_KEY_IMAP_HOST";
    public static String EXTRA_ARG_KEY_IMAP_PORT = "EXTA_ARG_KEY_IMAP_PORT";
    public static String EXTRA_ARG_KEY_IMAP_SECURITY = "EXTA_ARG_KEY_IMAP_SECURITY";
    public static String EXTRA_ARG_KEY_IMAP_AUTH_TYPE = "EXTA_ARG_KEY_IMAP_AUTH_TYPE";
    public static String EXTRA_ARG_KEY_SMTP_HOST = "EXTA_ARG_KEY_SMTP_HOST";
    public static String EXTRA_ARG_KEY_SMTP_PORT = "EXTA_ARG_KEY_SMTP_PORT";
    public static String EXTRA_ARG_KEY_SMTP_SECURITY = "EXTA_ARG_KEY_SMTP_SECURITY";
    public static String EXTRA_ARG_KEY_SMTP_AUTH_TYPE = "EXTA_ARG_KEY_SMTP_AUTH_TYPE";
    public static String EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID = "EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID";
    public static String EXTRA_ARG_KEY_SETTING_SHOW_PRO = "EXTRA_ARG_KEY_SETTING_SHOW_PRO";
    public static String EXTRA_KEY_IMAP_HOST = "EXTA_KEY_IMAP_HOST";
    public static String EXTRA_KEY_IMAP_USERNAME = "EXTA_KEY_IMAP_USERNAME";
    public static String EXTRA_KEY_IMAP_PASSWORD = "EXTA_KEY_IMAP_PASSWORD";
    public static String EXTRA_KEY_IMAP_PORT = "EXTA_KEY_IMAP_PORT";
    public static String EXTRA_KEY_IMAP_SECURITY = "EXTA_KEY_IMAP_SECURITY";
    public static String EXTRA_KEY_IMAP_AUTH_TYPE = "EXTA_KEY_IMAP_AUTH_TYPE";
    public static String EXTRA_KEY_SMTP_HOST = "EXTA_KEY_SMTP_HOST";
    public static String EXTRA_KEY_SMTP_USERNAME = "EXTA_KEY_SMTP_USERNAME";
    public static String EXTRA_KEY_SMTP_PASSWORD = "EXTA_KEY_SMTP_PASSWORD";
    public static String EXTRA_KEY_SMTP_PORT = "EXTA_KEY_SMTP_PORT";
    public static String EXTRA_KEY_SMTP_SECURITY = "EXTA_KEY_SMTP_SECURITY";
    public static String EXTRA_KEY_SMTP_AUTH_TYPE = "EXTA_KEY_SMTP_AUTH_TYPE";

    /**
     * Opens Normal mode for the account with this UUID with startActivity, so the RESULT_OK set
     * after a successful check is never delivered back to the caller.
     */
    public static void actionServerSetting(Activity context, String accountUuid, boolean initShowProSetting) {
        Intent intent = new Intent(context, ServerSettingActivity.class);
        intent.putExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID, accountUuid);
        intent.putExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, initShowProSetting);
        context.startActivity(intent);
     }

    /**
     * Puts the same extras as actionServerSetting but starts for a result, so the caller's
     * onActivityResult receives RESULT_OK under requestCode once a checked setting is saved.
     */
    public static void showSimpleBackForResult(Activity context, int requestCode, String accountUuid, boolean initShowProSetting) {
        Intent intent = new Intent(context, ServerSettingActivity.class);
        intent.putExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID, accountUuid);
        intent.putExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, initShowProSetting);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_setting);
        setSwipeBack();
        // This call must come before both fill paths below, because it looks up every view they
        // write to and installs the listeners that react to their selections.
        initView();
        mode = ServerSettingActivity.Mode.Normal;
        if (getIntent() != null) {
            if (INTENT_ACTION_LOGIN_SERVER_SETTING.equals(getIntent().getAction())) {
                mode = ServerSettingActivity.Mode.Login_Server_Setting;
                loginEmail = getIntent().getStringExtra(EXTRA_ARG_KEY_EMAIL);
                loginAccount = getIntent().getStringExtra(EXTRA_ARG_KEY_ACCOUNT);
                loginpassword = getIntent().getStringExtra(EXTRA_ARG_KEY_PASSWORD);
                loginImapHost = getIntent().getStringExtra(EXTRA_ARG_KEY_IMAP_HOST);
                // Missing extras fall back to port 993, security position 2 (SSL/TLS in the
                // spinner) and auth type 0; the SMTP extras below fall back to 465, 2 and 0.
                loginImapPort = getIntent().getIntExtra(EXTRA_ARG_KEY_IMAP_PORT, 993);
                loginImapSecurity = getIntent().getIntExtra(EXTRA_ARG_KEY_IMAP_SECURITY, 2);
                loginImapAuthType = getIntent().getIntExtra(EXTRA_ARG_KEY_IMAP_AUTH_TYPE, 0);
                loginSmtpHost = getIntent().getStringExtra(EXTRA_ARG_KEY_SMTP_HOST);
                loginSmtpPort = getIntent().getIntExtra(EXTRA_ARG_KEY_SMTP_PORT, 465);
                loginSmtpSecurity = getIntent().getIntExtra(EXTRA_ARG_KEY_SMTP_SECURITY, 2);
                loginSmtpAuthType = getIntent().getIntExtra(EXTRA_ARG_KEY_SMTP_AUTH_TYPE, 0);
                // Returning here on a bad address also keeps the split on '@' below from running.
                if (!StringUtils.isEmail(loginEmail)) {
                    finish();
                    return;
                }
            }
        }
        if (mode == ServerSettingActivity.Mode.Login_Server_Setting) {
            String prefixName = loginEmail.split("@")[0];
            String domain = loginEmail.split("@")[1];
            List<String> accountValus = new ArrayList<>();
            accountValus.add(loginEmail);
            accountValus.add(prefixName);
            ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountValus);
            accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accountAdapter);
            // Selects the entry equal to loginAccount; if neither matches, including when
            // loginAccount is null, the spinner stays on position 0, the full address.
            for (int i = 0; i < accountValus.size(); i++) {
                String userName = accountValus.get(i);
                if (userName.equals(loginAccount)) {
                    accountSpinner.setSelection(i);
                }
            }
            passwordText.setText(loginpassword);
            imapHostEditText.setText(org.apache.commons.lang3.StringUtils.isBlank(loginImapHost) ? "mail." + domain : loginImapHost);
            // imapPortSecurity is set inside the setSelection argument, so the spinner's report of
            // this position returns early and the port set on the next line is not replaced by the
            // security's default.
            imapSecuritySpinner.setSelection(imapPortSecurity = loginImapSecurity);
            // A port of -1 means none was given, and the field then shows 993; SMTP below does the
            // same with 465.
            imapPortText.setText(loginImapPort == -1 ? "993" : (loginImapPort + ""));
            smtpHostEditText.setText(org.apache.commons.lang3.StringUtils.isBlank(loginSmtpHost) ? "mail." + domain : loginSmtpHost);
            smtpSecuritySpinner.setSelection(smtpPortSecurity = loginSmtpSecurity);
            smtpPortText.setText(loginSmtpPort == -1 ? "465" : (loginSmtpPort + ""));
        } else {
            // The managers are fetched only in Normal mode; that is the only mode whose complete
            // path calls checkNewSetting, which uses mailManager.
            accountManager = AccountManager.getInstance(this);
            mailManager = MailManager.getInstance(this);
            String settingAccountUuid = getIntent().getStringExtra(EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID);
            // Only Normal mode reads this flag, so Login_Server_Setting mode always starts with
            // the advanced section hidden.
            initShowProSetting = getIntent().getBooleanExtra(EXTRA_ARG_KEY_SETTING_SHOW_PRO, false);
            account = accountManager.getAccount(settingAccountUuid);
            mailAccount = mailManager.getAccount(account);
            if (mailAccount != null) {
                //邮箱能力校验
                if (!(((MailAccountBean) mailAccount).getBaseAccount().getMailAbility())) {
                    ToastUtil.toast(R.string.no_mail_ability_hint);
                    finish();
                    return;
                }
                loginEmail = mailAccount.getEmail();
                // Only element 0 of the split is used here, the part before the first '@', so no
                // domain part is required.
                String prefixName = loginEmail.split("@")[0];
                List<String> accountValus = new ArrayList<>();
                accountValus.add(loginEmail);
                accountValus.add(prefixName);
                ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, accountValus);
                accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accountSpinner.setAdapter(accountAdapter);
                for (int i = 0; i < accountValus.size(); i++) {
                    String userName = accountValus.get(i);
                    // Shows the stored IMAP user as the selected username; the complete button
                    // later sends this one choice as both the IMAP and the SMTP user.
                    if (userName.equals(mailAccount.getImapUser())) {
                        accountSpinner.setSelection(i);
                    }
                }
                passwordText.setText(mailAccount.getPassword());
                origImapHost = mailAccount.getImapServer();
                imapHostEditText.setText(mailAccount.getImapServer());
                // The stored Security value is used directly as the spinner position, and the
                // complete button sends the position back through Security.parseValue. The enum
                // values and the label order None, STARTTLS, SSL/TLS must therefore stay aligned.
                imapSecuritySpinner.setSelection(imapPortSecurity = mailAccount.getImapSecurity().getValue());
                imapPortText.setText(mailAccount.getImapPort() + "");
                origSmtpServer = mailAccount.getSmtpServer();
                smtpHostEditText.setText(mailAccount.getSmtpServer());
                smtpSecuritySpinner.setSelection(smtpPortSecurity = mailAccount.getSmtpSecurity().getValue());
                smtpPortText.setText(mailAccount.getSmtpPort() + "");
                // The proxy row becomes visible only when is35User is true, but the proxy spinner
                // is positioned below either way.
                if (account.is35User()) {
                    switchProxyLinearLayout.setVisibility(View.VISIBLE);
                }
                // Example: if both hosts equal Domestic_Proxy_Server the position is 0, and if
                // only one does it is 2. Each position writes the same hosts the form already
                // holds, so the spinner's report of it leaves the loaded hosts unchanged.
                if (Domestic_Proxy_Server.equals(origImapHost) && Domestic_Proxy_Server.equals(origSmtpServer)) {
                    switchProxySpinner.setSelection(0);
                } else if (Abroad_Proxy_Server.equals(origImapHost) && Abroad_Proxy_Server.equals(origSmtpServer)) {
                    switchProxySpinner.setSelection(1);
                } else {
                    switchProxySpinner.setSelection(2);
                }
            } else {
                // With no mail account for the UUID there is nothing to edit, so the screen closes
                // without setting a result.
                finish();
                return;
            }
        }
        // In Normal mode this follows EXTRA_ARG_KEY_SETTING_SHOW_PRO; in Login_Server_Setting mode
        // it is still false.
        if (initShowProSetting) {
            showProSetting();
        } else {
            hideProSetting();
        }
    }

    private void toggleDisplayProSetting() {
        // isShown is true only when the wrapper and all of its ancestors are visible, so the
        // toggle follows what is actually on screen.
        if (proSettingWrapperLinearLayout.isShown()) {
            hideProSetting();
        } else {
            showProSetting();
        }
    }

    /**
     * Swaps the arrow image together with the section's visibility; hideProSetting does the
     * reverse, and the two are used as a pair so the arrow always matches the section.
     */
    private void showProSetting() {
        proSettingWrapperLinearLayout.setVisibility(View.VISIBLE);
        arrowImageView.setImageResource(R.drawable.expander_open_up);
    }

    private void hideProSetting() {
        proSettingWrapperLinearLayout.setVisibility(View.GONE);
        arrowImageView.setImageResource(R.drawable.expander_open_holo_light);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the MobclickAgent.onResume call below, so MobclickAgent is told about each
        // pause and each resume of this screen.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initView() {
        // The progress dialog is built once here and reused by checkNewSetting. cancelable(false)
        // keeps the user from dismissing it during a check, so only the login callbacks close it.
        materialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this, getString(R.string.mc_mail_checking_setting), true);
        materialProgressDialogBuilder.cancelable(false);
        materialProgressDialog = materialProgressDialogBuilder.build();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        completeTextView = (TextView) findViewById(R.id.complete_tv);
        accountSpinner = (Spinner) findViewById(R.id.account_sp);
        passwordText = (EditText) findViewById(R.id.pwd_et);
        proSettingWrapperLinearLayout = (LinearLayout) findViewById(R.id.pro_setting_wrapper);
        arrowImageView = (ImageView) findViewById(R.id.img_arrow);
        toggleProSettingRelativeLayout = (RelativeLayout) findViewById(R.id.toggle_pro_rl);
        toggleProSettingRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleDisplayProSetting();
            }
        });

        imapHostEditText = (EditText) findViewById(R.id.imap_host_et);
        imapHostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        imapPortText = (EditText) findViewById(R.id.imap_port_et);

        imapSecuritySpinner = (Spinner) findViewById(R.id.imap_security_sp);
        List<String> imapSecurityValus = new ArrayList<>();
        imapSecurityValus.add(getString(R.string.mc_mail_none));
        imapSecurityValus.add(getString(R.string.mc_mail_starttls));
        imapSecurityValus.add(getString(R.string.mc_mail_ssltls));
        ArrayAdapter<String> accountAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, imapSecurityValus);
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        imapSecuritySpinner.setAdapter(accountAdapter);
        imapSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Port defaults by position: None gives 143, STARTTLS gives 143, SSL/TLS gives
                // 993. Only a security the user chooses puts its default in the field.
                if (i == imapPortSecurity) {
                    return;
                }
                // Once recorded, a port the user types stays in place until a different security
                // is picked.
                imapPortSecurity = i;
                switch (i) {
                    case 0:
                        imapPortText.setText("143");
                        break;
                    case 1:
                        imapPortText.setText("143");
                        break;
                    case 2:
                        imapPortText.setText("993");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        smtpHostEditText = (EditText) findViewById(R.id.smtp_host_et);
        smtpHostEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        smtpPortText = (EditText) findViewById(R.id.smtp_port_et);

        smtpSecuritySpinner = (Spinner) findViewById(R.id.smtp_security_sp);
        List<String> smtpSecurityValus = new ArrayList<>();
        smtpSecurityValus.add(getString(R.string.mc_mail_none));
        smtpSecurityValus.add(getString(R.string.mc_mail_starttls));
        smtpSecurityValus.add(getString(R.string.mc_mail_ssltls));
        ArrayAdapter<String> smtpSecurityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, smtpSecurityValus);
        smtpSecurityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        smtpSecuritySpinner.setAdapter(smtpSecurityAdapter);
        smtpSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The same guard as the IMAP spinner applies here; the positions give 25 for None,
                // 587 for STARTTLS and 465 for SSL/TLS.
                if (i == smtpPortSecurity) {
                    return;
                }
                smtpPortSecurity = i;
                switch (i) {
                    case 0:
                        smtpPortText.setText("25");
                        break;
                    case 1:
                        smtpPortText.setText("587");
                        break;
                    case 2:
                        smtpPortText.setText("465");
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        switchProxyLinearLayout = (LinearLayout) findViewById(R.id.switch_proxy_ll);
        switchProxySpinner = (Spinner) findViewById(R.id.switch_proxy_sp);
        List<String> proxyServerValues = new ArrayList<>();
        proxyServerValues.add(getString(R.string.mc_mail_switch_proxy_domestic));
        proxyServerValues.add(getString(R.string.mc_mail_switch_proxy_abroad));
        proxyServerValues.add(getString(R.string.mc_mail_switch_proxy_close));
        ArrayAdapter<String> proxyServerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, proxyServerValues);
        proxyServerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        switchProxySpinner.setAdapter(proxyServerAdapter);
        // Writes both host fields at once: positions 0 and 1 put the matching proxy in each and
        // log an event, and position 2 restores the hosts loaded in Normal mode. Nothing is saved
        // until the complete button is pressed.
        switchProxySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        MobclickAgent.onEvent(ServerSettingActivity.this, "set_domestic_proxy");
                        imapHostEditText.setText(Domestic_Proxy_Server);
                        smtpHostEditText.setText(Domestic_Proxy_Server);
                        break;
                    case 1:
                        MobclickAgent.onEvent(ServerSettingActivity.this, "set_abroad_proxy");
                        imapHostEditText.setText(Abroad_Proxy_Server);
                        smtpHostEditText.setText(Abroad_Proxy_Server);
                        break;
                    case 2:
                        imapHostEditText.setText(origImapHost);
                        smtpHostEditText.setText(origSmtpServer);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Leaving by the navigation button sets no result, so a caller waiting for one gets
        // RESULT_CANCELED.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        completeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Host and password are trimmed. The username is the spinner's selected label, and
                // it is used for both IMAP and SMTP.
                String imapHost = imapHostEditText.getEditableText().toString().trim();
                String imapUsername = accountSpinner.getSelectedItem().toString();
                String imapPassword = passwordText.getEditableText().toString().trim();
                // A parse failure keeps the default: an empty field makes Integer.valueOf throw,
                // which leaves 993 here and 465 for SMTP. Any integer that does parse is passed on
                // as it is.
                int imapPort = 993;
                try {
                    imapPort = Integer.valueOf(imapPortText.getEditableText().toString().trim());
                } catch (Exception e) {
                    //I don't care about the exception.
                }
                // The spinner position is itself the security value: 0 for None, 1 for STARTTLS, 2
                // for SSL/TLS.
                int imapSecurity = imapSecuritySpinner.getSelectedItemPosition();
                // Auth types come from the login extras; in Normal mode they were never assigned
                // and are 0.
                int imapAuthType = loginImapAuthType;

                String smtpHost = smtpHostEditText.getEditableText().toString().trim();
                String smtpUsername = accountSpinner.getSelectedItem().toString();
                String smtpPassword = passwordText.getEditableText().toString().trim();
                int smtpPort = 465;
                try {
                    smtpPort = Integer.valueOf(smtpPortText.getEditableText().toString().trim());
                } catch (Exception e) {
                    //I don't care about the exception.
                }
                int smtpSecurity = smtpSecuritySpinner.getSelectedItemPosition();
                int smtpAuthType = loginSmtpAuthType;
                // Normal mode checks the values with a trial login for the account's own address,
                // while the other mode hands them back to the caller unchecked.
                if (mode == ServerSettingActivity.Mode.Normal) {
                    checkNewSetting(account.getEmail(), imapPassword, imapUsername, imapHost,
                            imapPort, imapSecurity, imapAuthType, smtpUsername,
                            smtpHost, smtpPort, smtpSecurity, smtpAuthType);
                } else {
                    // Both passwords come from the same field; the caller reads each value under
                    // its EXTRA_KEY_* name.
                    Intent dataIntent = new Intent();
                    dataIntent.putExtra(EXTRA_KEY_IMAP_HOST, imapHost);
                    dataIntent.putExtra(EXTRA_KEY_IMAP_USERNAME, imapUsername);
                    dataIntent.putExtra(EXTRA_KEY_IMAP_PASSWORD, imapPassword);
                    dataIntent.putExtra(EXTRA_KEY_IMAP_PORT, imapPort);
                    dataIntent.putExtra(EXTRA_KEY_IMAP_SECURITY, imapSecurity);
                    dataIntent.putExtra(EXTRA_KEY_IMAP_AUTH_TYPE, imapAuthType);

                    dataIntent.putExtra(EXTRA_KEY_SMTP_HOST, smtpHost);
                    dataIntent.putExtra(EXTRA_KEY_SMTP_USERNAME, smtpUsername);
                    dataIntent.putExtra(EXTRA_KEY_SMTP_PASSWORD, smtpPassword);
                    dataIntent.putExtra(EXTRA_KEY_SMTP_PORT, smtpPort);
                    dataIntent.putExtra(EXTRA_KEY_SMTP_SECURITY, smtpSecurity);
                    dataIntent.putExtra(EXTRA_KEY_SMTP_AUTH_TYPE, smtpAuthType);

                    setResult(RESULT_OK, dataIntent);
                    finish();
                }
            }
        });
    }

    /**
     * Shows the progress dialog and runs a login for a new Account built from the address and
     * password. MailManager calls setImapSmtpSetting to place the form's servers on its temporary
     * MailAccount, then reports the outcome through onLoginSuccess or onLoginFail.
     */
    private void checkNewSetting(String email, String password, String imapUser, String imapHost, int imapPort, int imapSecurity, int imapAuthType,
                                 String smtpUser, String smtpHost, int smtpPort, int smtpSecurity, int smtpAuthType) {
        materialProgressDialog.show();
        // The check runs on a new Account rather than on the stored account, which is changed only
        // in onLoginSuccess.
        final Account tempAccount = new Account(this, email);
        tempAccount.setPassword(password);
        mailManager.login(tempAccount, true, new MailManager.LoginProcessController() {
            @Override
            public void setImapSmtpSetting(MailAccount mailAccountLoginTemp) {
                // parseValue turns the spinner positions and auth ints into the Security and
                // AuthType enums at this point.
                mailAccountLoginTemp.setImap(imapHost, imapUser, imapPort, MailAccount.Security.parseValue(imapSecurity), MailAccount.AuthType.parseValue(imapAuthType));
                mailAccountLoginTemp.setSmtp(smtpHost, smtpUser, smtpPort, MailAccount.Security.parseValue(smtpSecurity), MailAccount.AuthType.parseValue(smtpAuthType));
            }

            @Override
            public void onLoginSuccess(MailAccount mailAccountLoginTemp) {
                // Posts PushAddEvent on the default EventBus. It then marks the stored account and
                // mail account authenticated, copies the temporary settings in through
                // saveMailServerSetting and adds the mail, and only after all of that closes with
                // RESULT_OK.
                EventBus.getDefault().post(new PushAddEvent());
                account.setAuthenticated(true);
                mailAccount.setAuthenticated(true);
                mailAccount.setMailUser(true);
                mailManager.saveMailServerSetting(mailAccountLoginTemp, mailAccount);
                mailManager.addMail(ServerSettingActivity.this, account, BaseActionManager.getInstance());
                materialProgressDialog.dismiss();
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onLoginFail(MailAccount mailAccountLoginTemp) {
                // The progress dialog is closed and the form stays open, so the user can correct
                // the values and try again. runOnUiThread lets the error dialog be built whichever
                // thread delivers this callback.
                materialProgressDialog.dismiss();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater layoutInflater = getLayoutInflater();
                        View contentView = layoutInflater.inflate(R.layout.dialog_login, null);
                        TextView mainTip = (TextView) contentView.findViewById(R.id.main_tip_tv);
                        TextView neteaseTip = (TextView) contentView.findViewById(R.id.netease_tip_tv);
                        TextView errorLog = (TextView) contentView.findViewById(R.id.error_log_tv);
                        // The tip and error text come from MailManager's state for the current
                        // login, and the second tip view is always hidden on this screen.
                        mainTip.setText(mailManager.getCurrentLoginMainTip());
                        neteaseTip.setVisibility(View.GONE);
                        errorLog.setText(mailManager.getCurrentValidateError());
                        final MaterialDialog dialog = new MaterialDialog.Builder(ServerSettingActivity.this).title(getString(R.string.mc_mail_check_fail))
                                .customView(contentView, true)
                                .positiveText(R.string.mc_mail_dialog_btn_sure)
                                .build();
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                });
            }
        });
    }

    /**
     * Normal edits a stored account and verifies it by logging in; Login_Server_Setting only
     * collects values for the caller.
     */
    public  enum Mode {
        Normal,
        Login_Server_Setting
    }

}
