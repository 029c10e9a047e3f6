/*
 * Holds no state apart from a fixed set of helper addresses. The navigation methods pack a peer or
 * conversation into a Bundle that ChattingActivity reads under BUNDLE_KEY_ARGS and add a new-task
 * flag when the caller is not an Activity. The message factories all start from one outgoing
 * template with a random id and the server-corrected time, then add type-specific fields.
 * Conversation builders follow the same pattern, and the member helpers reshape group-member lists
 * in place or into arrays.
 */
package cn.lormerel.ares.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatLocationMsg;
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
import cn.lormerel.ares.chat.model.chatenum.ChatTypeServerEnum;
import cn.lormerel.ares.chat.ui.activity.ChattingActivity;
import cn.lormerel.ares.chat.ui.activity.DispalyFragmentWithBackBtnActivity;
import cn.lormerel.ares.chat.ui.activity.DisplayFragmentWithBackBtnEnum;
import cn.lormerel.ares.chat.ui.activity.ImageBrowserActivity;
import cn.lormerel.ares.chat.ui.activity.NoticeMsgListActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.model.PicUrls;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.ui.dialog.ShareDialog;
import cn.lormerel.ares.framework.util.Md5Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Static chat helpers: opening the chat screens, building the messages, tips and conversations the
 * controller and the screens send and store, and small group-member and contact-name utilities.
 */
public final class ChatHelper {

    /**
     * Support and helper addresses the app opens chats with. Chats with them are help chats: the
     * screen sends a HELLO first and the conversation list keeps the newest 200 only.
     */
    private static final Set<String> HELPER_ACCOUNTS = new HashSet<>(Arrays.asList(
            "helper@service.example", "help@assistant.example", "helpdesk@support.example", "assistant@helper.example"));

    /**
     * No instances; every member is static.
     */
    private ChatHelper() {
    }

    // ------------------------------------------------------------------ navigation

    private static Bundle chattingArgs(ChatTypeEnum chatType, String receiverId, int unreadCount) {
        Bundle args = new Bundle();
        args.putString(ChattingActivity.EXTRA_RECEIVER_ID, receiverId);
        // A null chat type defaults to a single chat.
        args.putSerializable(ChattingActivity.EXTRA_CHAT_TYPE, chatType == null ? ChatTypeEnum.CHAT_SINGLE : chatType);
        args.putInt(ChattingActivity.EXTRA_UNREAD_COUNT, unreadCount);
        return args;
    }

    private static Bundle chattingArgs(Conversation conversation) {
        Bundle args = chattingArgs(conversation.getChatType(), conversation.getPeerId(), conversation.getUnreadCount());
        // Only conversation-based openings carry the unread notice count and the draft.
        args.putInt(ChattingActivity.EXTRA_UNREAD_NOTICE_COUNT, conversation.getUnReadNoticeCount());
        args.putString(ChattingActivity.EXTRA_DRAFT_CONTENT, conversation.getDraft());
        return args;
    }

    private static void startChatting(Context context, Bundle args, boolean newTask) {
        Intent intent = new Intent(context, ChattingActivity.class);
        intent.putExtra(ChattingActivity.BUNDLE_KEY_ARGS, args);
        // Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
        // context, so a Service or Application context gets the flag even if newTask is false.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void actionChatingActivity(Context context, Conversation conversation) {
        startChatting(context, chattingArgs(conversation), false);
    }

    public static void actionChatingActivity(Activity activity, Group group) {
        // The conversation only carries the group id and group type: no last message, send time 0.
        Conversation conversation = createConversation(group.getGid(), ChatTypeEnum.CHAT_GROUP, null, ChatMessageTypeEnum.TEXT, 0);
        startChatting(activity, chattingArgs(conversation), false);
    }

    /**
     * loginFailedEmail: the address that could not log in, handed to the helper chat; may be
     * empty.
     */
    public static void actionChatingActivity(Context context, Conversation conversation, String loginFailedEmail) {
        Bundle args = chattingArgs(conversation);
        // A null address is passed as an empty string, so the chat screen never reads null here.
        args.putString(ChattingActivity.EXTRA_LOGIN_FAILED_EMAIL, loginFailedEmail == null ? "" : loginFailedEmail);
        startChatting(context, args, false);
    }

    /**
     * newTask: the chat screen starts in a new task.
     */
    public static void actionChatingActivity(Activity activity, Conversation conversation, boolean newTask) {
        startChatting(activity, chattingArgs(conversation), newTask);
    }

