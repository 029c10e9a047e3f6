/*
 * Turns one received instant-message JSON envelope into a ChatMessage model. parseMessage fills
 * the header fields, reads the server type from "t" and hands the body string in "b" to one of
 * four body parsers, which parse it again as JSON and attach an update, system, group-command or
 * chat payload to the same ChatMessage. Enum codes are read as ordinals through enumAt, which
 * throws JSONException for out-of-range codes. That exception, like any other JSON failure in the
 * body parsers, reaches the catch in parseMessage, which then returns null instead of a partly
 * filled message.
 */
package cn.lormerel.ares.chat.api;

import android.text.TextUtils;
import android.util.Base64;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatCardMsg;
import cn.lormerel.ares.chat.model.ChatFaceMsg;
import cn.lormerel.ares.chat.model.ChatLocationMsg;
import cn.lormerel.ares.chat.model.ChatMailMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.ChatOaMsg;
import cn.lormerel.ares.chat.model.ChatUserOnlineInfo;
import cn.lormerel.ares.chat.model.Client;
import cn.lormerel.ares.chat.model.GroupCmdMsg;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.chat.model.SystemMsg;
import cn.lormerel.ares.chat.model.UpdateMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSystemMessageEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.model.chatenum.CleanConversationUnreadTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ClientStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ClientTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.chat.model.chatenum.OaTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.UpdateMsgEnum;
import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.log.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析消息工具类
 */
public class IMJsonParser {

    /**
     * 解析消息
     */
    public static ChatMessage parseMessage(JSONObject jsonMsgReceive) {
        // The message is built before the try block, but any JSONException thrown later discards
        // it and null is returned, so callers must handle a null result.
        ChatMessage chatMessage = new ChatMessage();
        try {
            // Every message parsed here is treated as incoming and already delivered; direction
            // and send state are fixed here rather than read from the JSON.
            chatMessage.setDirect(ChatDirectEnum.RECEIVE);//接收到的消息
            chatMessage.setMessageState(ChatSendStatusEnum.SUCCESS);//消息默认发送成功
            // When "mid" is absent or JSON null a random UUID is used, so every message still has
            // an ID, but that ID differs each time the same payload is parsed and cannot be
            // matched to a server copy.
            if (!jsonMsgReceive.isNull("mid")) {
                chatMessage.setMsgId(jsonMsgReceive.optString("mid"));
            } else {
                chatMessage.setMsgId(UUID.randomUUID().toString());//每条消息都必须有个ID
            }
            // optLong yields 0 when "ts" is missing or not numeric, so a message without a
            // timestamp gets time 0 rather than failing.
            chatMessage.setTime(jsonMsgReceive.optLong("ts"));//消息时间戳
            // With no "b" body the message is still returned, carrying only the ID, time,
            // direction and state set above; no server type is set in that case.
            if (jsonMsgReceive.isNull("b")) {
                MLog.e(">>>Chat Message body 'm' is null");
            } else {
                String chatBody = jsonMsgReceive.optString("b");
                // Only the exact value 1 marks the message incomplete; a missing "o" defaults to
                // 0, and any other number counts as complete.
                int incomplete = jsonMsgReceive.optInt("o", 0);//1 不完整的消息
                chatMessage.setMsgIncomplete(incomplete == 1 ? true : false);

                // A missing "t" reads as 0 and selects the first constant; a code at or beyond the
                // constant count throws from enumAt, so parseMessage returns null. For example,
                // with five constants a "t" of 5 fails while 4 selects the last one.
                ChatTypeServerEnum chatTypeServerEnum = enumAt(ChatTypeServerEnum.values(), jsonMsgReceive.optInt("t"));
                chatMessage.setChatTypeServerEnum(chatTypeServerEnum);
                // Each body parser receives the raw "b" string and parses it itself; server types
                // without a case keep the header fields and the type only, and their body is
                // ignored.
                switch (chatTypeServerEnum) {
                    case CHAT_MSG:
                        parseChatBody(chatBody, chatMessage);
                        break;
                    case UPDATE:
                        parseUpdateBody(chatBody, chatMessage);
                        break;
                    case CHAT_SYSTEM_MSG:
                        parseSystemBody(chatBody, chatMessage);
                        break;
                    case CHAT_GROUP_CMD_MSG:
                        parseGroupCmdBody(chatBody, chatMessage);
                        break;
                    default:
                        break;
                }
            }

        } catch (JSONException e) {
            // The stack trace is printed and null returned, so no partially built ChatMessage
            // leaves this method.
            e.printStackTrace();
            return null;
        }
        return chatMessage;
    }

