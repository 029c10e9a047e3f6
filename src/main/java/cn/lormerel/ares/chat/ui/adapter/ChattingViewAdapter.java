/*
 * Backs a chat ListView. It holds the conversation's messages in mChatMessagesList, maps each one
 * to one of sixteen row view types, and builds or reuses a BaseChatRow subclass to draw it.
 * getView runs getItemViewType, then createChatRow, then setUpView on the row, and new rows
 * receive this adapter in their constructor. The mutators page in history at the front, append
 * live messages at the end, and patch send or attachment state by message id. Most of them end
 * with notifyDataSetChanged so the list redraws. Messages are matched by getMsgId everywhere
 * except getChatMessageIndex, which compares object identity.
 */
package cn.lormerel.ares.chat.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatAttachmentStateEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.ui.view.chatrow.BaseChatRow;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowFileReceive;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowFileSend;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowGroupNotice;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowImageReceive;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowImageSend;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowMergeMsgReceive;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowMergeMsgSend;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowNotification;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowTextReceive;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowTextSend;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoiceReceive;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoiceSend;
import cn.lormerel.ares.chat.ui.view.chatrow.CustomChatRowProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ChattingViewAdapter extends BaseAdapter {

	private final static String TAG = "ChattingViewAdapter";

    /**
     * 未知，有可能获取不到
     */
    public final static int MESSAGE_UNKNOW = 0;

    /**
     * 发送文本消息
     */
	public final static int MESSAGE_TYPE_SENT_TXT = 1;

    /**
     * 接收文本消息
     */
	public final static int MESSAGE_TYPE_RECV_TXT = 2;

    /**
     * 发送图片
     */
	public final static int MESSAGE_TYPE_SENT_IMAGE = 3;

    /**
     * 接收图片
     */
	public final static int MESSAGE_TYPE_RECV_IMAGE = 4;

    /**
     * 发送文件
     */
	public final static int MESSAGE_TYPE_SENT_FILE = 5;

    /**
     * 接收文件
     */
	public final static int MESSAGE_TYPE_RECV_FILE = 6;

    /**
     * 发送语音
     */
	public final static int MESSAGE_TYPE_SENT_VOICE = 7;

    /**
     * 接收语音
     */
	public final static int MESSAGE_TYPE_RECV_VOICE = 8;

    /**
     * 窗口抖动
     */
	public final static int MESSAGE_TYPE_JITTER = 9;

    /**
     * 撤回消息
     */
    public final static int MESSAGE_TYPE_REPEAL = 10;

    /**
     * 接收群公告
     */
    public final static int MESSAGE_TYPE_RECV_GROUP_NOTICE = 11;

    /**
     * 通知消息
     */
    public final static int MESSAGE_TYPE_RECV_NOTIFICATION = 12;

    /**
     * 文件接收完成
     */
    public final static int MESSAGE_TYPE_FILE_RECEIVED = 13;


	/**
	 * 历史记录消息接收
	 */
    public final static int MESSAGE_TYPE_MERGE_HISTORY_REC = 14;

	/**
	 * 历史记录消息发送
	 */
	public final static int MESSAGE_TYPE_MERGE_HISTORY_SENT = 15;

	/**
	 * getItemViewType returns values 0 to 15, and ListView requires every type to be below
	 * getViewTypeCount, so this must stay one above the largest MESSAGE_ constant; adding a type
	 * means raising it.
	 */
	private final static int TYPE_COUNT = 16;
	private Context context;
	/**
	 * Backing list for every position the ListView shows: history pages are inserted at the front
	 * and live messages appended at the end.
	 */
	private List<ChatMessage> mChatMessagesList = null;
	/**
	 * Only setChatMessages(ChatMessage) adds to this list, never the paging path, so it holds the
	 * messages added one by one since the adapter was built; no method here removes from it.
	 */
	private List<ChatMessage> mCurrentChatMessagesList = null;
	private ChatAccount mAccount;
	private ChatTypeEnum mChatType;

	private boolean isShowMyNick;
	private boolean isShowOtherNick;
	private boolean showAvatar;
	/**
	 * Only stored and read back here; the selection itself lives on each ChatMessage's isSelected
	 * flag.
	 */
	private boolean mIsMultipleChoice = false;
	private Drawable myBubbleBg;
	private Drawable otherBuddleBg;
	private ChattingView.ChatViewListItemClickListener itemClickListener;

	/**
	 * Both lists start empty; the chat type given here is stamped onto each message as getView
	 * binds it.
	 */
	public ChattingViewAdapter(Context context, ChatAccount account, ChatTypeEnum chatType) {
		this.context = context;
		this.mAccount = account;
		this.mChatType = chatType;
		if (null == mChatMessagesList) {
			mChatMessagesList = new ArrayList<ChatMessage>();
		}
		if (null == mCurrentChatMessagesList) {
			mCurrentChatMessagesList = new ArrayList<>();
		}
	}

	@Override
	public int getCount() {
		// A null list, as left by passing null to setChatMessages(List), counts as empty.
		return null == mChatMessagesList ? 0 : mChatMessagesList.size();
	}

	@Override
	public ChatMessage getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside the list; getItemViewType and
		// getView depend on the ListView asking only for positions below getCount.
		return mChatMessagesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Maps message type and direction to a MESSAGE_ constant, and any direction other than RECEIVE
	 * counts as sent. Null messages, UNKNOWN, HELLO and types with no branch stay at 0
	 * (MESSAGE_UNKNOW), which createChatRow draws as a notification row. Example: SOUND with
	 * RECEIVE gives 8, MESSAGE_TYPE_RECV_VOICE.
	 */
	@Override
	public int getItemViewType(int position) {
		ChatMessage chatMessage = getItem(position);
		int type = 0;
		if (chatMessage != null) {
			if (chatMessage.getMessageType() != ChatMessageTypeEnum.UNKNOWN && chatMessage.getMessageType() != ChatMessageTypeEnum.HELLO) {
				if (chatMessage.getMessageType() == ChatMessageTypeEnum.TEXT) {
					type = chatMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.IMAGE) {
					type = chatMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.FILE) {
					type = chatMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_FILE : MESSAGE_TYPE_SENT_FILE;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.SOUND) {
					type = chatMessage.getDirect() == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.JITTER) {
					type = MESSAGE_TYPE_JITTER;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.REPEAL) {
					type = MESSAGE_TYPE_REPEAL;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.NOTICE) {
					type = MESSAGE_TYPE_RECV_GROUP_NOTICE;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.TIPS) {
					type = MESSAGE_TYPE_RECV_NOTIFICATION;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.FILE_RECEIVED) {
					type = MESSAGE_TYPE_FILE_RECEIVED;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.FILE_RECEIVED) {
					type = MESSAGE_TYPE_FILE_RECEIVED;
				} else if (chatMessage.getMessageType() == ChatMessageTypeEnum.MERGE_MSG) {
					type = chatMessage.getDirect()  == ChatDirectEnum.RECEIVE ? MESSAGE_TYPE_MERGE_HISTORY_REC : MESSAGE_TYPE_MERGE_HISTORY_SENT;
				}
			}

		}
		return type;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ChatMessage chatMessage = getItem(position);


		// The adapter's chat type replaces whatever type the message carried, before its row is
		// built; a null mChatType leaves the message unchanged.
		if (null != chatMessage  && mChatType != null) {
			chatMessage.setChatType(mChatType);
		}

		int type = getItemViewType(position);
		// A reused row still shows its previous message, so setUpView must bind this message,
		// position and listener on every call, not only when the row is new.
		BaseChatRow chatRow = createChatRow(context, type, convertView, chatMessage, position);
		chatRow.setUpView(chatMessage, position, itemClickListener);
		return chatRow;
	}


	/**
	 * Every value 0 to 15 from getItemViewType has a case here. Each case casts convertView if it
	 * is already the matching row class, and otherwise constructs one with the account, message,
	 * position and this adapter. Types 0, 9, 10, 12 and 13 share ChatRowNotification, which
	 * receives the type in its constructor.
	 */
	protected BaseChatRow createChatRow(Context context, int type, View convertView, ChatMessage message, int position) {
		BaseChatRow chatRow = null;

        switch (type) {
            case MESSAGE_UNKNOW:
            case MESSAGE_TYPE_JITTER:
            case MESSAGE_TYPE_REPEAL:
			case MESSAGE_TYPE_RECV_NOTIFICATION:
			case MESSAGE_TYPE_FILE_RECEIVED:
				if(convertView instanceof  ChatRowNotification){
					chatRow = (ChatRowNotification) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowNotification(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_RECV_TXT:
				if(convertView instanceof  ChatRowTextReceive){
					chatRow = (ChatRowTextReceive) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowTextReceive(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_RECV_IMAGE:
				if(convertView instanceof  ChatRowImageReceive){
					chatRow = (ChatRowImageReceive) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowImageReceive(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_RECV_FILE:
				if(convertView instanceof  ChatRowFileReceive){
					chatRow = (ChatRowFileReceive) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowFileReceive(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_RECV_VOICE:
				if(convertView instanceof  ChatRowVoiceReceive){
					chatRow = (ChatRowVoiceReceive) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowVoiceReceive(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_SENT_TXT:
				if(convertView instanceof  ChatRowTextSend){
					chatRow = (ChatRowTextSend) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowTextSend(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_SENT_IMAGE:
				if(convertView instanceof  ChatRowImageSend){
					chatRow = (ChatRowImageSend) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowImageSend(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_SENT_FILE:
				if(convertView instanceof  ChatRowFileSend){
					chatRow = (ChatRowFileSend) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowFileSend(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_SENT_VOICE:
				if(convertView instanceof  ChatRowVoiceSend){
					chatRow = (ChatRowVoiceSend) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowVoiceSend(context,type,mAccount,message,position,this);
				}
                break;
            case MESSAGE_TYPE_RECV_GROUP_NOTICE:
				if(convertView instanceof  ChatRowGroupNotice){
					chatRow = (ChatRowGroupNotice) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowGroupNotice(context,type,mAccount,message,position,this);
				}
                break;
			case MESSAGE_TYPE_MERGE_HISTORY_REC:
				if(convertView instanceof  ChatRowMergeMsgReceive){
					chatRow = (ChatRowMergeMsgReceive) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowMergeMsgReceive(context,type,mAccount,message,position,this);
				}
				break;
			case MESSAGE_TYPE_MERGE_HISTORY_SENT:
				if(convertView instanceof  ChatRowMergeMsgSend){
					chatRow = (ChatRowMergeMsgSend) convertView;
				}
				if(chatRow == null){
					chatRow = new ChatRowMergeMsgSend(context,type,mAccount,message,position,this);
				}
				break;
            default:
                break;
        }

        return chatRow;
    }

    public void setIsMultipleChoice(boolean isMultipleChoice) {
		this.mIsMultipleChoice = isMultipleChoice;
	}

	public boolean isIsMultipleChoice() {
		return mIsMultipleChoice;
	}

	public void setShowMyNick(boolean isShowMyNick) {
		this.isShowMyNick = isShowMyNick;
	}


	public void setShowAvatar(boolean showAvatar) {
		this.showAvatar = showAvatar;
	}


	public void setMyBubbleBg(Drawable myBubbleBg) {
		this.myBubbleBg = myBubbleBg;
	}

	public void setOtherBuddleBg(Drawable otherBuddleBg) {
		this.otherBuddleBg = otherBuddleBg;
	}

	/**
	 * Stored and passed to each row through setUpView in getView, so a listener set later applies
	 * to rows bound after the change.
	 */
	public void setItemClickListener(ChattingView.ChatViewListItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setCustomChatRowProvider(CustomChatRowProvider provider) {
	}

	public boolean isShowOtherNick() {
		return isShowOtherNick;
	}

	public void setShowOtherNick(boolean showOtherNick) {
		isShowOtherNick = showOtherNick;
	}

	public boolean isShowMyNick() {
		return isShowMyNick;
	}

	public boolean isShowAvatar() {
		return showAvatar;
	}

	public Drawable getMyBubbleBg() {
		return myBubbleBg;
	}

	public Drawable getOtherBuddleBg() {
		return otherBuddleBg;
	}


	/**
	 * Does not add the message. If the current last message is later, it moves this message's time
	 * to one past it, so the tail stays in time order. Example: last at 1000, incoming at 900
	 * becomes 1001; an equal or later time is left as it is. If the message is already last in the
	 * list, it is compared with itself and stays unchanged.
	 */
	public void contrastLastTime(ChatMessage chatMessage){
		if(mChatMessagesList.size() != 0){
			if(mChatMessagesList.get(mChatMessagesList.size()-1).getTime()>chatMessage.getTime()){
				chatMessage.setTime(mChatMessagesList.get(mChatMessagesList.size()-1).getTime()+1);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Selects by the attachment's type rather than getMessageType, so a message without an
	 * attachment is never included; list order is kept.
	 */
	public List<ChatMessage> getImageChatMessage(){
		List<ChatMessage> mGmailImageChatMessageList = new ArrayList<>();
		if (mChatMessagesList != null && mChatMessagesList.size() > 0) {
			for (ChatMessage chatMessage : mChatMessagesList){
				ChatAttachmentMsg chatAttachment = chatMessage.getAttachment();
				if(chatAttachment != null){
					if(chatAttachment.getChatMessageTypeEnum() == ChatMessageTypeEnum.IMAGE){
						mGmailImageChatMessageList.add(chatMessage);
					}
				}
			}
		}
		return mGmailImageChatMessageList;
	}

    /**
     * Received voice messages only, in list order; sent ones are left out.
     */
    public List<ChatMessage> getReceiveSoundChatMessage(){
        List<ChatMessage> receiveSoundList = new ArrayList<>();
        if (mChatMessagesList != null && mChatMessagesList.size() > 0) {
            for (ChatMessage chatMessage : mChatMessagesList){
            	if(chatMessage.getMessageType() == ChatMessageTypeEnum.SOUND
						&& chatMessage.getDirect() == ChatDirectEnum.RECEIVE){
					receiveSoundList.add(chatMessage);
				}
			}
        }
        return receiveSoundList;
    }

    /**
     * Scans forward from startIndex inclusive, so passing the index of a received voice message
     * returns that same message; out-of-range indexes return null. Example: voices at 3 and 7 with
     * startIndex 4 return the one at 7.
     */
    public ChatMessage findNextReceiveSoundChatMessage(int startIndex){
    	if (getChatMessageSize() == 0 || startIndex < 0 || startIndex >= getChatMessageSize()){
    		return null;
		}
		for (int i = startIndex; i < getChatMessageSize(); i++){
    		ChatMessage chatMessage = mChatMessagesList.get(i);
    		if(chatMessage.getMessageType() == ChatMessageTypeEnum.SOUND
					&& chatMessage.getDirect() == ChatDirectEnum.RECEIVE){
    			return chatMessage;
			}
		}
		return null;
	}

	public int getChatMessageSize(){
		return null == mChatMessagesList ? 0 : mChatMessagesList.size();
	}

	public List<ChatMessage> getCurrentChatMessagesList() {
		return mCurrentChatMessagesList;
	}

	/**
	 * With isFirstPage the list is cleared before deduplication, so a reloaded first page is not
	 * filtered against the messages it replaces. The page then goes in at index 0, ahead of
	 * everything already shown. Example: shown ids [a,b] and page [x,a,y] give [x,y,a,b].
	 */
	public void setChatMessagesList(List<ChatMessage> chatMessagesList, boolean isFirstPage) {
		if (null != mChatMessagesList) {
			if (isFirstPage) {
				mChatMessagesList.clear();
			}

			//去除重复消息
			mChatMessagesList.addAll(0,removeDuplicateWithOrder(chatMessagesList));
		}
		notifyDataSetChanged();

	}

	/**
	 * Filters by msgId against the current adapter list only. An incoming message whose id is
	 * already shown is dropped, but ids repeated inside the incoming list are all kept. Returns a
	 * new list in incoming order and leaves the argument unchanged.
	 */
	public List<ChatMessage> removeDuplicateWithOrder(List<ChatMessage> messages) {

		List<ChatMessage> newChatMessageList = new ArrayList<ChatMessage>();

		HashSet<String> msgIds = new HashSet<String>();

		for (ChatMessage chatMessage : mChatMessagesList) {
			msgIds.add(chatMessage.getMsgId());
		}

		for (ChatMessage chatMessage : messages) {
			if (!msgIds.contains(chatMessage.getMsgId())) {  //新的消息添加在集合中
				newChatMessageList.add(chatMessage);
			}
		}

		return newChatMessageList;

	}

	/**
	 * A message with the same id is updated in place, unless the incoming one succeeded or was
	 * recalled. In that case the loop continues. A message whose id is already present is not
	 * appended again.
	 */
	public void setChatMessages(ChatMessage chatMessages) {
		boolean exists = false;
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(chatMessages.getMsgId())) {	//说明聊天数据已经存在了，更新数据
				exists = true;
				if (ChatSendStatusEnum.SUCCESS == chatMessages.getMessageState() || chatMessages.getRecall()) {
                    continue;
                }
				if (null != message.getAttachment()) {
					// On an update the stored attachment is forced to UPLOAD_SUCCESSED, whatever
					// state the incoming message's attachment has; only the send state is copied
					// across.
					message.getAttachment().setAttachmentState(ChatAttachmentStateEnum.UPLOAD_SUCCESSED);
				}
				message.setMessageState(chatMessages.getMessageState());
				break;
			}
		}
		// A resend only updates the existing entry. Any other message is appended to both lists,
		// unless an entry with the same id is already present.
		if (!exists && !chatMessages.isResend()) {
			mChatMessagesList.add(chatMessages);
			// The same object goes into both lists, so later in-place updates through
			// mChatMessagesList also show in mCurrentChatMessagesList.
			mCurrentChatMessagesList.add(chatMessages);
		}
		notifyDataSetChanged();
	}

	/**
	 * Replaces every entry with the same id by the incoming object itself, and only when that
	 * object is marked recalled; without the flag nothing changes, though the list is still
	 * redrawn. The loop has no break, so every entry sharing the id is replaced.
	 */
	public void setRecallChatMessages(ChatMessage chatMessages) {
		try {
			for(int i = 0; i < mChatMessagesList.size(); i++ ){
				ChatMessage message = mChatMessagesList.get(i);
				if (message.getMsgId().equals(chatMessages.getMsgId()) && chatMessages.getRecall()) {	//说明聊天数据已经存在了，更新数据
					mChatMessagesList.set(i,chatMessages);
				}
			}
			notifyDataSetChanged();
		}catch (Exception e){
			Log.d("xxx","e="+e);
		}

	}

	public void setChatMessages(List<ChatMessage> chatMessages) {

		// Adopts the caller's list object itself, so later adds and removes here change that list
		// and the other way round; mCurrentChatMessagesList is left as it was.
		mChatMessagesList = chatMessages;
		notifyDataSetChanged();
	}

	public void deleteChatMessages(String msgId) {
		// Removing through the iterator lets the loop drop every entry with this id without a
		// ConcurrentModificationException.
		for (Iterator<ChatMessage> iterator = mChatMessagesList.iterator(); iterator.hasNext();) {
			ChatMessage chatMessage = iterator.next();
			if (chatMessage.getMsgId().equals(msgId)) {
				iterator.remove();
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Patches only the first entry with this id; its attachment, if it has one, is marked
	 * UPLOAD_SUCCESSED whatever send status is given.
	 */
	public void updateMessage(String originalMessageUid, ChatSendStatusEnum sendStatusEnum) {
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(originalMessageUid)) {
				if (null != message.getAttachment()) {
					message.getAttachment().setAttachmentState(ChatAttachmentStateEnum.UPLOAD_SUCCESSED);
				}
				message.setMessageState(sendStatusEnum);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public void updateMessageTime(String originalMessageUid, long time) {
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(originalMessageUid)) {
				message.setTime(time);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Matches by msgId, so the argument may be a different object from the stored entry. The
	 * attachment state is read from the argument, and when the argument has no attachment,
	 * UPLOAD_SUCCESSED is applied to the stored attachment instead.
	 */
	public void updateMessage(ChatMessage chatMessage, ChatSendStatusEnum sendStatusEnum) {
		String originalMessageUid = chatMessage.getMsgId();
		ChatAttachmentMsg chatAttachment = chatMessage.getAttachment();
		ChatAttachmentStateEnum chatAttachmentStateEnum;
		if (null != chatAttachment) {
			chatAttachmentStateEnum = chatAttachment.getAttachmentState();
		} else {
			chatAttachmentStateEnum = ChatAttachmentStateEnum.UPLOAD_SUCCESSED;
		}
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(originalMessageUid)) {
				if (null != message.getAttachment()) {
					message.getAttachment().setAttachmentState(chatAttachmentStateEnum);
				}
				message.setMessageState(sendStatusEnum);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Updates only the first id match, and sets the attachment state only if the stored message
	 * has an attachment.
	 */
	public void updateMessage(String originalMessageUid, ChatSendStatusEnum sendStatusEnum, ChatAttachmentStateEnum chatAttachmentStateEnum) {
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(originalMessageUid)) {
				if (null != message.getAttachment()) {
					message.getAttachment().setAttachmentState(chatAttachmentStateEnum);
				}
				message.setMessageState(sendStatusEnum);
				break;
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Puts the given attachment object on the first entry with this id and leaves its send state
	 * untouched.
	 */
	public void updateMessage(String originalMessageUid, ChatAttachmentMsg chatAttachment) {
		for (ChatMessage message : mChatMessagesList) {
			if (message.getMsgId().equals(originalMessageUid)) {
				message.setAttachment(chatAttachment);
				break;
			}
		}
		notifyDataSetChanged();
	}

	public ChatMessage getFirstMessage() {
		ChatMessage message = null;
		if (null != mChatMessagesList && mChatMessagesList.size() > 0) {
			message = mChatMessagesList.get(0);
		}
		return message;
	}

	public ChatMessage getLastMessage() {
		ChatMessage message = null;
		if (null != mChatMessagesList && mChatMessagesList.size() > 0) {
			message = mChatMessagesList.get(getCount() - 1);
		}

		return message;
	}

	/**
	 * Only IMAGE and FILE messages are searched, so a matching id on any other type gives null.
	 */
	public ChatMessage getImageOrFileMessageById(String uid) {
		if (null != mChatMessagesList && mChatMessagesList.size() > 0) {
			for (ChatMessage message : mChatMessagesList) {
				if (message.getMessageType() == ChatMessageTypeEnum.IMAGE || message.getMessageType() == ChatMessageTypeEnum.FILE) {
					if (message.getMsgId().equals(uid)) {
						return message;
					}
				}
			}
		}
		return null;
	}

	public int getChatMessageIndex(ChatMessage message) {
		if (null != mChatMessagesList && mChatMessagesList.size() > 0) {
			for (int i = 0; i < mChatMessagesList.size(); i++) {
				// Compares by reference, not msgId: a different object with the same id is not
				// found, and -1 is returned.
				if (mChatMessagesList.get(i) == message) {
					return i;
				}
			}
		}
		return -1;
	}

	public ChatMessage getMessageOnIndex(int index) {
		ChatMessage message = null;
		try {
			// Any exception, including an out-of-range index or a null list, gives null instead of
			// propagating.
			message = mChatMessagesList.get(index);
		} catch (Exception e) {
		}
		return message;
	}

	/**
	 * Collects the messages flagged isSelected, keeping list order.
	 */
	public ArrayList<ChatMessage> getSelectedMessageList() {
		ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();

		Iterator<ChatMessage> messageIterator = mChatMessagesList.iterator();
		while (messageIterator.hasNext()) {
			ChatMessage chatMessage = messageIterator.next();
			if (chatMessage.isSelected) {
				msgList.add(chatMessage);
			}
		}

		return msgList;
	}

	/**
	 * Clears the flags without calling notifyDataSetChanged, so rows already drawn are not rebound
	 * until the adapter is next refreshed.
	 */
	public void clearSelectedMessageList() {
		Iterator<ChatMessage> messageIterator = mChatMessagesList.iterator();
		while (messageIterator.hasNext()) {
			ChatMessage chatMessage = messageIterator.next();
			if (chatMessage.isSelected) {
				chatMessage.isSelected = false;
			}
		}
	}
}
