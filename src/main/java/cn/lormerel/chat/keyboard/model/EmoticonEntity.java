/*
 * Plain data holder for one emoticon: a click event type code, an icon URI string and its text
 * content, each settable after construction.
 */
package cn.lormerel.chat.keyboard.model;

public class EmoticonEntity {
    /**
     * The type of the click event
     */
    private long mEventType;
    private String mIconUri;
    private String mContent;

    public long getEventType() {
        return mEventType;
    }

    public void setEventType(long eventType) {
        this.mEventType = eventType;
    }

    public String getIconUri() {
        return mIconUri;
    }

    public void setIconUri(String iconUri) {
        this.mIconUri = iconUri;
    }

    /**
     * Stores a resource id as its decimal text, so an id of 42 is kept and returned by getIconUri
     * as "42".
     */
    public void setIconUri(int resId) {
        this.mIconUri = resId + "";
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        this.mContent = content;
    }

    public EmoticonEntity(long eventType, String iconUri, String content) {
        this.mEventType = eventType;
        this.mIconUri = iconUri;
        this.mContent = content;
    }

    /**
     * Constructors that omit the event type leave it at 0.
     */
    public EmoticonEntity(String iconUri, String content) {
        this.mIconUri = iconUri;
        this.mContent = content;
    }

    public EmoticonEntity(String content) {
        this.mContent = content;
    }

    public EmoticonEntity() {
    }
}
