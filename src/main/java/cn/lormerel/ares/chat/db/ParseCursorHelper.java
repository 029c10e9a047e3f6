/*
 * Converts chat data between model objects and Android database rows. The parseValues methods
 * build ContentValues for conversation, message, attachment, member, group-member relation and
 * group rows. The parseCursor methods rebuild model objects from the current row of a Cursor.
 * Enums are stored as their ordinal and read back by indexing values(), so both sides depend on
 * the order of the enum constants staying fixed. Booleans are stored as 1 or 0. Many writers skip
 * null or zero fields, so an SQLite update leaves those columns as they are, while an insert gives
 * them the column default.
 */
package cn.lormerel.ares.chat.db;

import android.content.ContentValues;
import android.database.Cursor;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.util.Md5Utils;

/**
 * Holds only static helpers and no fields. Some methods are synchronized on the class object. That
 * serializes them against each other but not against the unsynchronized methods, which can run at
 * the same time.
 */
public class ParseCursorHelper {


    /**************************************************** chat_conversation ***************************/
    public synchronized static ContentValues parseValuesUpdateChatConversation(Conversation conversationBean) {
        // Builds a partial conversation row. Null wrapper fields and a zero send time are left
        // out, so an update changes only the columns the Conversation actually carries. Unread
        // count, sticked time, unread notice count, the at-me flag and the draft-at param are
        // always put, so a zero, false or null in them overwrites the stored value.
        ContentValues values = new ContentValues();

        if (conversationBean.getPeerId() != null) {
            values.put("f_peer_id", conversationBean.getPeerId());
        }

        if (conversationBean.getLastMsgContent() != null) {
            values.put("f_last_msg_send_content", conversationBean.getLastMsgContent());
        }

        // A send time of 0 counts as unset, so a real timestamp of 0 can never be written through
        // this method.
        if (conversationBean.getLastMsgSendTime() != 0) {
            values.put("f_last_msg_send_time", conversationBean.getLastMsgSendTime());
        }

        if (conversationBean.getLastMsgType() != null) {
            // Stores the enum ordinal. For example, the third constant of ChatMessageTypeEnum is
            // stored as 2, and parseCursorChatConversation maps it back with values()[2].
            values.put("f_last_msg_send_type", conversationBean.getLastMsgType().ordinal());
        }

        if (conversationBean.getLastMsgSenderName() != null) {
            values.put("f_last_msg_sender_name", conversationBean.getLastMsgSenderName());
        }

        if (conversationBean.getDraft() != null) {
            values.put("f_draft_content", conversationBean.getDraft());
        }

        // Always written, so passing a Conversation whose unread count is 0 clears the stored
        // count.
        values.put("f_untreated_count", conversationBean.getUnreadCount());

        if (conversationBean.getSticked() != null) {
            // The Boolean wrapper allows three states: null leaves the column alone, true stores 1
            // and false stores 0.
            values.put("f_is_sticked", conversationBean.getSticked() ? 1 : 0);
        }

        values.put("f_sticked_time", conversationBean.getStickedTime());

        if (conversationBean.getVoiceAlert() != null) {
            values.put("f_is_message_voice_alert", conversationBean.getVoiceAlert() ? 1 : 0);
        }

        if (conversationBean.getNotificationBarAlert() != null) {
            values.put("f_is_notification_bar_alert", conversationBean.getNotificationBarAlert() ? 1 : 0);
        }

        if (conversationBean.getSendState() != null) {
            values.put("f_send_state", conversationBean.getSendState().ordinal());
        }

        if (conversationBean.getDeleteState() != null) {
            values.put("f_delete_state", conversationBean.getDeleteState().ordinal());
        }

        if (conversationBean.getChatType() != null) {
            values.put("f_chat_type", conversationBean.getChatType().ordinal());
        }

        values.put("f_unread_notice_count", conversationBean.getUnReadNoticeCount());
        values.put("f_at_me_flag", conversationBean.isAtMeNotify() ? 1 : 0);
        values.put("f_draft_at_param", conversationBean.getDraftAtParam());

        return values;
    }