    /**
     * 更新消息
     *
     * @param updateBody
     * @param chatMessage
     * @throws JSONException
     */
    private static void parseUpdateBody(String updateBody, ChatMessage chatMessage) throws JSONException {
        JSONObject jsonObjectUpdate = new JSONObject(updateBody);
        UpdateMsgEnum updateMsgEnum = enumAt(UpdateMsgEnum.values(), jsonObjectUpdate.optInt("t"));
        UpdateMsg updateMsg = new UpdateMsg();
        updateMsg.setUpdateMsgEnum(updateMsgEnum);
        // "p" must be a JSON array holding at least one object, even for update types that never
        // use it: getJSONArray and getJSONObject(0) throw otherwise, which makes parseMessage
        // return null. Only the first element is read; any further entries are ignored.
        JSONArray jsonArray = jsonObjectUpdate.getJSONArray("p");
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        switch (updateMsgEnum) {
            case USER_ONLINE_UPDATE:
                ChatUserOnlineInfo chatUserOnlineInfo = new ChatUserOnlineInfo();
                chatUserOnlineInfo.setEmail(jsonObject.optString("email"));
                // Each platform key defaults to the ordinal of ClientStateEnum.OFFLINE when
                // absent, so a missing platform is passed to isOnline as the offline code rather
                // than as 0.
                chatUserOnlineInfo.setWindowsOnline(ClientStateEnum.isOnline(jsonObject.optInt("pc", ClientStateEnum.OFFLINE.ordinal())));
                chatUserOnlineInfo.setMacOnline(ClientStateEnum.isOnline(jsonObject.optInt("mac", ClientStateEnum.OFFLINE.ordinal())));
                chatUserOnlineInfo.setAndroidOnline(ClientStateEnum.isOnline(jsonObject.optInt("and", ClientStateEnum.OFFLINE.ordinal())));
                chatUserOnlineInfo.setIOSOnline(ClientStateEnum.isOnline(jsonObject.optInt("ios", ClientStateEnum.OFFLINE.ordinal())));
                // "pc_online" is a separate flag from "pc": only the value 1 counts as true, and a
                // missing key counts as false.
                chatUserOnlineInfo.setPcOnline(jsonObject.optInt("pc_online", 0) == 1 ? true : false);
                updateMsg.setUserOnlineInfo(chatUserOnlineInfo);
                break;
            default:
                break;
        }
        // The UpdateMsg is attached for every update type, including types with no case above,
        // which carry only their enum value.
        chatMessage.setUpdatemsg(updateMsg);
    }

