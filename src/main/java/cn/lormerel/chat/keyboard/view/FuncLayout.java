/*
 * Keeps panels in a sparse array by key, all added to this layout, with only the one under
 * mCurrentFuncKey visible. Showing and hiding go through setVisibility(boolean), which applies the
 * stored height and tells every keyboard listener about the pop or close. toggleFuncView chooses
 * between a panel and the soft keyboard depending on whether the keyboard is up.
 */
package cn.lormerel.chat.keyboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the panels under the input bar (emoticons, apps, voice-to-word) by key and shows one at a
 * time, or none while only the soft keyboard is up.
 */
public class FuncLayout extends LinearLayout {

    /**
     * Sentinel key meaning no panel is chosen. A panel shown under this key would still make
     * isOnlyShowSoftKeyboard return true.
     */
    public final int DEF_KEY = Integer.MIN_VALUE;

    private final SparseArray<View> mFuncViewArrayMap = new SparseArray<>();
    private int mCurrentFuncKey = DEF_KEY;
    /**
     * Height to give this layout when shown; 0 leaves the layout params as they are.
     */
    protected int mHeight = 0;
    private List<OnFuncKeyBoardListener> mListenerList;
    private OnFuncChangeListener onFuncChangeListener;

    public FuncLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void addFuncView(int key, View view) {
        // A key already in use keeps its first view, and the new one is ignored.
        if (mFuncViewArrayMap.get(key) != null) {
            return;
        }
        mFuncViewArrayMap.put(key, view);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Panels start hidden until showFuncView picks one.
        view.setVisibility(GONE);
    }

    public View getFuncView(int key) {
        return mFuncViewArrayMap.get(key);
    }

    public void hideAllFuncView() {
        for (int i = 0; i < mFuncViewArrayMap.size(); i++) {
            mFuncViewArrayMap.valueAt(i).setVisibility(GONE);
        }
        mCurrentFuncKey = DEF_KEY;
        setVisibility(false);
    }

    /**
     * Opening the panel that is showing again gives the keyboard back to the edit field.
     */
    public void toggleFuncView(int key, boolean isSoftKeyboardPop, EditText editText) {
        // If the panel is already current, a raised keyboard is closed and a lowered one is
        // opened; the panel's visibility is not changed here.
        if (getCurrentFuncKey() == key) {
            if (isSoftKeyboardPop) {
                KeyboardUtils.closeSoftKeyboard(editText);
            } else {
                KeyboardUtils.openSoftKeyboard(editText);
            }
        } else {
            // For a different panel, the keyboard is closed first and then the panel is shown.
            if (isSoftKeyboardPop) {
                KeyboardUtils.closeSoftKeyboard(editText);
            }
            showFuncView(key);
        }
    }

    public void showFuncView(int key) {
        // An unknown key changes nothing: not the views, the current key or the listeners.
        if (mFuncViewArrayMap.get(key) == null) {
            return;
        }
        for (int i = 0; i < mFuncViewArrayMap.size(); i++) {
            int keyTemp = mFuncViewArrayMap.keyAt(i);
            mFuncViewArrayMap.get(keyTemp).setVisibility(keyTemp == key ? VISIBLE : GONE);
        }
        mCurrentFuncKey = key;
        setVisibility(true);
        if (onFuncChangeListener != null) {
            onFuncChangeListener.onFuncChange(mCurrentFuncKey);
        }
    }

    public int getCurrentFuncKey() {
        return mCurrentFuncKey;
    }

    public void updateHeight(int height) {
        this.mHeight = height;
    }

    public void setVisibility(boolean b) {
        // The cast needs params of LinearLayout type, as a LinearLayout parent gives.
        LayoutParams params = (LayoutParams) getLayoutParams();
        if (b) {
            setVisibility(VISIBLE);
            if (params != null && mHeight > 0) {
                params.height = mHeight;
                setLayoutParams(params);
            }
            if (mListenerList != null) {
                for (OnFuncKeyBoardListener l : mListenerList) {
                    // Listeners receive mHeight even when it is still 0.
                    l.OnFuncPop(mHeight);
                }
            }
        } else {
            setVisibility(GONE);
            if (mListenerList != null) {
                for (OnFuncKeyBoardListener l : mListenerList) {
                    l.OnFuncClose();
                }
            }
        }
    }

    public boolean isOnlyShowSoftKeyboard() {
        // True before any panel is shown and after hideAllFuncView.
        return mCurrentFuncKey == DEF_KEY;
    }

    public void addOnKeyBoardListener(OnFuncKeyBoardListener l) {
        if (mListenerList == null) {
            mListenerList = new ArrayList<>();
        }
        mListenerList.add(l);
    }

    public void setOnFuncChangeListener(OnFuncChangeListener listener) {
        this.onFuncChangeListener = listener;
    }

    public interface OnFuncChangeListener {
        void onFuncChange(int key);
    }

    public interface OnFuncKeyBoardListener {
        void OnFuncPop(int height);

        void OnFuncClose();
    }
}
