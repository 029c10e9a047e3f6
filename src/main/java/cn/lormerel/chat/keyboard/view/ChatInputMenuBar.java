/*
 * Android chat input bar that combines a text field, a hold-to-talk area, a quote strip, a
 * multi-select forwarding bar and switchable panels (emoticons, apps, voice-to-text) shown below
 * the input. The panels live in a FuncLayout under negative integer keys, and the face, multimedia
 * and voice-to-text buttons reach them through toggleFuncView, which always returns to text mode
 * first. The FuncLayout then reports the active key through onFuncChange, which redraws the button
 * icons. Soft keyboard pop and close callbacks from AutoHeightLayout resize or reset the panel
 * area. Host code is told of user actions through ChatInputMenuBarListener and
 * MultipleChoiceCallback, and every call into either one is null-checked.
 */
package cn.lormerel.chat.keyboard.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.framework.log.MLog;
import cn.lormerel.chat.keyboard.AutoLinkItem;
import cn.lormerel.chat.keyboard.R;
import cn.lormerel.chat.keyboard.TouchableMovementMethod;
import cn.lormerel.chat.keyboard.TouchableSpan;
import cn.lormerel.chat.keyboard.adapter.PageSetAdapter;
import cn.lormerel.chat.keyboard.filter.FilterDefaultEmojiIcon;
import cn.lormerel.chat.keyboard.model.PageSetEntity;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Inherits the soft keyboard callbacks (OnSoftPop, OnSoftClose, onSoftKeyboardHeightChanged) and
 * isSoftKeyboardPop from AutoHeightLayout. The listener interfaces let this one object take button
 * clicks, emoticon page events, toolbar picks, the edit text's back key and panel changes.
 */