    /**
     * 系统消息
     *
     * @param systemBody
     * @throws JSONException
     */
    private static void parseSystemBody(String systemBody, ChatMessage chatMessage) throws JSONException {
        JSONObject jsonObjectSystem = new JSONObject(systemBody);
        ChatSystemMessageEnum chatSystemMessageEnum = enumAt(ChatSystemMessageEnum.values(), jsonObjectSystem.optInt("t"));
        SystemMsg systemMsg = new SystemMsg();
        systemMsg.setChatSystemMessageEnum(chatSystemMessageEnum);
        // "p" is read as a string and parsed again, so it may arrive either as a nested object or
        // as a string holding JSON text; text that does not parse as a JSON object throws, and the
        // whole message comes back as null.
        JSONObject jsonChatMessageBody = new JSONObject(jsonObjectSystem.optString("p"));
        // "m" is taken as the email for every system type, before the type-specific fields are
        // read.
        systemMsg.setEmail(jsonChatMessageBody.optString("m"));
        switch (chatSystemMessageEnum) {
            case MAIL_VALIDATION:
                systemMsg.setState(jsonChatMessageBody.optInt("s"));
                systemMsg.setErrMsg(jsonChatMessageBody.optString("e"));
                break;
            case CLIENT_STATE:
                Client client = new Client();
                client.setMqttClientId(jsonChatMessageBody.optString("mid"));
                // Client type and state codes both go through enumAt, so an unknown "ct" or "cs"
                // code fails the whole message rather than leaving one field empty.
                client.setClientTypeEnum(enumAt(ClientTypeEnum.values(), jsonChatMessageBody.optInt("ct")));
                client.setClientId(jsonChatMessageBody.optString("cid"));
                client.setClientName(jsonChatMessageBody.optString("cn"));
                client.setClientIP(jsonChatMessageBody.optString("cip"));
                client.setClentStateEnum(enumAt(ClientStateEnum.values(), jsonChatMessageBody.optInt("cs")));
                systemMsg.setClient(client);
                break;
            case CLEAR_CHAT_UNREAD:
            case CLEAR_CHAT_NOTICE_UNREAD:
                // Both unread-clearing types share one layout: "tt" is converted through the
                // int-taking valueOf of CleanConversationUnreadTypeEnum, and "to" names the
                // conversation peer to clear.
                int unReadType = jsonChatMessageBody.optInt("tt");
                systemMsg.setCleanConversationUnreadTypeEnum(CleanConversationUnreadTypeEnum.valueOf(unReadType));
                systemMsg.setCleanPeerId(jsonChatMessageBody.optString("to"));
                break;
            case NOTICE_MSG:
                NoticeMsg noticeMsg = new NoticeMsg();
                noticeMsg.set_id(jsonChatMessageBody.optString("_id"));
                noticeMsg.setSubject(jsonChatMessageBody.optString("subject"));
                noticeMsg.setContent(jsonChatMessageBody.optString("content"));
                noticeMsg.setType(jsonChatMessageBody.optInt("type"));
                noticeMsg.setSender(jsonChatMessageBody.optString("sender"));
                // Domain and receiver come from the outer system object, not from the "p" body
                // that supplies the other notice fields.
                noticeMsg.setDomain(jsonObjectSystem.optString("dm"));
                noticeMsg.setReceiver(jsonObjectSystem.optString("to"));
                systemMsg.setNoticeMsg(noticeMsg);
                break;
            default:
                break;
        }

        // The SystemMsg is attached for every system type; types with no case carry only their
        // enum value and the email from "m".
        chatMessage.setSystemMsg(systemMsg);
    }

