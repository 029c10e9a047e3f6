/*
 * Builds the JSON objects sent to the chat server from ChatMessage objects, with one public
 * builder each for chat messages, group commands and system messages. Each builder starts from
 * createMsgTopBody, which writes the server message kind, message id and timestamp. It then nests
 * a body object under "b" whose contents depend on the message's type. Chat messages also get a
 * shared body header from createMsgPublicBody and a per-type payload under "p", while group
 * commands and system messages build their own bodies. A JSONException is caught and printed, and
 * the builder returns whatever top-level object existed by then, or null if none did.
 */
package cn.lormerel.ares.chat.api;

import android.text.TextUtils;
import android.util.Base64;

import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatCardMsg;
import cn.lormerel.ares.chat.model.ChatFaceMsg;
import cn.lormerel.ares.chat.model.ChatHelpMsg;
import cn.lormerel.ares.chat.model.ChatLocationMsg;
import cn.lormerel.ares.chat.model.ChatMailMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Client;
import cn.lormerel.ares.chat.model.GroupCmdMsg;
import cn.lormerel.ares.chat.model.SystemMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatSystemMessageEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.StringUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static builders and no state, so calls need no setup or ordering between them.
 */
public class IMJsonCreater {

    /**
     * Writes the outer layer shared by all three builders. For single and group chats with no
     * server kind set yet, it stores CHAT_MSG back into msg, so the caller's object is changed as
     * a side effect. Any other chat type must already carry a server kind, because ordinal() is
     * called on it unconditionally.
     */
    private static JSONObject createMsgTopBody(ChatMessage msg) throws JSONException {

        JSONObject jsonMsg = new JSONObject();
        if (msg.getChatTypeServerEnum() == null && msg.getChatType() != null) {
            if (msg.getChatType() == ChatTypeEnum.CHAT_SINGLE || msg.getChatType() == ChatTypeEnum.CHAT_GROUP) {
                msg.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_MSG);
            }
        }

        // Enum values go out as ordinals, so reordering the ChatTypeServerEnum constants changes
        // the numbers the server receives.
        jsonMsg.put("t", msg.getChatTypeServerEnum().ordinal());
        jsonMsg.put("mid", msg.getMsgId());
        jsonMsg.put("ts", msg.getTime());