public class ChatInputMenuBar extends AutoHeightLayout implements
        View.OnClickListener,
        EmoticonsFuncView.OnEmoticonsPageViewListener,
        EmoticonsToolBarView.OnToolBarItemClickListener,
        EmoticonsEditText.OnBackKeyClickListener,
        FuncLayout.OnFuncChangeListener {

    /**
     * Host callbacks for send, voice, @-mention and quote events; null until
     * setChatInputMenuBarListener is called, and every use checks for null.
     */
    private ChatInputMenuBarListener mChatInputMenuBarListener;

    /**
     * Height of the apps panel in dp, converted with dip2px each time the multimedia button opens
     * it.
     */
    public final int APPS_HEIGHT = 120;
    /**
     * The panel keys are negative. OnSoftPop passes Integer.MIN_VALUE to onFuncChange, which
     * matches none of them, so every icon falls back to its normal state.
     */
    public static final int FUNC_TYPE_EMOTION = -1;
    public static final int FUNC_TYPE_APPPS = -2;
    public static final int FUNC_TYPE_VOICE2WORD = -3;

    protected LayoutInflater mInflater;

    /**
     * Container that holds the registered panels and tracks which key is currently shown.
     */
    protected FuncLayout mLyKvml;

    protected View mRlInput;
    protected ImageView mBtnVoiceOrText;
    protected EmoticonsEditText mEtChat;
    private RelativeLayout mLayoutVoiceRecord;
    protected ImageView mBtnFace;
    protected Button mBtnSend;
    protected ImageView mBtnMultimedia;
    protected ImageView mBtnVoice2Word;
    private TextView mTvRecordVoice;

    /**
     * Set by onBackKeyClick after a back press in the edit text has already closed the panels.
     * dispatchKeyEvent then swallows the next BACK event once and clears the flag, so the same
     * press does not go up to the parent.
     */
    protected boolean mDispatchKeyEventPreImeLock = false;

    protected View mQuoteContainer;
    protected View mQuoteDeleteIv;
    protected TextView mQuoteTv;
    protected View mMultipleChoiceLl;
    protected View mForwardCancelTv;
    protected View mForwardMergeTv;
    protected View mForwardOneByOneTv;

    protected EmoticonsFuncView mEmoticonsFuncView;
    protected EmoticonsIndicatorView mEmoticonsIndicatorView;
    protected EmoticonsToolBarView mEmoticonsToolBarView;

    private RelativeLayout mLayoutKeyboardBar;


    /**
     * The order matters: the layout must be inflated before initView can find views, views must
     * exist before setListener attaches to them, and initFuncView needs both mLyKvml and mEtChat.
     */
    public ChatInputMenuBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflateKeyboardBar();
        initView();
        setListener();
        initFuncView();
    }

    private void setListener() {
        mLayoutVoiceRecord.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no host listener the touch is not consumed, so default view handling
                // continues.
                return mChatInputMenuBarListener != null ? mChatInputMenuBarListener.onPressToSpeakTouch(v, event) : false;
            }
        });

        mBtnSend.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the raw field text, including any mention end markers; the field is not
                // cleared here.
                if (mChatInputMenuBarListener != null)
                    mChatInputMenuBarListener.onSendMessage(mEtChat.getText().toString());
            }
        });

        mBtnVoiceOrText.setOnClickListener(this);
        mBtnFace.setOnClickListener(this);
        mBtnVoice2Word.setOnClickListener(this);
        mBtnMultimedia.setOnClickListener(this);

        mEtChat.setOnBackKeyClickListener(this);
        mQuoteDeleteIv.setOnClickListener(this);

        mEtChat.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEtChat.setBackgroundResource(R.drawable.keyboard_input_bg_blue);
                } else {
                    mEtChat.setBackgroundResource(R.drawable.keyboard_input_bg_gray);
                }
            }
        });

        mEtChat.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DEL:
                            // Consumes the DEL key only when handleDeleteAt removed a whole
                            // mention; otherwise the normal one-character delete runs.
                            if (handleDeleteAt()) return true;
                            break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Overridable hook: subclasses can supply a different bar layout, as long as it keeps the ids
     * that initView looks up.
     */
    protected void inflateKeyboardBar() {
        mInflater.inflate(R.layout.keyboard_view_bottom_bar, this);
    }

    protected View inflateFunc() {
        // Inflated with no parent so that mLyKvml.addFuncView can attach it.
        return mInflater.inflate(R.layout.keyboard_view_func_emoticon, null);
    }

    protected void initView() {

        mLayoutKeyboardBar =  findViewById(R.id.layout_keyboard_bar_parent);
        mBtnVoiceOrText =  findViewById(R.id.btn_voice_or_text);
        mLayoutVoiceRecord =  findViewById(R.id.btn_view_voice_record);
        mTvRecordVoice = findViewById(R.id.tv_voice_record);
        mEtChat =  findViewById(R.id.et_chat);
        mBtnFace =  findViewById(R.id.btn_face);
        mBtnVoice2Word = findViewById(R.id.btn_voice2word);

        mRlInput = findViewById(R.id.rl_input);
        mBtnMultimedia =  findViewById(R.id.btn_multimedia);
        mBtnSend = findViewById(R.id.btn_send);

        mLyKvml = findViewById(R.id.ly_kvml);

        mQuoteContainer = findViewById(R.id.quote_ll);
        mQuoteDeleteIv = findViewById(R.id.quote_delete_iv);
        mQuoteTv = findViewById(R.id.quote_tv);

        mMultipleChoiceLl = findViewById(R.id.multiple_choice_ll);
        mForwardCancelTv = findViewById(R.id.forward_cancel_tv);
        mForwardMergeTv = findViewById(R.id.forward_merge_tv);
        mForwardOneByOneTv = findViewById(R.id.forward_one_by_one_tv);

        // Forward-button listeners are wired here rather than in setListener, since they read
        // mMultipleChoiceCallback when clicked and need only the views.
        initListener();
    }

    private void initListener() {
        mForwardOneByOneTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMultipleChoiceCallback != null)
                    mMultipleChoiceCallback.onForwardOneByOne();
            }
        });
        mForwardMergeTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMultipleChoiceCallback != null)
                    mMultipleChoiceCallback.onForwardMerge();
            }
        });
        mForwardCancelTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMultipleChoiceCallback != null)
                    mMultipleChoiceCallback.onForwardCancel();
            }
        });
    }

    protected void initFuncView() {
        initEmoticonFuncView();
        initEditView();
    }

    protected void initEmoticonFuncView() {
        // The emoticon views are looked up only after addFuncView has taken the panel. The same
        // object listens for page, toolbar and panel-change events.
        View keyboardView = inflateFunc();
        mLyKvml.addFuncView(FUNC_TYPE_EMOTION, keyboardView);
        mEmoticonsFuncView = findViewById(R.id.view_epv);
        mEmoticonsIndicatorView = findViewById(R.id.view_eiv);
        mEmoticonsToolBarView = findViewById(R.id.view_etv);
        mEmoticonsFuncView.setOnIndicatorListener(this);
        mEmoticonsToolBarView.setOnToolBarItemClickListener(this);
        mLyKvml.setOnFuncChangeListener(this);
    }

    protected void initEditView() {
        mEtChat.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the field restores focusability before focus is needed. Returning false
                // lets the EditText place the cursor and open the keyboard as usual.
                if (!mEtChat.isFocused()) {
                    mEtChat.setFocusable(true);
                    mEtChat.setFocusableInTouchMode(true);
                }
                return false;
            }
        });

        mEtChat.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reacts only to a single inserted '@', so pasting text that contains '@' does not
                // open the picker. Typing "hi @" puts '@' at start 3; the char at 2 is a space,
                // which is not alphanumeric, so actionPickAtUser fires. In "mail@" the previous
                // char 'l' is alphanumeric, so no picker opens. An '@' at index 0 checks index -1,
                // which counts as false, so the picker opens.
                if (count == 1 && "@".equals(String.valueOf(s.charAt(start)))) {
                    boolean endIsEnglishLetter = isIndexCharAsciiAlphanumeric(s, start - 1);
                    if (!endIsEnglishLetter && mChatInputMenuBarListener != null) {
                        mChatInputMenuBarListener.actionPickAtUser();
                    }
                }
            }

            private boolean isIndexCharAsciiAlphanumeric(CharSequence s, int selectionEnd) {
                boolean result = false;
                try {
                    // Out-of-range indexes, such as -1 for the first character, yield false rather
                    // than throwing.
                    if (selectionEnd >= 0 && selectionEnd < s.length()) {
                        result = CharUtils.isAsciiAlphanumeric(s.charAt(selectionEnd));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed before the check, so whitespace-only text still shows the multimedia
                // button instead of send.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    mBtnSend.setVisibility(VISIBLE);
                    mBtnMultimedia.setVisibility(GONE);
                } else {
                    mBtnMultimedia.setVisibility(VISIBLE);
                    mBtnSend.setVisibility(GONE);
                }
            }
        });
    }

    public void setAdapter(PageSetAdapter pageSetAdapter) {
        // Adds one toolbar item per page set before handing the adapter to the pager. A null
        // adapter is still passed on to mEmoticonsFuncView.setAdapter.
        if (pageSetAdapter != null) {
            ArrayList<PageSetEntity> pageSetEntities = pageSetAdapter.getPageSetEntityList();
            if (pageSetEntities != null) {
                for (PageSetEntity pageSetEntity : pageSetEntities) {
                    mEmoticonsToolBarView.addToolItemView(pageSetEntity);
                }
            }
        }
        mEmoticonsFuncView.setAdapter(pageSetAdapter);
    }

    public void addAppsFuncView(View view) {
        // Registers an external view under FUNC_TYPE_APPPS; the multimedia button toggles it.
        mLyKvml.addFuncView(FUNC_TYPE_APPPS, view);
    }

    public void addVoiceFuncView(View view) {
        // Registers the voice-to-text panel. The three setFuncVoice2Word* methods only act when
        // this view is a ChattingViewVoiceInputView.
        mLyKvml.addFuncView(FUNC_TYPE_VOICE2WORD, view);
    }

    public View getFuncView(int funcType) {
        return mLyKvml.getFuncView(funcType);
    }

    MultipleChoiceCallback mMultipleChoiceCallback;

    public void setMultipleChoiceCallback(MultipleChoiceCallback multipleChoiceCallback) {
        mMultipleChoiceCallback = multipleChoiceCallback;
    }

    public void setFuncVoice2WordRecordingWithoutAnim() {
        View view = getFuncView(FUNC_TYPE_VOICE2WORD);
        // Does nothing if no voice panel was added or it is another view type; the instanceof
        // check also rules out null.
        if (view != null && view instanceof ChattingViewVoiceInputView) {
            ChattingViewVoiceInputView voiceView = (ChattingViewVoiceInputView) view;
            voiceView.setRecordingViewStateWithoutAnim();
        }
    }

    public void setFuncVoice2WordRecording() {
        View view = getFuncView(FUNC_TYPE_VOICE2WORD);
        if (view != null && view instanceof ChattingViewVoiceInputView) {
            ChattingViewVoiceInputView voiceView = (ChattingViewVoiceInputView) view;
            voiceView.setRecordingViewState();
        }
    }

    public void setFuncVoice2WordReadyRecord() {
        View view = getFuncView(FUNC_TYPE_VOICE2WORD);
        if (view != null && view instanceof ChattingViewVoiceInputView) {
            ChattingViewVoiceInputView voiceView = (ChattingViewVoiceInputView) view;
            voiceView.setReadyRecordViewState();
        }
    }
    public void resetVoice2WordIcon() {
        mBtnVoice2Word.setImageResource(R.mipmap.keyboard_icon_voice2word_normal);
    }

    /**
     * Closes the soft keyboard, hides every panel and restores the face icon. Back handling,
     * showVoice and OnSoftClose all use it.
     */
    public void reset() {
        KeyboardUtils.closeSoftKeyboard(this);
        mLyKvml.hideAllFuncView();
        mBtnFace.setImageResource(R.mipmap.keyboard_icon_face_nomal);
    }

    public void showSoftKeyboard() {
        if (this.mEtChat != null)
            KeyboardUtils.openSoftKeyboard(this.mEtChat);
    }

    public void showVoice() {
        mBtnVoiceOrText.setImageResource(R.drawable.keyboard_btn_voice_or_text_keyboard);
        // Swaps the text row for the hold-to-talk area and hides the quote strip. The quote text
        // stays in mQuoteTv, so showText can show the strip again.
        mRlInput.setVisibility(GONE);
        mLayoutVoiceRecord.setVisibility(VISIBLE);
        reset();
        mQuoteContainer.setVisibility(GONE);
    }

    public void showVoice2wordLayout() {
        // If the voice panel is already the current key and the keyboard is down, the state is set
        // without animation. Otherwise it is animated and the host is told the panel is being
        // shown. The toggle runs in both cases.
        if (getCurrentFuncKey() == FUNC_TYPE_VOICE2WORD && !isSoftKeyboardPop()) {
            setFuncVoice2WordRecordingWithoutAnim();
        } else {
            setFuncVoice2WordRecording();
            if (mChatInputMenuBarListener != null)
                this.mChatInputMenuBarListener.onShowVoice2WordLayout();
        }
        toggleFuncView(FUNC_TYPE_VOICE2WORD);
    }

    protected void checkVoice() {
        // isShown is also false when an ancestor is hidden, so the icon reflects what is actually
        // visible on screen.
        if (mLayoutVoiceRecord.isShown())
            mBtnVoiceOrText.setImageResource(R.drawable.keyboard_btn_voice_or_text_keyboard);
        else
            mBtnVoiceOrText.setImageResource(R.drawable.keyboard_btn_voice_or_text);
    }

    protected void showText() {
        mBtnVoiceOrText.setImageResource(R.drawable.keyboard_btn_voice_or_text);
        mRlInput.setVisibility(VISIBLE);
        mLayoutVoiceRecord.setVisibility(GONE);
        // The quote strip comes back only while quote text is present; clearQuoteText empties it
        // so it stays hidden.
        if (!TextUtils.isEmpty(mQuoteTv.getText())) {
            mQuoteContainer.setVisibility(View.VISIBLE);
        }
    }

    protected void toggleFuncView(int key) {
        // Always returns to text mode first, so opening a panel from voice mode brings back the
        // text row. Keyboard state and the edit text are passed so FuncLayout can decide how to
        // switch.
        showText();
        mLyKvml.toggleFuncView(key, isSoftKeyboardPop(), mEtChat);
    }

    public int getCurrentFuncKey() {
        return mLyKvml.getCurrentFuncKey();
    }

    @Override
    public void onFuncChange(int key) {

        // The face icon is pressed only for the emoticon panel. Any other key, including MIN_VALUE
        // from a keyboard pop, tells the host to stop voice-to-text recording and resets its icon.
        // Only the voice key shows the keyboard-style icon on that button.
        if (FUNC_TYPE_EMOTION == key) {
            mBtnFace.setImageResource(R.mipmap.keyboard_icon_face_press);
        } else {
            mBtnFace.setImageResource(R.mipmap.keyboard_icon_face_nomal);
        }
        checkVoice();
        if (FUNC_TYPE_VOICE2WORD != key) {
            if (mChatInputMenuBarListener != null) {
                this.mChatInputMenuBarListener.onVoice2WordStopRecord();
            }
            mBtnVoice2Word.setImageResource(R.mipmap.keyboard_icon_voice2word_normal);
        } else {
            mBtnVoice2Word.setImageResource(R.drawable.keyboard_btn_voice_or_text_keyboard);
        }
    }

    protected void setFuncViewHeight(int height) {
        // Requires mLyKvml's layout params to be LinearLayout.LayoutParams, meaning its parent in
        // the inflated bar layout is a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mLyKvml.getLayoutParams();
        params.height = height;
        mLyKvml.setLayoutParams(params);
    }

    @Override
    public void onSoftKeyboardHeightChanged(int height) {
        // Keeps the panel area as tall as the last measured soft keyboard, so switching between
        // the keyboard and a panel does not move the input row.
        this.mLyKvml.updateHeight(height);
    }

    @Override
    public void OnSoftPop(int height) {
        super.OnSoftPop(height);
        // Keeps the panel area visible under the keyboard, then resets all button icons because no
        // panel is active.
        mLyKvml.setVisibility(true);
        onFuncChange(Integer.MIN_VALUE);
    }

    @Override
    public void OnSoftClose() {
        super.OnSoftClose();

        // If only the keyboard was up, closing it fully resets the bar. Otherwise a panel took its
        // place, so the icons are refreshed for that panel's key.
        if (mLyKvml.isOnlyShowSoftKeyboard()) {
            reset();
        } else {
            onFuncChange(mLyKvml.getCurrentFuncKey());
        }
    }

    public void addOnFuncKeyBoardListener(FuncLayout.OnFuncKeyBoardListener l) {
        mLyKvml.addOnKeyBoardListener(l);
    }

    @Override
    public void emoticonSetChanged(PageSetEntity pageSetEntity) {
        mEmoticonsToolBarView.setToolBtnSelect(pageSetEntity.getUuid());
    }

    @Override
    public void playTo(int position, PageSetEntity pageSetEntity) {
        mEmoticonsIndicatorView.playTo(position, pageSetEntity);
    }

    @Override
    public void playBy(int oldPosition, int newPosition, PageSetEntity pageSetEntity) {
        mEmoticonsIndicatorView.playBy(oldPosition, newPosition, pageSetEntity);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_voice_or_text) {
            // With the text row visible, the switch to voice mode is left to the host's permission
            // check; this method does not call showVoice. With voice mode shown, it returns to
            // text and opens the keyboard.
            if (mRlInput.isShown()) {
                if (mChatInputMenuBarListener != null) {
                    this.mChatInputMenuBarListener.checkVoiceRecordPermissions(id);
                } else {
                    MLog.e("ChatInputMenuBarListener is null");
                }
            } else {
                showText();
                showSoftKeyboard();
            }
            // Any use of this button stops voice-to-text recording, whichever way it switches.
            if (mChatInputMenuBarListener != null)
                this.mChatInputMenuBarListener.onVoice2WordStopRecord();
        } else if (id == R.id.btn_face) {
            toggleFuncView(FUNC_TYPE_EMOTION);
        } else if (id == R.id.btn_voice2word) {
            if (mChatInputMenuBarListener != null)
                this.mChatInputMenuBarListener.checkVoiceRecordPermissions(id);
        } else if (id == R.id.btn_multimedia) {
            toggleFuncView(FUNC_TYPE_APPPS);
            // The fixed apps height is applied after the toggle, so it overrides the height
            // FuncLayout set from the keyboard.
            setFuncViewHeight(KeyboardUtils.dip2px(getContext(), APPS_HEIGHT));
            if (mChatInputMenuBarListener != null)
                this.mChatInputMenuBarListener.showLastImagePopowindow();
        } else if (id == R.id.quote_delete_iv) {
            clearQuoteText();
        }
    }

    @Override
    public void onToolBarItemClick(PageSetEntity pageSetEntity) {
        mEmoticonsFuncView.setCurrentPageSet(pageSetEntity);
    }

    @Override
    public void onBackKeyClick() {
        // The lock is set only when a panel was actually open, so dispatchKeyEvent then swallows
        // exactly the back event that follows this one.
        if (mLyKvml.isShown()) {
            mDispatchKeyEventPreImeLock = true;
            this.reset();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;

        // Switches on the key code only, not the action, so both the down and up events of a BACK
        // press pass through here. BACK returns true, and stays inside this bar, unless no lock is
        // set and no panel is shown.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mDispatchKeyEventPreImeLock) {
                    mDispatchKeyEventPreImeLock = false;
                } else {
                    if (mLyKvml.isShown()) {
                        reset();
                    } else {
                        result = super.dispatchKeyEvent(event);
                    }
                }
                break;
            default:
                result = super.dispatchKeyEvent(event);
                break;
        }
        return result;
    }

    private boolean handleDeleteAt() {
        try {
            String etContent = mEtChat.getText().toString();
            // Mentions are stored as '@name' followed by the 0x1f end character. Example: "hi
            // @Tom" plus the marker, with the cursor at 8. The char at 7 is the marker, the
            // backward search from 6 finds '@' at 3, and [3,8) is removed, leaving "hi ". The
            // cursor then goes to the end of the text, not to 3. A cursor at 0 makes charAt(-1)
            // throw; the catch returns false, so a normal delete runs.
            if (etContent.length() > 0) {
                int skAt = 0x1f;//@成员结尾的特殊字符
                int cursorIndex = mEtChat.getSelectionStart();
                char deleteChar = etContent.charAt(cursorIndex - 1);
                if (deleteChar == skAt) {
                    int lastAtIndex = indexBeforeFirstSearch(etContent, '@', cursorIndex - 2);
                    if (lastAtIndex >= 0) {
                        StringBuilder sb = new StringBuilder(etContent);
                        sb.delete(lastAtIndex, cursorIndex);
                        String newEtContent = sb.toString();
                        mEtChat.setText(newEtContent);
                        mEtChat.setSelection(mEtChat.getText().length());
                        return true;
                    }
                }
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * bgIndex之前第一个c所在的字符串索引
     */
    private int indexBeforeFirstSearch(String s, char c, int bgIndex) {

        // Scans backward from bgIndex to index 0 and returns the first match. If bgIndex is
        // negative or at or past the length, the loop does not run and the result is -1. For "hi
        // @Tom", '@' and 6, the result is 3.
        if (!StringUtils.isEmpty(s)) {
            for (int i = bgIndex; i >= 0 && i < s.length(); i--) {
                if (s.charAt(i) == c)
                    return i;
            }
            return -1;
        }

        return -1;
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // In a full-screen activity the bar refuses focus requests. The context is cast to
        // Activity, so the bar must be created with an Activity context.
        if (KeyboardUtils.isFullScreen((Activity) getContext())) {
            return false;
        } else {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // Focus requests from children are likewise dropped in full screen, so focus is not moved
        // to this layout there.
        if (KeyboardUtils.isFullScreen((Activity) getContext())) {
            return;
        } else {
            super.requestChildFocus(child, focused);
        }
    }

    /**
     * Meant to be called by the host's own key dispatch in full-screen mode. BACK closes an open
     * panel and returns true. Otherwise each ACTION_DOWN is forwarded to the edit text when it
     * accepts input, and false is returned so the host keeps handling the event.
     */
    public boolean dispatchKeyEventInFullScreen(KeyEvent event) {
        if (event == null) {
            return false;
        }
        boolean result = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (KeyboardUtils.isFullScreen((Activity) getContext()) && mLyKvml.isShown()) {
                    reset();
                    return true;
                }
                break;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean focus;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, this reads the field's showSoftInputOnFocus setting rather
                // than its current focus.
                focus = mEtChat.getShowSoftInputOnFocus();
            } else {
                focus = mEtChat.isFocused();
            }
            if (focus) {
                mEtChat.onKeyDown(event.getKeyCode(), event);
            }
        }
        return result;
    }

    public void setQuoteText(String quoteText) {
        // A null quote keeps the previous text, but the strip is still shown.
        if (quoteText != null) {
            setAutoLinkText(quoteText);
        }

        mQuoteContainer.setVisibility(View.VISIBLE);
    }

    public void clearQuoteText() {
        // The host is notified before the text is cleared. The empty text stops showText from
        // re-showing the strip.
        if (mChatInputMenuBarListener != null) {
            mChatInputMenuBarListener.onRemoveQuote();
        }
        setAutoLinkText("");
        mQuoteContainer.setVisibility(View.GONE);
    }

    public void setLayoutKeyboardBarVisibility(boolean bool){
        mLayoutKeyboardBar.setVisibility(bool?VISIBLE:GONE);
    }

    public EmoticonsEditText getEtChat() {
        return mEtChat;
    }

    public RelativeLayout getLayoutVoice() {
        return mLayoutVoiceRecord;
    }

    public TextView getRecordVoiceTextView() {
        return mTvRecordVoice;
    }

    public Button getBtnSend() {
        return mBtnSend;
    }

    public EmoticonsFuncView getEmoticonsFuncView() {
        return mEmoticonsFuncView;
    }

    public EmoticonsIndicatorView getEmoticonsIndicatorView() {
        return mEmoticonsIndicatorView;
    }

    public EmoticonsToolBarView getEmoticonsToolBarView() {
        return mEmoticonsToolBarView;
    }

    public ChatInputMenuBarListener getChatInputMenuBarListener() {
        return mChatInputMenuBarListener;
    }

    public void setChatInputMenuBarListener(ChatInputMenuBarListener chatInputMenuBarListener) {
        this.mChatInputMenuBarListener = chatInputMenuBarListener;
    }

    public ImageView getBtnMultimedia() {
        return mBtnMultimedia;
    }

    public void insertText(String s) {
        // Inserts at the selection start without replacing any selected range, then opens the
        // keyboard.
        int editStart = getEtChat().getSelectionStart();
        Editable editable = getEtChat().getEditableText();
        editable.insert(editStart, s);
        showSoftKeyboard();
    }

    public void showMultipleChoice(boolean show) {
        this.mMultipleChoiceLl.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * 给quote_tv 设置文本并处理表情
     */
    public void setAutoLinkText(String text) {

        // A fresh TouchableMovementMethod is set on each call so that touchable spans in the quote
        // get touch events. The focusable and clickable flags are set on this bar, not on
        // mQuoteTv. The text passes through EmojiDisplay and then FilterDefaultEmojiIcon, both
        // sized to the quote's font line height.
        mQuoteTv.setMovementMethod(new TouchableMovementMethod());
        SpannableString spannableString = makeSpannableString(text);

        this.setFocusable(false);
        this.setClickable(false);
        int lineHeight = KeyboardUtils.getFontHeight(mQuoteTv);
        Spannable span = EmojiDisplay.spannableFilter(getContext(), spannableString, spannableString, lineHeight);
        span = FilterDefaultEmojiIcon.spannableFilter(getContext(), span, spannableString, lineHeight, null);
        mQuoteTv.setText(span);
    }

    /**
     * 根据AutoLinkItem集合创建SpannableString
     */
    private SpannableString makeSpannableString(String text) {
        // Null becomes empty, so the SpannableString constructor always gets a string.
        if(text==null){
            text = "";
        }
        SpannableString spannableString = new SpannableString(text);

        List<AutoLinkItem> links = new LinkedList<AutoLinkItem>();
        if (links != null && links.size() > 0) {
            int currentColor = Color.BLACK;
            for (final AutoLinkItem autoLinkItem : links) {
                TouchableSpan clickableSpan = new TouchableSpan(currentColor, Color.BLACK) {
                    @Override
                    public void onLongClick(View view) {

                    }

                    @Override
                    public void onClick(View widget) {

                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(true);
                    }
                };
                spannableString.setSpan(clickableSpan,
                        autoLinkItem.getStartPoint(), autoLinkItem.getEndPoint(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannableString;
    }

    /**
     * Host side of the bar. checkVoiceRecordPermissions gets the clicked button id to tell the two
     * voice buttons apart. onPressToSpeakTouch's return value decides whether the hold-to-talk
     * touch is consumed.
     */
    public interface ChatInputMenuBarListener {
        public void checkVoiceRecordPermissions(int id);

        public boolean onPressToSpeakTouch(View v, MotionEvent event);

        public void onSendMessage(String content);

        public void onShowVoice2WordLayout();

        public void onVoice2WordStopRecord();

        public void showLastImagePopowindow();

        public void actionPickAtUser();

        public void onRemoveQuote();

    }

    /**
     * Receives clicks from the three buttons of the multi-select forwarding bar, which
     * showMultipleChoice shows or hides.
     */
    public interface MultipleChoiceCallback {
        void onForwardOneByOne();

        void onForwardMerge();

        void onForwardCancel();
    }
}
