/*
 * Shows a notification text. For a recalled message that is under five minutes old and has stored
 * recall content, it also shows a re-edit link that posts that content on RxBus as a ReEditEvent.
 * An Rx timer hides the link when the five minutes run out. The subscription is disposed on every
 * rebind and on detach, so an earlier bind's timer cannot hide the link later.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.event.ReEditEvent;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.framework.rxbus.RxBus;
import cn.lormerel.ares.framework.util.RxUtils;
import cn.lormerel.ares.framework.util.StringUtils;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class ChatRowNotification extends BaseChatRow {

    private TextView mTextViewNotification;
    private TextView mReEditTv;

    /**
     * 300000 ms, the recall window measured from the message time.
     */
    private final long FIVE_MINUTES = 5*60*1000;

    public ChatRowNotification(Context context, int mViewType, ChatAccount mAccount, ChatMessage message, int position, ChattingViewAdapter adapter) {
        super(context, mViewType, mAccount, message, position, adapter);
    }

    @Override
    protected void onInflatView(int mViewType) {
        inflater.inflate(R.layout.item_chat_row_notification_message, this);
    }

    @Override
    protected void onFindViewById() {
        mTextViewNotification = (TextView) findViewById(R.id.textView_group_notification);
        mReEditTv = findViewById(R.id.re_edit_tv);
    }

    @Override
    protected void onUpdateView() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onBubbleClick() {

    }

    @Override
    protected void onBindView() {
        String content = message.getMessageContent();

        // && binds tighter than ||, so the fallback text is used for an UNKNOWN or HELLO message
        // with empty content, for view type 0, or for null content of any message type.
        if (((message.getMessageType() == ChatMessageTypeEnum.UNKNOWN) || (message.getMessageType() == ChatMessageTypeEnum.HELLO)) && StringUtils.isEmpty(content) || (mViewType == 0) || content == null) {
            content = context.getString(R.string.unknown_msg_type);
        }

        mTextViewNotification.setText(content);

        // Cancel any timer left by a previous bind before a new one can start.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }

        long timeDiff = System.currentTimeMillis() - message.getTime();
        boolean isCanRepeal = message.getRecall() && !TextUtils.isEmpty(message.getRepealContent()) && isCanRepeal(timeDiff);
        // Example: a message 120000 ms old gets a timer of 300000 - 120000 = 180000 ms, after
        // which the link is hidden.
        if (isCanRepeal) {
            mReEditTv.setVisibility(VISIBLE);
            mReEditTv.setOnClickListener(v-> {
                RxBus.getInstance().post(new ReEditEvent(message.getRepealContent()));
            });

            // Hide the re-edit option once the recall window has passed
            disposable = Observable.timer(FIVE_MINUTES - timeDiff, TimeUnit.MILLISECONDS).compose(RxUtils.observableToMain())
                    .subscribe(tick-> {
                        mReEditTv.setVisibility(GONE);
                        if (disposable != null && !disposable.isDisposed()) {
                            disposable.dispose();
                        }
                    });

        } else {
            mReEditTv.setVisibility(GONE);
        }
    }

    /**
     * Shared by onBindView, the timer callback and onDetachedFromWindow.
     */
    Disposable disposable;
    private boolean isCanRepeal(long time) {
        // Both bounds are strict: a difference of 0, a negative difference from a future message
        // time, or exactly five minutes all fall outside the window.
        return time > 0 && time < FIVE_MINUTES;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a pending timer so it no longer touches the view after the row leaves the window.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        super.onDetachedFromWindow();
    }
}
