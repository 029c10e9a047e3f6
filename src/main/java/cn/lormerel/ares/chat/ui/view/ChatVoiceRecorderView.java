/*
 * Overlay view that turns press-and-hold touch events on a separate record button into voice
 * recordings. The host forwards each MotionEvent to onVoiceRecord, which starts recording through
 * ChatVoiceRecorderHelper on press and switches between the move-up and release-to-cancel hints
 * while the finger moves. On release it either discards the recording, reports the recorded file
 * to the ChatVoiceRecorderCallback, or shows a too-short hint. This view posts numbered messages
 * to ComposeHandler, which toggles the hint layouts or swaps the microphone image. A listener ends
 * the recording early when the helper reports its maximum-duration flag. A screen-dim wake lock is
 * held from the start of a recording until it is stopped or discarded.
 */
package cn.lormerel.ares.chat.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoicePlayClickListener;
import cn.lormerel.ares.chat.util.ChatVoiceRecorderHelper;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.CommonUtil;
import cn.lormerel.ares.framework.util.FileUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 处理语音录制的界面的控制 包括touch处理,语音录制的控制,界面更新
 */
public class ChatVoiceRecorderView extends RelativeLayout {

    protected Context context;
    protected LayoutInflater inflater;
    /**
     * Twelve images. ComposeHandler shows micImages[what] for any message code other than 110 to
     * 113, so those other codes must lie in 0 to 11.
     */
    protected Drawable[] micImages;
    protected ChatVoiceRecorderHelper voiceRecorder;
    /**
     * Acquired in startRecording and released by stopRecoding, discardRecording or a failed start.
     * Each release is guarded by isHeld, so repeated stops do not release twice.
     */
    protected PowerManager.WakeLock wakeLock;
    protected ImageView micImage;
    private RelativeLayout layoutMic;
    private LinearLayout layoutReleaseToCancel;// 录制时手指上滑松开的布局
    private LinearLayout layoutTooshort;// 录制时间太短的布局

    private ComposeHandler mHandler;
    /**
     * Set by the helper's listener. When true, the listener has already stopped and reported the
     * recording, so the next ACTION_UP returns early. ACTION_DOWN clears it for each new
     * recording.
     */
    private boolean isAmr60s = false;
    /**
     * Replaced on every onVoiceRecord call, so the duration listener reports to the callback
     * passed with the latest touch event.
     */
    private ChatVoiceRecorderCallback recorderCallback;

