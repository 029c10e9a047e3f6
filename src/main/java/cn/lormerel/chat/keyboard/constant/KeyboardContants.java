/*
 * Holds integer codes for the two kinds of emoticon click in a chat keyboard.
 */
package cn.lormerel.chat.keyboard.constant;

public class KeyboardContants {
    // 聊天中点击表情文字
    public static int EMOTICON_CLICK_TEXT = 1;
    // 聊天中点击大表情
    public static int EMOTICON_CLICK_BIGIMAGE = 2;
}