        return jsonMsg;
    }

    /**
     * Header fields shared by every chat message body. Both the message type and the chat type
     * must be non-null, because their ordinals are read. With org.json, putting a null value just
     * leaves that key out.
     */
    private static JSONObject createMsgPublicBody(ChatMessage msg) throws JSONException {

        JSONObject jsonMsgBody = new JSONObject();

        jsonMsgBody.put("t", msg.getMessageType().ordinal());
        jsonMsgBody.put("f", msg.getSender());
        jsonMsgBody.put("to", msg.getReceiver());

        jsonMsgBody.put("tt", msg.getChatType().ordinal());

        return jsonMsgBody;
    }

    /**
     * Produces {"t","mid","ts","b":{"t","f","to","tt","p":{...}}}, where the keys inside "p"
     * depend on the message type.
     */
    public static JSONObject createChatMessage(ChatMessage msg) {

        JSONObject jsonMsg = null;

        try {

            jsonMsg = createMsgTopBody(msg);

            JSONObject jsonMsgBody = createMsgPublicBody(msg);

            JSONObject jsonMsgContent = new JSONObject();

            // Types with no case here, and UNKNOWN, leave "p" as an empty object rather than
            // failing.
            switch (msg.getMessageType()) {

                case UNKNOWN:
                    MLog.e("qxian", ">>>未知的消息格式");
                    break;

                case TEXT:

                    jsonMsgContent.put("c", msg.getMessageContent());
                    // The quote key is sent only when non-empty, so absent and empty quotes look
                    // the same to the server.
                    if (!TextUtils.isEmpty(msg.getQuote())) {
                        jsonMsgContent.put("quote", msg.getQuote());
                    }

                    // The mention map is copied entry by entry into an object. For example,
                    // {"u1":"Ann"} becomes "at":{"u1":"Ann"}. A null or empty map omits "at"
                    // entirely.
                    if (msg.getAtParam() != null && msg.getAtParam().size() > 0) {

                        JSONObject atParamJo = new JSONObject();

                        for (Map.Entry<String, String> atP : msg.getAtParam().entrySet()) {
                            atParamJo.put(atP.getKey(), atP.getValue());
                        }

                        jsonMsgContent.put("at", atParamJo);
                    }


                    break;

                case IMAGE:

                    // Images send only metadata and the storage object key under "url", never the
                    // file bytes.
                    ChatAttachmentMsg image = msg.getAttachment();

                    jsonMsgContent.put("n", image.getAttachmentName());
                    jsonMsgContent.put("s", image.getAttachmentLength());
                    jsonMsgContent.put("w", image.getImageWidth());
                    jsonMsgContent.put("h", image.getImageHeight());
                    jsonMsgContent.put("hash", image.getAttachmentChecksum());
                    jsonMsgContent.put("url", image.getAttachmentOSSObjectKey());

                    break;

                case SOUND:

                    ChatAttachmentMsg sound = msg.getAttachment();

                    jsonMsgContent.put("sec", sound.getMediaSecond());
                    jsonMsgContent.put("s", sound.getAttachmentLength());

                    // Sound messages carry the audio inline as Base64. Base64.DEFAULT wraps its
                    // output with line breaks, which the receiver must tolerate.
                    jsonMsgContent.put("d", Base64.encodeToString(sound.getFileByteArray(), Base64.DEFAULT));

                    break;

                case FILE:
                    ChatAttachmentMsg file = msg.getAttachment();

                    jsonMsgContent.put("n", file.getAttachmentName());
                    jsonMsgContent.put("s", file.getAttachmentLength());

                    jsonMsgContent.put("hash", file.getAttachmentChecksum());
                    jsonMsgContent.put("url", file.getAttachmentOSSObjectKey());

                    break;

                case VIDEO:

                    ChatAttachmentMsg video = msg.getAttachment();

                    jsonMsgContent.put("n", video.getAttachmentName());
                    // Inside this payload, "f" is the media format, not the sender as in the body
                    // header. "d" is the duration here, whereas sound uses "sec" for duration and
                    // "d" for data.
                    jsonMsgContent.put("f", video.getMediaFormat());
                    jsonMsgContent.put("d", video.getMediaSecond());
                    jsonMsgContent.put("s", video.getAttachmentLength());

                    jsonMsgContent.put("hash", video.getAttachmentChecksum());

                    jsonMsgContent.put("url", video.getAttachmentOSSObjectKey());

                    break;

                case LOCATION:

                    ChatLocationMsg location = msg.getLocation();

                    jsonMsgContent.put("lat", location.getLat());
                    jsonMsgContent.put("lon", location.getLon());
                    // The location description comes from getDisc.
                    jsonMsgContent.put("desc", location.getDisc());

                    break;

                case FACE:
                    ChatFaceMsg face = msg.getChatFaceMsg();

                    jsonMsgContent.put("i", face.getIndex());

                    // Face messages send the face index plus its image bytes inline as Base64,
                    // like sound.
                    jsonMsgContent.put("d", Base64.encodeToString(face.getFaceByteArray(), Base64.DEFAULT));

                    break;

                case CARD:
                    ChatCardMsg card = msg.getChatCardMsg();

                    // The card keys reuse single letters. In particular, "t" here is the phone
                    // number and not a type code as at the outer levels.
                    jsonMsgContent.put("n", card.getName());
                    jsonMsgContent.put("d", card.getDepartment());
                    jsonMsgContent.put("p", card.getPosition());

                    jsonMsgContent.put("url", card.getAvatar());

                    jsonMsgContent.put("m", card.getEmail());
                    jsonMsgContent.put("t", card.getPhone());

                    break;

                case MAIL:
                    ChatMailMsg mail = msg.getMailMessage();

                    // sender is nested as an object with address and name
                    JSONObject jsonEmailContent = new JSONObject();
                    jsonEmailContent.put("m", mail.getEmail());
                    jsonEmailContent.put("n", mail.getName());
                    jsonMsgContent.put("from", jsonEmailContent);

                    jsonMsgContent.put("title", mail.getTitle());

                    // The mail identifiers and path are passed through unchanged, alongside the
                    // sender object built above.
                    jsonMsgContent.put("mid", mail.getMid());
                    jsonMsgContent.put("uid", mail.getUid());
                    jsonMsgContent.put("path", mail.getPath());

                    jsonMsgContent.put("desc", mail.getDesc());

                    break;

                case TIPS:

                    jsonMsgContent.put("c", msg.getMessageContent());

                    break;

                case HELLO:
                    ChatHelpMsg help = msg.getChatHelpMsg();

                    // A help tag of 0 counts as unset and is omitted, and the login email is
                    // omitted when empty. Platform and version are always written.
                    if (help.getHelpTag() != 0) {
                        jsonMsgContent.put("h", help.getHelpTag());
                    }

                    if (!StringUtils.isEmpty(help.getLoginEmail())) {
                        jsonMsgContent.put("m", help.getLoginEmail());
                    }

                    jsonMsgContent.put("p", help.getPlatForm());
                    jsonMsgContent.put("v", help.getVersion());

                    break;

                case REPEAL:

                    // id of the message being recalled
                    jsonMsgContent.put("rid", msg.getRepealId());

                    break;
                case OA:
                    jsonMsgContent.put("sp", msg.getMsgId());
                    jsonMsgContent.put("s", msg.getMsgId());
                    jsonMsgContent.put("t", msg.getMsgId());
                    jsonMsgContent.put("eid", msg.getMsgId());
                    jsonMsgContent.put("url", msg.getMsgId());
                    jsonMsgContent.put("ex", msg.getMsgId());
                    break;
                case MERGE_MSG:
                    // merged forward message
                    jsonMsgContent.put("s", msg.getMergeBrief());
                    // The history id and chat key let the receiver fetch the merged history. "ex"
                    // carries the expiry value as given.
                    jsonMsgContent.put("hid", msg.getHistoryId());
                    jsonMsgContent.put("cid", msg.getChatKey());
                    jsonMsgContent.put("ex", msg.getExpire());
                    break;

            }

            // The payload is nested even when empty, so "b" always has a "p" unless an exception
            // interrupts the build.
            jsonMsgBody.put("p", jsonMsgContent);

            jsonMsg.put("b", jsonMsgBody);

        } catch (JSONException e) {
            // After a failure, the caller gets the top-level object without "b" (or null if the
            // top body itself failed), so callers should check for "b".
            e.printStackTrace();
        }

        return jsonMsg;
    }

    /**
     * Builds the body directly, without createMsgPublicBody, so group commands carry no chat type
     * or message type header. The command code goes under "t" instead. groupCmdMsg must be
     * non-null.
     */
    public static JSONObject createGroupCmdMsg(ChatMessage msg) {

        JSONObject jsonMsg = null;

        try {

            jsonMsg = createMsgTopBody(msg);

            JSONObject jsonMsgBody = new JSONObject();

            GroupCmdMsg groupCmdMsg = msg.getGroupCmdMsg();

            // join, internal and admin settings are all sent as a group setting command
            GroupCmdEnum groupCmdType = groupCmdMsg.getGroupCmdEnum();
            if (groupCmdType == GroupCmdEnum.CMD_GROUP_ADD || groupCmdType == GroupCmdEnum.CMD_GROUP_INTERNAL
                    || groupCmdType == GroupCmdEnum.CMD_GROUP_UPDATE_ADMIN) {
                jsonMsgBody.put("t", GroupCmdEnum.CMD_GROUP_SETTING.ordinal());
            } else {
                // All other commands send their own ordinal unchanged.
                jsonMsgBody.put("t", groupCmdType.ordinal());
            }

            jsonMsgBody.put("f", groupCmdMsg.getCmdSender());
            jsonMsgBody.put("gid", groupCmdMsg.getGid());

            if (groupCmdMsg.getCmdReceiver() != null) {
                jsonMsgBody.put("to", groupCmdMsg.getCmdReceiver());
            }

            // The switch uses the original command, not the remapped one. The three setting
            // commands share the same "t" value and are told apart by which key they add: "sa",
            // "si" or "ua".
            switch (groupCmdType) {

                case CMD_JOIN_GROUP_INVITE:
                case CMD_RENAME:
                    jsonMsgBody.put("n", groupCmdMsg.getGroupName());
                    break;

                case CMD_TRANSFER_GROUP:
                    jsonMsgBody.put("e", groupCmdMsg.getTransferGroupNewOWner());
                    break;

                case CMD_GROUP_BAN:

                    // The ban flag is always written. The ban and unban lists are added only when
                    // non-empty, so a request may carry either list, both, or neither.
                    jsonMsgBody.put("b", groupCmdMsg.getGroupBanFlag());

                    //禁言
                    List<String> ban = groupCmdMsg.getBanMembers();
                    if (ban != null && ban.size() > 0) {

                        JSONArray jsonBans = new JSONArray();

                        for (String mail : ban) {
                            jsonBans.put(mail);
                        }

                        jsonMsgBody.put("ban", jsonBans);
                    }

                    //解禁
                    List<String> unban = groupCmdMsg.getUnbanMembers();
                    if (unban != null && unban.size() > 0) {

                        // This array is separate from the ban array above, because each lives in
                        // its own if block.
                        JSONArray jsonBans = new JSONArray();
                        for (String mail : unban) {
                            jsonBans.put(mail);
                        }

                        jsonMsgBody.put("unban", jsonBans);
                    }

                    break;

                case CMD_GROUP_ADD:
                    jsonMsgBody.put("sa", groupCmdMsg.getGroupAddFlag());
                    break;
                case CMD_GROUP_INTERNAL:
                    jsonMsgBody.put("si", groupCmdMsg.getGroupInternalFlag());
                    break;

                case CMD_GROUP_UPDATE_ADMIN:
                    String[] admins = groupCmdMsg.getAdminArray();
                    // With no admins given, the body has "t" set to the setting code but no "ua"
                    // key.
                    if (admins != null && admins.length > 0) {
                        JSONArray jsonAdminArr = new JSONArray();
                        for (String admin : admins) {
                            jsonAdminArr.put(admin);
                        }
                        jsonMsgBody.put("ua", jsonAdminArr);
                    }
                    break;
            }

            jsonMsg.put("b", jsonMsgBody);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMsg;
    }


    /**
     * Produces {"t","mid","ts","b":{"p":{...},"t":systemType}}, with no sender or chat type
     * header. getSystemMsg() must be non-null.
     */
    public static JSONObject createSystemMsg(ChatMessage msg) {

        JSONObject jsonMsg = null;

        try {

            jsonMsg = createMsgTopBody(msg);

            SystemMsg systemMsg = msg.getSystemMsg();

            ChatSystemMessageEnum systemMessageType = systemMsg.getChatSystemMessageEnum();

            JSONObject jsonSysMsg = new JSONObject();
            JSONObject jsonMsgBody = new JSONObject();

            // System message types with no case here send an empty "p" object together with their
            // type code.
            switch (systemMessageType) {
                case MAIL_VALIDATION:

                    jsonSysMsg.put("m", systemMsg.getEmail());
                    jsonSysMsg.put("s", systemMsg.getState());

                    jsonSysMsg.put("e", systemMsg.getErrMsg());

                    break;

                case CLIENT_STATE:

                    Client client = systemMsg.getClient();

                    jsonSysMsg.put("m", client.getEmail());

                    jsonSysMsg.put("mid", client.getMqttClientId());
                    // The client type and state go out as ordinals, so both enums must be set on
                    // the client.
                    jsonSysMsg.put("ct", client.getClientTypeEnum().ordinal());

                    jsonSysMsg.put("cid", client.getClientId());
                    jsonSysMsg.put("cn", client.getClientName());
                    jsonSysMsg.put("cip", client.getClientIP());
                    jsonSysMsg.put("cs", client.getClentStateEnum().ordinal());

                    break;

                // Both unread-clearing notices share one payload layout. The server tells them
                // apart by the "t" code written below.
                case CLEAR_CHAT_NOTICE_UNREAD:
                case CLEAR_CHAT_UNREAD:

                    jsonSysMsg.put("m", systemMsg.getEmail());

                    // This uses the enum's own getCleanConversationUnreadType() value rather than
                    // its ordinal, unlike the other enum fields in this class.
                    jsonSysMsg.put("tt", systemMsg.getCleanConversationUnreadTypeEnum().getCleanConversationUnreadType());
                    jsonSysMsg.put("to", systemMsg.getCleanPeerId());

                    break;
            }

            jsonMsgBody.put("p", jsonSysMsg);
            // The system message type ordinal sits beside the payload. For example, a CLIENT_STATE
            // message sends the client fields under "p" and that enum's ordinal under "t".
            jsonMsgBody.put("t", systemMessageType.ordinal());

            jsonMsg.put("b", jsonMsgBody);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonMsg;
    }

}
