/*
 * Shows a voice-to-text panel with a ready state (start button visible) and a recording state
 * (stop button visible, VoiceRectView animating), and reports each user action to an
 * IVoice2WordCallback. The chosen recognition language is stored in GlobalPreferences and shown on
 * the language button. A popup built on first use lists the languages, and its buttons route back
 * through the same onClick as the panel's own buttons. Each callback call is skipped while no
 * callback is set.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.lormerel.ares.framework.popup.QMUIPopup;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.chat.keyboard.R;
import cn.lormerel.chat.keyboard.interfaces.IVoice2WordCallback;

/**
 * The voice input view in chatting view.
 */

public class ChattingViewVoiceInputView extends FrameLayout implements View.OnClickListener {

    TextView mLanguageBtn;
    ImageView mLanguageRotateIv;
    VoiceRectView mVoiceAnimView;
    Button mStopRecordBtn;
    Button mStartRecordBtn;
    IVoice2WordCallback mCallback;

    /**
     * Created on the first language click and reused afterwards.
     */
    QMUIPopup mNormalPopup;

    public ChattingViewVoiceInputView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    /**
     * initView runs before mCallback is assigned; it only wires views and reads the saved
     * language, so no callback is missed.
     */
    public ChattingViewVoiceInputView(@NonNull Context context, IVoice2WordCallback callback) {
        super(context);
        initView(context);
        mCallback = callback;
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_chatting_voice_input, this);
        // The send button is only given a click listener here and never stored, since no state
        // change touches it.
        findViewById(R.id.send_btn).setOnClickListener(this);
        mLanguageBtn = (TextView) findViewById(R.id.language_btn);
        mLanguageRotateIv = (ImageView) findViewById(R.id.language_rotate_iv);
        mStopRecordBtn = (Button) findViewById(R.id.stop_record_btn);
        mStartRecordBtn = (Button) findViewById(R.id.start_record_btn);
        mVoiceAnimView = (VoiceRectView) findViewById(R.id.voice_anim_view);
        mStopRecordBtn.setOnClickListener(this);
        mStartRecordBtn.setOnClickListener(this);
        mLanguageBtn.setOnClickListener(this);

        // The button shows the saved language as soon as the view is built.
        setSelectedLanguageTxt();
    }

    private void setSelectedLanguageTxt() {
        String language_pref = GlobalPreferences.getIflyTekVoice2WordLanguage();
        // Only "cantonese" and "en_us" are matched; any other saved value, including "mandarin",
        // shows Mandarin.
        if(language_pref.equals("cantonese")) {
            mLanguageBtn.setText(getResources().getString(R.string.cantonese));
        } else if (language_pref.equals("en_us")) {
            mLanguageBtn.setText(getResources().getString(R.string.english));
        } else {
            mLanguageBtn.setText(getResources().getString(R.string.mandarin));
        }
    }

    public void setVoice2WordCallback(IVoice2WordCallback voice2WordCallback) {
        this.mCallback = voice2WordCallback;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Recording is stopped and the buttons reset before the popup opens.
        if (id == R.id.language_btn) {
            setReadyRecordViewState();
            if (mCallback != null) {
                mCallback.onVoice2WordStop();
            }
            showSwitchLanguagePop();
        } else if (id == R.id.stop_record_btn) {
            if (mCallback != null) {
                mCallback.onVoice2WordStop();
            }
            setReadyRecordViewState();
        } else if (id == R.id.start_record_btn) {
            if (mCallback != null) {
                mCallback.onVoice2WordStart();
            }
            setRecordingViewState();
        } else if (id == R.id.send_btn) {
            if (mCallback != null) {
                mCallback.onVoice2WordSend();
            }
        } else if (id == R.id.cantonese_btn) {
            switchLanguage("cantonese");
        } else if (id == R.id.english_btn) {
            switchLanguage("en_us");
        } else if (id == R.id.mandarin_btn) {
            switchLanguage("mandarin");
        }
    }

    private void switchLanguage(String language) {
        // update display language txt and save used language as preference
        GlobalPreferences.putIflyTekVoice2WordLanguage(language);
        setSelectedLanguageTxt();
        // Dismissing here also fires the popup's dismiss listener, which turns the indicator back
        // to 0 degrees.
        if (mNormalPopup != null){
            mNormalPopup.dismiss();
        }

        // The callback hears of the change only after the preference and the label are updated.
        if (mCallback != null) {
            mCallback.onVoice2WordChangeLanguage(language);
        }
    }

    public void setRecordingViewState() {
        mStopRecordBtn.setVisibility(View.VISIBLE);
        mStartRecordBtn.setVisibility(View.GONE);
        mVoiceAnimView.startAnim();
    }

    /**
     * Sets the same buttons as setRecordingViewState but leaves the animation untouched.
     */
    public void setRecordingViewStateWithoutAnim() {
        mStopRecordBtn.setVisibility(View.VISIBLE);
        mStartRecordBtn.setVisibility(View.GONE);
    }

    public void setReadyRecordViewState() {
        mStopRecordBtn.setVisibility(View.GONE);
        mStartRecordBtn.setVisibility(View.VISIBLE);
        mVoiceAnimView.stopAnim();
    }

    private void showSwitchLanguagePop(){
        // The popup, its content and its dismiss listener are built once; later calls only show it
        // again, anchored to the language button.
        if(mNormalPopup == null ){
            mNormalPopup = new QMUIPopup(getContext(), 1);
            ViewGroup root = (ViewGroup) View.inflate(getContext(),R.layout.pop_voice2word_switch_language,null);
            initListener(root);
            mNormalPopup.setContentView(root);
            mNormalPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    rotateLanguageIndicatorImg(false);
                }
            });
            // Minimum margins of 40dp top and bottom and 8dp left and right are converted to
            // pixels for the current screen density.
            mNormalPopup.setPopupTopBottomMinMargin(DensityUtil.dip2px(getContext(), 40));
            mNormalPopup.setPopupLeftRightMinMargin(DensityUtil.dip2px(getContext(), 8));
        }
        mNormalPopup.show(mLanguageBtn);
        rotateLanguageIndicatorImg(true);
    }

    private void initListener(ViewGroup root){
        // Only direct children of the popup root get the click listener; a button nested deeper
        // would never reach onClick.
        for(int i = 0; i < root.getChildCount(); i++){
            root.getChildAt(i).setOnClickListener(this);
        }
    }

    private void rotateLanguageIndicatorImg(boolean isPopShow) {
        // The indicator animates to 180 degrees while the popup is open and back to 0 when it is
        // dismissed.
        mLanguageRotateIv.animate().rotation(isPopShow ? 180 : 0);
    }
}
