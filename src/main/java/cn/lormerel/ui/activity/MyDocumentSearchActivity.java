/*
 * Opens a screen with a keyword box above a file picker fragment, and forwards every edit of the
 * box to that fragment's search. The extras the caller passes to startActivity go unchanged to the
 * fragment as its arguments. initView builds the fragment and setListener attaches the watcher
 * that uses it, so the watcher needs initView to have run first.
 */
package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;

/**
 * 我的文档搜索: the document list of MyDocumentActivity (same picker arguments), filtered by name
 * as the user types.
 */
public class MyDocumentSearchActivity extends BaseActivity {

    private FilePickerFragment pickFileFragment;
    private EditText mKeywordView;

    /**
     * A null bundle just starts the screen without extras.
     */
    public static void startActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, MyDocumentSearchActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_my_document_search;
    }

    @Override
    public void initView() {
        setToolBarTitle(getString(R.string.my_document));
        mKeywordView = (EditText) findViewById(R.id.et_document_search);
        pickFileFragment = new FilePickerFragment();
        // With no extras, getExtras returns null and the fragment gets no arguments.
        pickFileFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_layout, pickFileFragment).commit();
    }

    @Override
    public void initData() {
    }

    @Override
    public void setListener() {
        mKeywordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the trimmed text is searched, so "  report " searches "report", and
                // clearing the box searches the empty string.
                pickFileFragment.search(s.toString().trim());
            }
        });
    }
}
