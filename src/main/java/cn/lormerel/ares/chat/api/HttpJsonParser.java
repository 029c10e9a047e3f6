/*
 * Converts server JSON responses into model lists: conversations, groups, online clients in two
 * layouts, and notices. Each method reads the "data" field, builds one model per element and
 * returns the list. A missing or empty "data" yields an empty list. In the methods with a try
 * block, a JSONException ends parsing and returns what was built so far. Integer codes are mapped
 * to enums by ordinal through values()[n]. Group and client timestamps are multiplied by 1000,
 * while conversation and notice timestamps are kept as received.
 */
package cn.lormerel.ares.chat.api;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.model.Client;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ClientTypeEnum;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpJsonParser {

    /**
     * Builds one Conversation per element of data. The account's email decides whether the last
     * sender is the current user.
     */
    public static List<Conversation> parseRemoteConversationList(JSONObject jsonObject, ChatAccount account) {
        List<Conversation> remoteConversationList = new ArrayList<>();
        JSONArray dataJsonArray;
        try {
            dataJsonArray = jsonObject.optJSONArray("data");
            if (dataJsonArray != null && dataJsonArray.length() > 0) {
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject json = dataJsonArray.getJSONObject(i);
                    Conversation conversationBean = new Conversation();
                    conversationBean.setPeerId(json.optString("peer_id"));
                    conversationBean.setLastMsgContent(json.optString("last_message"));

                    // Only last_type is checked against the enum size. An absent or too large
                    // value falls back to the first constant; for example, with 5 constants a
                    // last_type of 7 maps to values()[0].
                    if (!json.isNull("last_type") && json.optInt("last_type") < ChatMessageTypeEnum.values().length) {
                        conversationBean.setLastMsgType(ChatMessageTypeEnum.values()[json.optInt("last_type")]);
                    } else {
                        conversationBean.setLastMsgType(ChatMessageTypeEnum.values()[0]);
                    }

                    conversationBean.setLastMsgSendTime(json.optLong("last_ts"));
                    String lastSenderEmail = json.optString("last_sender");
                    // The sender name stays empty when the current account sent the last message.
                    // Otherwise it is resolved from the contact manager through ChatHelper.
                    if (!account.getEmail().equals(lastSenderEmail)) {
                        String userNickname = ChatHelper.getUserNickName(lastSenderEmail, BaseContactManager.getInstance().getContact(lastSenderEmail, account.getEmail()));
                        conversationBean.setLastMsgSenderName(userNickname);
                    } else {
                        conversationBean.setLastMsgSenderName("");
                    }
                    // The flag is set only when "at" equals 1; a missing key counts as 0.
                    conversationBean.setAtMeNotify(json.optInt("at", 0) == 1);
                    conversationBean.setUnreadCount(json.optInt("unread"));
                    // The chat_type and deleted values are used directly as ordinals, and a
                    // missing key gives 0, the first constant.
                    conversationBean.setChatType(ChatTypeEnum.values()[json.optInt("chat_type")]);
                    conversationBean.setSendState(ChatSendStatusEnum.SUCCESS);
                    conversationBean.setDeleteState(ChatStateEnum.values()[json.optInt("deleted")]);
                    // When present, "remove" overrides the state taken from "deleted".
                    if (!json.isNull("remove")) {
                        conversationBean.setDeleteState(ChatStateEnum.values()[json.optInt("remove")]);
                    }
                    if (!json.isNull("unread_notice")) {
                        conversationBean.setUnReadNoticeCount(json.optInt("unread_notice"));
                    }
                    // The sticked flag is true only for top == 1, with its time from top_ts. When
                    // "top" is absent, both are cleared explicitly.
                    if (!json.isNull("top")) {
                        conversationBean.setSticked(json.optInt("top", 0) == 1);
                        conversationBean.setStickedTime(json.optLong("top_ts"));
                    } else {
                        conversationBean.setSticked(false);
                        conversationBean.setStickedTime(0);
                    }

                    // Every parsed conversation starts with sound and notification-bar alerts on.
                    conversationBean.setVoiceAlert(true);
                    conversationBean.setNotificationBarAlert(true);
                    remoteConversationList.add(conversationBean);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return remoteConversationList;
    }

    /**
     * Builds one Group per element of data. curAccountEmail is used only to detect whether the
     * current account is banned in that group.
     */
    public static List<Group> parseRemoteGroupList(JSONObject jsonObject, String curAccountEmail) {
        List<Group> remoteGroupList = new ArrayList<>();
        JSONArray dataJsonArray;
        try {
            dataJsonArray = jsonObject.optJSONArray("data");
            if (dataJsonArray != null && dataJsonArray.length() > 0) {
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject dataJson = dataJsonArray.getJSONObject(i);
                    Group g = new Group();
                    g.setGid(dataJson.optString("gid"));
                    g.setName(dataJson.optString("name"));
                    String avatar = dataJson.optString("avatar");
                    // optString yields the text "null" for a JSON null, so that text is turned
                    // into an empty avatar.
                    if ("null".equals(avatar)) {
                        avatar = "";
                    }
                    g.setAvatar(avatar);
                    // Converts seconds to milliseconds; for example, 1600000000 becomes
                    // 1600000000000.
                    g.setCreatetime(dataJson.optLong("createtime") * 1000);
                    // 创建者
                    g.setCreator(dataJson.optString("creator"));
                    g.setRename(dataJson.optInt("rename"));
                    g.setState(dataJson.optInt("remove"));
                    // 群公告内容
                    g.setNoticeContent(dataJson.optString("notice"));
                    // 群公告操作者邮箱
                    g.setNoticeEmail(dataJson.optString("notice_email"));
                    // 群公告时间戳（毫秒）
                    g.setNoticeTime(dataJson.optLong("createtime") * 1000);
                    g.setGroupBaned(dataJson.optInt("banned", 0) == 1);

                    // Scans both members and invites. Any entry that matches the current email
                    // with banned == 1 marks the local account as banned, and nothing here clears
                    // the flag again.
                    JSONArray members = dataJson.optJSONArray("members");
                    if (members != null && members.length() > 0) {
                        for (int j = 0; j < members.length(); j++) {
                            JSONObject member = members.getJSONObject(j);
                            // StringUtils.equals also compares null emails without throwing.
                            if (StringUtils.equals(curAccountEmail, member.optString("email")) && member.optInt("banned", 0) == 1) {
                                g.setLocalAccountBaned(true);
                            }
                        }
                    }

                    JSONArray invites = dataJson.optJSONArray("invite");
                    if (invites != null && invites.length() > 0) {
                        for (int j = 0; j < invites.length(); j++) {
                            JSONObject member = invites.getJSONObject(j);
                            if (StringUtils.equals(curAccountEmail, member.optString("email")) && member.optInt("banned", 0) == 1) {
                                g.setLocalAccountBaned(true);
                            }
                        }
                    }
                    remoteGroupList.add(g);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return remoteGroupList;
    }

    /**
     * Reads data as an array of client objects; the email is not set in this layout.
     */
    public static List<Client> parseOnlineClient(JSONObject jsonObject) {
        List<Client> clientList = new ArrayList<>();
        JSONArray dataJsonArray;
        try {
            dataJsonArray = jsonObject.optJSONArray("data");
            if (dataJsonArray != null && dataJsonArray.length() > 0) {
                for (int i = 0; i < dataJsonArray.length(); i++) {
                    JSONObject dataJson = dataJsonArray.getJSONObject(i);
                    Client client = new Client();
                    client.setClientIP(dataJson.optString("ip"));
                    // The numeric type is used as the ClientTypeEnum ordinal.
                    client.setClientTypeEnum(ClientTypeEnum.values()[dataJson.optInt("type")]);
                    client.setMqttClientId(dataJson.optString("mid"));
                    client.setClientId(dataJson.optString("cid"));
                    // The login time is converted from seconds to milliseconds.
                    client.setLoginTime(dataJson.optLong("ts") * 1000);
                    clientList.add(client);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientList;
    }

    /**
     * Reads data as an object keyed by email, where each value is an array of clients. Each Client
     * takes its email from the key.
     */
    public static List<Client> parseOnlineClients(JSONObject jsonObject) {
        List<Client> clientList = new ArrayList<>();
        try {
            // Reparses the string form of data, so it works whether data is a nested object or a
            // string holding JSON. A missing data becomes "" and ends in the catch, returning an
            // empty list.
            JSONObject obj = new JSONObject(jsonObject.optString("data"));
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONArray array = obj.optJSONArray(key);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject dataJson = array.getJSONObject(i);
                    Client client = new Client();
                    client.setEmail(key);
                    client.setClientIP(dataJson.optString("ip"));
                    client.setClientTypeEnum(ClientTypeEnum.values()[dataJson.optInt("type")]);
                    client.setMqttClientId(dataJson.optString("mid"));
                    client.setClientId(dataJson.optString("cid"));
                    client.setLoginTime(dataJson.optLong("ts") * 1000);
                    clientList.add(client);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clientList;
    }

    /**
     * Builds one NoticeMsg per element of data, with no JSON error handling here.
     */
    public static List<NoticeMsg> parseRemoteNoticeList(JSONObject jsonObject) {
        List<NoticeMsg> noticeMsgList = new ArrayList<>();
        JSONArray dataArr = jsonObject.optJSONArray("data");
        if (dataArr != null && dataArr.length() > 0) {
            for (int i = 0; i < dataArr.length(); i++) {
                JSONObject itemObj = dataArr.optJSONObject(i);
                NoticeMsg noticeMsg = new NoticeMsg();
                noticeMsg.set_id(itemObj.optString("_id"));
                noticeMsg.setUnread(itemObj.optInt("unread"));
                noticeMsg.setSender(itemObj.optString("sender"));
                noticeMsg.setSubject(itemObj.optString("subject"));
                noticeMsg.setContent(itemObj.optString("content"));
                // Unlike the group and client parsers, ts is stored as received, without scaling.
                noticeMsg.setTs(itemObj.optLong("ts"));
                noticeMsg.setReply(itemObj.optInt("reply"));
                noticeMsg.setType(itemObj.optInt("type"));
                noticeMsg.setName(itemObj.optString("name"));
                noticeMsgList.add(noticeMsg);
            }
        }
        return noticeMsgList;
    }

}