    /**
     * 群管理消息
     *
     * @param groupCmdBody
     * @throws JSONException
     */
    private static void parseGroupCmdBody(String groupCmdBody, ChatMessage chatMessage) throws JSONException {
        JSONObject cmdObject = new JSONObject(groupCmdBody);
        GroupCmdMsg groupCmdMsg = new GroupCmdMsg();
        // The code in "t" is only a starting value, since the flag checks below may replace it; an
        // out-of-range "t" still fails the message even when one of those flags would have
        // replaced it.
        groupCmdMsg.setGroupCmdEnum(enumAt(GroupCmdEnum.values(), cmdObject.optInt("t")));
        // Two keys each feed two fields: "n" fills both the notice content and the group name, and
        // "f" fills both the notice email and the command sender.
        groupCmdMsg.setNoticeContent(cmdObject.optString("n"));
        groupCmdMsg.setNoticeEmail(cmdObject.optString("f"));

        groupCmdMsg.setCmdSender(cmdObject.optString("f"));
        groupCmdMsg.setCmdReceiver(cmdObject.optString("to"));
        groupCmdMsg.setGid(cmdObject.optString("gid"));
        groupCmdMsg.setGroupName(cmdObject.optString("n"));
        groupCmdMsg.setTransferGroupNewOWner(cmdObject.optString("e"));

        // The ban flag is stored whenever "b" is present, but member lists are read only when the
        // flag is -1.
        if(!cmdObject.isNull("b")) {
            int groupBanFlag = cmdObject.optInt("b");
            groupCmdMsg.setGroupBanFlag(groupBanFlag);
            if(groupBanFlag == -1) {
                //设置禁言名单
                JSONArray jsonArray = cmdObject.optJSONArray("ban");
                // An absent or empty "ban" array leaves the ban list unset rather than set to an
                // empty list; the "unban" array below follows the same rule.
                if(jsonArray != null && jsonArray.length() > 0) {
                    List<String> list = new ArrayList<>();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        // Entries are copied in array order, one string per member.
                        list.add(jsonArray.getString(i));
                    }
                    groupCmdMsg.setBanMembers(list);
                }
                //设置解除禁言名单
                jsonArray = cmdObject.optJSONArray("unban");
                if(jsonArray != null && jsonArray.length() > 0) {
                    List<String> list = new ArrayList<>();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        list.add(jsonArray.getString(i));
                    }
                    groupCmdMsg.setUnbanMembers(list);
                }
            }
        }

        //设置反添加参数
        if(!cmdObject.isNull("sa")) {
            // A present "sa" stores its flag and forces the command to CMD_GROUP_ADD regardless of
            // "t". The checks run in the order "sa", "si", "ua", so when several are present the
            // last one wins: a body with both "sa" and "ua" ends as CMD_GROUP_UPDATE_ADMIN,
            // although the add flag stays stored.
            int groupAddFlag = cmdObject.optInt("sa");
            groupCmdMsg.setGroupAddFlag(groupAddFlag);
            groupCmdMsg.setGroupCmdEnum(GroupCmdEnum.CMD_GROUP_ADD);
        }

        //设置内部退群参数
        if(!cmdObject.isNull("si")) {
            // Likewise a present "si" stores its flag and overrides the command with
            // CMD_GROUP_INTERNAL, unless a later "ua" replaces it again.
            int groupInternalFlag = cmdObject.optInt("si");
            groupCmdMsg.setGroupInternalFlag(groupInternalFlag);
            groupCmdMsg.setGroupCmdEnum(GroupCmdEnum.CMD_GROUP_INTERNAL);
        }
        //设置 更新群管理员参数
        if(!cmdObject.isNull("ua")) {
            // Only the presence of a non-null "ua" matters here; its value is never read.
            groupCmdMsg.setGroupCmdEnum(GroupCmdEnum.CMD_GROUP_UPDATE_ADMIN);
        }

        chatMessage.setGroupCmdMsg(groupCmdMsg);
    }

    /**
     * 解析@参数
     */
    private static Map<String, String>  parseAtParam(JSONObject jsonObject) {
        // A missing "at" object yields null rather than an empty map; the caller treats null and
        // empty alike and sets nothing.
        if(jsonObject == null) return null;
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
            String k = it.next();
            // optString turns each value into text, so numbers, booleans and nested objects are
            // stored as their string form.
            String v = jsonObject.optString(k);
            map.put(k, v);
        }

        return map;
    }

    /**
     * 消息
     *
     * @param chatBody
     * @throws JSONException
     */
    private static void parseChatBody(String chatBody, ChatMessage chatMessage) throws JSONException {
        JSONObject jsonObject = new JSONObject(chatBody);
        // Sender and receiver come from "f" and "to" for every chat message, before the payload is
        // examined.
        String sender = jsonObject.optString("f");
        String receiver = jsonObject.optString("to");
        chatMessage.setSender(sender);
        chatMessage.setReceiver(receiver);

        int typeInt = jsonObject.optInt("t");

        // Unlike the enumAt calls, an out-of-range message type does not fail but falls back to
        // the first constant: a "t" of -1, or one equal to the constant count, gives values()[0],
        // while an unknown "tt" on the next line still throws.
        chatMessage.setMessageType(typeInt >= 0 && typeInt <= ChatMessageTypeEnum.values().length -  1 ?
                ChatMessageTypeEnum.values()[typeInt] : ChatMessageTypeEnum.values()[0]);
        chatMessage.setChatType(enumAt(ChatTypeEnum.values(), jsonObject.optInt("tt")));
        // Every incoming chat message starts unacknowledged; this parser never sets the flag to
        // true.
        chatMessage.setAcked(false);

        // Without "p" the message keeps only sender, receiver and types, and no payload branch
        // runs.
        if (jsonObject.isNull("p")) {
            MLog.e(">>>chat Message body 'p' is null");
        } else {
            // As in the system body, "p" is parsed from its string form, so it may be a nested
            // object or a string containing a JSON object.
            JSONObject jsonChatMessageBody = new JSONObject(jsonObject.optString("p"));
            // Message types with no case below keep only the common fields set above.
            switch (chatMessage.getMessageType()) {
                case TEXT:
                    case NOTICE:
                    // The quote is stored only when non-empty, so an empty or missing "quote"
                    // leaves the field untouched.
                    if (!TextUtils.isEmpty(jsonChatMessageBody.optString("quote")))
                        chatMessage.setQuote(jsonChatMessageBody.optString("quote"));
                    chatMessage.setMessageContent(jsonChatMessageBody.optString("c"));
                    Map<String, String> atP = parseAtParam(jsonChatMessageBody.optJSONObject("at"));
                    // Mentions from "at" are attached only when the map has at least one entry.
                    if(atP != null && atP.size() > 0) chatMessage.setAtParam(atP);
                    break;
                case FILE:
                    ChatAttachmentMsg chatAttachment = new ChatAttachmentMsg();
                    // The attachment ID is generated locally, not read from the server, and
                    // written to both the attachment and the message so the two can be linked;
                    // parsing the same payload twice gives different IDs.
                    String attachmentId = UUID.randomUUID().toString();
                    chatAttachment.setAttachmentId(attachmentId);
                    chatAttachment.setAttachmentName(jsonChatMessageBody.optString("n"));
                    chatAttachment.setAttachmentLength(jsonChatMessageBody.optLong("s"));
                    chatAttachment.setAttachmentChecksum(jsonChatMessageBody.optString("hash"));
                    chatAttachment.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    chatAttachment.setAttachmentRemoteUrl("https://file.host.example/" + jsonChatMessageBody.optString("url"));
                    chatAttachment.setAttachmentOSSObjectKey(jsonChatMessageBody.optString("url"));
                    chatAttachment.setChatMessageTypeEnum(ChatMessageTypeEnum.FILE);
                    chatMessage.setAttachment(chatAttachment);
                    chatMessage.setAttachmentId(attachmentId);
                    break;
                case IMAGE:
                    ChatAttachmentMsg chatAttachmentMsgImage = new ChatAttachmentMsg();
                    String imageId = UUID.randomUUID().toString();
                    chatAttachmentMsgImage.setAttachmentId(imageId);
                    chatAttachmentMsgImage.setAttachmentName(jsonChatMessageBody.optString("n"));
                    chatAttachmentMsgImage.setAttachmentLength(jsonChatMessageBody.optLong("s"));
                    chatAttachmentMsgImage.setAttachmentChecksum(jsonChatMessageBody.optString("hash"));
                    // Width and height default to 0 when the server omits them.
                    chatAttachmentMsgImage.setImageWidth(jsonChatMessageBody.optInt("w"));
                    chatAttachmentMsgImage.setImageHeight(jsonChatMessageBody.optInt("h"));
                    chatAttachmentMsgImage.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    chatAttachmentMsgImage.setAttachmentRemoteUrl("https://file.host.example/" + jsonChatMessageBody.optString("url"));
                    chatAttachmentMsgImage.setAttachmentOSSObjectKey(jsonChatMessageBody.optString("url"));
                    chatAttachmentMsgImage.setChatMessageTypeEnum(ChatMessageTypeEnum.IMAGE);
                    chatMessage.setAttachment(chatAttachmentMsgImage);
                    chatMessage.setAttachmentId(imageId);
                    break;
                case SOUND:
                    ChatAttachmentMsg chatAttachmentSound = new ChatAttachmentMsg();
                    String soundId = UUID.randomUUID().toString();
                    chatAttachmentSound.setAttachmentId(soundId);
                    chatAttachmentSound.setAttachmentName(jsonChatMessageBody.optString("n"));
                    chatAttachmentSound.setAttachmentLength(jsonChatMessageBody.optLong("s"));
                    // Voice clips carry their length in "sec" and the audio itself inline as
                    // Base64 in "d", so no remote URL is set, though the state is still
                    // NO_DOWNLOAD.
                    chatAttachmentSound.setMediaSecond(jsonChatMessageBody.optInt("sec"));
                    // Base64.decode throws IllegalArgumentException for malformed input; that is
                    // not a JSONException, so the catch in parseMessage does not handle it and it
                    // reaches the caller.
                    chatAttachmentSound.setFileByteArray(Base64.decode(jsonChatMessageBody.optString("d"), Base64.DEFAULT));
                    chatAttachmentSound.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    // A newly received voice message starts as not yet played.
                    chatAttachmentSound.setMediaReaded(false);
                    chatAttachmentSound.setChatMessageTypeEnum(ChatMessageTypeEnum.SOUND);
                    chatMessage.setAttachment(chatAttachmentSound);
                    chatMessage.setAttachmentId(soundId);
                    break;
                case VIDEO:
                    ChatAttachmentMsg chatAttachmentVideo = new ChatAttachmentMsg();
                    String videoId = UUID.randomUUID().toString();
                    chatAttachmentVideo.setAttachmentId(videoId);
                    chatAttachmentVideo.setAttachmentName(jsonChatMessageBody.optString("n"));
                    // In the video body "f" is the media format and "d" the value stored as media
                    // seconds, unlike the sound body, where "d" is the audio data and "sec" the
                    // length.
                    chatAttachmentVideo.setMediaFormat(jsonChatMessageBody.optString("f"));
                    chatAttachmentVideo.setMediaSecond(jsonChatMessageBody.optInt("d"));
                    chatAttachmentVideo.setAttachmentLength(jsonChatMessageBody.optLong("s"));
                    chatAttachmentVideo.setAttachmentChecksum(jsonChatMessageBody.optString("hash"));
                    chatAttachmentVideo.setAttachmentState(ChatAttachmentStateEnum.NO_DOWNLOAD);
                    chatAttachmentVideo.setAttachmentRemoteUrl("https://file.host.example/" + jsonChatMessageBody.optString("url"));
                    chatAttachmentVideo.setAttachmentOSSObjectKey(jsonChatMessageBody.optString("url"));
                    chatMessage.setAttachment(chatAttachmentVideo);
                    chatMessage.setAttachmentId(videoId);
                    break;
                case LOCATION:
                    ChatLocationMsg chatLocationMsg = new ChatLocationMsg();
                    chatLocationMsg.setLat(jsonChatMessageBody.optLong("lat"));
                    chatLocationMsg.setLon(jsonChatMessageBody.optLong("lon"));
                    chatLocationMsg.setDisc(jsonChatMessageBody.optString("desc"));
                    chatMessage.setLocation(chatLocationMsg);
                    break;
                case FACE:
                    ChatFaceMsg chatFaceMsg = new ChatFaceMsg();
                    chatFaceMsg.setIndex(jsonChatMessageBody.optInt("i"));
                    // Sticker bytes arrive as Base64 in "d" next to the index "i", and are decoded
                    // like voice data, with the same exception on malformed input.
                    chatFaceMsg.setFaceByteArray(Base64.decode(jsonChatMessageBody.optString("d"), Base64.DEFAULT));
                    chatMessage.setChatFaceMsg(chatFaceMsg);
                    break;
                case CARD:
                    ChatCardMsg chatCardMsg = new ChatCardMsg();
                    chatCardMsg.setName(jsonChatMessageBody.optString("n"));
                    // Card keys are short codes: "d" is department, "p" position, "url" avatar,
                    // "m" email and "t" phone; this "p" is a key inside the payload, not the outer
                    // payload key.
                    chatCardMsg.setDepartment(jsonChatMessageBody.optString("d"));
                    chatCardMsg.setPosition(jsonChatMessageBody.optString("p"));
                    chatCardMsg.setAvatar(jsonChatMessageBody.optString("url"));
                    chatCardMsg.setEmail(jsonChatMessageBody.optString("m"));
                    chatCardMsg.setPhone(jsonChatMessageBody.optString("t"));
                    chatMessage.setChatCardMsg(chatCardMsg);
                    break;
                case MAIL:
                    ChatMailMsg chatMailMsg = new ChatMailMsg();
                    chatMailMsg.setTitle(jsonChatMessageBody.optString("title"));
                    // The "from" block is parsed again from its string form and read only when
                    // present; without it the mail's sender email and name stay unset.
                    if (!jsonChatMessageBody.isNull("from")) {
                        JSONObject jsonObjectUser = new JSONObject(jsonChatMessageBody.optString("from"));
                        chatMailMsg.setEmail(jsonObjectUser.optString("m"));
                        chatMailMsg.setName(jsonObjectUser.optString("n"));
                    }
                    chatMailMsg.setMid(jsonChatMessageBody.optString("mid"));
                    chatMailMsg.setUid(jsonChatMessageBody.optString("uid"));
                    chatMailMsg.setPath(jsonChatMessageBody.optString("path"));
                    chatMailMsg.setDesc(jsonChatMessageBody.optString("desc"));
                    chatMessage.setMailMessage(chatMailMsg);
                    break;
                case TIPS:
                    chatMessage.setMessageContent(jsonChatMessageBody.optString("c"));
                    break;
                case REPEAL:
                    // A withdrawal message is flagged as deleted and carries in "rid" the ID of
                    // the message it withdraws; no content is read for it.
                    chatMessage.setDelete(true);
                    chatMessage.setRepealId(jsonChatMessageBody.optString("rid"));
                    break;
                case OA:
                    ChatOaMsg chatOaMsg = new ChatOaMsg();
                    chatOaMsg.setOASponsor(jsonChatMessageBody.optString("sp"));
                    chatOaMsg.setOATitle(jsonChatMessageBody.optString("s"));
                    // An unknown OA type code throws from enumAt and drops the whole message.
                    chatOaMsg.setOATypeEnum(enumAt(OaTypeEnum.values(), jsonChatMessageBody.optInt("t")));
                    chatOaMsg.setExpand(jsonChatMessageBody.optString("ex"));
                    chatOaMsg.setURL(jsonChatMessageBody.optString("url"));
                    chatOaMsg.setOAEventId(jsonChatMessageBody.optString("eid"));
                    chatMessage.setChatOaMsg(chatOaMsg);
                    // Besides the parsed fields, the full payload JSON text is kept as the message
                    // content.
                    chatMessage.setMessageContent(jsonChatMessageBody.toString());
                    break;
                case FILE_RECEIVED:
                    // The notice text is built locally from the file name: if "sender" equals the
                    // default account's email, the self_received_file_format resource is used,
                    // otherwise other_received_file_format, and the "n" value fills its
                    // placeholder.
                    String attachmentName = jsonChatMessageBody.optString("n");
                    String senderEmail = jsonChatMessageBody.optString("sender");
                    String accountEmail = AccountManager.getInstance(LormeRelApplication.getInstance()).getDefaultAccount().getEmail();
                    String format = TextUtils.equals(senderEmail, accountEmail) ? LormeRelApplication.getInstance().getString(R.string.self_received_file_format)
                            : LormeRelApplication.getInstance().getString(R.string.other_received_file_format);
                    String content = String.format(format, attachmentName);
                    chatMessage.setMessageContent(content);
                    break;
                case MERGE_MSG:
                    // Merged history keeps a brief summary, history ID, chat key and expiry;
                    // optLong gives 0 when "ex" is missing.
                    chatMessage.setMergeBrief(jsonChatMessageBody.optString("s"));
                    chatMessage.setHistoryId(jsonChatMessageBody.optString("hid"));
                    chatMessage.setChatKey(jsonChatMessageBody.optString("cid"));
                    chatMessage.setExpire(jsonChatMessageBody.optLong("ex"));
                    break;
            }
        }
    }

    /**
     * 按序号取枚举值
     */
    private static <E extends Enum<E>> E enumAt(E[] values, int index) throws JSONException {
        // Codes are ordinals into values(), so the order of constants in each enum defines how
        // codes are read, and reordering or inserting constants changes the meaning of every code
        // after them. Valid codes run from 0 to length minus 1; anything else throws JSONException
        // and joins the normal JSON failure path in parseMessage. With three constants, 2 returns
        // the last one while 3 or -1 throw.
        if (index < 0 || index >= values.length) {
            throw new JSONException("Enum index out of range: " + index);
        }
        return values[index];
    }
}
