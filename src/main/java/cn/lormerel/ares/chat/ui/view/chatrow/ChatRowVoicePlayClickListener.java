/*
 * Handles clicks on a voice message bubble. It plays the message's local audio file with
 * MediaPlayer and animates the bubble icon during playback. When the audio finishes, it stops and
 * tries to play the next unread received voice message. Playback state lives in static fields
 * shared by every instance, so clicking any bubble first stops whatever is playing, and clicking
 * the bubble that is playing just stops it. Audio goes to the speaker or the earpiece according to
 * the account setting. Starting an unread received message hides its unread marker and marks it
 * read through ChatController.
 */
package cn.lormerel.ares.chat.ui.view.chatrow;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.StringUtils;

import java.io.File;

public class ChatRowVoicePlayClickListener implements View.OnClickListener{
	private static final String TAG = "VoicePlayClickListener";

	/**
	 * Shared by all instances. These are set once playVoice has prepared and started the player,
	 * and cleared by stopPlayVoice.
	 */
	public static boolean isPlaying = false;
	public static ChatRowVoicePlayClickListener currentPlayListener = null;
	public static String playMsgId;

	/**
	 * Stays null until showAnimation runs.
	 */
	private AnimationDrawable voiceAnimation = null;
	private MediaPlayer mediaPlayer = null;
	private ImageView imageViewReadStatus;
	private ImageView voiceIconView;

	private Activity activity;
	private ChatMessage message;
	private ChattingViewAdapter adapter;
	private ChatAccount account;
	private int mViewType;
	private ChatTypeEnum chatType;
	private int position;

	public ChatRowVoicePlayClickListener(Activity activity, int viewType, ChatAccount account, ChatMessage message, ImageView imageView, ImageView iv_read_status, BaseAdapter adapter, int position) {
		this.activity = activity;
		this.mViewType = viewType;
		this.account = account;
		this.message = message;
		this.imageViewReadStatus = iv_read_status;
		// The adapter must really be a ChattingViewAdapter, otherwise this cast throws
		// ClassCastException.
		this.adapter = (ChattingViewAdapter) adapter;
		this.voiceIconView = imageView;
		
		chatType = message.getChatType();
		this.position = position;

	}

