/*
 * Hosts a conversation search screen: a search field in a custom title bar feeds each keystroke to
 * a SearchConversationFragment that does the actual searching. initData adds the fragment, and
 * setListener wires the clear button and text watcher. The watcher is attached only when the
 * fragment already exists, so initData must run before setListener. The last query typed is kept
 * for the fragment or others to read through getKeyword.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.SearchConversationFragment;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

public class SearchConversationActivity extends BaseActivity {

    private SearchConversationFragment mSearchConversationFragment;
    private CharSequence mKeyword;

    public static void actionSearchConversatonActivity(Context context) {
        Intent intent = new Intent(context, SearchConversationActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getActionBarCustomView() {
        return R.layout.includ_search_title_bar;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_search;
    }


    @Override
    public void initView() {

    }


    @Override
    public void initData() {
        mSearchConversationFragment = (SearchConversationFragment) getSupportFragmentManager()
                .findFragmentById(R.id.container);
        if (mSearchConversationFragment == null) {
            mSearchConversationFragment = new SearchConversationFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, mSearchConversationFragment)
                    .commit();
        }
    }


    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.img_edittext_clean) {
            // Setting the text to null fires onTextChanged with length 0, which hides the clear
            // button and runs a search for the empty string.
            mSearchEditText.setText(null);

        }
    }

    @Override
    public void setListener() {
        if (mImgEdittextClean != null) {
            mImgEdittextClean.setOnClickListener(this);
        }
        if (mSearchEditText != null && mSearchConversationFragment != null) {
            mSearchEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is visible only while the field has text.
                    if (s.length() == 0) {
                        mImgEdittextClean.setVisibility(View.GONE);
                    } else {
                        mImgEdittextClean.setVisibility(View.VISIBLE);
                    }
                    if (mSearchConversationFragment != null) {
                        mKeyword = s;
                        // A search runs on every change, so typing "ab" searches "a" and then
                        // "ab". Deleting the last character searches "".
                        mSearchConversationFragment.doSearchConversation(s.toString());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // The keyboard is closed before the activity pauses, so it does not stay up over the next
        // screen.
        KeyboardUtils.closeSoftKeyboard(this);
        super.onPause();
    }

    /**
     * Returns the live CharSequence from the last text change, or null if nothing has been typed
     * yet.
     */
    public CharSequence getKeyword() {
        return mKeyword;
    }
}
