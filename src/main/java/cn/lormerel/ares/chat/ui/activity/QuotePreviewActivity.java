/*
 * Shows a full-screen preview of a quoted chat item: either plain text with clickable URLs and
 * email addresses, or a single voice message that starts playing about 200 ms after the screen
 * opens. The caller picks the mode through one of the two newInstance starters. initView reads the
 * extras and builds the text or the voice view. play, playVoice and stopPlayVoice share the
 * MediaPlayer, the running AnimationDrawable and the static isPlaying flag. stopPlayVoice is the
 * single teardown point: it runs on completion, on destroy and before every replay.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.aotolink.AutoLinkOnClickListener;
import cn.lormerel.aotolink.AutoLinkTextView;
import cn.lormerel.aotolink.model.AutoLinkMode;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatDirectEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatSendStatusEnum;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoicePlayClickListener;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

public class QuotePreviewActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The text key is checked first, so the message key is only read when the
     * text extra is absent or empty.
     */
    private static final String EXTRA_CONTENT_TEXT = "extra_content_text";
    private static final String EXTRA_CONTENT_CHAT_MESSAGE = "extra_content_chat_message";

    /**
     * Static, so it is shared by every instance of this activity and outlives any one screen.
     * play() reads it to decide whether a previous playback must be stopped first.
     */
    public static boolean isPlaying = false;

    private ImageView voiceImagePlayView;
    private TextView voiceLengthView;
    AutoLinkTextView mContentTv;

    private MediaPlayer mediaPlayer = null;
    private AnimationDrawable voiceAnimation = null;
    private ChatMessage message;

    public static void newInstance(Context context, String content) {
        Intent intent = new Intent(context, QuotePreviewActivity.class);
        intent.putExtra(EXTRA_CONTENT_TEXT, content);
        context.startActivity(intent);
    }

    /**
     * The message travels as a Serializable extra, so ChatMessage must be serializable for the
     * intent to carry it.
     */
    public static void newInstance(Context context, ChatMessage content) {
        Intent intent = new Intent(context, QuotePreviewActivity.class);
        intent.putExtra(EXTRA_CONTENT_CHAT_MESSAGE, content);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quote_preview);
        initView();
    }

    private void initView() {
        voiceImagePlayView = (ImageView) findViewById(R.id.imageView_chatting_voice_play);
        voiceLengthView = (TextView) findViewById(R.id.textView_chatting_voice_size);
        mContentTv = (AutoLinkTextView) findViewById(R.id.content_tv);
        findViewById(R.id.back_iv).setOnClickListener(v -> finish());
        String content = getIntent().getStringExtra(EXTRA_CONTENT_TEXT);
        if (!TextUtils.isEmpty(content)) {
            initTextView(content);
        } else {
            // Only reached when no non-empty text was passed. With a null message the sound row
            // stays in its layout default state and nothing plays.
            message = (ChatMessage) getIntent().getSerializableExtra(EXTRA_CONTENT_CHAT_MESSAGE);
            if (message!=null) {
                View soundView = findViewById(R.id.sound_rl);
                soundView.setVisibility(View.VISIBLE);
                soundView.setOnClickListener(v -> {
                    play();
                });
                initSoundView(message);
                // Posting to the view delays autoplay by 200 ms, so playback starts after the view
                // has been attached and laid out rather than inside onCreate.
                soundView.postDelayed(() -> play(), 200);
            }

        }
        // Tapping the surrounding container also closes the preview, just like the back icon and
        // the text itself.
        findViewById(R.id.container_fl).setOnClickListener(v -> finish());
    }

    private void initTextView(String content){
        mContentTv.addAutoLinkMode(
                AutoLinkMode.MODE_URL,
                AutoLinkMode.MODE_EMAIL);
        // All four link colours are set to black so links do not stand out by colour. Only URL and
        // email modes are enabled, so the mention and phone colours have no visible effect.
        mContentTv.setUrlModeColor(ContextCompat.getColor(this, R.color.black));
        mContentTv.setEmailModeColor(ContextCompat.getColor(this, R.color.black));
        mContentTv.setMentionModeColor(ContextCompat.getColor(this, R.color.black));
        mContentTv.setPhoneModeColor(ContextCompat.getColor(this, R.color.black));
        mContentTv.setAutoLinkText(content);
        mContentTv.setAutoLinkOnClickListener(new AutoLinkOnClickListener() {

            @Override
            public void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText) {
                // URLs open in the in-app web view and email addresses open contact info; clicks
                // in any other mode are ignored.
                if (autoLinkMode == AutoLinkMode.MODE_URL) {
                    ChatManager.getInstance().showWebViewActivity(matchedText);
                } else if (autoLinkMode == AutoLinkMode.MODE_EMAIL){
                    ChatManager.getInstance().showContactInfoActivity(matchedText);
                }
            }
        });
        mContentTv.setOnClickListener(v -> finish());
    }

    private void initSoundView(ChatMessage message){
        ChatAttachmentMsg chatAttachment = message.getAttachment();
        if (chatAttachment!=null) {
            int voiceSecond = chatAttachment.getMediaSecond();
            // A length of 5 shows as 5" on screen. A zero or negative length uses INVISIBLE rather
            // than GONE, so the row keeps its width.
            if (voiceSecond>0) {
                voiceLengthView.setText(voiceSecond + "\"");
                voiceLengthView.setVisibility(View.VISIBLE);
            } else {
                voiceLengthView.setVisibility(View.INVISIBLE);
            }

            // If the chat list row is playing this same message id, the playing animation starts
            // here too. That animation is local to this check and is not stored in voiceAnimation.
            if (ChatRowVoicePlayClickListener.playMsgId != null &&
                    ChatRowVoicePlayClickListener.playMsgId.equals(message.getMsgId()) &&
                    ChatRowVoicePlayClickListener.isPlaying) {

                voiceImagePlayView.setImageResource(R.drawable.anim_voice_receive_playing);
                AnimationDrawable animationDrawable = (AnimationDrawable) voiceImagePlayView.getDrawable();
                animationDrawable.start();
            } else {
                voiceImagePlayView.setImageResource(R.mipmap.icon_receive_voice_03);
            }
        }
    }

    public void play() {
        // Any earlier playback is released before a new player is created, so a second tap
        // restarts the clip instead of overlapping it.
        if (isPlaying) {
            stopPlayVoice();
        }

        // Outgoing messages always play. Incoming ones play only when their state is SUCCESS; any
        // other state does nothing.
        if (message.getDirect() == ChatDirectEnum.SEND) {
            playVoice(message);
        } else if (message.getMessageState() == ChatSendStatusEnum.SUCCESS) {
            playVoice(message);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPlayVoice();
    }

    /**
     * Does nothing when the local attachment file is missing. Otherwise it routes audio by the
     * default account's speakerphone setting: speaker with STREAM_RING, or earpiece in
     * MODE_IN_CALL with STREAM_VOICE_CALL.
     */
    public void playVoice(ChatMessage message) {
        String path =  message.getAttachment().getAttachmentLocalPath();
        File file = new File(path);

        if (file.exists()) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mediaPlayer = new MediaPlayer();
            ChatAccount account = ChatAccountManager.getInstance(this).getDefaultAccount();
            if (account.isSoundPlayWithSpeakerphoneOn()) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            } else {
                audioManager.setSpeakerphoneOn(false);
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }

            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepare();
                // On completion, playback is torn down through the same path as a manual stop,
                // which also resets the icon and clears isPlaying.
                mediaPlayer.setOnCompletionListener(mp -> stopPlayVoice());
                isPlaying = true;
                mediaPlayer.start();
                showAnimation();

                // Playing an incoming voice clip counts as reading it. The read flag is sent
                // through the controller only if the attachment is still unread.
                if (message.getDirect() == ChatDirectEnum.RECEIVE) {
                    ChatAttachmentMsg voiceMessageBody = message.getAttachment();

                    if (!voiceMessageBody.getMediaReaded()) {
                        ChatController.getInstance(this).markVoiceMessagesAsReadById(account, voiceMessageBody.getAttachmentId());
                    }

                }
            } catch (Exception e) {
                // A failed prepare or start is logged, and a player that never started is
                // released; no message is shown to the user.
                ThrowableExtension.printStackTrace(e);
                if (!isPlaying && mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
            }
        }
    }

    public void stopPlayVoice() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
        }

        // Resetting the icon also replaces the animated drawable, so the static receive icon shows
        // even when no animation was running.
        voiceImagePlayView.setImageResource(R.mipmap.icon_receive_voice_03);

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            // Nulling the field ensures a later stop, for example in onDestroy, does not touch a
            // released player.
            mediaPlayer = null;
        }
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        isPlaying = false;
    }

    private void showAnimation() {
        // start the voice playing animation
        voiceImagePlayView.setImageResource(R.drawable.anim_voice_receive_playing);
        // Kept in a field so stopPlayVoice can stop this exact animation.
        voiceAnimation = (AnimationDrawable) voiceImagePlayView.getDrawable();
        voiceAnimation.start();
    }

}
