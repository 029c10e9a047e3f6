/*
 * Applies chat controller events for one open conversation to the fragment's message list, title
 * bar and input bar. Most callbacks first check that the fragment is still added and, when the
 * event names an account, group or peer, that it matches mAccount and mReceiverId. View work is
 * then posted to the activity's UI thread with runOnUiThread. The fragment's fields (the adapter
 * behind mChattingView, mListView, isLoadMore, showedMsgCount, mNewMesssageList, mGroupName) serve
 * as state shared between these callbacks and the fragment itself.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.text.TextUtils;
import android.widget.Toast;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.util.StringUtils;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only a back-reference to the fragment, set once in the constructor; every callback reaches
 * the views, the adapter and mChatController through it.
 */
class ChattingListFragment$1 extends ChatControllerCallBack {
    final ChattingListFragment fragment;

    ChattingListFragment$1(ChattingListFragment chattingListFragment) {
        this.fragment = chattingListFragment;
    }

    @Override
    public void loadChatMessageListStart(boolean isShowProgress) {
        // The refresh spinner appears on a first load even when the caller passes false, because
        // the adapter is still empty; for example, size 0 with isShowProgress false still shows
        // it.
        if (this.fragment.mChattingView.getMessageAdapter().getChatMessageSize() == 0 || isShowProgress) {
            this.fragment.setSwipeRefresh(true);
        }
    }

