/*
 * Shows the messages bundled inside one merged chat message as a read-only chat list. start puts
 * the message into the intent as an extra, and initView reads it back, finishing early when it is
 * missing. initView then builds a group-mode adapter that shows avatars and nicknames. initData
 * asks ChatController for the history by the message's history id. The callback marks every
 * message as received, fills in missing nicknames from contacts, sorts by time ascending and hands
 * the list to the adapter on the UI thread.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;

import java.util.ArrayList;
import java.util.Collections;

public class MergeMsgPreviewActivity extends BaseActivity {
    /**
     * Read once at construction; used both by the adapter and for the contact lookups in the
     * history callback.
     */
    ChatAccount mAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
    private static final String EXTRA_MESSAGE_KEY = "extra_message_key";
    ChatMessage mMessage;
    ChattingViewAdapter mAdapter;
    /**
     * The message is read back with getSerializable, so it travels as a Serializable extra.
     */
    public static void start(Context context, ChatMessage message) {
        Intent starter = new Intent(context, MergeMsgPreviewActivity.class);
        starter.putExtra(EXTRA_MESSAGE_KEY, message);
        context.startActivity(starter);

    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_merge_msg_preview;
    }

    @Override
    public void initView() {

        mMessage = (ChatMessage) getIntent().getExtras().getSerializable(EXTRA_MESSAGE_KEY);

        if(mMessage == null){
            // Returning right after finish skips building the title and list views.
            finish();
            return;
        }

        TextView titleTv = (TextView) findViewById(R.id.back_tv);
        titleTv.setOnClickListener(v->{
            finish();
        });

        // A chat key containing "@" is titled as a private chat; any other key is titled as a
        // group chat.
        if( mMessage.getChatKey().contains("@") ){
            titleTv.setText("私聊");
        }else{
            titleTv.setText("群聊");
        }

        ListView listView = (ListView) findViewById(R.id.list_view);
        // Group mode is used whatever the source chat was, and the three flags below turn on
        // avatars and both sides' nicknames for every row.
        mAdapter = new ChattingViewAdapter(MergeMsgPreviewActivity.this, mAccount,
                ChatTypeEnum.CHAT_GROUP);

        mAdapter.setShowAvatar(true);
        mAdapter.setShowOtherNick(true);
        mAdapter.setShowMyNick(true);
        listView.setAdapter(mAdapter);

    }

    @Override
    public void initData() {
        getChatHistory();
    }

    @Override
    public void setListener() {
        setListItemClickListener();
    }

    private ChatControllerCallBack mCallback = new ChatControllerCallBack() {

        @Override
        public void onGetChatHistorySuccess(ArrayList<ChatMessage> chatMessages) {

            for(ChatMessage chatMessage : chatMessages){
                // Every message is forced to RECEIVE, so all bubbles, including the user's own,
                // are laid out as incoming.
                chatMessage.setDirect(ChatDirectEnum.RECEIVE);
                // Only blank nicknames are filled, using the sender's contact entry under the
                // default account's email.
                if( TextUtils.isEmpty(chatMessage.getNickName()) ) {

                    BaseContact contact = BaseContactManager.getInstance().getContact( chatMessage.getSender(), mAccount.getEmail() );

                    String name = ChatHelper.getUserNickName(chatMessage.getSender(),contact);

                    chatMessage.setNickName( name );
                }
            }

            sortListByTimeAsc(chatMessages);
            // The list is sorted before the adapter update is posted, because the callback may
            // arrive off the main thread.
            runOnUiThread(() -> mAdapter.setChatMessages(chatMessages));
        }

        @Override
        public void onGetChatHistoryFail() {
            runOnUiThread(()-> ToastUtil.showToast(MergeMsgPreviewActivity.this,"获取消息历史失败"));
        }
    };

    private void getChatHistory() {
        ChatController chatController = ChatController.getInstance(this);
        chatController.getChatHistory(MergeMsgPreviewActivity.this,mMessage.getHistoryId(), mCallback);
    }

    /**
     * 响应列表项的按钮点击事件
     */
    protected void setListItemClickListener() {
        // Every handler is empty and the bubble click returns false, so taps, long presses, avatar
        // clicks and resend do nothing in this preview.
        mAdapter.setItemClickListener(new ChattingView.ChatViewListItemClickListener() {
            @Override
            public void onBubbleLongClick(ChatMessage message) {

            }

            @Override
            public boolean onBubbleClick(ChatMessage message) {

                return false;
            }

            @Override
            public void onUserAvatarClick(String contact) {

            }

            @Override
            public void onUserAvatarLongClick(String contact, String nick_name) {

            }

            @Override
            public void onResendClick(ChatMessage message) {

            }
        });
    }


    static void sortListByTimeAsc(ArrayList<ChatMessage> chatMessages){
        // Sorts in place by time, oldest first: times 300, 100, 200 become 100, 200, 300. Equal
        // times, or an exception from getTime, compare as 0, and Collections.sort keeps such pairs
        // in their original order.
        Collections.sort(chatMessages, (msg1, msg2) -> {
            int result = 0;
            try {
                if(msg1.getTime() > msg2.getTime()) {
                    result = 1;
                }else if(msg1.getTime() < msg2.getTime()){
                    result = -1;
                }
            } catch (Exception e) {
               e.printStackTrace();
            }
            return result;
        });
    }
}