	/**
	 * Needs showAnimation to have run first, because voiceAnimation is used without a null check.
	 * Resets the icon to its still frame for the direction, releases the player and clears the
	 * shared static state.
	 */
	public void stopPlayVoice() {
		voiceAnimation.stop();
		
		if(message.getDirect() == ChatDirectEnum.RECEIVE){
			voiceIconView.setImageResource(R.mipmap.icon_receive_voice_03);
		}else{
			voiceIconView.setImageResource(R.mipmap.icon_send_voice_03);
		}
		adapter.notifyDataSetChanged();
		if(mediaPlayer != null){
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		isPlaying = false;
		playMsgId = null;
		currentPlayListener = null;
	}

	// play
	public void playVoice(String filePath) {
		// A missing file returns at once and leaves the shared state untouched.
		if (!(new File(filePath).exists())) {
			return;
		}
		playMsgId = message.getMsgId();
		AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// Speaker playback uses the ring stream in normal mode. Earpiece playback uses the
		// voice-call stream in in-call mode. MediaPlayer needs the stream type set before prepare.
		if (account.isSoundPlayWithSpeakerphoneOn()) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			audioManager.setSpeakerphoneOn(true);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
		} else {
			audioManager.setSpeakerphoneOn(false);// 关闭扬声器
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		}
		try {
			mediaPlayer.setDataSource(filePath);
			mediaPlayer.prepare();
			mediaPlayer.setOnCompletionListener(mp -> {
                stopPlayVoice(); // stop animation
                playNextVoice();
            });

			// Set only after prepare succeeds, so a failure in setDataSource or prepare leaves
			// isPlaying false for the catch block.
			isPlaying = true;
			currentPlayListener = this;
			mediaPlayer.start();
			showAnimation();

			// 如果是接收的消息
			if (message.getDirect() == ChatDirectEnum.RECEIVE) {
				if (!message.isAcked() && chatType == ChatTypeEnum.CHAT_SINGLE) {
				}
				
				ChatAttachmentMsg chatAttachment = message.getAttachment();
				// Acts only when the attachment is unread and the marker is showing, so replaying
				// a message does not mark it again. Received voice messages are expected to have
				// an attachment.
				if (!chatAttachment.getMediaReaded() &&imageViewReadStatus != null && imageViewReadStatus.getVisibility() == View.VISIBLE) {
					// 隐藏自己未播放这条语音消息的标志
					imageViewReadStatus.setVisibility(View.INVISIBLE);
					chatAttachment.setMediaReaded(true);
					ChatController.getInstance(activity).markVoiceMessagesAsReadById(account,chatAttachment.getAttachmentId());
					adapter.notifyDataSetChanged();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			// The player is released only if playback was never flagged as started. A later
			// failure, such as in showAnimation, leaves the player running.
			if (!isPlaying && mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
				audioManager.setMode(AudioManager.MODE_NORMAL);
			}
		}
	}

	private void playNextVoice() {
		// The search starts after this row. For example, playing row 4 looks from row 5 on.
		ChatMessage cm = adapter.findNextReceiveSoundChatMessage(position+1);
		if(cm != null){
			int index = adapter.getChatMessageIndex(cm);
			if(index != -1){
				ChatAttachmentMsg chatAttachment = cm.getAttachment();
				// An already-read or attachment-less next message ends the auto-play chain.
				if(chatAttachment != null && !chatAttachment.getMediaReaded()){
					ChatRowVoice chatRowVoice = new ChatRowVoice(activity, mViewType, account, cm, index, adapter);
					chatRowVoice.playVoice();
				}
			}
		}
	}
	private void showAnimation() {
		// 根据消息方向设置不同的播放动画
		if (message.getDirect() == ChatDirectEnum.RECEIVE) {
			voiceIconView.setImageResource(R.drawable.anim_voice_receive_playing);
		} else {
			voiceIconView.setImageResource(R.drawable.anim_voice_send_playing);
		}
		// The drawable resource must be an AnimationDrawable, or this cast fails.
		voiceAnimation = (AnimationDrawable) voiceIconView.getDrawable();
		voiceAnimation.start();
	}

	@Override
	public void onClick(View v) {
		String st = activity.getResources().getString(R.string.is_download_voice_click_later);
		// If audio is playing, a click on the same message only stops it. A click on another
		// message stops the current one and then plays this one.
		if (isPlaying) {
			if (playMsgId != null && playMsgId.equals(message.getMsgId())) {
				currentPlayListener.stopPlayVoice();
				return;
			}
			currentPlayListener.stopPlayVoice(); // 停止这个
		}
		
		if (message.getDirect() == ChatDirectEnum.SEND) {
			ChatAttachmentMsg chatAttachment = message.getAttachment();
			if(chatAttachment != null && !StringUtils.isEmpty(chatAttachment.getAttachmentLocalPath())){
				playVoice(chatAttachment.getAttachmentLocalPath());
			}
		} else {
			// Received audio plays only once the state is SUCCESS and the path is an existing
			// regular file. INPROGRESS and FAIL show a toast, and other states do nothing.
			if (message.getMessageState() == ChatSendStatusEnum.SUCCESS) {
				ChatAttachmentMsg chatAttachment = message.getAttachment();
				if(chatAttachment != null && !StringUtils.isEmpty(chatAttachment.getAttachmentLocalPath())){
					File file = new File(chatAttachment.getAttachmentLocalPath());
					if (file.exists() && file.isFile()) {
						playVoice(chatAttachment.getAttachmentLocalPath());
					} else {
						MLog.e(TAG, "file not exist");
					}
				}
			} else if (message.getMessageState() == ChatSendStatusEnum.INPROGRESS) {
				Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();
			} else if (message.getMessageState() == ChatSendStatusEnum.FAIL) {
				Toast.makeText(activity, st, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