    @Override
    public void loadChatMessageListSuccess(final List<ChatMessage> chatList, final boolean isMustCleanData, final boolean isShowNoMoreToast) {
        // Results that arrive after the fragment has been removed are dropped, so no view or
        // resource is touched while detached.
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ChattingViewAdapter mChattingViewAdapter = fragment.mChattingView.getMessageAdapter();
                    // Both values are read before setChatMessagesList replaces the data, so the
                    // at-bottom test compares against the old list; for example, old size 20 with
                    // last visible 19 means the bottom was on screen, so the new list scrolls to
                    // the bottom.
                    int oldListSize = mChattingViewAdapter.getChatMessageSize();
                    int lastVisiblePosition = fragment.mListView.getLastVisiblePosition();
                    if (chatList != null && chatList.size() > 0) {
                        mChattingViewAdapter.setChatMessagesList(chatList, isMustCleanData);
                        if (fragment.isLoadMore) {
                            // A load-more scrolls to the row just before the last showedMsgCount
                            // rows; for example, 50 rows with showedMsgCount 20 gives position 29.
                            // isLoadMore is then cleared, so the next result goes through the
                            // normal branches.
                            fragment.scrollToPosition((mChattingViewAdapter.getCount() - fragment.showedMsgCount) - 1);
                            fragment.isLoadMore = false;
                        } else if (lastVisiblePosition == oldListSize - 1) {
                            fragment.scrollToBottom();
                        } else {
                            // The user was not at the bottom, so the list is only redrawn and the
                            // scroll position is left alone.
                            mChattingViewAdapter.notifyDataSetChanged();
                        }
                    } else if (fragment.isLoadMore && isShowNoMoreToast) {
                        Toast.makeText(((ChattingListFragment) fragment).mActivity, fragment.getResources().getString(R.string.no_more_messages), 0).show();
                    }
                    // Reached on every path inside run, so the spinner is hidden whether or not
                    // any messages came back.
                    fragment.setSwipeRefresh(false);
                    // Queued forwards are sent only after a load has finished. isAlreadyFoword is
                    // cleared before the loop so that later loads do not send them again, although
                    // mChatForwardMessageList itself is not emptied.
                    if (fragment.mChatForwardMessageList != null && !fragment.mChatForwardMessageList.isEmpty() && fragment.isAlreadyFoword) {
                        fragment.isAlreadyFoword = false;
                        for (ChatMessage chatMessage : fragment.mChatForwardMessageList) {
                            fragment.forwardMessage(chatMessage);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void loadChatMessageListFailed() {
        // Unlike the other callbacks, this one neither checks isAdded nor posts to the UI thread.
        this.fragment.setSwipeRefresh(false);
    }

    @Override
    public void sendMessageTimeSuccess(final String msgUid, final long time) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Only the timestamp of the row with this msgUid changes; its send status is
                    // left as it was.
                    fragment.mChattingView.getMessageAdapter().updateMessageTime(msgUid, time);
                }
            });
        }
    }

    @Override
    public void sendMessageSuccess(final String msgUid) {
        // The local conversation list is reloaded before the isAdded check, so the conversation
        // summary refreshes even when this screen is gone.
        this.fragment.mChatController.listLocalConversation(this.fragment.mAccount);
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().updateMessage(msgUid, ChatSendStatusEnum.SUCCESS);
                    // updateMessage is followed by an explicit redraw so the new status icon shows
                    // at once.
                    fragment.mChattingView.getMessageAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void sendMessageFail(final String msgUid) {
        // Same order as the success path: reload the conversation list first, then mark the row
        // FAIL if the fragment is still added.
        this.fragment.mChatController.listLocalConversation(this.fragment.mAccount);
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().updateMessage(msgUid, ChatSendStatusEnum.FAIL);
                    fragment.mChattingView.getMessageAdapter().notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void sendMessageFail(final ChatMessage chatMessage) {
        // This overload takes the whole message; it does not call notifyDataSetChanged the way the
        // msgUid overload does.
        this.fragment.mChatController.listLocalConversation(this.fragment.mAccount);
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().updateMessage(chatMessage, ChatSendStatusEnum.FAIL);
                    ChatAttachmentMsg chatAttachment = chatMessage.getAttachment();
                    // An attachment still in NO_UPLOAD state has its upload state reset for that
                    // msgId through setAttachmentDownloadOrUploadState(msgId, 0, true); a null
                    // msgId skips the reset.
                    if (chatAttachment != null && chatAttachment.getAttachmentState() == ChatAttachmentStateEnum.NO_UPLOAD && chatMessage.getMsgId() != null) {
                        fragment.setAttachmentDownloadOrUploadState(chatMessage.getMsgId(), 0, true);
                    }
                }
            });
        }
    }

    @Override
    public void loadAttachmentStart(final String msgUid, final ChatAttachmentMsg chatAttachment) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The start, success and failure attachment callbacks all run the same update;
                    // they differ only in the attachment object passed to updateMessage.
                    fragment.mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                }
            });
        }
    }

    @Override
    public void deleteGroupSuccess(String uuid, String groupUid) {
        // Acts only when the deleted group is the open conversation and the uuid is the current
        // account's.
        if (this.fragment.isAdded() && groupUid.equals(this.fragment.mReceiverId) && uuid.equals(this.fragment.mAccount.getUuid())) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The title keeps mGroupName but loses the setting text, and the keyboard bar
                    // is hidden, so no more input can be typed into the group.
                    fragment.setChatGroupTitle(fragment.mGroupName, null);
                    fragment.mChatInputMenuBar.setLayoutKeyboardBarVisibility(false);
                }
            });
        }
    }

    @Override
    public void loadAttachmentSuccess(final String msgUid, final ChatAttachmentMsg chatAttachment) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                }
            });
        }
    }

    @Override
    public void loadAttachmentFailed(final String msgUid, final ChatAttachmentMsg chatAttachment) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().updateMessage(msgUid, chatAttachment);
                }
            });
        }
    }

    @Override
    public void chatMessageArrived(ChatAccount account, final ChatMessage chatMessage) {
        // Messages for other conversations, or for another account matched by email, are ignored.
        if (this.fragment.isAdded() && chatMessage.getConversationId().equals(this.fragment.mReceiverId) && account.getEmail().equals(this.fragment.mAccount.getEmail())) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The test runs before the message is added. A last visible row short of the
                    // final message means the user has scrolled up, so the message is added
                    // without scrolling and the new-message banner is shown instead.
                    int lastVisiblePosition = fragment.mListView.getLastVisiblePosition();
                    ChattingViewAdapter mChattingViewAdapter = fragment.mChattingView.getMessageAdapter();
                    if (lastVisiblePosition != mChattingViewAdapter.getChatMessageSize() - 1) {
                        // A recalled message of type REPEAL goes through setRecallChatMessages;
                        // every other message is appended with setChatMessages.
                        if (chatMessage.getRecall() && chatMessage.getMessageType() == ChatMessageTypeEnum.REPEAL) {
                            mChattingViewAdapter.setRecallChatMessages(chatMessage);
                        } else {
                            mChattingViewAdapter.setChatMessages(chatMessage);
                        }
                        // mNewMesssageList collects the messages that arrived while the user was
                        // scrolled up, and its size feeds the count badge below.
                        fragment.mNewMesssageList.add(chatMessage);
                        fragment.mLayoutNewMessage.setVisibility(0);
                        String content = chatMessage.getMessageContent();
                        // Builds the banner preview: image, voice, file, location and notice
                        // messages show a localized label, JITTER also shakes the window, and any
                        // type not listed keeps getMessageContent.
                        switch (chatMessage.getMessageType()) {
                            case IMAGE:
                                content = ((ChattingListFragment) fragment).mActivity.getString(R.string.msg_img);
                                break;
                            case SOUND:
                                content = ((ChattingListFragment) fragment).mActivity.getString(R.string.msg_voice);
                                break;
                            case FILE:
                                content = ((ChattingListFragment) fragment).mActivity.getString(R.string.msg_att);
                                break;
                            case LOCATION:
                                content = ((ChattingListFragment) fragment).mActivity.getString(R.string.msg_location);
                                break;
                            case JITTER:
                                fragment.shakeWindow();
                                content = chatMessage.getMessageContent();
                                break;
                            case REPEAL:
                            case TIPS:
                                content = chatMessage.getMessageContent();
                                break;
                            case NOTICE:
                                content = ((ChattingListFragment) fragment).mActivity.getString(R.string.msg_notice);
                                break;
                        }
                        // Tips, repeal and jitter previews show the content alone; every other
                        // type is prefixed with the sender's nickname and a separator.
                        if (chatMessage.getMessageType() == ChatMessageTypeEnum.TIPS || chatMessage.getMessageType() == ChatMessageTypeEnum.REPEAL || chatMessage.getMessageType() == ChatMessageTypeEnum.JITTER) {
                            fragment.mNewMessageContent.setText(content);
                        } else {
                            fragment.mNewMessageContent.setText(chatMessage.getNickName() + "\uff1a" + content);
                        }
                        int count = fragment.mNewMesssageList.size();
                        // The count appears only when more than one message is pending; for
                        // example, 1 shows an empty badge and 3 shows "3".
                        if (count > 1) {
                            fragment.mNewMessageCount.setText("" + count);
                        } else {
                            fragment.mNewMessageCount.setText("");
                        }
                    } else {
                        // At the bottom, the message is added and the list scrolls down; JITTER
                        // shakes the window only when the message is not a recall.
                        if (chatMessage.getRecall() && chatMessage.getMessageType() == ChatMessageTypeEnum.REPEAL) {
                            mChattingViewAdapter.setRecallChatMessages(chatMessage);
                        } else {
                            mChattingViewAdapter.setChatMessages(chatMessage);
                            switch (chatMessage.getMessageType()) {
                                case JITTER:
                                    fragment.shakeWindow();
                                    break;
                                default:
                                    break;
                            }
                        }
                        fragment.scrollToBottom();
                    }
                }
            });
        }
    }

    @Override
    public void deleteChatMessageByMsgIdSuccess(final String msgId) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ChattingViewAdapter mChattingViewAdapter = fragment.mChattingView.getMessageAdapter();
                    // After the row is removed, the conversation summary is rebuilt from the
                    // adapter's new last message together with its send state; if the list is now
                    // empty, null is passed instead.
                    mChattingViewAdapter.deleteChatMessages(msgId);
                    if (mChattingViewAdapter.getChatMessageSize() > 0) {
                        ChatMessage lastChatMessage = mChattingViewAdapter.getLastMessage();
                        Conversation conversation = ChatHelper.createLastMessage(lastChatMessage);
                        conversation.setSendState(lastChatMessage.getMessageState());
                        fragment.mChatController.updateConversationLastMessage(fragment.mAccount, conversation);
                    } else {
                        fragment.mChatController.updateConversationLastMessage(fragment.mAccount, null);
                    }
                    mChattingViewAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void deleteChatMessageByMsgIdFailed() {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.showToast(((ChattingListFragment) fragment).mActivity, fragment.getString(R.string.delete_failed));
                }
            });
        }
    }

    @Override
    public void getReceiverNameSuccess(String receiverId, final String userNickname, final boolean isGroupDelete, final ChatTypeEnum chatType) {
        // Names for any receiver other than the open one are ignored; TextUtils.equals also
        // accepts null ids.
        if (TextUtils.equals(receiverId, this.fragment.mReceiverId) && this.fragment.isAdded() && ((ChattingListFragment) this.fragment).mActivity != null) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if (chatType == ChatTypeEnum.CHAT_SINGLE) {
                        // Accounts whose email ends with this suffix get a title without the
                        // setting text and return early, which also skips setVoicePlayModle below.
                        if (fragment.mAccount.getEmail().endsWith("@anon.messenger.example")) {
                            fragment.setChatSingleTitle(userNickname, fragment.mReceiverId, null);
                            return;
                        } else if (fragment.mAccount.getEmail().equals(fragment.mReceiverId)) {
                            fragment.setChatSingleTitle(((ChattingListFragment) fragment).mActivity.getString(R.string.chat_msg_transfer_assistant), fragment.mReceiverId, ((ChattingListFragment) fragment).mActivity.getString(R.string.setting));
                        } else {
                            fragment.setChatSingleTitle(userNickname, fragment.mReceiverId, ((ChattingListFragment) fragment).mActivity.getString(R.string.setting));
                        }
                    } else if (chatType == ChatTypeEnum.CHAT_GROUP) {
                        // mGroupName is stored so that deleteGroupSuccess can redraw the title
                        // later without another lookup.
                        fragment.mGroupName = userNickname;
                        fragment.setChatGroupTitle(userNickname, ((ChattingListFragment) fragment).mActivity.getString(R.string.setting));
                        // For a deleted group, the title is redrawn without the setting text, the
                        // input bar is hidden and pull-to-refresh is disabled.
                        if (isGroupDelete) {
                            fragment.setChatGroupTitle(userNickname, null);
                            fragment.mChatInputMenuBar.setLayoutKeyboardBarVisibility(false);
                            fragment.swipeRefreshLayout.setEnabled(false);
                        }
                    }
                    // The voice playback mode follows the account's speakerphone preference each
                    // time the receiver name is loaded.
                    fragment.setVoicePlayModle(fragment.mAccount.isSoundPlayWithSpeakerphoneOn());
                }
            });
        }
    }

    @Override
    public void deleteOrLeaveGroupSuccess(ChatAccount account, GroupCmdEnum msgType) {
        // Only the account uuid is matched here, with no isAdded or group id check, so a delete or
        // leave for this account shows a toast and closes the activity; other msgType values do
        // nothing.
        if (this.fragment.mAccount.getUuid().equals(account.getUuid())) {
            if (msgType == GroupCmdEnum.CMD_DELETE_GROUP) {
                ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.showToast(((ChattingListFragment) fragment).mActivity, fragment.getString(R.string.delete_group_success));
                        ((ChattingListFragment) fragment).mActivity.finish();
                    }
                });
            } else if (msgType == GroupCmdEnum.CMD_LEAVE_GROUP) {
                ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        ToastUtil.showToast(((ChattingListFragment) fragment).mActivity, fragment.getString(R.string.leave_group_success));
                        ((ChattingListFragment) fragment).mActivity.finish();
                    }
                });
            }
        }
    }

    @Override
    public void kickedOutMemberSuccess(ChatAccount account, Group group) {
        // A kick-out is handled as a group deletion, so the same group, account and isAdded
        // filters apply.
        deleteGroupSuccess(account.getUuid(), group.getGid());
    }

    @Override
    public void joinGroupSuccess(ChatAccount account, final Group group) {
        // Joining the open group brings back the title with the setting text and shows the input
        // bar again.
        if (this.fragment.isAdded() && group.getGid().equals(this.fragment.mReceiverId) && account.getUuid().equals(this.fragment.mAccount.getUuid())) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.setChatGroupTitle(group.getName(), fragment.getString(R.string.setting));
                    fragment.mChatInputMenuBar.setLayoutKeyboardBarVisibility(true);
                }
            });
        }
    }

    @Override
    public void cleanAllChatMessageSuccess(ChatAccount account, String peerId) {
        // No isAdded check here; the list is emptied by passing a new empty list to
        // setChatMessages.
        if (account.getUuid().equals(this.fragment.mAccount.getUuid()) && peerId.equals(this.fragment.mReceiverId)) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.mChattingView.getMessageAdapter().setChatMessages(new ArrayList());
                }
            });
        }
    }

    @Override
    public void changeGroupNameSuccess(ChatAccount account, String groupID, final String newGroupName) {
        // A rename to an empty name is ignored, so the current title stays.
        if (this.fragment.isAdded() && groupID.equals(this.fragment.mReceiverId) && account.getEmail().equals(this.fragment.mAccount.getEmail()) && !StringUtils.isEmpty(newGroupName)) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.setChatGroupTitle(newGroupName, fragment.getString(R.string.setting));
                }
            });
        }
    }

    @Override
    public void addGroupMemberSuccess(ChatAccount account, Group group) {
        if (this.fragment.isAdded() && group.getGid().equals(this.fragment.mReceiverId) && account.getEmail().equals(this.fragment.mAccount.getEmail())) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {

                }
            });
        }
    }

    @Override
    public void repealChatMessageSuccess(ChatAccount account, String msgId) {
        // After a successful recall, a repeal message built from the receiver id, the account
        // email and msgId is sent into the conversation; no isAdded check is made.
        fragment.sendMessage(ChatHelper.createRepealMessage(fragment.mReceiverId, fragment.mAccount.getEmail(), msgId));
    }

    @Override
    public void repealChatMessageFailed(ChatAccount account) {
        if (this.fragment.isAdded()) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    ToastUtil.showToast(((ChattingListFragment) fragment).mActivity, fragment.getString(R.string.recall_failed));
                }
            });
        }
    }

    @Override
    public void onGroupBanInfoUpdate(ChatAccount account, final Group group) {
        if (this.fragment.isAdded() && group.getGid().equals(this.fragment.mReceiverId) && account.getEmail().equals(this.fragment.mAccount.getEmail())) {
            ((ChattingListFragment) this.fragment).mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // The ban flag is stored from the group first, and the views are then
                    // refreshed for the changed flag.
                    fragment.updateBanFlag(group);
                    fragment.updateViewOnBanFlagChanged();
                }
            });
        }
    }

    @Override
    public void onNotifyAdapter() {
        // Not posted through runOnUiThread, unlike the other callbacks, so this must be called on
        // the UI thread.
        this.fragment.mChattingView.getMessageAdapter().notifyDataSetChanged();
    }

    @Override
    public void onCreateMergeMessageSuccess(ChatMessage chatMessage) {
        // Records the analytics event, hands the merged message to ChatManager for forwarding,
        // then closes the chat activity.
        MobclickAgent.onEvent(((ChattingListFragment) this.fragment).mActivity, "message_merge_forward");
        ChatManager.getInstance().forwardMessage(chatMessage);
        ((ChattingListFragment) this.fragment).mActivity.finish();
    }
}