    /**
     * Reads the row the cursor is currently on, so the caller must have moved the cursor to a
     * valid row first. Each column is found by name. getColumnIndex returns -1 when a column is
     * absent from the projection, so the query must select every column named here.
     */
    public synchronized static Conversation parseCursorChatConversation(Cursor cursor) {
        Conversation conversationListBean = new Conversation();
        conversationListBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        conversationListBean.setPeerId(cursor.getString(cursor.getColumnIndex("f_peer_id")));
        conversationListBean.setLastMsgContent(cursor.getString(cursor.getColumnIndex("f_last_msg_send_content")));

        // A stored value outside the constant range makes values()[...] throw
        // ArrayIndexOutOfBoundsException instead of returning a default.
        ChatMessageTypeEnum type = ChatMessageTypeEnum.values()[cursor.getInt(cursor.getColumnIndex("f_last_msg_send_type"))];

        conversationListBean.setLastMsgType(type);
        conversationListBean.setLastMsgSendTime(cursor.getLong(cursor.getColumnIndex("f_last_msg_send_time")));
        conversationListBean.setLastMsgSenderName(cursor.getString(cursor.getColumnIndex("f_last_msg_sender_name")));

        conversationListBean.setDraft(cursor.getString(cursor.getColumnIndex("f_draft_content")));
        conversationListBean.setUnreadCount(cursor.getInt(cursor.getColumnIndex("f_untreated_count")));
        // Only a stored 1 counts as true here, while the at-me flag below treats any non-zero
        // value as true.
        conversationListBean.setSticked(cursor.getInt(cursor.getColumnIndex("f_is_sticked")) == 1);
        conversationListBean.setStickedTime(cursor.getLong(cursor.getColumnIndex("f_sticked_time")));
        conversationListBean.setVoiceAlert(cursor.getInt(cursor.getColumnIndex("f_is_message_voice_alert")) == 1);
        conversationListBean.setNotificationBarAlert(cursor.getInt(cursor.getColumnIndex("f_is_notification_bar_alert")) == 1);

        // The writer skips send state when it is null. A row inserted that way holds whatever the
        // column default is, and that number is used directly as the ordinal.
        ChatSendStatusEnum sendStatus = ChatSendStatusEnum.values()[cursor.getInt(cursor.getColumnIndex("f_send_state"))];
        conversationListBean.setSendState(sendStatus);

        ChatStateEnum deleteType = ChatStateEnum.values()[cursor.getInt(cursor.getColumnIndex("f_delete_state"))];
        conversationListBean.setDeleteState(deleteType);

        ChatTypeEnum chatType = ChatTypeEnum.values()[cursor.getInt(cursor.getColumnIndex("f_chat_type"))];
        conversationListBean.setChatType(chatType);

        conversationListBean.setUnReadNoticeCount(cursor.getInt(cursor.getColumnIndex("f_unread_notice_count")));
        conversationListBean.setAtMeNotify(cursor.getInt(cursor.getColumnIndex("f_at_me_flag")) != 0);
        conversationListBean.setDraftAtParam(cursor.getString(cursor.getColumnIndex("f_draft_at_param")));
        return conversationListBean;
    }


    /**************************************************** chat_message ***********************************/

