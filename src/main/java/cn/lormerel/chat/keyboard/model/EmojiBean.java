package cn.lormerel.chat.keyboard.model;

/**
 * One emoji of the set: its image resource, its text form ("[smile]") and its file name.
 */
public class EmojiBean {

    private int resId;
    private String emojiName;
    private String fileName;

    public EmojiBean(int resId, String emojiName, String fileName) {
        this.resId = resId;
        this.emojiName = emojiName;
        this.fileName = fileName;
    }

    public int getResId() {
        return resId;
    }

    public String getEmojiName() {
        return emojiName;
    }
}
