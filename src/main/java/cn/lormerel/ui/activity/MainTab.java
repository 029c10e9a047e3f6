/*
 * Lists the main screen's tabs, each tying a layout resource and a fragment class to a
 * one-character tag. charTagToTab uses the tag as a lookup key, and the static char constants hold
 * the same characters as the tabs' initial tags. getTitle resolves each tab's localized name
 * through the application instance at call time.
 */
package cn.lormerel.ui.activity;

import cn.lormerel.R;
import cn.lormerel.ares.chat.ui.fragment.ConversationListFragment;
import cn.lormerel.ares.contact.ui.fragment.ContactsFragment;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.ui.fragment.AdvertiseFragment;
import cn.lormerel.ui.fragment.SettingFragment;
import cn.lormerel.ui.fragment.WorkFragment;

public enum MainTab {
    MESSAGE(R.layout.layout_message, ConversationListFragment.class, 'm'),
    MAIL(R.layout.layout_mail, MailListFragment.class, 'a'),
    CONTACT(R.layout.layout_contact, ContactsFragment.class, 'c'),
    SETTING(R.layout.layout_setting, SettingFragment.class, 's'),
    WORKSPACE(R.layout.layout_workspace, WorkFragment.class, 'w'),
    ADVERTISE(R.layout.layout_advertise, AdvertiseFragment.class, 'd');

    /**
     * These fields can be changed through the setters, and enum constants are shared across the
     * process, so a set call changes that tab everywhere.
     */
    private Class<?> clz;
    private int resLayout;
    private char tag;

    public final static char MessageTAG = 'm';
    public final static char MailTAG = 'a';
    public final static char ContactTAG = 'c';
    public final static char SettingTAG = 's';
    public final static char WorkSpaceTAG = 'w';
    public final static char AdTAG = 'd';

    /**
     * Linear search in declaration order that returns the first tab whose current tag matches, or
     * null for an unknown char; for example, 'w' gives WORKSPACE and 'x' gives null.
     */
    public static MainTab charTagToTab(char charTag) {
        for (MainTab tab : MainTab.values()) {
            if (tab.getTag() == charTag) {
                return tab;
            }
        }
        return null;
    }

    MainTab(int resLayout, Class<?> clz, char tag) {
        this.resLayout = resLayout;
        this.clz = clz;
        this.tag = tag;
    }

    public Class<?> getClz() {
        return clz;
    }

    public void setClz(Class<?> clz) {
        this.clz = clz;
    }

    public int getResLayout() {
        return resLayout;
    }

    public void setResLayout(int resLayout) {
        this.resLayout = resLayout;
    }

    /**
     * Looks the string up on every call, so the title follows the app's current resources; every
     * constant has a case, so the empty initial value is never returned.
     */
    public String getTitle() {
        String title = "";
        switch (this) {
            case MESSAGE:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_message);
                break;
            case MAIL:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_mail);
                break;
            case CONTACT:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_contact);
                break;
            case WORKSPACE:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_workspace);
                break;
            case SETTING:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_setting);
                break;
            case ADVERTISE:
                title = LormeRelApplication.getInstance().getString(R.string.main_tab_name_advertise);
                break;
        }
        return title;
    }

    public char getTag() {
        return tag;
    }

    /**
     * Changing a tag changes what charTagToTab finds, but not the matching static constant above.
     */
    public void setTag(char tag) {
        this.tag = tag;
    }
}
