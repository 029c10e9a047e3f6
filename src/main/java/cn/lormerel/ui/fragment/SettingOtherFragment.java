/*
 * Shows a settings screen of switches and links, fills each switch from GlobalPreferences or the
 * default Account, and writes every switch change straight back. initView binds the views,
 * initData reads the current values into them and decides which rows are visible, setListener
 * sends every row and checkbox click to onClick, and onResume refreshes the log level label. In
 * onClick each row case flips its checkbox and then falls through into that checkbox's case, so a
 * row click and a direct checkbox click share one save path and one analytics event. The language,
 * mail sign, secret protect and log level rows open other screens through DispalyFragmentActivity
 * instead of saving anything here.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;

import com.umeng.analytics.MobclickAgent;

public class SettingOtherFragment extends BaseFragment {

    /**
     * Switch for GlobalPreferences.is35FolderUnreadCount; its row and divider are visible only
     * while the account is a 35 user and the 35 cloud switch is checked, as setLayoutBeta and the
     * cloud click case enforce.
     */
    protected CheckBox mCheckBoxBeta35FolderUnreadCount;
    protected RelativeLayout mLayoutSettingBeta35FolderUnreadCount;
    protected View mViewLineSetting35FolderUnreadCount;

    /**
     * Default account read in initData; the work tab and ad tab switches read and write its flags
     * directly, and it is handed to ChatController after each change.
     */
    private Account mAccount;
    private MailManager mMailManager;
    private AccountManager mAccountManager;
    private ChatController mChatController;

    protected RelativeLayout mLanguageLayout;
    protected TextView mLanguageTextView;
    protected RelativeLayout mLayoutSettingmailSign;
    protected RelativeLayout mLayoutSettingSecretProtected;

    protected RelativeLayout mLayoutSettingMailListAvatar;
    protected CheckBox mCheckBoxMailListAvatar;

    protected RelativeLayout mLayoutSettingIsShowWorkTab;
    protected RelativeLayout mLayoutSettingIsShowAdTab;

    protected CheckBox mCheckBoxShowWorkTab;
    protected CheckBox mCheckBoxShowAdTab;

    protected View mViewLineIsShowWorkTab;

    /**
     * Row, switch and divider for the 35 cloud setting; setLayoutBeta shows or hides the row and
     * divider together.
     */
    protected RelativeLayout mLayoutSettingBeta35Cloud;
    protected CheckBox mCheckBoxBeta35Cloud;
    protected View mViewLineSetting35CloudService;
    protected RelativeLayout mLayoutSettingBetaUploadSentMail;
    protected CheckBox mCheckBoxBetaUploadSentMail;

    protected RelativeLayout mLayoutSettingBetaEnableTbs;
    protected CheckBox mCheckBoxBetaEnableTbs;
    protected RelativeLayout mLogLevelLayout;
    protected TextView mLogLevel;



    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_other;
    }

    /**
     * Takes no arguments; every value shown comes from preferences or the default account.
     */
    @Override
    public void decodeArguments() {

    }

    /**
     * Binds every view field from fragment_setting_other; initData, setListener and onResume all
     * dereference these fields, so this must have run before them.
     */
    @Override
    public void initView(View view) {
        mLayoutSettingmailSign = (RelativeLayout) view.findViewById(R.id.layout_setting_mail_sign);
        mLayoutSettingSecretProtected = (RelativeLayout) view.findViewById(R.id.layout_setting_secret_protected);

        mLayoutSettingMailListAvatar = (RelativeLayout) view.findViewById(R.id.layout_setting_mail_list_avatar);
        mCheckBoxMailListAvatar = (CheckBox) view.findViewById(R.id.cb_mail_list_avatar);
        mLayoutSettingIsShowWorkTab = (RelativeLayout) view.findViewById(R.id.layout_setting_is_show_work_tab);
        mLayoutSettingIsShowAdTab = (RelativeLayout) view.findViewById(R.id.layout_setting_is_show_ad_tab);
        mCheckBoxShowWorkTab = (CheckBox) view.findViewById(R.id.cb_is_show_work_tab);
        mCheckBoxShowAdTab = (CheckBox) view.findViewById(R.id.cb_is_show_ad_tab);
        mViewLineIsShowWorkTab = (View) view.findViewById(R.id.view_line_is_show_work_tab);

        mLayoutSettingBeta35Cloud = (RelativeLayout) view.findViewById(R.id.layout_setting_35_cloud_service);
        mCheckBoxBeta35Cloud = (CheckBox) view.findViewById(R.id.cb_35_cloud_service);
        mViewLineSetting35CloudService = (View) view.findViewById(R.id.view_line_setting_35_cloud_service);
        mLayoutSettingBeta35FolderUnreadCount = (RelativeLayout) view.findViewById(R.id.layout_setting_35_folder_unread_count);
        mCheckBoxBeta35FolderUnreadCount = (CheckBox) view.findViewById(R.id.cb_35_folder_unread_count);
        mViewLineSetting35FolderUnreadCount = (View) view.findViewById(R.id.view_line_setting_35_folder_unread_count);
        mLayoutSettingBetaUploadSentMail = (RelativeLayout) view.findViewById(R.id.layout_setting_upload_sent_mail);
        mCheckBoxBetaUploadSentMail = (CheckBox) view.findViewById(R.id.cb_upload_sent_mail);
        mLayoutSettingBetaEnableTbs = (RelativeLayout) view.findViewById(R.id.layout_setting_enable_tbs);
        mCheckBoxBetaEnableTbs = (CheckBox) view.findViewById(R.id.cb_enable_tbs);

        mLanguageLayout = (RelativeLayout) view.findViewById(R.id.layout_setting_languages);
        mLanguageTextView = (TextView) view.findViewById(R.id.tv_languages);

        mLogLevelLayout = (RelativeLayout) view.findViewById(R.id.layout_setting_log_level);
        mLogLevel = (TextView) view.findViewById(R.id.tv_log_level);
    }

    @Override
    public void initData() {
        mChatController = ChatController.getInstance(mContext);
        mMailManager = MailManager.getInstance(mContext);
        mAccountManager = AccountManager.getInstance(mContext);
        // The following lines use mAccount without a null check, so a default account must exist
        // when this runs.
        mAccount = mAccountManager.getDefaultAccount();
        mLanguageTextView.setText(getLanguage());
        mCheckBoxMailListAvatar.setChecked(GlobalPreferences.isMailListAvatar());

        mCheckBoxShowWorkTab.setChecked(mAccount.isShowWorkspace());
        mCheckBoxShowAdTab.setChecked(mAccount.isLocalConfigAmb());
        // The work tab divider is shown only for OA or Eis users.
        mViewLineIsShowWorkTab.setVisibility(mAccount.isOAUser() || mAccount.isEisUser() ? View.VISIBLE : View.GONE);
        // The cloud switch must be set before setLayoutBeta is called, because setLayoutBeta reads
        // its checked state to decide whether the folder unread count row appears.
        mCheckBoxBeta35Cloud.setChecked(GlobalPreferences.is35CloudService());
        mCheckBoxBeta35FolderUnreadCount.setChecked(GlobalPreferences.is35FolderUnreadCount());
        // Visibility comes from the MailManager view of the default account: a 35 user gives
        // VISIBLE, any other account gives GONE for every cloud row.
        setLayoutBeta(mMailManager.getAccount(mAccount).is35User() ? View.VISIBLE : View.GONE);
        mCheckBoxBetaUploadSentMail.setChecked(GlobalPreferences.isUploadSentMail());
        mCheckBoxBetaEnableTbs.setChecked(GlobalPreferences.isEnableTbs());
        // The ad tab row is shown only to Amb users, while its switch reflects the local Amb
        // config flag read earlier.
        mLayoutSettingIsShowAdTab.setVisibility(mAccount.isAmbUser() ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers the fragment on both each toggle row and its checkbox, so onClick receives two
     * different ids per toggle.
     */
    @Override
    public void setListener() {
        mLanguageLayout.setOnClickListener(this);
        mLayoutSettingmailSign.setOnClickListener(this);
        mLayoutSettingSecretProtected.setOnClickListener(this);

        mLayoutSettingMailListAvatar.setOnClickListener(this);
        mCheckBoxMailListAvatar.setOnClickListener(this);
        mLayoutSettingIsShowWorkTab.setOnClickListener(this);
        mLayoutSettingIsShowAdTab.setOnClickListener(this);
        mCheckBoxShowWorkTab.setOnClickListener(this);
        mLayoutSettingBeta35Cloud.setOnClickListener(this);
        mCheckBoxBeta35Cloud.setOnClickListener(this);
        mLayoutSettingBeta35FolderUnreadCount.setOnClickListener(this);
        mCheckBoxBeta35FolderUnreadCount.setOnClickListener(this);
        mLayoutSettingBetaUploadSentMail.setOnClickListener(this);
        mCheckBoxBetaUploadSentMail.setOnClickListener(this);
        mLayoutSettingBetaEnableTbs.setOnClickListener(this);
        mCheckBoxBetaEnableTbs.setOnClickListener(this);
        mLogLevelLayout.setOnClickListener(this);
        mCheckBoxShowAdTab.setOnClickListener(this);
    }

    /**
     * The log level label is refreshed on every resume, so a value changed on the log level screen
     * opened from here shows on return; the language label is set only in initData.
     */
    @Override
    public void onResume() {
        super.onResume();
        mLogLevel.setText(getLogLevel());
    }

    /**
     * Checkbox ids arrive after Android has already toggled the CheckBox, so their cases only save
     * and report the new state; row ids arrive with no toggle, so their cases flip the checkbox
     * first and fall through without a break into the checkbox case.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_setting_languages:
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_LANGUAGE);
                break;
            case R.id.layout_setting_mail_sign:
                //点击统计代码
                MobclickAgent.onEvent(getActivity(), "setting_mail_sign");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_MAIL_SIGN);
                break;
            case R.id.layout_setting_secret_protected:
                //点击统计代码
                MobclickAgent.onEvent(getActivity(), "setting_safe_protect");
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_SECRET_PROTECT);
                break;
            // Example: the avatar switch is off and the user taps the row; the switch is flipped
            // to on, control falls into cb_mail_list_avatar, which saves true and logs
            // setting_open_mail_list_avatar.
            case R.id.layout_setting_mail_list_avatar:
                mCheckBoxMailListAvatar.setChecked(!mCheckBoxMailListAvatar.isChecked());
            case R.id.cb_mail_list_avatar:
                //统计判断用户是否开启了邮件列表头像
                GlobalPreferences.setMailListAvatar(mCheckBoxMailListAvatar.isChecked());
                if (mCheckBoxMailListAvatar.isChecked()){
                    MobclickAgent.onEvent(getActivity(), "setting_open_mail_list_avatar");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_mail_list_avatar");
                }
                break;
            case R.id.layout_setting_is_show_work_tab:
                mCheckBoxShowWorkTab.setChecked(!mCheckBoxShowWorkTab.isChecked());
            case R.id.cb_is_show_work_tab:
                //统计用户操作代码
                mAccount.setShowWorkspace(mCheckBoxShowWorkTab.isChecked());
                mChatController.workSpaceChange(mAccount);
                if (mCheckBoxShowWorkTab.isChecked()){
                    MobclickAgent.onEvent(getActivity(), "setting_open_work");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_work");
                }
                break;
            case R.id.layout_setting_is_show_ad_tab:
                mCheckBoxShowAdTab.setChecked(!mCheckBoxShowAdTab.isChecked());
            case R.id.cb_is_show_ad_tab:
                //统计用户操作代码
                mAccount.setLocalConfigAmb(mCheckBoxShowAdTab.isChecked());
                mChatController.adTabVisibleChanged(mAccount);
                if (mCheckBoxShowAdTab.isChecked()){
                    MobclickAgent.onEvent(getActivity(), "setting_open_amb");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_amb");
                }
                break;
            case R.id.layout_setting_35_cloud_service:
                mCheckBoxBeta35Cloud.setChecked(!mCheckBoxBeta35Cloud.isChecked());
            case R.id.cb_35_cloud_service:
                //统计用户操作代码
                GlobalPreferences.set35CloudService(mCheckBoxBeta35Cloud.isChecked());
                if (mCheckBoxBeta35Cloud.isChecked()){
                    mLayoutSettingBeta35FolderUnreadCount.setVisibility(View.VISIBLE);
                    mViewLineSetting35FolderUnreadCount.setVisibility(View.VISIBLE);
                    MobclickAgent.onEvent(getActivity(), "setting_open_35cloud");
                } else {
                    mLayoutSettingBeta35FolderUnreadCount.setVisibility(View.GONE);
                    mViewLineSetting35FolderUnreadCount.setVisibility(View.GONE);
                    MobclickAgent.onEvent(getActivity(), "setting_close_35cloud");
                }
                break;
            case R.id.layout_setting_35_folder_unread_count:
                mCheckBoxBeta35FolderUnreadCount.setChecked(!mCheckBoxBeta35FolderUnreadCount.isChecked());
            case R.id.cb_35_folder_unread_count:
                //统计用户操作代码
                GlobalPreferences.set35FolderUnreadCount(mCheckBoxBeta35FolderUnreadCount.isChecked());
                if (mCheckBoxBeta35FolderUnreadCount.isChecked()){
                    MobclickAgent.onEvent(getActivity(), "setting_open_35folder_unread_count");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_35folder_unread_count");
                }
                break;
            case R.id.layout_setting_upload_sent_mail:
                mCheckBoxBetaUploadSentMail.setChecked(!mCheckBoxBetaUploadSentMail.isChecked());
            case R.id.cb_upload_sent_mail:
                //统计用户操作代码
                GlobalPreferences.setUploadSentMail(mCheckBoxBetaUploadSentMail.isChecked());
                if (mCheckBoxBetaUploadSentMail.isChecked()){
                    MobclickAgent.onEvent(getActivity(), "setting_open_upload_sent_mail");
                } else {
                    MobclickAgent.onEvent(getActivity(), "setting_close_upload_sent_mail");
                }
                break;
            case R.id.layout_setting_enable_tbs:
                mCheckBoxBetaEnableTbs.setChecked(!mCheckBoxBetaEnableTbs.isChecked());
            // The only toggle here that saves without sending an analytics event.
            case R.id.cb_enable_tbs:
                GlobalPreferences.setEnableTbs(mCheckBoxBetaEnableTbs.isChecked());
                break;
            case R.id.layout_setting_log_level:
                DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.SETTING_LOG_LEVEL);
                break;
        }
    }

    /**
     * Applies the given visibility to the cloud row and divider as is, while the folder unread
     * count row and divider become VISIBLE only when visibility is VISIBLE and the cloud switch is
     * checked. Example: a 35 user with cloud unchecked gets the cloud row VISIBLE and the unread
     * count row GONE; a non 35 user gets both GONE whatever the switch says.
     */
    private void setLayoutBeta(int visibility){
        mLayoutSettingBeta35Cloud.setVisibility(visibility);
        mLayoutSettingBeta35FolderUnreadCount.setVisibility(visibility == View.VISIBLE && mCheckBoxBeta35Cloud.isChecked() ? View.VISIBLE : View.GONE);
        mViewLineSetting35CloudService.setVisibility(visibility);
        mViewLineSetting35FolderUnreadCount.setVisibility(visibility == View.VISIBLE && mCheckBoxBeta35Cloud.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the stored language into a display label via MultiLanguageUtil.Language.parse; AUTO
     * and any value not listed both give the automatic label.
     */
    private String getLanguage() {
        MultiLanguageUtil.Language language = MultiLanguageUtil.Language.parse(GlobalPreferences.getLanguage());
        String result;
        switch (language) {
            case AUTO:
                result = getString(R.string.setting_language_auto);
                break;
            case ENGLISH:
                result = getString(R.string.setting_language_english);
                break;
            case CHINESE:
                result = getString(R.string.setting_language_chinese);
                break;
            default:
                result = getString(R.string.setting_language_auto);
                break;
        }
        return result;
    }

    /**
     * Turns the stored log level into a label: 4, 0 and 2 each have their own string, and any
     * other stored value shows the same label as 2.
     */
    private String getLogLevel() {
        String result;
        int logLevel = GlobalPreferences.getLogLevel();
        switch (logLevel) {
            case 4:
                result = getString(R.string.beta_log_level_e);
                break;
            case 0:
                result = getString(R.string.beta_log_level_v);
                break;
            case 2:
                result = getString(R.string.beta_log_level_i);
                break;
            default:
                result = getString(R.string.beta_log_level_i);
                break;
        }
        return result;
    }
}
