/*
 * Searches the messages of one conversation as the user types. Each text change sends the trimmed
 * text to the shared ChatController. The results come back through a registered callback, which
 * shows either the result list or a no-result label. The conversation uid arrives as an intent
 * extra set by actionChattingMessageSearchActivity, and the callback is added in initData and
 * removed in onDestroy.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.adapter.ChattingMessageSearchAdapter;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.StringUtils;

import java.util.List;

public class ChattingMessageSearchActivity extends BaseActivity {

    private TextView mCancelTv;
    private EditText mSearchEt;
    private ListView mSearchResultListView;
    private TextView mNoResultTv;
    /**
     * Private, so within this class only actionChattingMessageSearchActivity puts this extra.
     */
    private static final String SEARCH_CONVERSATION_UID = "search_conversation_uid";

    private ChatAccount mChatAccount;
    private ChatController mChatController;
    private ChattingMessageSearchAdapter mAdapter;

    /**
     * Null if the activity was started without the extra.
     */
    private String conversationUid;


    public static void actionChattingMessageSearchActivity(Context context, String conversationUid) {
        Intent intent = new Intent(context, ChattingMessageSearchActivity.class);
        intent.putExtra(SEARCH_CONVERSATION_UID, conversationUid);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_chat_message_search;
    }

    @Override
    public void initView() {
        mCancelTv = (TextView) findViewById(R.id.cancel_tv);
        mSearchEt = (EditText) findViewById(R.id.edittext_cahtting_msg_search_input);
        mSearchResultListView = (ListView) findViewById(R.id.lv_chatting_msg_search_result);
        mNoResultTv = (TextView) findViewById(R.id.no_result);
    }

    @Override
    public void initData() {
        conversationUid = getIntent().getStringExtra(SEARCH_CONVERSATION_UID);
        // Searches use the default account as it stands at startup, and the callback matches
        // result uuids against it.
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mChatController = ChatController.getInstance(this);
        // Paired with removeCallback in onDestroy, so the controller does not keep calling into
        // this activity after it is destroyed.
        mChatController.addCallback(mChatControllerCallBack);

        mAdapter = new ChattingMessageSearchAdapter(mChatAccount, this);
        mSearchResultListView.setAdapter(mAdapter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        mChatController.removeCallback(mChatControllerCallBack);
    }

    @Override
    public void setListener() {
        mCancelTv.setOnClickListener(this);
        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a new search, including one that empties the field, which the
                // callback answers by hiding both views.
                onSearch(s.toString());
            }
        });
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.cancel_tv) {
            finish();
        }
    }

    private void onSearch(String keyWord) {
        // Only surrounding whitespace is removed, so a keyword of spaces alone becomes empty.
        mChatController.searchLocalChatMessage(mChatAccount, conversationUid, keyWord.trim());
    }

    private ChatControllerCallBack mChatControllerCallBack = new ChatControllerCallBack() {

        @Override
        public void searchLocalChatMessageFinish(ChatAccount chatAccount, List<ChatMessage> results, String keyWord) {
            // The controller is shared, so results for other accounts are ignored. The results come
            // on the controller's worker thread, so the views are changed on the UI thread.
            if(mChatAccount.getUuid().equals(chatAccount.getUuid())){
                runOnUiThread(() -> {
                // The keyword that comes back with the results sets the view state. For example,
                // typing "ab" and then clearing the field ends with a callback for "", which hides
                // both the list and the label.
                if(StringUtils.isEmpty(keyWord)) {
                    //如果关键字为空，清空
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoResultTv.setVisibility(View.GONE);
                }else if(results.size() > 0){
                    //如果有结果
                    mSearchResultListView.setVisibility(View.VISIBLE);
                    mNoResultTv.setVisibility(View.GONE);
                    // The adapter receives the keyword together with the results.
                    mAdapter.setSearchMessages(results , keyWord);
                } else{
                    //如果没有找到信息
                    mSearchResultListView.setVisibility(View.GONE);
                    mNoResultTv.setVisibility(View.VISIBLE);
                }
                });
            }
        }
    };
}
