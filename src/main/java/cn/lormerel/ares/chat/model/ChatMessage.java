/*
 * Carries one chat message on top of BaseChatMessage: a slot for each payload kind (OA notice,
 * mail, card, face, help, group command, attachment, location, system, update), sender display
 * data, and send and receive flags. Callers fill the slot that matches the message and read it
 * back through plain getters and setters; nothing here checks that only one slot is set. Identity
 * comes from the message id held in the base class, because equals and hashCode use only that id.
 * deepCopy builds an independent copy by a serialization round trip, so the whole object graph
 * must be Serializable.
 */
package cn.lormerel.ares.chat.model;

import cn.lormerel.ares.chat.model.base.BaseChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.push.PushMessage;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ChatMessage extends BaseChatMessage implements Serializable {

    private ChatOaMsg mChatOaMsg;//OA通知体
    /**
     * Wrapper Boolean that starts as false, like isMsgIncomplete and isRecall. The setters accept
     * null, after which the matching getter returns null, and unboxing that into a boolean throws
     * NullPointerException.
     */
    private Boolean isFromSameAccount = false;
    private boolean isResend = false;//是否是重发数据
    private boolean isForward = false;//是否是转发数据
    //发消息相关
    private ChatMailMsg mMailMessage;//邮件体
    private ChatCardMsg mChatCardMsg;//卡片体
    private ChatTypeServerEnum mChatTypeServerEnum;
    private ChatFaceMsg mChatFaceMsg;//表情体
    private ChatHelpMsg mChatHelpMsg;//帮助消息体
    private GroupCmdMsg mGroupCmdMsg;//群提示消息体
    private PushMessage.PushMessageType mPushMessageType;
    private Boolean isMsgIncomplete = false;
    /**
     * Null until setExpire is called; unlike the Boolean flags it has no default value.
     */
    private Long mExpire;

    public ChatOaMsg getChatOaMsg() {
        return mChatOaMsg;
    }

    public void setChatOaMsg(ChatOaMsg chatOaMsg) {
        mChatOaMsg = chatOaMsg;
    }

    //接收消息相关
    private String avatar;  //发送者头像
    private String nickName;//发送者名称
    private ChatTypeEnum chatType;
    private String conversationId;
    private String attachmentId;//附件消息附件id
    private String repealId;
    private ChatAttachmentMsg attachment;
    private ChatLocationMsg location;

    private Boolean isRecall = false;
    private SystemMsg mSystemMsg;
    private UpdateMsg mUpdatemsg;
    private String mRepealContent;
    private String mMergeBrief;
    private String mHistoryId;
    private String mChatKey;

    /**
     * Public and mutable, outside the getter/setter pattern. It is left out of toString, but
     * deepCopy carries it because it is an ordinary serialized field.
     */
    public boolean isSelected = false;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public ChatTypeEnum getChatType() {
        return chatType;
    }

    public void setChatType(ChatTypeEnum chatType) {
        this.chatType = chatType;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public Boolean getFromSameAccount() {
        return isFromSameAccount;
    }

    public void setFromSameAccount(Boolean fromSameAccount) {
        isFromSameAccount = fromSameAccount;
    }

    public boolean isResend() {
        return isResend;
    }

    public void setResend(boolean resend) {
        isResend = resend;
    }

    public boolean isForward() {
        return isForward;
    }

    public void setForward(boolean forward) {
        isForward = forward;
    }

    public ChatMailMsg getMailMessage() {
        return mMailMessage;
    }

    public void setMailMessage(ChatMailMsg mailMessage) {
        mMailMessage = mailMessage;
    }

    public ChatCardMsg getChatCardMsg() {
        return mChatCardMsg;
    }

    public void setChatCardMsg(ChatCardMsg chatCardMsg) {
        mChatCardMsg = chatCardMsg;
    }

    public ChatTypeServerEnum getChatTypeServerEnum() {
        return mChatTypeServerEnum;
    }

    public void setChatTypeServerEnum(ChatTypeServerEnum chatTypeServerEnum) {
        mChatTypeServerEnum = chatTypeServerEnum;
    }

    public ChatFaceMsg getChatFaceMsg() {
        return mChatFaceMsg;
    }

    public void setChatFaceMsg(ChatFaceMsg chatFaceMsg) {
        mChatFaceMsg = chatFaceMsg;
    }

    public ChatHelpMsg getChatHelpMsg() {
        return mChatHelpMsg;
    }

    public void setChatHelpMsg(ChatHelpMsg chatHelpMsg) {
        mChatHelpMsg = chatHelpMsg;
    }

    public GroupCmdMsg getGroupCmdMsg() {
        return mGroupCmdMsg;
    }

    public void setGroupCmdMsg(GroupCmdMsg groupCmdMsg) {
        mGroupCmdMsg = groupCmdMsg;
    }

    public ChatLocationMsg getLocation() {
        return location;
    }

    public void setLocation(ChatLocationMsg location) {
        this.location = location;
    }

    public ChatAttachmentMsg getAttachment() {
        return attachment;
    }

    public void setAttachment(ChatAttachmentMsg attachment) {
        this.attachment = attachment;
    }

    public SystemMsg getSystemMsg() {
        return mSystemMsg;
    }

    public void setSystemMsg(SystemMsg systemMsg) {
        mSystemMsg = systemMsg;
    }

    public UpdateMsg getUpdateMsg() {
        return mUpdatemsg;
    }

    public void setUpdatemsg(UpdateMsg updatemsg) {
        mUpdatemsg = updatemsg;
    }

    /**
     * Writes this message into an in-memory byte buffer with Java serialization and reads it
     * straight back, so the result shares no nested payload objects with the original. Every
     * non-transient field value, including nested payloads and their lists, must be Serializable,
     * or writeObject throws NotSerializableException. Fields declared in BaseChatMessage are
     * carried only if that class is itself Serializable. The result is typed Object, so callers
     * cast it to ChatMessage.
     */
    public Object deepCopy() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos); // 把对象写到流里面
        oos.writeObject(this);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
        ObjectInputStream ois = new ObjectInputStream(bis);
        return ois.readObject();
    }


    public String getRepealId() {
        return repealId;
    }

    public void setRepealId(String repealId) {
        this.repealId = repealId;
    }

    public Boolean getRecall() {
        return isRecall;
    }

    public void setRecall(Boolean recall) {
        isRecall = recall;
    }

    /**
     * Prints the identity, sender, flag and payload fields, then appends the base-class toString.
     * It leaves out the system, update, repeal content, merge brief, history id, chat key, expire,
     * push type, incomplete flag and isSelected values.
     */
    @Override
    public String toString() {
        return "ChatMessage{" +
                "conversationId='" + conversationId + '\'' +
                ", attachmentId='" + attachmentId + '\'' +
                ", avatar='" + avatar + '\'' +
                ", nickName='" + nickName + '\'' +
                ", isFromSameAccount=" + isFromSameAccount +
                ", isResend=" + isResend +
                ", isForward=" + isForward +
                ", isRecall=" + isRecall +
                ", repealId='" + repealId + '\'' +
                ", attachment=" + attachment +
                ", location=" + location +
                ", mChatOaMsg=" + mChatOaMsg +
                ", mChatHelpMsg=" + mChatHelpMsg +
                ", mMailMessage=" + mMailMessage +
                ", mChatCardMsg=" + mChatCardMsg +
                ", mChatFaceMsg=" + mChatFaceMsg +
                ", mGroupCmdMsg=" + mGroupCmdMsg +
                ", chatType=" + chatType +
                ", mChatTypeServerEnum=" + mChatTypeServerEnum +
                "} " + super.toString();
    }

    /**
     * Hashes only the base-class message id, which matches equals, so equal messages share a
     * bucket. The id must be non-null when the message is hashed. Changing the id while the
     * message sits in a HashSet or HashMap strands it under its old hash.
     */
    @Override
    public int hashCode() {
        return getMsgId().hashCode();
    }

    /**
     * Two ChatMessage objects are equal exactly when their message ids are equal; payload, flags
     * and conversation are ignored. For example, two instances with the same id but different
     * nicknames compare equal. Anything that is not a ChatMessage, including null, gives false,
     * but this message's own id must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChatMessage) {
            ChatMessage chatMessage = (ChatMessage) obj;
            if (this.getMsgId().equals(chatMessage.getMsgId())) {
                return true;
            }
        }
        return false;
    }

    public PushMessage.PushMessageType getPushMessageType() {
        return mPushMessageType;
    }

    public void setPushMessageType(PushMessage.PushMessageType pushMessageType) {
        mPushMessageType = pushMessageType;
    }

    public Boolean getMsgIncomplete() {
        return isMsgIncomplete;
    }

    public void setMsgIncomplete(Boolean msgIncomplete) {
        isMsgIncomplete = msgIncomplete;
    }

    public String getRepealContent() {
        return mRepealContent;
    }

    public void setRepealContent(String mRepealContent) {
        this.mRepealContent = mRepealContent;
    }

    public String getMergeBrief() {
        return mMergeBrief;
    }

    public void setMergeBrief(String mergeBrief) {
        this.mMergeBrief = mergeBrief;
    }

    public String getHistoryId() {
        return mHistoryId;
    }

    public void setHistoryId(String historyId) {
        this.mHistoryId = historyId;
    }

    public String getChatKey() {
        return mChatKey;
    }

    public void setChatKey(String chatKey) {
        this.mChatKey = chatKey;
    }

    public Long getExpire() {
        return mExpire;
    }

    public void setExpire(Long mExpire) {
        this.mExpire = mExpire;
    }
}
