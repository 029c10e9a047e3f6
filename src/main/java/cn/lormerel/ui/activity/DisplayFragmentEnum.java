/*
 * Maps each display page to a numeric id, a title string resource, a secondary title, a right-hand
 * button label and the fragment class to show. getPageByValue turns an int id back into its
 * constant, and that constant's getters then supply the resources and the fragment class. In every
 * entry -1 fills the secTitle slot, and it also fills the button slot wherever no label resource
 * is given.
 */
package cn.lormerel.ui.activity;

import cn.lormerel.R;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.ui.fragment.AboutFragment;
import cn.lormerel.ui.fragment.AccountSettingFragment;
import cn.lormerel.ui.fragment.FeedbackFragment;
import cn.lormerel.ui.fragment.ForwardFragment;
import cn.lormerel.ui.fragment.LanguageSettingFragment;
import cn.lormerel.ui.fragment.LogLevelSettingFragment;
import cn.lormerel.ui.fragment.MailSignSettingFragment;
import cn.lormerel.ui.fragment.NotifyAccountSettingFragment;
import cn.lormerel.ui.fragment.NotifySettingFragment;
import cn.lormerel.ui.fragment.SecretProtectedFragment;
import cn.lormerel.ui.fragment.SettingAccountListFragment;
import cn.lormerel.ui.fragment.SettingOtherFragment;
import cn.lormerel.ui.fragment.ShareAppFragment;
import cn.lormerel.ui.fragment.WebViewFragment;

public enum DisplayFragmentEnum {
    /**
     * Arguments are value, title, secTitle, rightSubmitBtnText, clz, so the third column is the
     * secondary title and the fourth is the button label. Values run from 0 to 14 with no repeats,
     * which keeps getPageByValue unambiguous.
     */
    ACCOUNT_SETTING(0, R.string.account_setting, -1, -1 , AccountSettingFragment.class),
    SETTING_NOTIFY(1,R.string.setting_new_msg_notify, -1, -1, NotifySettingFragment.class),
    SETTING_MAIL_SIGN(2,R.string.setting_mail_sign, -1, R.string.image_save, MailSignSettingFragment.class),
    SETTING_SECRET_PROTECT(3,R.string.setting_secret_protected, -1, -1, SecretProtectedFragment.class),
    SETTING_FEEDBACK(4,R.string.setting_feedback, -1, R.string.submit, FeedbackFragment.class),
    SETTING_ABOUT(5,R.string.setting_about, -1, -1 , AboutFragment.class),
    WEBVIEW(6,R.string.no_title ,-1 , R.string.more, WebViewFragment.class),
    FORWARD(7,R.string.forward ,-1 , -1, ForwardFragment.class),
    FILE_PICKER(8,R.string.setting_manager_file,-1,R.string.label_no_choose,FilePickerFragment.class),
    SETTING_ACCOUNT_NOTIFY(9,R.string.setting_new_msg_notify, -1, -1, NotifyAccountSettingFragment.class),
    SETTING_LANGUAGE(10,R.string.setting_languages, -1, R.string.image_save, LanguageSettingFragment.class),
    SETTING_OTHER(11,R.string.setting_other, -1, -1, SettingOtherFragment.class),
    SETTING_ACCOUNT_LIST(12,R.string.setting_account_manage, -1, -1, SettingAccountListFragment.class),
    SHARE_APP(13,R.string.setting_share_lormerel, -1, -1, ShareAppFragment.class),
    SETTING_LOG_LEVEL(14,R.string.beta_log_level, -1, R.string.image_save, LogLevelSettingFragment.class),
    ;
    private int value;
    private int title;
    private int rightSubmitBtnText;
    private int secTitle;
    private Class<?> clz;

    /**
     * Parameter order differs from field order: secTitle comes third and rightSubmitBtnText
     * fourth.
     */
    DisplayFragmentEnum(int value, int title, int secTitle, int rightSubmitBtnText , Class<?> clz) {
        this.value = value;
        this.title = title;
        this.secTitle = secTitle;
        this.rightSubmitBtnText = rightSubmitBtnText;
        this.clz = clz;
    }

    public int getTitle() {
        return title;
    }

    /**
     * Each enum constant is a single shared instance, so any setter here changes that page's data
     * for every later user of the constant for the rest of the process.
     */
    public void setTitle(int title) {
        this.title = title;
    }

    public Class<?> getClz() {
        return clz;
    }

    public void setClz(Class<?> clz) {
        this.clz = clz;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public int getSecTitle() {
        return secTitle;
    }

    public void setSecTitle(int secTitle) {
        this.secTitle = secTitle;
    }

    public int getRightSubmitBtnText() {
        return rightSubmitBtnText;
    }

    public void setRightSubmitBtnText(int rightSubmitBtnText) {
        this.rightSubmitBtnText = rightSubmitBtnText;
    }

    /**
     * Scans the constants in declaration order and returns the first whose value equals val; for
     * example, 8 yields FILE_PICKER. An id outside 0 to 14, or one no longer present after
     * setValue, returns null.
     */
    public static DisplayFragmentEnum getPageByValue(int val) {
        for (DisplayFragmentEnum dfe : values()) {
            if (dfe.getValue() == val) {
                return dfe;
            }
        }
        return null;
    }
}
