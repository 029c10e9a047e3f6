/*
 * Renders a chat text message as a row whose URLs and email addresses are clickable, with link
 * colors chosen by message direction. For sent messages it also shows or hides the progress bar
 * and status view to match the message state. onInflatView picks the layout, and onFindViewById
 * takes the link view from it. onBindView fills that view in, so it depends on contentView having
 * been set first. Taps on a URL go to ChatManager's web view call, and taps on an email address go
 * to its contact info call. A long press is passed to the bubble long-click listener when one is
 * set.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import cn.lormerel.aotolink.AutoLinkTextView;
import cn.lormerel.aotolink.model.AutoLinkMode;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;

public class ChatRowText extends BaseChatRow{
	/**
	 * Set by onFindViewById and stays null until then, so onBindView must not run earlier.
	 */
	private AutoLinkTextView contentView;

	public ChatRowText(Context context, int viewType, ChatAccount account, ChatMessage message, int position, ChattingViewAdapter adapter) {
		super(context, viewType, account, message, position, adapter);
	}

	@Override
	protected void onInflatView(int viewType) {
		// 2 is the received-text row type
		inflater.inflate(viewType == 2
		        ? R.layout.item_chat_row_received_message : R.layout.item_chat_row_sent_message, this);	
	}
	
	@Override
	protected void onFindViewById() {
		contentView = (AutoLinkTextView) findViewById(R.id.txt_view_chatting_content);
	}

	@Override
	public void onBindView() {
	    // Only URL and email spans are detected, so only those two branches of the click listener
	    // below can be reached through matched text.
	    contentView.addAutoLinkMode(AutoLinkMode.MODE_URL, AutoLinkMode.MODE_EMAIL);
		// Received rows color links with the primary color. Every other direction, including SEND,
		// takes the white branch.
		if(message.getDirect() == ChatDirectEnum.RECEIVE){
			contentView.setUrlModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
			contentView.setEmailModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
            contentView.setMentionModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
            contentView.setPhoneModeColor(ContextCompat.getColor(context, R.color.colorPrimary));
		}else{
			contentView.setUrlModeColor(ContextCompat.getColor(context, R.color.white));
			contentView.setEmailModeColor(ContextCompat.getColor(context, R.color.white));
            contentView.setMentionModeColor(ContextCompat.getColor(context, R.color.white));
            contentView.setPhoneModeColor(ContextCompat.getColor(context, R.color.white));
		}
		contentView.setAutoLinkText(message.getMessageContent());
		contentView.setAutoLinkOnClickListener((autoLinkMode, matchedText) -> {
            if(autoLinkMode == AutoLinkMode.MODE_URL){
                ChatManager.getInstance().showWebViewActivity(matchedText);
            }else if(autoLinkMode == AutoLinkMode.MODE_EMAIL){
                ChatManager.getInstance().showContactInfoActivity(matchedText);
            } else if(autoLinkMode == AutoLinkMode.MODE_MENTION){
            } else if(autoLinkMode == AutoLinkMode.MODE_PHONE){
            }
        });
		 // A long press is dropped when no item click listener is set. It carries the whole
		 // message, not the matched text.
		 contentView.setAutoLinkOnLongClickListener((view) -> {
			 if(itemClickListener != null){
				 itemClickListener.onBubbleLongClick(message);
			 }
		 });

		// Runs on every bind, so a recycled or rebound row always gets its progress and status
		// visibility reset from the current message state.
		handleMessageState();
	}

	/**
	 * Only sent messages are handled. CREATE and FAIL show the status view without the spinner,
	 * INPROGRESS shows only the spinner, and SUCCESS hides both. A missing progressBar or
	 * statusView is skipped.
	 */
	protected void handleMessageState(){
		if(message.getDirect() == ChatDirectEnum.SEND){
			switch (message.getMessageState()) {
				case CREATE:
					if(progressBar != null){
						progressBar.setVisibility(View.GONE);
					}
					if(statusView != null){
						statusView.setVisibility(View.VISIBLE);
					}
					break;
				case INPROGRESS:
					if (progressBar != null) {
						progressBar.setVisibility(View.VISIBLE);
					}
					if(statusView != null){
						statusView.setVisibility(View.GONE);
					}
					break;
				case SUCCESS:
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if(statusView != null){
						statusView.setVisibility(View.GONE);
					}
					break;
				case FAIL:
					if (progressBar != null) {
						progressBar.setVisibility(View.GONE);
					}
					if(statusView != null){
						statusView.setVisibility(View.VISIBLE);
					}
					break;
				// Any other state leaves both views as they were.
				default:
					break;
			}
		}

	}

	@Override
	protected void onUpdateView() {
		// Refreshes the whole list instead of this row alone.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onBubbleClick() {

	}
}
