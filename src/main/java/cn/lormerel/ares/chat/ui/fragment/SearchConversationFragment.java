/*
 * Searches the current account's conversations and lists the matches, with a long-press menu to
 * stick, unstick or delete one. initData registers a shared controller callback and requests the
 * local conversation list. When that list arrives for the default account it is cached, and later
 * keyword searches filter the cache in memory. Until then, searches go to the controller and come
 * back through searchConversationSuccess. Menu actions call the controller with their own
 * callbacks, which change the UI on the main thread only for the current account while the
 * fragment is still added.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.view.View;
import android.view.ViewGroup;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.activity.SearchConversationActivity;
import cn.lormerel.ares.chat.ui.base.BaseConversationFragment;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.recycleview.OnItemClickListener;

import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SearchConversationFragment extends BaseConversationFragment {
    /**
     * Set by the cast in initView; it supplies the current keyword when a delete re-runs the
     * search.
     */
    SearchConversationActivity mSearchConversationActivity;
    /**
     * Null until initData, then empty until listLocalConversationSuccess replaces it; deletes
     * remove entries here so later filtering doesn't bring them back.
     */
    List<Conversation> mLocalConversationList = null;
    /**
     * Added in initData and removed in onDestroyView; both handlers post their UI work through
     * runOnUiThread.
     */
    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {
        @Override
        public void listLocalConversationSuccess(ChatAccount account, final List<Conversation> localConversationList) {
            // mAccount is reloaded as the default account, and a list for any other account is
            // ignored, leaving the cache unchanged.
            mAccount = ChatAccountManager.getInstance(mContext).getDefaultAccount();
            if (mAccount.getUuid().equals(account.getUuid())) {
                // Only the cache is replaced; the adapter's data is not set from this list, so the
                // notify just redraws what is already shown.
                mLocalConversationList = localConversationList;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        @Override
        public void searchConversationSuccess(ChatAccount account, final List<Conversation> chatList) {
            // Results that arrive after the fragment is detached are dropped, because getString
            // needs an attached fragment.
            if (isAdded()) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result is treated as a miss and shows the search_no_data
                        // text without touching the adapter's data.
                        if (null != chatList && chatList.size() > 0) {
                            // Uses the same loading-type values the local search uses for a hit
                            // (1) and a miss (8).
                            mLoadingLayout.setLoadingType(1);
                            mAdapter.setDatas(chatList);
                            mAdapter.notifyDataSetChanged();
                        } else {
                            mLoadingLayout.setLoadingType(8);
                            mLoadingLayout.setNoDataContent(getString(R.string.search_no_data));
                        }
                    }
                });

            }

        }
    };

    @Override
    public void initView(View v) {
        super.initView(v);
        // Starts in the state doSearchConversation also sets for an empty keyword, before any
        // search has run.
        mLoadingLayout.setLoadingType(7);
        pwdErrorLayoutShow(false);
        // Assumes the host is SearchConversationActivity; any other host would throw
        // ClassCastException here.
        this.mSearchConversationActivity = (SearchConversationActivity) this.mActivity;
    }

    @Override
    public void initData() {
        super.initData();
        // Starts empty so doSearchConversation can call size() safely before the local list
        // arrives; searches made in that window go to the controller.
        this.mLocalConversationList = new ArrayList<>();
        // Registering before the request means its reply reaches the callback even if it comes
        // back at once.
        this.mChatController.addCallback(mChatControllerCallBack);
        this.mChatController.listLocalConversation(mAccount);
        this.isSearchViewClick = true;
    }

    @Override
    public void setListener() {
        this.setOnItemClickListener();
        // Pull-to-refresh is off; the list changes only through searches and menu actions.
        this.mSwipeRefreshLayout.setEnabled(false);
    }

    private void setOnItemClickListener() {
        mAdapter.setOnItemClickListener(new OnItemClickListener<Conversation>() {
            @Override
            public void onItemClick(ViewGroup parent, View view, Conversation conversation, int position) {
                onListItemClick(conversation);
            }

            @Override
            public boolean onItemLongClick(ViewGroup parent, View view, final Conversation conversation, int position) {
                // An unsticked conversation offers stick and delete, a sticked invite offers only
                // delete, and any other sticked conversation offers unstick and delete.
                CharSequence[] mItems;
                if (!conversation.getSticked()) {
                    mItems = new CharSequence[]{
                            getString(R.string.dialog_label_sticked),
                            getString(R.string.dialog_label_delete)};
                } else {
                    if (conversation.getChatType() == ChatTypeEnum.CHAT_INVITE) {
                        mItems = new CharSequence[]{
                                getString(R.string.dialog_label_delete)};
                    } else {
                        mItems = new CharSequence[]{
                                getString(R.string.dialog_label_sticked_cancel),
                                getString(R.string.dialog_label_delete)};
                    }
                }
                DialogHelper.getInstance().showListMenuDialog(getActivity(), mItems, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The choice is matched by its label text, not its position, because the
                        // menu's length and order differ by case.
                        if (text.equals(getString(R.string.dialog_label_sticked))) {
                            MobclickAgent.onEvent(mContext, "conversation_stick");
                            // Sticking needs the network; offline, a toast is shown and nothing
                            // changes locally.
                            if (!NetUtil.isActive(getActivity())) {
                                ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                            } else {
                                // Passes 1 to stick. The local flag changes only after the
                                // controller reports success.
                                mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 1, new ChatControllerCallBack() {
                                    @Override
                                    public void setRemoteStickedStateSuccess(ChatAccount account) {
                                        // Replies for another account, or arriving after the
                                        // fragment is detached, leave the conversation as it was.
                                        if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    conversation.setSticked(true);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });

                                        }

                                    }

                                    @Override
                                    public void setRemoteStickedStateFailed(ChatAccount account) {
                                        if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });

                                        }

                                    }
                                });
                            }

                        } else if (text.equals(getString(R.string.dialog_label_sticked_cancel))) {
                            // Unsticking has the same network check as sticking.
                            if (!NetUtil.isActive(getActivity())) {
                                ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                            } else {
                                // Passes 0 to clear the sticked state; on success the flag is
                                // cleared and the list redrawn.
                                mChatController.setStickedState(mAccount, conversation.getChatType(), conversation.getPeerId(), 0, new ChatControllerCallBack() {
                                    @Override
                                    public void setRemoteStickedStateSuccess(ChatAccount account) {
                                        if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    conversation.setSticked(false);
                                                    mAdapter.notifyDataSetChanged();
                                                }
                                            });

                                        }

                                    }

                                    @Override
                                    public void setRemoteStickedStateFailed(ChatAccount account) {
                                        if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

                                                }
                                            });

                                        }

                                    }
                                });
                            }

                        } else if (text.equals(getString(R.string.dialog_label_delete))) {
                            MobclickAgent.onEvent(mContext, "conversation_delete");
                            // Special items are deleted through updateConversationDeleteState with
                            // no network check and leave the list at once. Other conversations
                            // wait for the remote delete to succeed.
                            if (ChatHelper.isSpecialItem(conversation.getChatType())) {
                                mChatController.updateConversationDeleteState(mAccount, conversation.getPeerId(), 1);
                                // Removing the item from both the cache and the adapter, then
                                // re-filtering with the activity's current keyword, keeps the
                                // shown results in step with the cache.
                                mLocalConversationList.remove(conversation);
                                mAdapter.removeItem(conversation);
                                searchConversation(mLocalConversationList, mSearchConversationActivity.getKeyword().toString());
                            } else {

                                // A remote delete needs the network; offline, only a toast is
                                // shown.
                                if (!NetUtil.isActive(getActivity())) {
                                    ToastUtil.showToast(getActivity(), getString(R.string.item_net_err_title));
                                } else {
                                    mChatController.setConversationDeleteState(mAccount, conversation.getChatType(), conversation.getPeerId(), 1, new ChatControllerCallBack() {
                                        @Override
                                        public void setRemoteDeleteStateSuccess(ChatAccount account) {

                                            if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Same removal and re-filter as the special-item
                                                        // branch, done on the main thread once the remote
                                                        // delete succeeds.
                                                        mLocalConversationList.remove(conversation);
                                                        mAdapter.removeItem(conversation);
                                                        searchConversation(mLocalConversationList, mSearchConversationActivity.getKeyword().toString());
                                                    }
                                                });

                                            }

                                        }

                                        @Override
                                        public void setRemoteDeleteStateFailed(ChatAccount account) {
                                            if (mAccount.getUuid().equals(account.getUuid()) && isAdded()) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A failed remote delete leaves the cache and the
                                                        // list untouched and only shows a toast.
                                                        ToastUtil.showToast(mActivity
                                                                , getString(R.string.delete_conversation_failed));
                                                    }
                                                });

                                            }
                                        }
                                    });
                                }

                            }
                        }
                    }
                });
                return true;
            }
        });


    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the shared callback so controller replies no longer reach this fragment after
        // its view is gone.
        this.mChatController.removeCallback(mChatControllerCallBack);
    }

    public void doSearchConversation(String keyword) {
        // An empty keyword resets the loading state but leaves the adapter's last results in
        // place.
        if (!StringUtils.isEmpty(keyword)) {
            // Filters in memory once local conversations are cached. Otherwise, including when the
            // account has none, the controller searches and the answer comes through
            // searchConversationSuccess.
            if (mLocalConversationList.size() > 0) {
                searchConversation(mLocalConversationList, keyword);
            } else {
                mChatController.searchConversation(mAccount, keyword);
            }


        } else {
            this.mLoadingLayout.setLoadingType(7);
        }
    }

    /**
     * Each cached conversation is matched by substring against the trimmed, lower-cased keyword;
     * e.g. " Ann " becomes "ann", which matches the nickname "Joanna". Single, invite and flyby
     * chats also check the peer id. The delete path can pass an empty keyword, which matches every
     * conversation with any non-null compared field.
     */
    final void searchConversation(List<Conversation> localConversationList, String keyWord) {
        // Set only on a miss, and then used to trigger the controller search.
        boolean result = false;
        List<Conversation> searchConversationResult = new ArrayList<>();
        for (Conversation conversation : localConversationList) {
            if (conversation.getChatType() == ChatTypeEnum.CHAT_SINGLE
                    || conversation.getChatType() == ChatTypeEnum.CHAT_INVITE
                    || conversation.getChatType() == ChatTypeEnum.CHAT_FLYBY) {
                // The peer id, nickname, last message content and sender name are all compared
                // case-insensitively.
                if ((conversation.getPeerId() != null && conversation.getPeerId().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getUserNickName() != null && conversation.getUserNickName().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgContent() != null && conversation.getLastMsgContent().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgSenderName() != null && conversation.getLastMsgSenderName().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))

                        ) {
                    searchConversationResult.add(conversation);
                }
            } else {
                // For other chat types the nickname and last-message fields are compared
                // case-insensitively, as above.
                if ((conversation.getUserNickName() != null
                        && conversation.getUserNickName().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgContent() != null
                        && conversation.getLastMsgContent().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))
                        || (conversation.getLastMsgSenderName() != null
                        && conversation.getLastMsgSenderName().toLowerCase(Locale.ENGLISH).contains(keyWord.trim().toLowerCase(Locale.ENGLISH)))

                        ) {
                    searchConversationResult.add(conversation);
                }
            }
        }
        // A hit replaces the adapter's data; on a miss the adapter's data is left as it was while
        // the no-data text is set.
        if (searchConversationResult.size() > 0) {
            this.mLoadingLayout.setLoadingType(1);
            this.mAdapter.setDatas(searchConversationResult);
            // The filtered adapter is set on the recycler view again before the redraw.
            this.mRecyclerView.setAdapter(this.mAdapter);
            this.mAdapter.notifyDataSetChanged();
        } else {
            this.mLoadingLayout.setLoadingType(8);
            this.mLoadingLayout.setNoDataContent(getString(R.string.search_no_data));
            result = true;
        }
        // nothing matched locally, ask the controller for a remote search
        if (result) {
            mChatController.searchConversation(mAccount, keyWord);
        }
    }


}
