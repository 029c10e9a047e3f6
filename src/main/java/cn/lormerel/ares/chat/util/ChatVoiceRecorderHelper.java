/*
 * Records microphone audio into an AMR-NB file in the default account's chat voice directory, with
 * a background thread that turns loudness into levels 0 to 11 sent to the given Handler about
 * every 100 ms. Calls run in order: startRecording, then either stopRecoding to keep the clip and
 * get its length, or discardRecording to delete it. The caller's thread, the polling thread and
 * the recorder's info callback all share recorder, file, startTime and isRecording. The registered
 * listener hears when the maximum duration is reached.
 */
package cn.lormerel.ares.chat.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.ares.framework.util.FileUtil;
import cn.lormerel.ares.framework.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ChatVoiceRecorderHelper {

    /**
     * Receives one level Message per poll; what carries the level.
     */
    private Handler handler;
    private MediaRecorder recorder;
    private File file;
    /**
     * Wall-clock milliseconds, set after recording starts; both the max-duration callback and
     * stopRecoding measure elapsed seconds from it.
     */
    private long startTime;
    /**
     * Volatile because the caller's thread writes it and the polling thread's loop reads it.
     */
    private volatile boolean isRecording = false;

    /**
     * Path and name of the latest recording; stop and discard leave them set.
     */
    private String voiceFilePath = null;
    private String voiceFileName = null;

    private VoiceRecorderListener mVoiceRecorderListener;

    public ChatVoiceRecorderHelper(Handler handler) {
        this.handler = handler;
    }

    /**
     * Returns the output file path, or null when there is no default account. A prepare failure is
     * logged and thrown on as an IllegalStateException, so the caller releases the recorder and
     * tells the user.
     */
    public String startRecording(Context context, String mEmail, int VOICE_RECORD_DURATION) {
        // Cleared so that an early return leaves no earlier file for discardRecording to delete.
        file = null;

        try {
            // Any earlier recorder is released first, so the helper holds only one MediaRecorder.
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }

            recorder = new MediaRecorder();
            // MediaRecorder needs the source, then the output format, then the encoder, before
            // prepare.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(8000);
            recorder.setAudioEncodingBitRate(64);

            // 最长录音时长（毫秒）
            recorder.setMaxDuration(VOICE_RECORD_DURATION);
            recorder.setOnInfoListener((mr, what, extra) -> {
                // Elapsed whole seconds decide the flag: a start at 1000 ms and now at 61500 ms
                // gives 60, so isOverMinute is true.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    long recordTime = new Date().getTime();
                    int seconds = (int) (recordTime - startTime) / 1000;
                    boolean isOverMinute = false;
                    if (seconds >= 60) {
                        isOverMinute = true;
                    }
                    getVoiceRecorderListener().onVoiceRecorderInfo(isOverMinute);
                }
            });

            voiceFileName = FileUtil.getVoiceFileName(mEmail);
            ChatAccount mAccount = ChatAccountManager.getInstance(context).getDefaultAccount();
            // With no default account, the recorder is released and null is returned before any
            // polling thread starts.
            if (mAccount == null) {
                recorder.release();
                recorder = null;
                return null;
            }
            voiceFilePath = PathUtil.getInstance().getChatVoiceDir(context, mAccount.getUuid()) + "/" + voiceFileName;
            file = new File(voiceFilePath);

            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            // Set before start so the polling loop's first check sees true.
            isRecording = true;
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            MLog.e("voice", "prepare() failed");
            throw new IllegalStateException(e);
        }

        // Polls amplitude until isRecording is cleared by stop or discard. A failed setup throws
        // before it starts.
        new Thread(() -> {
            try {
                while (isRecording) {
                    Message msg = new Message();
                    // getMaxAmplitude gives the peak since its last call, so each poll covers
                    // about 100 ms. For example, 5000 maps to level 2. An amplitude of 0 leaves
                    // what at its default 0.
                    int amp = recorder.getMaxAmplitude();
                    if (amp != 0) {
                        if (amp <= 2000) {
                            msg.what = 0;
                        } else if (amp < 4000) {
                            msg.what = 1;
                        } else if (amp < 6000) {
                            msg.what = 2;
                        } else if (amp < 8000) {
                            msg.what = 3;
                        } else if (amp < 10000) {
                            msg.what = 4;
                        } else if (amp < 12000) {
                            msg.what = 5;
                        } else if (amp < 15000) {
                            msg.what = 6;
                        } else if (amp < 17000) {
                            msg.what = 7;
                        } else if (amp < 19000) {
                            msg.what = 8;
                        } else if (amp < 26000) {
                            msg.what = 9;
                        } else if (amp < 31000) {
                            msg.what = 10;
                        } else {
                            msg.what = 11;
                        }
                    }
                    handler.sendMessage(msg);
                    SystemClock.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("voice", e.toString());
            }
        }).start();
        startTime = new Date().getTime();
        MLog.d("voice", "voice recording startTime:" + startTime + "  start voice recording to file:" + file.getAbsolutePath());
        return file == null ? null : file.getAbsolutePath();
    }


    /**
     * Errors from stop are ignored because release and file deletion must happen either way;
     * isRecording is cleared only when a recorder existed.
     */
    public void discardRecording() {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
            } catch (RuntimeException e) {
            }
            recorder.release();
            recorder = null;
            if (file != null && file.exists() && !file.isDirectory()) {
                file.delete();
            }
            isRecording = false;
        }
    }

    /**
     * Returns whole seconds since startTime for a kept clip, or 0 when nothing usable was recorded
     * or no recorder exists.
     */
    public int stopRecoding() {
        int seconds = 0;
        if (recorder != null) {
            // stop() can throw RuntimeException here, for example right after start; the clip is
            // then dropped.
            isRecording = false;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                MLog.e("voice", "stop() failed");
                // Releases the recorder and deletes the partial file.
                discardRecording();
                return 0;
            }
            recorder.release();
            recorder = null;
            if (file != null && file.exists() && file.isFile()) {
                // An empty output file is deleted and counted as 0 seconds.
                if (file.length() == 0) {
                    file.delete();
                    MLog.d("voice", "voice length = 0");
                    seconds = 0;
                } else {
                    long recordTime = new Date().getTime();
                    // Truncates: 4900 ms elapsed gives 4.
                    seconds = (int) (recordTime - startTime) / 1000;
                    MLog.d("voice", "voice recording finished. seconds:" + seconds + " file length:" + file.length());
                }
            } else {
                MLog.d("voice", "voice recording failed");
                seconds = 0;
            }
        }
        return seconds;
    }


    /**
     * Releases a recorder that was never stopped or discarded when the object is collected.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        if (recorder != null) {
            recorder.release();
        }
    }

    public boolean isRecording() {
        return isRecording;
    }

    public String getVoiceFilePath() {
        return voiceFilePath;
    }

    public String getVoiceFileName() {
        return voiceFileName;
    }

    public VoiceRecorderListener getVoiceRecorderListener() {
        return mVoiceRecorderListener;
    }

    public void setVoiceRecorderListener(VoiceRecorderListener voiceRecorderListener) {
        mVoiceRecorderListener = voiceRecorderListener;
    }

    public interface VoiceRecorderListener {
        /**
         * isLong is true when at least 60 seconds had passed at the max-duration event.
         */
        void onVoiceRecorderInfo(boolean isLong);
    }
}
