package cn.lormerel.ares.chat.model;

/**
 * One entry of the "+" extension menu of the chat input: its id ("1", "2", ...), icon and title.
 */
public class ChatViewExpandBean {
    private String id;
    private int drawableResId;//图标
    private String title;//标题

    public ChatViewExpandBean(String id, int drawableResId, String title) {
        this.id = id;
        this.drawableResId = drawableResId;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public String getTitle() {
        return title;
    }
}