    public static ContentValues parseValuesUpdateChatMessage(ChatMessage message) {
        // Builds a partial message row in the same way as the conversation writer: each null
        // wrapper field is skipped, and time and sync id are skipped when they are 0. Unlike that
        // writer, this one writes no column unconditionally, and it is not synchronized.
        ContentValues values = new ContentValues();

        if (message.getMsgId() != null) {
            values.put("f_message_uid", message.getMsgId());
        }

        if (message.getConversationId() != null) {
            values.put("f_conversation_id", message.getConversationId());
        }

        if (message.getSender() != null) {
            values.put("f_from_email", message.getSender());
        }

        if (message.getReceiver() != null) {
            values.put("f_to_email", message.getReceiver());
        }

        if (message.getMessageContent() != null) {
            values.put("f_message_content", message.getMessageContent());
        }

        if (message.getTime() != 0) {
            values.put("f_time", message.getTime());
        }

        // Only the attachment's id is stored in the message row, and only when both the attachment
        // and its id are present. The attachment's own fields go to a separate row built by
        // parseValuesUpdateChatAttachment.
        if (message.getAttachment() != null && message.getAttachment().getAttachmentId() != null) {
            values.put("f_attachment_id", message.getAttachment().getAttachmentId());
        }

        if (message.getMessageType() != null) {
            values.put("f_messagetype", message.getMessageType().ordinal());
        }

        if (message.getDelete() != null) {
            values.put("f_is_delete", message.getDelete() ? 1 : 0);
        }

        if (message.getMessageState() != null) {
            values.put("f_message_state", message.getMessageState().ordinal());
        }

        if (message.getRead() != null) {
            values.put("f_is_read", message.getRead() ? 1 : 0);
        }

        if (message.getDirect() != null) {
            values.put("f_direct", message.getDirect().ordinal());
        }

        if (message.isAcked() != null) {
            values.put("f_is_acked", message.isAcked() ? 1 : 0);
        }

        if (message.isDelivered() != null) {
            values.put("f_is_delivered", message.isDelivered() ? 1 : 0);
        }

        if (message.getFromSameAccount() != null) {
            // This value is put as it is, not through the ?: 1 : 0 form used for the other flags.
            // parseCursorChatMessage treats only a stored 1 as true.
            values.put("f_is_from_same_account", message.getFromSameAccount());
        }

        // A sync id of 0 counts as unset and is not written.
        if (message.getSyncId() != 0) {
            values.put("f_sync_id", message.getSyncId());
        }

        if (message.getRecall() != null) {
            values.put("f_is_recall", message.getRecall());
        }

        if (message.getMsgIncomplete() != null) {
            values.put("f_is_incomplete", message.getMsgIncomplete() ? 1 : 0);
        }

        if (message.getQuote() != null) {
            values.put("f_quote", message.getQuote());
        }

        if (message.getMergeBrief() != null) {
            values.put("f_brief", message.getMergeBrief());
        }


        if (message.getHistoryId() != null) {
            values.put("f_history_id", message.getHistoryId());
        }

        if (message.getChatKey() != null) {
            values.put("f_chat_key", message.getChatKey());
        }

        if (message.getExpire() != null) {
            values.put("f_expire", message.getExpire());
        }

        return values;
    }