    /**
     * Opens the chat with the given messages to forward: one message or a list of them.
     */
    public static void actionChattingActivityForward(Activity activity, ChatTypeEnum chatType, String peerId, Serializable messages) {
        Bundle args = chattingArgs(chatType, peerId, 0);
        ArrayList<ChatMessage> forward = new ArrayList<>();
        // A single message is wrapped in a list. A List must hold only ChatMessage objects or the
        // cast throws ClassCastException. Any other type, including null, forwards nothing.
        if (messages instanceof ChatMessage) {
            forward.add((ChatMessage) messages);
        } else if (messages instanceof List) {
            for (Object message : (List<?>) messages) {
                forward.add((ChatMessage) message);
            }
        }
        args.putSerializable(ChattingActivity.EXTRA_FORWARD_CHAT_MESSAGE, forward);
        startChatting(activity, args, false);
    }

    public static void actionConversationGroupList(Context context) {
        Intent intent = DispalyFragmentWithBackBtnActivity.getNotifyIntent(context, DisplayFragmentWithBackBtnEnum.GROUP_CHAT_LIST);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The chat screen opened from a notification of the account with the given uuid.
     */
    public static Intent createChatingActivityIntent(Context context, ChatTypeEnum chatType, String peerId, int notifyFlag,
                                                     int unreadCount, String accountUuid) {
        // Unlike startChatting, no flags are added, and the unread notice count and draft are not
        // passed.
        Intent intent = new Intent(context, ChattingActivity.class);
        intent.putExtra(ChattingActivity.BUNDLE_KEY_ARGS, chattingArgs(chatType, peerId, unreadCount));
        intent.putExtra(ChattingActivity.TAG_NOTIFY_CHATTING_FLAG, notifyFlag);
        intent.putExtra(ChattingActivity.ACTION_ACCOUNT_UUID, accountUuid);
        return intent;
    }

    public static Intent createNoticeListActivityIntent(Context context, String noticeId, String accountUuid) {
        Intent intent = new Intent(context, NoticeMsgListActivity.class);
        intent.putExtra(NoticeMsgListActivity.IS_FROM_NOTIFICATION, 1);
        intent.putExtra(NoticeMsgListActivity.NOTICE_MSG_ID, noticeId);
        intent.putExtra(NoticeMsgListActivity.ACTION_ACCOUNT_UUID, accountUuid);
        return intent;
    }

    /**
     * Opens the image browser on the pictures of the list, starting at the given one.
     */
    public static void displayImages(Context context, String accountUuid, List<ChatMessage> messages, ChatAttachmentMsg current) {
        ArrayList<PicUrls> images = new ArrayList<>();
        int position = 0;
        if (messages != null) {
            for (ChatMessage message : messages) {
                ChatAttachmentMsg attachment = message.getAttachment();
                // Only IMAGE messages with an attachment join the list, so position counts images,
                // not messages.
                if (attachment == null || message.getMessageType() != ChatMessageTypeEnum.IMAGE) {
                    continue;
                }
                if (current != null && attachment.getAttachmentId() != null
                        && attachment.getAttachmentId().equals(current.getAttachmentId())) {
                    // Example: messages [text, image A, image B] with current B give images [A, B]
                    // and position 1. If current is not found, the browser opens at 0.
                    position = images.size();
                }
                PicUrls picUrls = new PicUrls();
                picUrls.setUrl(attachment.getAttachmentRemoteUrl());
                picUrls.setLocalPath(attachment.getAttachmentLocalPath());
                images.add(picUrls);
            }
        }
        // If the list holds no images, the browser still shows the current attachment alone.
        if (images.isEmpty() && current != null) {
            PicUrls picUrls = new PicUrls();
            picUrls.setUrl(current.getAttachmentRemoteUrl());
            picUrls.setLocalPath(current.getAttachmentLocalPath());
            images.add(picUrls);
        }
        Intent intent = new Intent(context, ImageBrowserActivity.class);
        intent.putParcelableArrayListExtra(ImageBrowserActivity.BUNDLE_KEY_IMAGE_LIST, images);
        intent.putExtra(ImageBrowserActivity.BUNDLE_KEY_POSITION, position);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void handleShare(Activity activity, String title, String subTitle, String url) {
        // The shorter overloads pass null for the invite-mail callback and the email content.
        handleShare(activity, title, subTitle, url, null, null);
    }

    public static void handleShare(Activity activity, String title, String subTitle, String url,
                                   ShareDialog.JumpToSendInviteMail jumpToSendInviteMail) {
        handleShare(activity, title, subTitle, url, jumpToSendInviteMail, null);
    }

    public static void handleShare(Activity activity, String title, String subTitle, String url,
                                   ShareDialog.JumpToSendInviteMail jumpToSendInviteMail, String emailContent) {
        new ShareDialog(activity, title, subTitle, url, jumpToSendInviteMail, emailContent).show();
    }

    /**
     * A chat with the picked addresses: with one address its single chat, with several a new
     * group.
     */
    public static void createChatting(ChatAccount account, ChatController controller, String[] emails,
                                      CreateChattingCallback callback) {
        // Passes null for the two unused arguments; the controller decides whether an existing
        // chat is reused.
        controller.createChattingIfExist(account, null, null, emails, callback);
    }

    // ------------------------------------------------------------------ messages

    /**
     * The clock corrected by the server offset that getServerSystemTime stored.
     */
    public static long getRealServerTime() {
        // Example: local clock 1,000,000 and a stored difference of 250 give 1,000,250; a negative
        // difference moves the time back.
        return System.currentTimeMillis() + GlobalPreferences.getLocalServerTimeDifference();
    }

    private static ChatMessage createSendMessage(String receiver, String sender, ChatMessageTypeEnum type) {
        ChatMessage message = new ChatMessage();
        // A random UUID keeps locally created message ids unique before the server sees them.
        message.setMsgId(UUID.randomUUID().toString());
        message.setChatTypeServerEnum(ChatTypeServerEnum.CHAT_MSG);
        message.setReceiver(receiver);
        message.setSender(sender);
        // Outgoing messages are filed under the peer, so the receiver address is the conversation
        // id.
        message.setConversationId(receiver);
        message.setMessageType(type);
        message.setDirect(ChatDirectEnum.SEND);
        message.setMessageState(ChatSendStatusEnum.CREATE);
        message.setFromSameAccount(true);
        // The sender's own message is marked read, undelivered and unacked until the send path
        // updates it. The chat type is left unset except in tips.
        message.setRead(true);
        message.setDelivered(false);
        message.setAcked(false);
        message.setDelete(false);
        message.setRecall(false);
        message.setTime(getRealServerTime());
        return message;
    }

    public static ChatMessage createMessage(String receiver, String sender, String content, Map<String, String> atParam,
                                            ChatMessageTypeEnum type) {
        ChatMessage message = createSendMessage(receiver, sender, type);
        message.setMessageContent(content);
        message.setAtParam(atParam);
        return message;
    }

    public static ChatMessage createTextSendMessage(String receiver, String sender, String content, Map<String, String> atParam) {
        return createMessage(receiver, sender, content, atParam, ChatMessageTypeEnum.TEXT);
    }

    /**
     * quote: id of the quoted message.
     */
    public static ChatMessage createQuoteTextSendMessage(String receiver, String sender, String content, Map<String, String> atParam,
                                                         String quote) {
        ChatMessage message = createTextSendMessage(receiver, sender, content, atParam);
        message.setQuote(quote);
        return message;
    }

    public static ChatMessage createHelloMessage(String receiver, String sender) {
        return createSendMessage(receiver, sender, ChatMessageTypeEnum.HELLO);
    }

    /**
     * Recalls the message with the given id at the receiver.
     */
    public static ChatMessage createRepealMessage(String receiver, String sender, String repealId) {
        ChatMessage message = createSendMessage(receiver, sender, ChatMessageTypeEnum.REPEAL);
        message.setRepealId(repealId);
        return message;
    }

    /**
     * The message type follows the attachment's type.
     */
    public static ChatMessage createAttachmentSendMessage(String receiver, String sender, ChatAttachmentMsg attachment) {
        // An attachment without a type is sent as a FILE message.
        ChatMessageTypeEnum type = attachment.getChatMessageTypeEnum() == null ? ChatMessageTypeEnum.FILE : attachment.getChatMessageTypeEnum();
        ChatMessage message = createSendMessage(receiver, sender, type);
        message.setAttachment(attachment);
        message.setAttachmentId(attachment.getAttachmentId());
        // The file name becomes the text shown in previews and conversation lists.
        message.setMessageContent(attachment.getAttachmentName());
        return message;
    }

    /**
     * Coordinates are sent in millionths of a degree. The sender is set when the message is sent.
     */
    public static ChatMessage createLocationSendMessage(double latitude, double longitude, String address, String receiver) {
        ChatMessage message = createSendMessage(receiver, null, ChatMessageTypeEnum.LOCATION);
        ChatLocationMsg location = new ChatLocationMsg();
        // Example: 31.2304 degrees becomes 31230400. Math.round returns a long, so the fraction
        // past six digits is rounded.
        location.setLat(Math.round(latitude * 1000000d));
        location.setLon(Math.round(longitude * 1000000d));
        location.setDisc(address);
        message.setLocation(location);
        message.setMessageContent(address);
        return message;
    }

    /**
     * A merged forward: a link to the server-side history historyId, readable with chatKey until
     * expire.
     */
    public static ChatMessage createMergeMessage(String receiver, String sender, String brief, String historyId, String chatKey,
                                                 Long expire) {
        ChatMessage message = createSendMessage(receiver, sender, ChatMessageTypeEnum.MERGE_MSG);
        message.setMergeBrief(brief);
        // The brief is also stored as content, so lists show it like a text message.
        message.setMessageContent(brief);
        message.setHistoryId(historyId);
        message.setChatKey(chatKey);
        message.setExpire(expire);
        return message;
    }

    public static ChatAttachmentMsg createAttachment(File file, String path, ChatMessageTypeEnum type) {
        ChatAttachmentMsg attachment = new ChatAttachmentMsg();
        // Each attachment gets a fresh id. File.length() returns 0 for a missing file, so the
        // stored length is 0 then.
        attachment.setAttachmentId(UUID.randomUUID().toString());
        attachment.setAttachmentName(file.getName());
        attachment.setAttachmentLength(file.length());
        attachment.setAttachmentLocalPath(path);
        attachment.setFile(file);
        attachment.setChatMessageTypeEnum(type);
        // Starts as not uploaded; the upload step moves it on.
        attachment.setAttachmentState(ChatAttachmentStateEnum.NO_UPLOAD);
        return attachment;
    }

    /**
     * A tips line of a group, sent by the account.
     */
    public static ChatMessage createParmsTips(ChatAccount account, String groupId, String content) {
        // Addressed to the group id with the account's address as sender, unlike the other
        // factories, which take the sender as given.
        ChatMessage message = createSendMessage(groupId, account.getEmail(), ChatMessageTypeEnum.TIPS);
        message.setChatType(ChatTypeEnum.CHAT_GROUP);
        message.setMessageContent(content);
        return message;
    }

    /**
     * format has one %s (or %1$s) for param.
     */
    public static ChatMessage create1ParmsTips(ChatAccount account, String groupId, String param, String format) {
        // Example: format "%s joined" with param "Ann" gives "Ann joined". A format with more
        // specifiers than arguments throws MissingFormatArgumentException.
        return createParmsTips(account, groupId, String.format(format, param));
    }

    public static ChatMessage create2ParmsTips(ChatAccount account, String groupId, String param1, String param2, String format) {
        // Needs both specifiers for the two params, for example "%1$s invited %2$s".
        return createParmsTips(account, groupId, String.format(format, param1, param2));
    }

    // ------------------------------------------------------------------ conversations

    /**
     * A single-chat conversation with the given address, not yet stored.
     */
    public static Conversation creataConversationBean(String peerId) {
        Conversation conversation = new Conversation();
        conversation.setPeerId(peerId);
        conversation.setChatType(ChatTypeEnum.CHAT_SINGLE);
        // Defaults for a fresh chat: not deleted, empty last message of type TEXT, sent
        // successfully, not pinned, with bar and sound alerts on.
        conversation.setDeleteState(ChatStateEnum.NORMAL);
        conversation.setLastMsgContent("");
        conversation.setLastMsgType(ChatMessageTypeEnum.TEXT);
        conversation.setSendState(ChatSendStatusEnum.SUCCESS);
        conversation.setSticked(false);
        conversation.setNotificationBarAlert(true);
        conversation.setVoiceAlert(true);
        return conversation;
    }

    public static Conversation createConversation(String peerId, ChatTypeEnum chatType, String lastMsgContent,
                                                  ChatMessageTypeEnum lastMsgType, long lastMsgSendTime) {
        Conversation conversation = creataConversationBean(peerId);
        conversation.setChatType(chatType);
        // Unlike the bean defaults, lastMsgContent may be null here; opening a group chat passes
        // null.
        conversation.setLastMsgContent(lastMsgContent);
        conversation.setLastMsgType(lastMsgType);
        conversation.setLastMsgSendTime(lastMsgSendTime);
        return conversation;
    }

    /**
     * The conversation of the message with it as last message.
     */
    public static Conversation createLastMessage(ChatMessage message) {
        Conversation conversation = createConversation(message.getConversationId(), message.getChatType(), message.getMessageContent(),
                message.getMessageType(), message.getTime());
        // The send state and sender name come from the message, so a failed send shows as failed
        // in the list.
        conversation.setSendState(message.getMessageState());
        conversation.setLastMsgSenderName(message.getNickName());
        return conversation;
    }

    /**
     * Chat types that are only kept locally (notices, OA, adverts...): everything except single
     * and group chats.
     */
    public static boolean isSpecialItem(ChatTypeEnum chatType) {
        // A null chat type also counts as special.
        return chatType != ChatTypeEnum.CHAT_SINGLE && chatType != ChatTypeEnum.CHAT_GROUP;
    }

    public static boolean isHelperAccount(String email) {
        return email != null && HELPER_ACCOUNTS.contains(email.toLowerCase());
    }

    // ------------------------------------------------------------------ contacts and members

    /**
     * The contact's display name, else the part of the address before '@'.
     */
    public static String getUserNickName(String email, BaseContact contact) {
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            return contact.getDisplayName();
        }
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        return at > 0 ? email.substring(0, at) : email;
    }

    /**
     * Fills in the sender's name and avatar of received messages from the account's contacts.
     */
    public static List<ChatMessage> getChatMessageWithContactAvatarAndName(List<ChatMessage> messages, String accountEmail) {
        for (ChatMessage message : messages) {
            // The contact lookup runs for every message, even one that already has a name and an
            // avatar.
            BaseContact contact = BaseContactManager.getInstance().getContact(message.getSender(), accountEmail);
            if (TextUtils.isEmpty(message.getNickName())) {
                message.setNickName(getUserNickName(message.getSender(), contact));
            }
            if (TextUtils.isEmpty(message.getAvatar()) && contact != null) {
                message.setAvatar(contact.getAvatarUrl_S());
            }
        }
        // The list is changed in place and the same list is returned.
        return messages;
    }

    public static GroupMember createGroupMember(String email, boolean isAdmin, boolean isInvite) {
        GroupMember member = new GroupMember();
        // The uid is the MD5 of the address, the same rule getGroupMemberUidsArray uses, so the
        // two uid sources agree.
        member.setUid(Md5Utils.getMd5(email));
        member.setEmail(email);
        member.setAdmin(isAdmin);
        member.setInvite(isInvite);
        return member;
    }

    /**
     * Member names joined with "、" (names from the member, else the address before '@').
     */
    public static String getGroupMemberName(List<GroupMember> members) {
        List<String> names = new ArrayList<>();
        if (members != null) {
            for (GroupMember member : members) {
                names.add(TextUtils.isEmpty(member.getName()) ? getUserNickName(member.getEmail(), null) : member.getName());
            }
        }
        // Names are joined in list order; a null or empty list gives an empty string.
        return TextUtils.join("、", names);
    }

    /**
     * The stored member uids: the MD5 of each address.
     */
    public static String[] getGroupMemberUidsArray(List<GroupMember> members) {
        // Order follows the list, and a null list throws NullPointerException.
        String[] uids = new String[members.size()];
        for (int i = 0; i < uids.length; i++) {
            uids[i] = Md5Utils.getMd5(members.get(i).getEmail());
        }
        return uids;
    }

    public static String[] listMembers2Email(List<GroupMember> members) {
        String[] emails = new String[members.size()];
        for (int i = 0; i < emails.length; i++) {
            emails[i] = members.get(i).getEmail();
        }
        return emails;
    }

    public static List<GroupMember> removeAdminMember(List<GroupMember> members) {
        // Removing through the iterator avoids a ConcurrentModificationException while looping.
        // The caller's list loses its admins.
        Iterator<GroupMember> iterator = members.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isAdmin()) {
                iterator.remove();
            }
        }
        return members;
    }

    public static List<GroupMember> removeMember(ArrayList<GroupMember> members, String email) {
        Iterator<GroupMember> iterator = members.iterator();
        while (iterator.hasNext()) {
            GroupMember member = iterator.next();
            // Matches ignore case and remove every duplicate entry. Members with a null address
            // are kept.
            if (member.getEmail() != null && member.getEmail().equalsIgnoreCase(email)) {
                iterator.remove();
            }
        }
        return members;
    }
}