    public ChatVoiceRecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public ChatVoiceRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ChatVoiceRecorderView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.include_record_voice_state, this);

        micImage = (ImageView) findViewById(R.id.mic_image);
        layoutMic = (RelativeLayout) findViewById(R.id.layout_view_mic);
        layoutReleaseToCancel = (LinearLayout) findViewById(R.id.layout_view_cancle_mic);
        layoutTooshort = (LinearLayout) findViewById(R.id.layout_view_tooshort);


        // The handler must exist before the helper, because the helper is constructed with it.
        mHandler = new ComposeHandler(this);
        voiceRecorder = new ChatVoiceRecorderHelper(mHandler);
        voiceRecorder.setVoiceRecorderListener(mVoiceRecorderListener);
        micImages = new Drawable[]{ContextCompat.getDrawable(context, R.mipmap.voice1),
                ContextCompat.getDrawable(context, R.mipmap.voice2),
                ContextCompat.getDrawable(context, R.mipmap.voice3),
                ContextCompat.getDrawable(context, R.mipmap.voice4),
                ContextCompat.getDrawable(context, R.mipmap.voice5),
                ContextCompat.getDrawable(context, R.mipmap.voice6),
                ContextCompat.getDrawable(context, R.mipmap.voice7),
                ContextCompat.getDrawable(context, R.mipmap.voice8),
                ContextCompat.getDrawable(context, R.mipmap.voice9),
                ContextCompat.getDrawable(context, R.mipmap.voice10),
                ContextCompat.getDrawable(context, R.mipmap.voice11),
                ContextCompat.getDrawable(context, R.mipmap.voice12)};
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "chatRecord");
    }

    /**
     * 录音操作, 处理按住录音按钮时的触摸事件
     */
    public boolean onVoiceRecord(View voiceRecorderView, String chatAccountUuid, MotionEvent event, ChatVoiceRecorderCallback recorderCallback) {
        this.recorderCallback = recorderCallback;
        // The permission check runs on every event. When it fails, false is returned, so the event
        // is not consumed and no recording state changes.
        if (recorderCallback != null) {
            if (!recorderCallback.checkVoicePermissions()) return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                voiceRecorderView.setPressed(true);
                if (recorderCallback != null) {
                    recorderCallback.onActionDown();
                }
                try {
                    // Any voice message currently playing is stopped first, so playback does not
                    // overlap the recording.
                    if (ChatRowVoicePlayClickListener.isPlaying) {
                        ChatRowVoicePlayClickListener.currentPlayListener.stopPlayVoice();
                    }
                    isAmr60s = false;
                    startRecording(chatAccountUuid);
                    mHandler.sendEmptyMessage(112);// 显示录音布局
                } catch (Exception e) {
                    // If starting throws, the button is unpressed and the recording layouts are
                    // hidden, but the event is still consumed.
                    voiceRecorderView.setPressed(false);
                    mHandler.sendEmptyMessage(113);// 隐藏录音布局
                }
                return true;
            case MotionEvent.ACTION_UP:
                voiceRecorderView.setPressed(false);
                mHandler.sendEmptyMessage(113);
                if (recorderCallback != null) {
                    recorderCallback.onActionUp();
                }
                // After the duration listener has already stopped and reported the recording, a
                // release only hides the layouts and returns false.
                if (isAmr60s) return false;
                // A negative Y means the finger was lifted above the top edge of the touched view;
                // ACTION_MOVE uses the same test for its cancel hint.
                if (event.getY() < 0) {// 手指上滑取消发送
                    discardRecording();
                } else {// 正常录制结束
                    try {
                        int length = stopRecoding();
                        // A positive length is delivered with the file path. Zero or less, for
                        // example 0, counts as too short: the hint is shown, message 110 hides it
                        // 800 ms later, and the recorded file is deleted.
                        if (length > 0) {
                            if (recorderCallback != null) {
                                recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), length);
                            }
                        } else {
                            MLog.d("voice", "voice recording finished. seconds:" + length + " file path:" + getVoiceFilePath());

                            mHandler.sendEmptyMessage(111);// 录制时间太短
                            mHandler.sendEmptyMessageDelayed(110, 800);// 界面显示的延迟消失
                            String voiceFilePath = getVoiceFilePath();
                            if (voiceFilePath != null) {
                                FileUtil.deleteFile(new File(voiceFilePath));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtil.showToast(context, context.getString(R.string.send_failure_please));
                        mHandler.sendEmptyMessage(113);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // Each move re-checks the finger position, so sliding back below the top edge
                // restores the normal mic hint.
                if (event.getY() < 0) {
                    showReleaseToCancelHint(recorderCallback);
                } else {
                    showMoveUpToCancelHint(recorderCallback);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                voiceRecorderView.setPressed(false);
                mHandler.sendEmptyMessage(113);
                discardRecording();
                return true;
            default:
                return false;
        }
    }

    public void startRecording(String chatAccountUuid) {
        if (!CommonUtil.isExitsSdcard()) {
            ToastUtil.showToast(context, context.getString(R.string.send_voice_need_sdcard_support));
            return;
        }
        try {
            // The wake lock is taken and the overlay shown before the helper starts. The catch
            // below undoes both, discards any partial recording and shows a toast.
            wakeLock.acquire();
            this.setVisibility(VISIBLE);
            voiceRecorder.startRecording(context, chatAccountUuid, 60500);
        } catch (Exception e) {
            e.printStackTrace();
            if (wakeLock.isHeld()) wakeLock.release();
            if (voiceRecorder != null) voiceRecorder.discardRecording();
            this.setVisibility(INVISIBLE);
            ToastUtil.showToast(context, context.getString(R.string.recoding_fail));
            return;
        }
    }

    /**
     * Notifies the callback, then leaves only the release-to-cancel layout visible;
     * showMoveUpToCancelHint is the counterpart that restores the mic layout.
     */
    public void showReleaseToCancelHint(ChatVoiceRecorderCallback recorderCallback) {
        if (recorderCallback != null) {
            recorderCallback.onActionReleaseToCancel();
        }
        layoutReleaseToCancel.setVisibility(View.VISIBLE);
        layoutMic.setVisibility(View.GONE);
        layoutTooshort.setVisibility(View.GONE);
    }

    public void showMoveUpToCancelHint(ChatVoiceRecorderCallback recorderCallback) {
        if (recorderCallback != null) {
            recorderCallback.onActionMoveUpToCancel();
        }
        layoutMic.setVisibility(View.VISIBLE);
        layoutReleaseToCancel.setVisibility(View.GONE);
        layoutTooshort.setVisibility(View.GONE);
    }

    public void discardRecording() {
        // The wake lock is released even when nothing is recording. The overlay is hidden only
        // when the helper was still recording. Exceptions from the helper are printed and
        // swallowed.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        try {
            if (voiceRecorder.isRecording()) {
                voiceRecorder.discardRecording();
                this.setVisibility(INVISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the overlay and releases the wake lock before asking the helper to stop. Returns the
     * helper's length, which onVoiceRecord treats as too short when it is not positive.
     */
    public int stopRecoding() {
        this.setVisibility(INVISIBLE);
        if (wakeLock.isHeld()) wakeLock.release();
        return voiceRecorder.stopRecoding();
    }

    public String getVoiceFilePath() {
        return voiceRecorder.getVoiceFilePath();
    }

    public String getVoiceFileName() {
        return voiceRecorder.getVoiceFileName();
    }

    public boolean isRecording() {
        return voiceRecorder.isRecording();
    }

    // =======================================================================================
    // 内部类
    // =======================================================================================

    /**
     * 语音操作回调
     */
    public interface ChatVoiceRecorderCallback {
        /**
         * Called with the file path and the positive length from stopRecoding, either on release
         * or when the duration listener ends the recording.
         */
        void onVoiceRecordComplete(String voiceFilePath, int voiceTimeLength);

        void onActionDown();

        /**
         * Called on each move while the finger is at or below the top edge of the touched view.
         */
        void onActionMoveUpToCancel();

        /**
         * Called on each move while the finger is above that edge.
         */
        void onActionReleaseToCancel();

        /**
         * Called on ACTION_UP before the recording is finished, and by the duration listener when
         * it stops the recording.
         */
        void onActionUp();

        /**
         * 录音权限的检测
         *
         * @return 如果有权限返回true   如果未授权返回false
         */
        boolean checkVoicePermissions();
    }

    /**
     * 录音回调Handle对象
     */
    class ComposeHandler extends Handler {
        /**
         * Each message is dropped once this reference has been cleared.
         */
        WeakReference<ChatVoiceRecorderView> mReference;

        public ComposeHandler(ChatVoiceRecorderView recorderView) {
            this.mReference = new WeakReference<>(recorderView);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mReference.get() == null) {
                return;
            }
            // Message 112 shows the mic layout. 113 hides the mic and cancel layouts. 111 shows
            // the overlay again after stopRecoding hid it, along with the too-short layout. 110
            // hides that layout and the overlay.
            switch (msg.what) {
                case 112:// 开始录音
                    mReference.get().layoutMic.setVisibility(View.VISIBLE);
                    break;
                case 113:// 停止录音
                    mReference.get().layoutMic.setVisibility(View.GONE);
                    mReference.get().layoutReleaseToCancel.setVisibility(View.GONE);
                    break;
                case 111:// 录制时间太短
                    ChatVoiceRecorderView.this.setVisibility(View.VISIBLE);
                    mReference.get().layoutTooshort.setVisibility(View.VISIBLE);
                    break;
                case 110:// 隐藏界面
                    mReference.get().layoutTooshort.setVisibility(View.GONE);
                    ChatVoiceRecorderView.this.setVisibility(View.GONE);
                    break;
                default:// 音量等级
                    ChatVoiceRecorderView.this.micImage.setImageDrawable(micImages[msg.what]);
                    break;
            }

        }
    }

    /**
     * When the flag is true, stops the recording, hides the layouts and calls onActionUp and
     * onVoiceRecordComplete as a finger release would. It then calls discardRecording, which
     * releases the wake lock only if it is still held and discards only if the helper still
     * reports recording.
     */
    private ChatVoiceRecorderHelper.VoiceRecorderListener mVoiceRecorderListener = new ChatVoiceRecorderHelper.VoiceRecorderListener() {

        @Override
        public void onVoiceRecorderInfo(boolean ismaxdur60) {
            isAmr60s = ismaxdur60;
            //录音60s的时候松开按钮
            if (isAmr60s) {
                int length = ChatVoiceRecorderView.this.stopRecoding();
                mHandler.sendEmptyMessage(113);
                if (recorderCallback != null) {
                    recorderCallback.onActionUp();
                }
                if (recorderCallback != null) {
                    recorderCallback.onVoiceRecordComplete(getVoiceFilePath(), length);
                }
                // 释放资源
                ChatVoiceRecorderView.this.discardRecording();
            }
        }
    };

}
