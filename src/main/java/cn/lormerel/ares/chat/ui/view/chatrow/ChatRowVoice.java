package cn.lormerel.ares.chat.ui.view.chatrow;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.framework.util.DensityUtil;

/**
 * 语音消息
 */
public class ChatRowVoice extends ChatRowFile {
	private static final int MAX_WIDTH = 200;
	private static final int DEFAULT_MIN_WIDTH = 60;
	private ImageView voiceImagePlayView; 	//语音播放标签
	private TextView voiceLengthView;		//语音长度的标签
	private ImageView voiceReadStutausView; //语音已读状态标签

	public ChatRowVoice(Context context, int viewType, ChatAccount account, ChatMessage message,
			final int position, ChattingViewAdapter adapter) {
		super(context, viewType, account, message, position, adapter);
	}

	@Override
	protected void onInflatView(int viewType) {
		// 8 is the received-voice row type
		inflater.inflate(viewType == 8
				? R.layout.item_chat_row_received_voice : R.layout.item_chat_row_sent_voice, this);
	}

	@Override
	protected void onFindViewById() {
		voiceImagePlayView = (ImageView) findViewById(R.id.imageView_chatting_voice_play);
		voiceLengthView = (TextView) findViewById(R.id.textView_chatting_voice_size);
		voiceReadStutausView = (ImageView) findViewById(R.id.imageview_voice_unread);
	}

	@Override
	protected void onBindView() {
		final ChatAttachmentMsg chatAttachment = message.getAttachment();
		if (chatAttachment != null) {
			int voiceSecond = chatAttachment.getMediaSecond();
			// Bubble width in dp is 50 plus 5 per second, clamped to 60..200: 1 s gives 55, raised
			// to 60; 10 s gives 100; 40 s or more gives 200.
			float newWidth = 25*2+voiceSecond*5;
			if(newWidth<=DEFAULT_MIN_WIDTH){
				newWidth=DEFAULT_MIN_WIDTH;
			}
			if(newWidth>MAX_WIDTH){
				newWidth=MAX_WIDTH;
			}
			resetBubbleLayoutSize(context, bubbleLayout, newWidth);

			// A zero or unknown length hides the label with INVISIBLE, not GONE, so the bubble
			// layout keeps its space.
			if (voiceSecond > 0) {
				voiceLengthView.setText(voiceSecond + "\"");
				voiceLengthView.setVisibility(VISIBLE);
			} else {
				voiceLengthView.setVisibility(INVISIBLE);
			}
			// Rows are rebound while scrolling, so the playing animation is restored only on the
			// row whose message id matches the clip currently playing.
			if (ChatRowVoicePlayClickListener.playMsgId != null
		            && ChatRowVoicePlayClickListener.playMsgId.equals(message.getMsgId()) && ChatRowVoicePlayClickListener.isPlaying) {
				if(message.getDirect() == ChatDirectEnum.RECEIVE){
					voiceImagePlayView.setImageResource(R.drawable.anim_voice_receive_playing);
				}else{
					voiceImagePlayView.setImageResource(R.drawable.anim_voice_send_playing);
				}
				AnimationDrawable voiceAnimation = (AnimationDrawable) voiceImagePlayView.getDrawable();
				voiceAnimation.start();
			} else {
				if(message.getDirect() == ChatDirectEnum.RECEIVE){
					voiceImagePlayView.setImageResource(R.mipmap.icon_receive_voice_03);
				}else{
					voiceImagePlayView.setImageResource(R.mipmap.icon_send_voice_03);
				}
			}
			
			// The unread dot applies only to received clips; sent clips show their send state
			// instead.
			if(message.getDirect() == ChatDirectEnum.RECEIVE){
				if (chatAttachment.getMediaReaded()) {
					voiceReadStutausView.setVisibility(INVISIBLE);
				} else {
					voiceReadStutausView.setVisibility(VISIBLE);
				}
			}else{
				handleSendMessage();
			}
		}
	}

    private void resetBubbleLayoutSize(Context context, View bubbleLayout, float newWidth) {
        ViewGroup.LayoutParams params = bubbleLayout.getLayoutParams();
        params.width = DensityUtil.dip2px(context, newWidth);
        bubbleLayout.setLayoutParams(params);
    }

    @Override
    protected void onUpdateView() {
        super.onUpdateView();
    }

    @Override
	protected void onBubbleLongClick() {
		// A long press stops whatever clip is playing, even one from another row, before any menu
		// appears.
		stopPalyVoice();
	}

	@Override
	protected void onBubbleClick() {
		playVoice();
	}

	protected void playVoice() {
        // A new listener is built on each tap; shared playback state lives in that class's static
        // fields.
        new ChatRowVoicePlayClickListener(activity, mViewType, mAccount, message,
                voiceImagePlayView, voiceReadStutausView, adapter, position)
                .onClick(bubbleLayout);
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops playback when the row leaves the window, so audio does not outlive its view.
		stopPalyVoice();
	}

	private void stopPalyVoice() {
		if (ChatRowVoicePlayClickListener.currentPlayListener != null
				&& ChatRowVoicePlayClickListener.isPlaying) {
			ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
		}
	}
}
