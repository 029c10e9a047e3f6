/*
 * Turns speech into chat text through the iFlytek SpeechRecognizer and appends the recognized
 * words to the chat input field. The constructor looks up the voice input view from the menu bar
 * and then creates and configures the recognizer. It reads the language from GlobalPreferences and
 * the voice and punctuation settings from a private preferences file. startRecognize clears the
 * stored fragments and starts listening with the shared listener. The listener callbacks switch
 * the voice view between its recording and ready states and collect the result fragments in order.
 * On the last result they are joined and appended to the input. stopRecognize takes effect only
 * once per session, until the next start resets its flag.
 */
package cn.lormerel.ares.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.chat.keyboard.view.ChattingViewVoiceInputView;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.sunflower.FlowerCollector;
import com.iflytek.voice.util.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Voice2WordManager {

    /**
     * Used as the log tag both for the raw result strings and for _log messages.
     */
    private final String TAG = Voice2WordManager.class.getSimpleName();
    private Context mContext;
    private ChatInputMenuBar mChatInputMenuBar;
    private ChattingViewVoiceInputView mChattingViewVoiceInputView;

    //语音转换文字引擎
    private SpeechRecognizer mRecognizer;
    /**
     * The LinkedHashMap keeps fragments in arrival order, so joining them rebuilds the sentence.
     * Keying by the result's sn field means a fragment with a repeated sn replaces the earlier
     * text instead of being added twice.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();
    private SharedPreferences mSharedPreferences;
    /**
     * Set false by startRecognize and true by the first stopRecognize, so later stops in the same
     * session return early.
     */
    private boolean mHasStopRecognize;

    /**
     * @param mContext
     * @param chatInputMenuBar 没有时可以是null
     */
    public Voice2WordManager(Context mContext, ChatInputMenuBar chatInputMenuBar) {
        this.mContext = mContext;
        this.mChatInputMenuBar = chatInputMenuBar;
        // Must run before any listener callback fires, because the callbacks update
        // mChattingViewVoiceInputView when it is set.
        setChatttingViewVoiceInputView();
        config(mContext);
    }

    private void config(Context context) {
        // Holds the VAD timeout and punctuation settings that setParam reads, each with a default
        // when unset.
        mSharedPreferences = context.getSharedPreferences("pref_name_iflytek", Context.MODE_PRIVATE);
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        mRecognizer = SpeechRecognizer.createRecognizer(context, new InitListener() {
            @Override
            public void onInit(int code) {
                _log("SpeechRecognizer init() code = " + code);
                // A non-zero code is only logged; the recognizer is still kept and configured
                // below.
                if (code != 0) {
                    _log("初始化失败，错误码：" + code);
                }
            }
        });
        // Applies the language currently stored in GlobalPreferences.
        setParam(mRecognizer, mSharedPreferences);
    }

    public void startRecognize() {
        mHasStopRecognize = false;
        FlowerCollector.onEvent(mContext, "voice2word_recognize");
        MobclickAgent.onEvent(mContext, "voice2word_recognize");
        // Clears the previous session's fragments so the final text holds only what is said now.
        mIatResults.clear();
        // Returns 0 when listening starts; any other value is an error code, which is logged.
        int ret = mRecognizer.startListening(mRecognizerListener);
        if (ret != 0) {
            _log("听写失败,错误码：" + ret);
        } else {
            _log("请开始说话…");
        }
    }

    public void stopRecognize() {
        // Makes repeated stop calls harmless until startRecognize runs again.
        if (mHasStopRecognize) {
            return;
        }
        mHasStopRecognize = true;
        // 停止录音
        if (null != mRecognizer) {
            mRecognizer.stopListening();
            _log("停止识别...");
        }
        // The menu bar may be null, as the constructor allows, so the ready-state reset is skipped
        // then.
        if (mChatInputMenuBar != null) {
            //语音转换模式，初始化，准备就绪
            mChatInputMenuBar.setFuncVoice2WordReadyRecord();
        }
    }

    /**
     * 听写监听器
     */
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onBeginOfSpeech() {
            _log("开始说话");
            if (mChattingViewVoiceInputView != null) {
                mChattingViewVoiceInputView.setRecordingViewState();
            }
        }

        @Override
        public void onError(SpeechError error) {
            _log("iflyTek SpeechError code:" + error.getErrorCode());
            // Code 14002 takes no action of its own, and 10118 shows a toast. Every error,
            // including these, then falls through to the view reset below.
            if (error.getErrorCode() == 14002) {
            } else if (error.getErrorCode() == 10118) {
                // 错误码：10118(您没有说话)
                ToastUtil.showToast(mContext, mContext.getString(R.string.you_have_say_nothing));
            }

            //语音转换模式，初始化，准备就绪
            if (mChattingViewVoiceInputView != null) {
                mChattingViewVoiceInputView.setReadyRecordViewState();
            }
        }

        @Override
        public void onEndOfSpeech() {
            _log("结束说话");
            //语音转换模式，初始化，准备就绪
            if (mChattingViewVoiceInputView != null) {
                mChattingViewVoiceInputView.setReadyRecordViewState();
            }
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Log.d(TAG, results.getResultString());
            // Each fragment is stored before isLast is checked, so the final fragment is part of
            // the joined text.
            parseResultWords(results);
            if (isLast) {
                // Joins the fragments in insertion order. For example, fragments "你好" and then
                // "世界" become "你好世界" and are appended once.
                StringBuffer resultBuffer = new StringBuffer();
                for (String key : mIatResults.keySet()) {
                    resultBuffer.append(mIatResults.get(key));
                }
                setInputEditText(resultBuffer.toString());
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            _log("当前正在说话，音量大小：" + volume);
            _log("返回音频数据：" + data.length);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    /**
     * 解析讯飞返回数据
     *
     * @param results
     */
    private void parseResultWords(RecognizerResult results) {
        // 解析语音识别结果
        String text = JsonParser.parseIatResult(results.getResultString());
        // If the JSON cannot be parsed, sn stays null and the text is stored under the null key,
        // which LinkedHashMap permits.
        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mIatResults.put(sn, text);
    }

    private void _log(String log) {
        Log.d(TAG, "==== VOICE 2 WORD ===" + log);
    }

    private void setInputEditText(final String wordResult) {
        if (mChatInputMenuBar != null) {
            // Appends instead of replacing, so recognized words join any draft already typed, and
            // the cursor then moves to the end.
            mChatInputMenuBar.getEtChat().append(wordResult);
            int index = mChatInputMenuBar.getEtChat().getText().toString().length();
            // Skips setSelection when the field is still empty.
            if (index > 0) {
                mChatInputMenuBar.getEtChat().setSelection(index);
            }
        }
    }

    /**
     * Reconfigures the existing recognizer with an explicit language instead of the stored one.
     */
    public void setParamWithLanguage(String language) {
        setParam(mRecognizer, mSharedPreferences, language);
    }

    public SpeechRecognizer setParam(SpeechRecognizer mRecognizer, SharedPreferences sPref) {
        String lag = GlobalPreferences.getIflyTekVoice2WordLanguage();
        return setParam(mRecognizer, sPref, lag);
    }

    /**
     * The value "en_us" selects English with no accent. Any other value is passed as the accent,
     * with the language set to zh_cn. lag must be non-null because equals is called on it.
     */
    public SpeechRecognizer setParam(SpeechRecognizer mRecognizer, SharedPreferences sPref, String lag) {
        // 清空参数
        mRecognizer.setParameter("params", null);
        // 设置识别引擎
        mRecognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        mRecognizer.setParameter("result_type", "json");
        if (lag.equals("en_us")) {
            // 设置语言
            mRecognizer.setParameter("language", "en_us");
            // 设置语言区域
            mRecognizer.setParameter("accent", null);
        } else {
            // 设置语言
            mRecognizer.setParameter("language", "zh_cn");
            // 设置语言区域
            mRecognizer.setParameter("accent", lag);
        }
        // 设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        mRecognizer.setParameter("vad_bos", sPref.getString("iat_vadbos_preference", "4000"));
        // 设置语音后端点:后端点静音检测时间，即用户停止说话多长时间内即认为不再输入， 自动停止录音
        mRecognizer.setParameter("vad_eos", sPref.getString("iat_vadeos_preference", "1000"));
        // 设置标点符号,设置为"0"返回结果无标点,设置为"1"返回结果有标点
        mRecognizer.setParameter("asr_ptt", sPref.getString("iat_punc_preference", "1"));
        // 设置音频保存路径，保存音频格式支持pcm、wav，设置路径为sd卡请注意WRITE_EXTERNAL_STORAGE权限
        mRecognizer.setParameter("audio_format", "wav");
        // Each session writes its audio to the same file on external storage.
        mRecognizer.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/lormerel/voice/voice2word.wav");
        return mRecognizer;
    }

    private void setChatttingViewVoiceInputView() {
        if (mChatInputMenuBar != null) {
            // If the view found there is not a ChattingViewVoiceInputView, the field stays null
            // and the listener skips all view updates.
            View view = mChatInputMenuBar.getFuncView(-3);
            if (view != null && view instanceof ChattingViewVoiceInputView) {
                mChattingViewVoiceInputView = (ChattingViewVoiceInputView) view;
            }
        }
    }
}
