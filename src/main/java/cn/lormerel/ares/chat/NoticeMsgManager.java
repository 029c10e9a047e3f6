/*
 * Keeps the single local notice conversation in step with notices from the server. Every method
 * here finds that conversation through one peer id read from a string resource. Incoming notices
 * create or bump the conversation and produce a notification descriptor. The list, read and
 * unread-count requests run through execute, inherited from BaseFrameworkController, and call the
 * server through Protocol. Their results go either to a callback or into the local store and
 * ChatController, and the local store changes only after the server reports success.
 */
package cn.lormerel.ares.chat;

import android.content.Context;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.api.HttpJsonParser;
import cn.lormerel.ares.chat.callback.NoticeMsgCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.http.Protocol;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Notice;
import cn.lormerel.ares.chat.model.NoticeMsg;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseFrameworkController;
import cn.lormerel.ares.framework.http.HttpHelper;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeMsgManager extends BaseFrameworkController {

    /**
     * Sent as the notice id to mark every notice read. readNotice also compares against it to
     * choose between clearing the whole conversation and reading one message.
     */
    private final String READ_ALL_NOTICE_ID = "*";
    private static NoticeMsgManager sInstance;

    public NoticeMsgManager() {
    }

    /**
     * The lazy creation is synchronized, so concurrent first calls share one instance. The
     * constructor is public, so other instances can still be created directly.
     */
    public static synchronized NoticeMsgManager getInstance() {
        if (null == sInstance) {
            sInstance = new NoticeMsgManager();
        }
        return sInstance;
    }

    /**
     * Looks up the notice conversation by peer id. If none exists, a new one is saved with one
     * unread. An existing one gets its delete state set to NORMAL, the subject as its last text
     * message, the current time, and its unread count raised by one (4 becomes 5). Exceptions are
     * printed and swallowed, and the method returns whatever result held at that point: null if
     * the store or the lookup failed.
     */
    public Conversation saveNoticeConversationToDB(Context context, ChatAccount account, String subject) {
        Conversation result = null;

        try {
            ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(account, context);
            String peerId = getNoticeMsgPeerId(context);
            result = chatLocalStore.getChatConversationByPeerId(peerId);
            if (result == null) {
                result = createNewAdConversation(context, subject);
                chatLocalStore.saveOrUpdateChatConversation(result);
            } else {
                result.setDeleteState(ChatStateEnum.NORMAL);
                result.setLastMsgSendTime(System.currentTimeMillis());
                result.setLastMsgType(ChatMessageTypeEnum.TEXT);
                result.setLastMsgContent(subject);
                result.setUnreadCount(result.getUnreadCount() + 1);
                chatLocalStore.saveOrUpdateChatConversation(result);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the first notice conversation: CHAT_NOTICE type, send state SUCCESS, no sender name,
     * and an unread count of 1 for the notice that triggered it.
     */
    private Conversation createNewAdConversation(Context context, String subject) {
        Conversation conversation = ChatHelper.creataConversationBean(getNoticeMsgPeerId(context));
        conversation.setChatType(ChatTypeEnum.CHAT_NOTICE);
        conversation.setLastMsgContent(subject);
        conversation.setLastMsgType(ChatMessageTypeEnum.TEXT);
        conversation.setLastMsgSendTime(System.currentTimeMillis());
        conversation.setDeleteState(ChatStateEnum.NORMAL);
        conversation.setSendState(ChatSendStatusEnum.SUCCESS);
        conversation.setLastMsgSenderName(null);
        conversation.setUnreadCount(1);
        return conversation;
    }

    /**
     * The one peer id that every method here uses to address the notice conversation, both in the
     * local store and in ChatController.
     */
    public String getNoticeMsgPeerId(Context context) {
        return context.getString(R.string.chat_list_peer_id_notice_msg);
    }

    /**
     * Returns null when the conversation, the message, its system message or its notice payload is
     * missing. The account is not checked and must be non-null.
     */
    public Notice createNotice(Context context, ChatAccount account, ChatMessage message, Conversation conversation) {
        Notice notice = null;
        if (conversation == null || message == null || message.getSystemMsg() == null || message.getSystemMsg().getNoticeMsg() == null) {
            return null;
        }

        NoticeMsg noticeMsg = message.getSystemMsg().getNoticeMsg();
        notice = new Notice();
        // The notify id is the account number plus 9003, so account 2 gets 9005, giving each
        // account its own id.
        notice.setNotifyId(account.getAccountNumber() + 9003);
        notice.setPeerId(noticeMsg.get_id());
        notice.setTitle(context.getString(R.string.chat_list_notice_message));
        notice.setTicker(noticeMsg.getSubject());
        notice.setMsgDescribe(noticeMsg.getSubject());
        notice.setSubText(account.getEmail());
        notice.setChatTypeEnum(conversation.getChatType());
        // The banner shows only when both the conversation's notification-bar alert and the
        // account's chat-notify setting are on. Sound likewise needs both the conversation's voice
        // alert and the global sound setting, while vibration and detail display follow only the
        // global preferences.
        notice.setShow(conversation.getNotificationBarAlert() && account.isChatNotify());
        notice.setSound(conversation.getVoiceAlert() && GlobalPreferences.isNotifySound());
        notice.setVibrate(GlobalPreferences.isNotifyVibrate());
        notice.setDetails(GlobalPreferences.isNotifyDetails());
        notice.setPushMessageType(message.getPushMessageType());
        notice.setAtNotify(message.atNotifyWith(account.getEmail()));
        return notice;
    }

    /**
     * Uses the default account's email, not a passed-in account, and passes skip to the request
     * unchanged. Exactly one of the callback's two methods runs for each response: success with
     * the parsed list, or failure on a network error, a non-success response or invalid JSON.
     */
    public void getNoticeList(Context context, int skip, NoticeMsgCallback callback) {
        execute(() -> {
            String email = AccountManager.getInstance(context).getDefaultAccount().getEmail();

            Protocol.getInstance(context).getNoticeList(email, skip, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                    callback.onGetNoticeListFail();
                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        JSONObject root = new JSONObject(response);
                        if (HttpHelper.responseSuccess(root)) {
                            List<NoticeMsg> list = HttpJsonParser.parseRemoteNoticeList(root);
                            callback.onGetNoticeListSuccess(list);
                        } else {
                            callback.onGetNoticeListFail();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        callback.onGetNoticeListFail();
                    }

                }
            });
        });

    }

    public void readAllNotice(Context context, ChatAccount account) {
        this.readNotice(context, account, READ_ALL_NOTICE_ID);
    }

    /**
     * Network errors are ignored and the local state is left as it was. The local read state
     * changes only after the server reports success, and any exception from that local step is
     * printed and swallowed.
     */
    public void readNotice(Context context, ChatAccount account, final String noticeId) {
        execute(() -> {
            String email = account.getEmail();
            Protocol.getInstance(context).readNotice(email, noticeId, new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {
                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        if (HttpHelper.responseSuccess(response)) {
                            // The all-notices id clears the whole notice conversation locally. Any
                            // other id goes through ChatController's single-message read path
                            // instead.
                            if (READ_ALL_NOTICE_ID.equals(noticeId)) {
                                ChatController.getInstance(context).setConversationAsRead(account, getNoticeMsgPeerId(context));
                            } else {
                                ChatController.getInstance(context).readConversationOneMessage(account, getNoticeMsgPeerId(context));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });

    }

    /**
     * Fetches the server's unread notice count for the default account and stores it locally.
     * Network errors and parse failures leave the local count unchanged.
     */
    public void unreadNoticeCount(Context context) {
        execute(() -> {
            Account account = AccountManager.getInstance(context).getDefaultAccount();
            Protocol.getInstance(context).unreadNotice(account.getEmail(), new StringCallback() {
                @Override
                public void onError(Call call, Exception e, int id) {

                }

                @Override
                public void onResponse(String response, int id) {
                    try {
                        JSONObject responseJSON = new JSONObject(response);
                        if (HttpHelper.responseSuccess(responseJSON)) {
                            // optInt returns 0 when "count" is missing or not numeric, so such a
                            // response sets the stored unread count to 0.
                            int unreadCount = responseJSON.optInt("count");
                            saveUnreadToDBAndUpdateDisplay(unreadCount, context, account);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        });

    }

    /**
     * Overwrites the notice conversation's unread count with the server value rather than adding
     * to it. The store is updated before the total is recomputed, so the total includes the new
     * count. A LormeRelException thrown here is caught by the caller's catch of Exception.
     */
    final void saveUnreadToDBAndUpdateDisplay(int unreadCount, Context context, final Account account) throws LormeRelException {

        ChatAccount chatAccount = new ChatAccount(context, account);
        ChatLocalStore.getInstance(chatAccount, context).updateConversationUnreadMsgCount(
                getNoticeMsgPeerId(context), unreadCount);
        ChatController.getInstance(context).getConversationTotalUnreadCount(new ChatAccount(context, account));

    }
}
