/*
 * Lists each page the back-button host activity can show, pairing the int value sent in the
 * launching intent with string resources for the title, subtitle and right toolbar button and the
 * fragment class to create. A -1 resource means that toolbar part is absent. getPageByValue turns
 * an intent's int back into a constant.
 */
package cn.lormerel.ares.chat.ui.activity;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.BaiduMapFragment;
import cn.lormerel.ares.chat.ui.fragment.ConversationGroupListFragment;
import cn.lormerel.ares.chat.ui.fragment.GroupNoticeDetialFragment;
import cn.lormerel.ares.chat.ui.fragment.MqttStateHistoryFragment;
import cn.lormerel.ares.chat.ui.fragment.WindowsClientCommingFragment;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;

public enum DisplayFragmentWithBackBtnEnum {
    /**
     * Arguments run value, title, subtitle, right button text, fragment class. The values used are
     * 2, 3, 4, 6, 7 and 8, so lookups for 0, 1, 5 or any other number return null; a new page
     * needs an unused value, since only the first match is returned.
     */
    GROUP_CHAT_LIST(2, R.string.title_group_chat,-1,R.string.group_list_new_chat, ConversationGroupListFragment.class),
    GROUP_NOTICE_DETIAL(3, R.string.group_notice_detial_title,-1,-1, GroupNoticeDetialFragment.class),
    MQTT_STATE_HISTORY_LIST(4, R.string.title_mqtt_state_history,-1,-1, MqttStateHistoryFragment.class),
    FILE_PICKER(6, R.string.title_file_picker,-1,R.string.label_no_choose, FilePickerFragment.class),
    BAIDU_MAP(7, R.string.title_location,-1,R.string.button_send, BaiduMapFragment.class),
    WINDOWS_CLIENT_COMMING(8, R.string.title_windows_comming,-1,-1, WindowsClientCommingFragment.class)
    ;
    private int value;
    private int secTitle;
    private int title;
    private int rightSubmitBtnText;
    private Class<?> clz;

    DisplayFragmentWithBackBtnEnum(int value, int title, int secTitle, int rightSubmitBtnText, Class<?> clz) {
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
     * The setters change the shared constant itself, so a new value is seen by every later use of
     * that page in the process.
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
     * Scans the constants in declaration order and returns the first whose value matches, or null
     * when none does.
     */
    public static DisplayFragmentWithBackBtnEnum getPageByValue(int val) {
        DisplayFragmentWithBackBtnEnum dfwbbe;
        for (DisplayFragmentWithBackBtnEnum dfwbbe1 : DisplayFragmentWithBackBtnEnum.values()) {
            if(dfwbbe1.getValue() == val) {
                dfwbbe = dfwbbe1;
                return dfwbbe;
            }
        }
        return null;
    }
}
