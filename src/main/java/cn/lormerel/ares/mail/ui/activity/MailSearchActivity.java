/*
 * Searches mails as the user types, with results on four ViewPager pages: full text, sender,
 * recipient and subject. SearchResultFragmentAdapter supplies the pages. Every keyword edit and
 * every tab change calls the adapter's search with the current range and keyword, and the selected
 * tab decides which range that is. updateIndicator keeps the tab labels, page swipes and the
 * SimpleIndicator in step.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.view.SimpleIndicator;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.adapter.SearchResultFragmentAdapter;

import com.umeng.analytics.MobclickAgent;

public class MailSearchActivity extends BaseSwipeBackActivity {
    private EditText mKeywordEditText;
    private TextView mCancelTextView;

    private TextView mSearchFulltextTextView;
    private TextView mSearchBySenderTextView;
    private TextView mSearchByRecipientTextView;
    private TextView mSearchBySubjectTextView;

    private SimpleIndicator mSimpleIndicator;
    private ViewPager mViewPager;
    /**
     * Starts at FULLTEXT, matching page 0, which the pager shows first.
     */
    private Mail.SearchRange mSearchRange = Mail.SearchRange.FULLTEXT;

    private SearchResultFragmentAdapter mAdapter;

    public static void actionMailSearch(Activity context) {
        context.startActivity(new Intent(context, MailSearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity recreated from saved state finishes at once instead of rebuilding its search
        // pages.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_mail_search);
        setSwipeBack();

        initView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    private void initView() {
        mKeywordEditText = (EditText) findViewById(R.id.edittext_keyword);
        mCancelTextView = (TextView) findViewById(R.id.cancel_tv);
        mSearchFulltextTextView = (TextView) findViewById(R.id.search_fulltext_tv);
        mSearchBySenderTextView = (TextView) findViewById(R.id.search_by_sender_tv);
        mSearchByRecipientTextView = (TextView) findViewById(R.id.search_by_receiver_tv);
        mSearchBySubjectTextView = (TextView) findViewById(R.id.search_by_subject_tv);
        mSimpleIndicator = (SimpleIndicator) findViewById(R.id.indicator_wrapper);

        // Each edit, including clearing to an empty keyword, reruns the search in the current
        // range. mAdapter is assigned later in initView, but before any typing can happen.
        mKeywordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String keyword = editable.toString();
                mAdapter.search(mSearchRange, keyword, false);
            }
        });
        mCancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each tab updates the indicator and then moves the pager; if the page changes,
        // onPageSelected calls updateIndicator again, so the search can run twice for one tap.
        mSearchFulltextTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(0);
                mViewPager.setCurrentItem(0);
            }
        });

        mSearchBySenderTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(1);
                mViewPager.setCurrentItem(1);
            }
        });

        mSearchByRecipientTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(2);
                mViewPager.setCurrentItem(2);
            }
        });

        mSearchBySubjectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateIndicator(3);
                mViewPager.setCurrentItem(3);
            }
        });

        // The pager is looked up after the tab listeners that use it; this works because clicks
        // can only arrive after initView ends.
        mViewPager = (ViewPager) findViewById(R.id.vp);
        // A limit of 4 keeps all four result pages alive, so switching tabs does not recreate
        // them.
        mViewPager.setOffscreenPageLimit(4);
        mAdapter = new SearchResultFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mSimpleIndicator.setViewPager(mViewPager);
    }

    /**
     * Greys every label, then highlights the one for the position and sets the matching range. A
     * position outside 0–3 leaves all labels grey and keeps the previous range. The search then
     * reruns with the current keyword; for example, a swipe to page 2 selects RECIPIENT, turns the
     * recipient label blue and searches recipients.
     */
    private void updateIndicator(int position) {
        mSearchFulltextTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchBySenderTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchByRecipientTextView.setTextColor(getResources().getColor(R.color.text_grey));
        mSearchBySubjectTextView.setTextColor(getResources().getColor(R.color.text_grey));
        switch (position) {
            case 0:
                mSearchRange = Mail.SearchRange.FULLTEXT;
                mSearchFulltextTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 1:
                mSearchRange = Mail.SearchRange.SENDER;
                mSearchBySenderTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 2:
                mSearchRange = Mail.SearchRange.RECIPIENT;
                mSearchByRecipientTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
            case 3:
                mSearchRange = Mail.SearchRange.SUBJECT;
                mSearchBySubjectTextView.setTextColor(getResources().getColor(R.color.ac_base_blue));
                break;
        }
        mAdapter.search(mSearchRange, mKeywordEditText.getText().toString(), false);
    }
}