    /**
     * Rebuilds a message from the current cursor row. f_repeal_content is read here but is never
     * put by parseValuesUpdateChatMessage, so it has to be filled by other code. The attachment
     * comes back only as its id.
     */
    public synchronized static ChatMessage parseCursorChatMessage(Cursor cursor) {
        ChatMessage chatMessageBean = new ChatMessage();
        chatMessageBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        chatMessageBean.setMsgId(cursor.getString(cursor.getColumnIndex("f_message_uid")));
        chatMessageBean.setConversationId(cursor.getString(cursor.getColumnIndex("f_conversation_id")));
        chatMessageBean.setReceiver(cursor.getString(cursor.getColumnIndex("f_to_email")));
        chatMessageBean.setSender(cursor.getString(cursor.getColumnIndex("f_from_email")));
        chatMessageBean.setMessageContent(cursor.getString(cursor.getColumnIndex("f_message_content")));
        // The setter is called only for a non-null value, so a NULL column leaves the model's
        // default repeal content untouched.
        if (cursor.getString(cursor.getColumnIndex("f_repeal_content")) != null) {
            chatMessageBean.setRepealContent(cursor.getString(cursor.getColumnIndex("f_repeal_content")));
        }
        chatMessageBean.setTime(cursor.getLong(cursor.getColumnIndex("f_time")));
        chatMessageBean.setMessageType(ChatMessageTypeEnum.values()[cursor.getInt(cursor.getColumnIndex("f_messagetype"))]);

        // getString returns null for a NULL column. The check therefore leaves the message state
        // unset, instead of turning a NULL into the first ChatSendStatusEnum constant.
        if (cursor.getString(cursor.getColumnIndex("f_message_state")) != null) {
            chatMessageBean.setMessageState(ChatSendStatusEnum.values()[cursor.getInt(cursor.getColumnIndex("f_message_state"))]);
        }

        chatMessageBean.setDelete(cursor.getInt(cursor.getColumnIndex("f_is_delete")) == 1);
        chatMessageBean.setRead(cursor.getInt(cursor.getColumnIndex("f_is_read")) == 1);
        // Direction is mapped by ordinal with no null guard, so this column must always hold a
        // valid ordinal.
        chatMessageBean.setDirect(ChatDirectEnum.values()[cursor.getInt(cursor.getColumnIndex("f_direct"))]);
        chatMessageBean.setAcked(cursor.getInt(cursor.getColumnIndex("f_is_acked")) == 1);
        chatMessageBean.setDelivered(cursor.getInt(cursor.getColumnIndex("f_is_delivered")) == 1);

        // Only the id is restored. The full attachment has to be loaded from its own table with
        // parseCursorChatAttachment.
        chatMessageBean.setAttachmentId(cursor.getString(cursor.getColumnIndex("f_attachment_id")));
        chatMessageBean.setFromSameAccount(cursor.getInt(cursor.getColumnIndex("f_is_from_same_account")) == 1);
        chatMessageBean.setSyncId(cursor.getLong(cursor.getColumnIndex("f_sync_id")));
        chatMessageBean.setRecall(cursor.getInt(cursor.getColumnIndex("f_is_recall")) == 1);
        chatMessageBean.setMsgIncomplete(cursor.getInt(cursor.getColumnIndex("f_is_incomplete")) == 1);
        chatMessageBean.setQuote(cursor.getString(cursor.getColumnIndex("f_quote")));
        chatMessageBean.setMergeBrief(cursor.getString(cursor.getColumnIndex("f_brief")));
        chatMessageBean.setHistoryId(cursor.getString(cursor.getColumnIndex("f_history_id")));
        chatMessageBean.setChatKey(cursor.getString(cursor.getColumnIndex("f_chat_key")));
        chatMessageBean.setExpire(cursor.getLong(cursor.getColumnIndex("f_expire")));
        return chatMessageBean;

    }

    /********************************************************************************************
     * chat_attachment
     ******************************************************************************************/

    public static ContentValues parseValuesUpdateChatAttachment(ChatAttachmentMsg chatAttachment) {

        // A null attachment returns null instead of an empty ContentValues, so callers must check
        // the result before passing it to an insert or update.
        ContentValues values = new ContentValues();
        if (chatAttachment == null) {
            values = null;
        } else {
            if (chatAttachment.getAttachmentId() != null) {
                values.put("f_attachment_id", chatAttachment.getAttachmentId());
            }

            if (chatAttachment.getAttachmentName() != null) {
                values.put("f_attachment_name", chatAttachment.getAttachmentName());
            }

            if (chatAttachment.getAttachmentMd5() != null) {
                values.put("f_attachment_md5", chatAttachment.getAttachmentMd5());
            }

            if (chatAttachment.getAttachmentChecksum() != null) {
                values.put("f_attachment_checksum", chatAttachment.getAttachmentChecksum());
            }

            if (chatAttachment.getAttachmentLocalPath() != null) {
                values.put("f_attachment_localpath", chatAttachment.getAttachmentLocalPath());
            }

            // A zero length counts as unset. The same zero-means-skip rule applies to image width,
            // image height and media seconds below.
            if (chatAttachment.getAttachmentLength() != 0) {
                values.put("f_attachment_length", chatAttachment.getAttachmentLength());
            }

            if (chatAttachment.getAttachmentState() != null) {
                values.put("f_attachment_state", chatAttachment.getAttachmentState().ordinal());
            }

            if (chatAttachment.getChatMessageTypeEnum() != null) {
                values.put("f_attachment_type", chatAttachment.getChatMessageTypeEnum().ordinal());
            }

            if (chatAttachment.getImageWidth() != 0) {
                values.put("f_attachment_img_width", chatAttachment.getImageWidth());
            }

            if (chatAttachment.getImageHeight() != 0) {
                // The column name is spelled "hight". It must match both the table schema and the
                // reader in parseCursorChatAttachment exactly.
                values.put("f_attachment_img_hight", chatAttachment.getImageHeight());
            }

            if (chatAttachment.getMediaSecond() != 0) {
                values.put("f_attachment_voice_second", chatAttachment.getMediaSecond());
            }

            if (chatAttachment.getMediaReaded() != null) {
                // The media-read flag is put as it is. The reader counts only a stored 1 as read.
                values.put("f_attachment_is_voice_readed", chatAttachment.getMediaReaded());
            }

            if (chatAttachment.getMediaFormat() != null) {
                values.put("f_attachment_media_format", chatAttachment.getMediaFormat());
            }

            if (chatAttachment.getAttachmentOSSObjectKey() != null) {
                values.put("f_oss_object_key", chatAttachment.getAttachmentOSSObjectKey());
            }
        }


        return values;
    }

