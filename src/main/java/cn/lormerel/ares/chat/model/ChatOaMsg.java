/*
 * Holds the fields of an OA notification carried inside a chat message: who started the event, its
 * title, its OA type, its event id, a URL and a free extension string. It is Serializable, so it
 * survives ChatMessage.deepCopy, and its toString prints all six fields.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.chatenum.OaTypeEnum;

public class ChatOaMsg implements java.io.Serializable {

    private String mOASponsor;//OA发起人 英文名
    private String mOATitle;//OA 事件标题
    private OaTypeEnum mOATypeEnum;//OA通知类型
    private String mOAEventId;//OA事件id
    private String URL;//URL
    /**
     * Free-form string. Nothing here parses or validates it, so its format is set by whoever fills
     * it.
     */
    private String mExpand;//扩展字段

    public String getOASponsor() {
        return mOASponsor;
    }

    public void setOASponsor(String OASponsor) {
        mOASponsor = OASponsor;
    }

    public String getOATitle() {
        return mOATitle;
    }

    public void setOATitle(String OATitle) {
        mOATitle = OATitle;
    }

    public OaTypeEnum getOATypeEnum() {
        return mOATypeEnum;
    }

    public void setOATypeEnum(OaTypeEnum OATypeEnum) {
        mOATypeEnum = OATypeEnum;
    }

    public String getOAEventId() {
        return mOAEventId;
    }

    public void setOAEventId(String OAEventId) {
        mOAEventId = OAEventId;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public String getExpand() {
        return mExpand;
    }

    public void setExpand(String expand) {
        mExpand = expand;
    }

    @Override
    public String toString() {
        return "ChatOaMsg{" +
                "mOASponsor='" + mOASponsor + '\'' +
                ", mOATitle='" + mOATitle + '\'' +
                ", mOATypeEnum=" + mOATypeEnum +
                ", mOAEventId='" + mOAEventId + '\'' +
                ", URL='" + URL + '\'' +
                ", mExpand='" + mExpand + '\'' +
                '}';
    }
}
