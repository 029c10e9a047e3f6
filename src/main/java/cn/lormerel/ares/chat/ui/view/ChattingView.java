/*
 * Hosts a chat message list: a RelativeLayout that inflates a layout holding a SwipeRefreshLayout
 * and a ListView, then binds a ChattingViewAdapter once an account and chat type are supplied.
 * Display options (avatar, nicknames, bubble backgrounds) are kept in fields, filled from XML
 * attributes or setters, and copied into the adapter only when init(account, type, provider) runs,
 * so they must be set before that call. getItem and setIsMultipleChoice use messageAdapter
 * directly and need init(account, ...) to have run first, while the listener and provider setters
 * do nothing when no adapter exists yet.
 */
package cn.lormerel.ares.chat.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.chatrow.CustomChatRowProvider;

public class ChattingView extends RelativeLayout {

    protected static final String TAG = "ChattingView";

    protected Context mContext;
    protected ListView mChatListView;
    protected ChattingViewAdapter messageAdapter;
    protected ChatAccount mAccount;
    protected ChatTypeEnum mChatType;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    protected boolean isShowAvatar;
    protected Drawable myBubbleBg;
    protected Drawable otherBuddleBg;
    protected boolean isShowMyNick;
    protected boolean isShowOtherNick;

    public ChattingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ChattingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are parsed before inflation so the flags are in place before any adapter is
        // built; of the three constructors only this one reads XML attributes, and the others
        // leave the flags false and the drawables null.
        parseStyle(context, attrs);
        init(context);
    }

    public ChattingView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;

        // Inflates with this as root, so the layout's children are attached directly to this view
        // and the findViewById lookups below search them.
        LayoutInflater.from(context).inflate(R.layout.layout_chating_list, this);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.chat_swipe_layout);
        mChatListView = (ListView) findViewById(R.id.chat_list);
    }

    /**
     * 对chatListView初始化，必须要传入account才可以使用
     *
     * @param account
     * @param type
     */
    public void init(ChatAccount account, ChatTypeEnum type,CustomChatRowProvider customChatRowProvider) {
        // Each call builds a fresh adapter and replaces any earlier one, so a click listener set
        // on the old adapter is not carried over; the flag values are copied here, and later
        // setShowMyNick or setShowOtherNick calls do not reach this adapter.
        this.mAccount = account;
        this.mChatType = type;

        messageAdapter = new ChattingViewAdapter(mContext, mAccount, type);
        messageAdapter.setShowAvatar(isShowAvatar);
        messageAdapter.setShowMyNick(isShowMyNick);
        messageAdapter.setShowOtherNick(isShowOtherNick);
        messageAdapter.setMyBubbleBg(myBubbleBg);
        messageAdapter.setOtherBuddleBg(otherBuddleBg);
        messageAdapter.setCustomChatRowProvider(customChatRowProvider);
        mChatListView.setAdapter(messageAdapter);
    }
    /**
     * 解析自定义属性
     *
     * @param context
     * @param attrs
     */
    protected void parseStyle(Context context, AttributeSet attrs) {
        // Missing booleans fall back to the defaults below (avatar shown, own nickname hidden,
        // other nickname shown); missing drawables come back null and are passed to the adapter as
        // null.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ChattingView);
        isShowAvatar = ta.getBoolean(R.styleable.ChattingView_msgListShowUserAvatar, true);
        myBubbleBg = ta.getDrawable(R.styleable.ChattingView_msgListMyBubbleBackground);
        otherBuddleBg = ta.getDrawable(R.styleable.ChattingView_msgListOtherBubbleBackground);
        isShowMyNick = ta.getBoolean(R.styleable.ChattingView_msgListShowMyNick, false);
        isShowOtherNick = ta.getBoolean(R.styleable.ChattingView_msgListShowOtherNick, true);
        // recycle hands the TypedArray back for reuse, so it must come after the last read.
        ta.recycle();
    }

    public ListView getListView() {
        return mChatListView;
    }

    public ChattingViewAdapter getMessageAdapter() {
        return messageAdapter;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return mSwipeRefreshLayout;
    }

    // ------非xml属性start------
    public ChatMessage getItem(int position) {
        // Only works after init(account, ...), since messageAdapter is created there and is null
        // before it.
        return messageAdapter.getItem(position);
    }

    public boolean isShowMyNick() {
        return isShowMyNick;
    }

    public void setShowMyNick(boolean showMyNick) {
        // Only stores the flag; it reaches the adapter on the next init(account, ...) call.
        isShowMyNick = showMyNick;
    }

    public boolean isShowOtherNick() {
        return isShowOtherNick;
    }

    public void setShowOtherNick(boolean showOtherNick) {
        isShowOtherNick = showOtherNick;
    }
    /**
     * 设置多选模式
     *
     * @param isMultipleChoice
     */
    public void setIsMultipleChoice(boolean isMultipleChoice) {
        // Needs an adapter from init(account, ...); notifyDataSetChanged makes the list rebind its
        // rows so the mode change shows at once.
        messageAdapter.setIsMultipleChoice(isMultipleChoice);
        messageAdapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ChatViewListItemClickListener itemClickListener) {
        // Without an adapter the listener is dropped, so call this after init(account, ...); a
        // later init also drops it.
        if (messageAdapter != null) {
            messageAdapter.setItemClickListener(itemClickListener);
        }
    }

    /**
     * 设置自定义message 样式的provider
     *
     * @param customChatRowProvider
     */
    public void setCustomChatRowProvider(CustomChatRowProvider customChatRowProvider) {
        if (messageAdapter != null) {
            messageAdapter.setCustomChatRowProvider(customChatRowProvider);
        }
    }

    // ------非xml属性end------

    /**
     * chatListView点击事件回调
     */
    public interface ChatViewListItemClickListener {
        /**
         * 点击重发按钮
         *
         * @param message
         */
        void onResendClick(ChatMessage message);

        /**
         * bubble的长按事件
         *
         * @param message
         */
        void onBubbleLongClick(ChatMessage message);

        /**
         * 图片，位置，音频等bubble的点击事件，如果返回true表示把事件消费，sdk内部不会继续处理。
         *
         * @param message
         * @return
         */
        boolean onBubbleClick(ChatMessage message);

        /**
         * 用户头像点击事件
         *
         * @param username
         */
        void onUserAvatarClick(String username);

        /**
         * 用户头像长按事件
         *
         * @param username
         */
        void onUserAvatarLongClick(String username, String nickName);

    }

}