    /**
     * Rebuilds an attachment from the current cursor row. Both enum columns are indexed with no
     * guard, so rows written with a null state or type must still hold valid ordinals.
     */
    public static ChatAttachmentMsg parseCursorChatAttachment(Cursor cursor) {
        ChatAttachmentMsg chatAttachment = new ChatAttachmentMsg();
        chatAttachment.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        chatAttachment.setAttachmentId(cursor.getString(cursor.getColumnIndex("f_attachment_id")));
        chatAttachment.setAttachmentName(cursor.getString(cursor.getColumnIndex("f_attachment_name")));
        chatAttachment.setAttachmentMd5(cursor.getString(cursor.getColumnIndex("f_attachment_md5")));
        chatAttachment.setAttachmentChecksum(cursor.getString(cursor.getColumnIndex("f_attachment_checksum")));
        chatAttachment.setAttachmentLocalPath(cursor.getString(cursor.getColumnIndex("f_attachment_localpath")));
        chatAttachment.setAttachmentLength(cursor.getLong(cursor.getColumnIndex("f_attachment_length")));
        // Reverses the ordinal storage of parseValuesUpdateChatAttachment. For example, a stored 1
        // becomes ChatAttachmentStateEnum.values()[1].
        chatAttachment.setAttachmentState(ChatAttachmentStateEnum.values()[cursor.getInt(cursor.getColumnIndex("f_attachment_state"))]);
        chatAttachment.setChatMessageTypeEnum(ChatMessageTypeEnum.values()[cursor.getInt(cursor.getColumnIndex("f_attachment_type"))]);
        chatAttachment.setImageWidth(cursor.getInt(cursor.getColumnIndex("f_attachment_img_width")));
        chatAttachment.setImageHeight(cursor.getInt(cursor.getColumnIndex("f_attachment_img_hight")));
        chatAttachment.setMediaSecond(cursor.getInt(cursor.getColumnIndex("f_attachment_voice_second")));
        chatAttachment.setMediaReaded(cursor.getInt(cursor.getColumnIndex("f_attachment_is_voice_readed")) == 1);
        chatAttachment.setMediaFormat(cursor.getString(cursor.getColumnIndex("f_attachment_media_format")));
        chatAttachment.setAttachmentOSSObjectKey(cursor.getString(cursor.getColumnIndex("f_oss_object_key")));
        return chatAttachment;
    }


    /********************************************************************************************
     *                                       member 群成员信息表
     ******************************************************************************************/

    public static ContentValues parseValuesMember(GroupMember member) {
        // Builds a member row in which all four columns are always written, including nulls.
        ContentValues values = new ContentValues();

        // The member uid is the MD5 digest of the email, so the same email always gives the same
        // uid. parseValuesGroupMemberRelation expects that uid to link a member to a group.
        values.put("f_member_uid", Md5Utils.getMd5(member.getEmail()));
        values.put("f_email", member.getEmail());
        values.put("f_nick_name", member.getName());
        values.put("f_avatar", member.getAvatar());

        return values;

    }


    /********************************************************************************************
     *                                        group_member_relation 群成员关系表
     ******************************************************************************************/

    public static ContentValues parseValuesGroupMemberRelation(String gid, String uid,
                                                               int isAdmin, boolean isInvite) {

        // Links one member uid to one group uid. isAdmin is stored as the given int, but
        // parseCursorGroupMembers treats only 1 as admin. For example, passing 2 is stored as 2
        // and reads back as not admin.
        ContentValues values = new ContentValues();
        values.put("f_group_uid", gid);
        values.put("f_member_uid", uid);
        values.put("f_is_admin", isAdmin);
        values.put("f_is_invite_member", isInvite ? 1 : 0);

        return values;

    }


