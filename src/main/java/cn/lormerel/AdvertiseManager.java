/*
 * Keeps the app's ad conversation and ad tab in line with a server setting.
 * updateAdvertiseConversationState fetches the setting and stores the conversation category, URL
 * and open flag and the tab URL and open flag on the Account. It then opens, revives or marks
 * deleted the local conversation whose peer id comes from a string resource, and posts EventBus
 * notices. shareArticle asks the server for a share id and hands a tagged URL to the share helper.
 */
package cn.lormerel;

import android.app.Activity;
import android.content.Context;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.framework.model.event.NotificationMayRefreshAdvertiseTab;
import cn.lormerel.ares.framework.model.event.NotificationUpdateAdTabVisible;
import cn.lormerel.http.Protocol;
import cn.lormerel.model.event.NoticeAccountChange;

import com.tencent.mars.xlog.Log;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class AdvertiseManager {

    private Context mContext;
    private static AdvertiseManager sInstance;
    private ChatController chatController;

    /**
     * Synchronized so two threads cannot both see null and build two instances; the context from
     * the first call is kept and later contexts are ignored.
     */
    public static synchronized AdvertiseManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AdvertiseManager(context);
        }
        return sInstance;
    }

    private AdvertiseManager(Context appContext) {
        mContext = appContext;
        chatController = ChatController.getInstance(mContext);
    }

    /**
     * Every method here finds the ad conversation by this one resource-defined peer id.
     */
    private String getAdvertisePeerId() {
        return mContext.getString(R.string.chat_list_peer_id_advertise);
    }

    /**
     * The account argument is unused; only an account-change notice is posted on the default
     * EventBus.
     */
    public void switchAccount(Account account) {
        EventBus.getDefault().post(new NoticeAccountChange());
    }

    private void closeLocalAdConversation(Account account) throws Exception {
        String advertisePeerId = getAdvertisePeerId();
        ChatAccount chatAccount = new ChatAccount(mContext, account);
        // The row is kept and only its delete state set to 1, so openLocalAdConversation can find
        // and revive it later.
        ChatController.getInstance(mContext).updateConversationDeleteState(chatAccount, advertisePeerId, 1);
    }

    private Conversation createNewAdConversation(String title) {
        String advertisePeerId = getAdvertisePeerId();
        Conversation newConversationBean = ChatHelper.creataConversationBean(advertisePeerId);
        newConversationBean.setChatType(ChatTypeEnum.ADVERTISE);
        newConversationBean.setLastMsgContent(title);
        newConversationBean.setLastMsgType(ChatMessageTypeEnum.TEXT);
        newConversationBean.setLastMsgSendTime(System.currentTimeMillis());
        newConversationBean.setDeleteState(ChatStateEnum.NORMAL);
        newConversationBean.setSendState(ChatSendStatusEnum.SUCCESS);
        newConversationBean.setLastMsgSenderName(null);
        // A new ad conversation starts with one unread item, state SUCCESS and no sender name.
        newConversationBean.setUnreadCount(1);
        return newConversationBean;
    }

    private void openLocalAdConversation(Account account, String adTitle) throws Exception {
        String advertisePeerId = getAdvertisePeerId();

        ChatAccount chatAccount = new ChatAccount(mContext, account);

        ChatLocalStore chatLocalStore = ChatLocalStore.getInstance(chatAccount, mContext);
        // An existing row, even one marked deleted, is reused rather than creating a second
        // conversation for the same peer id.
        Conversation adConversation = chatLocalStore.getChatConversationByPeerId(advertisePeerId);
        if (adConversation == null) {
            adConversation = createNewAdConversation(adTitle);
            chatLocalStore.saveOrUpdateChatConversation(adConversation);
        } else {
            // Reviving resets the delete state, stamps the current time, replaces the last message
            // with the new title and sets unread back to 1 whatever it was.
            adConversation.setDeleteState(ChatStateEnum.NORMAL);
            adConversation.setLastMsgSendTime(System.currentTimeMillis());
            adConversation.setLastMsgType(ChatMessageTypeEnum.TEXT);
            adConversation.setLastMsgContent(adTitle);
            adConversation.setUnreadCount(1);
            chatLocalStore.saveOrUpdateChatConversation(adConversation);
        }
    }

    public void updateAdvertiseConversationState(Account account) {
        // Only the request call is made on this new thread; the callbacks below run on whatever
        // thread the HTTP callback library uses.
        new Thread() {
            @Override
            public void run() {
                Protocol.getInstance().advertiseSettingFetchConfig(new StringCallback() {
                    // A failed request is dropped and leaves the account settings as they were.
                    @Override
                    public void onError(Call call, Exception e, int id) {
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        try {
                            JSONObject resp = new JSONObject(response);
                            int result = resp.optInt("result");
                            // Only result 1 is acted on; any other value, or a missing key (optInt
                            // gives 0), changes nothing.
                            if (result == 1) {
                                // Without a data object dataJo is null, the next line throws, and
                                // the catch below only logs it, so no events are posted.
                                JSONObject dataJo = resp.optJSONObject("data");
                                JSONObject conversationJsonObject = dataJo.optJSONObject("conversation");
                                if (conversationJsonObject != null) {
                                    int category = conversationJsonObject.optInt("category");
                                    String url = conversationJsonObject.optString("url");

                                    // Open only when the value is the integer 1; 0 or a missing
                                    // key closes the conversation.
                                    boolean conversationOpen = conversationJsonObject.optInt("open") == 1;
                                    account.setAdConversationCategory(category);
                                    account.setAdConversationUrl(url);
                                    account.setAdConversationOpen(conversationOpen);
                                    if (conversationOpen) {
                                        openLocalAdConversation(account, conversationJsonObject.optString("title"));
                                    } else {
                                        closeLocalAdConversation(account);
                                    }

                                    // Local conversations are listed again after the row was
                                    // opened or closed.
                                    ChatAccount chatAccount = new ChatAccount(mContext, account);
                                    chatController.listLocalConversation(chatAccount);
                                }

                                JSONObject tabJsonObject = dataJo.optJSONObject("tab");
                                if (tabJsonObject != null) {
                                    String url = tabJsonObject.optString("url");
                                    // A tab object without an open key counts as visible.
                                    boolean open = tabJsonObject.optBoolean("open", true);
                                    account.setServerConfigAmbTabOpen(open);

                                    // An empty URL keeps the stored tab URL; otherwise the email
                                    // is added as a fragment, so base URL u becomes u#email=
                                    // followed by the account email.
                                    if (StringUtils.isNotEmpty(url)) {
                                        url = url + "#email=" + account.getEmail();
                                        account.setAdvertiseTabUrl(url);
                                    }
                                }

                                // Both notices are posted whenever result is 1, even if neither a
                                // conversation nor a tab object came back.
                                EventBus.getDefault().post(new NotificationUpdateAdTabVisible());
                                EventBus.getDefault().post(new NotificationMayRefreshAdvertiseTab());
                            }
                        } catch (Exception e) {
                            Log.d("xxx", "" + e);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Account email and article id go to the server; the url captured here is only used to build
     * the shared link.
     */
    public void shareArticle(Activity activity, Account account, final String url, int articleId) {
        Protocol.getInstance().advertiseArticleShare(articleId, account.getEmail(), new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                android.util.Log.d("xxx", "" + e);
            }

            @Override
            public void onResponse(String response, int id) {
                try {
                    JSONObject resp = new JSONObject(response);
                    int result = resp.optInt("result");
                    if (result == 1) {
                        // getString throws if id is missing, and the empty catch swallows it, so
                        // nothing is shared.
                        String shareId = resp.getString("id");
                        // The server id becomes a fragment: id 42 turns url into url#share=42.
                        String shareUrl = url + "#share=" + shareId;

                        // A fixed Chinese title and body recommend the article along with the
                        // link.
                        ChatHelper.handleShare(activity,
                                "在邮洽中看到一篇好文章，分享给您",
                                "在邮洽中看到一篇好文章，分享给您。希望您也能从中收益。", shareUrl);
                    }
                } catch (Exception e) {
                }
            }
        });

    }

}