    /********************************************************************************************
     *                                      group   群信息表
     ******************************************************************************************/
    public static Group parseCursorGroup(Cursor cursor) {
        // Rebuilds a group from the current cursor row. Rename and state stay as raw ints with no
        // enum mapping. The two ban flags count as true only when stored as 1.
        Group groupBean = new Group();
        groupBean.setId(cursor.getInt(cursor.getColumnIndex("_id")));
        groupBean.setGid(cursor.getString(cursor.getColumnIndex("f_group_uid")));
        groupBean.setRename(cursor.getInt(cursor.getColumnIndex("f_rename")));
        groupBean.setName(cursor.getString(cursor.getColumnIndex("f_name")));
        groupBean.setAvatar(cursor.getString(cursor.getColumnIndex("f_avatar")));
        groupBean.setState(cursor.getInt(cursor.getColumnIndex("f_group_state")));
        groupBean.setCreator(cursor.getString(cursor.getColumnIndex("f_create")));
        groupBean.setCreatetime(cursor.getLong(cursor.getColumnIndex("f_create_time")));
        groupBean.setNoticeContent(cursor.getString(cursor.getColumnIndex("f_group_notice_content")));
        groupBean.setNoticeEmail(cursor.getString(cursor.getColumnIndex("f_group_notice_sender_email")));
        groupBean.setNoticeTime(cursor.getLong(cursor.getColumnIndex("f_group_notice_create_time")));
        groupBean.setGroupBaned(cursor.getInt(cursor.getColumnIndex("f_group_ban")) == 1);
        groupBean.setLocalAccountBaned(cursor.getInt(cursor.getColumnIndex("f_group_local_account_ban")) == 1);
        return groupBean;
    }

    public static ContentValues parseValuesGroup(Group group) {
        // Writes the core group columns every time, so nulls there overwrite stored values. The
        // three notice columns are written only when set, so updating a Group that has no notice
        // keeps the notice already stored.
        ContentValues values = new ContentValues();
        values.put("f_group_uid", group.getGid());
        values.put("f_rename", group.getRename());
        values.put("f_name", group.getName());
        values.put("f_avatar", group.getAvatar());
        values.put("f_group_state", group.getState());
        values.put("f_create", group.getCreator());
        values.put("f_create_time", group.getCreatetime());

        if (group.getNoticeContent() != null) {
            values.put("f_group_notice_content", group.getNoticeContent());
        }

        if (group.getNoticeEmail() != null) {
            values.put("f_group_notice_sender_email", group.getNoticeEmail());
        }

        // A notice time of 0 counts as unset and is skipped.
        if (group.getNoticeTime() != 0) {
            values.put("f_group_notice_create_time", group.getNoticeTime());
        }

        // Both ban flags are always written, so an update with false clears a stored ban.
        values.put("f_group_ban", group.isGroupBaned() ? 1 : 0);
        values.put("f_group_local_account_ban", group.isLocalAccountBaned() ? 1 : 0);
        return values;
    }

    /********************************************************************************************
     *                                       群成员信息表
     ******************************************************************************************/
    public static GroupMember parseCursorGroupMembers(Cursor cursor) {
        // Reads columns written by both parseValuesMember (uid, email) and
        // parseValuesGroupMemberRelation (admin and invite flags), so the cursor must supply
        // columns from both. Nickname and avatar are not read, so they stay unset on the result.
        GroupMember membersBean = new GroupMember();
        membersBean.setUid(cursor.getString(cursor.getColumnIndex("f_member_uid")));
        membersBean.setEmail(cursor.getString(cursor.getColumnIndex("f_email")));
        membersBean.setAdmin(cursor.getInt(cursor.getColumnIndex("f_is_admin")) == 1);
        membersBean.setInvite(cursor.getInt(cursor.getColumnIndex("f_is_invite_member")) == 1);
        return membersBean;
    }


}
