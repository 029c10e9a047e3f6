/*
 * Runs a live contact search for the default account. Each text edit, each resume and each
 * contact-change notification from ContactManager reruns doSearch. doSearch stores the trimmed
 * input in keyword and either asks ContactManager.searchContact for matches or, for blank input,
 * shows the background image. Results come back through searchContactCallback and are applied only
 * if their keyword still equals the stored one, so replies to earlier queries are dropped. The
 * list, the no-result hint and the background image are toggled so that only one of them is
 * visible. Listener registration in onCreate is undone in onDestroy.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.SearchContactCallback;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.adapter.PersonalContactAdapter;
import cn.lormerel.ares.contact.ui.fragment.PersonalContactFragment;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SearchContactActivity extends BaseSwipeBackActivity implements SearchContactCallback, ContactInfoListener {
    private EditText mInputEditText;
    private ListView mContactListView;
    private ImageView mBgImageView;
    private TextView mCancelTextView;
    private TextView mNoResultHint;

    private PersonalContactAdapter mContactAdapter;

    private ContactManager mContactManager;
    private AccountManager accountManager;
    private Account account;
    /**
     * The latest trimmed query, written by doSearch on the UI thread and read inside runOnUiThread
     * in searchContactCallback, so both accesses happen on the main thread.
     */
    private String keyword;

    /**
     * Starts the screen with no extras; the search always uses the default account.
     */
    public static void actionSearchContact(Activity context) {
        Intent intent = new Intent(context, SearchContactActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_contact);
        setSwipeBack();
        initView();
        mContactManager = ContactManager.getInstance();
        accountManager = AccountManager.getInstance(this);
        account = accountManager.getDefaultAccount();
        // While registered, any contact change reruns the current query; onDestroy removes the
        // registration so the manager no longer calls back into a destroyed activity.
        ContactManager.getInstance().registContactInfoListener(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        ContactManager.getInstance().removeContactInfoListener(this);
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
        // Resuming reruns the search so results reflect contact edits made elsewhere, such as in
        // ContactInfoActivity. On first start the input is empty, so the background image is
        // shown.
        doSearch();
    }

    private void initView() {
        mInputEditText = (EditText)findViewById(R.id.edittext_input);
        mContactListView = (ListView)findViewById(R.id.listview_contacts);
        mBgImageView = (ImageView)findViewById(R.id.imageview_bg);
        mCancelTextView = (TextView)findViewById(R.id.cancel_tv);
        mNoResultHint = (TextView)findViewById(R.id.no_result_hint);
        mCancelTextView.setOnClickListener((v)-> finish());

        mInputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                doSearch();
            }
        });

        mContactAdapter = new PersonalContactAdapter(this, PersonalContactFragment.WorkMode.Show,null, mContactListView);
        mContactListView.setAdapter(mContactAdapter);
        mContactListView.setOnItemClickListener((parent, view, position, id)-> {
            // The click position counts header views, while the adapter index does not. For
            // example, with one header, tapping position 3 reads adapter item 2; with no headers
            // the offset is 0.
            position = position - mContactListView.getHeaderViewsCount();
            ContactInfoWrapper contact = (ContactInfoWrapper) mContactAdapter.getItem(position);
            Intent intent = new Intent(SearchContactActivity.this, ContactInfoActivity.class);
            // The detail screen is told which contact to show only by its email, under the
            // "contact_email" extra.
            intent.putExtra("contact_email", contact.contactInfo.getEmail());
            SearchContactActivity.this.startActivity(intent);
        });
    }

    private void doSearch() {
        keyword = mInputEditText.getText().toString().trim();
        // keyword is updated before this check. So after the input is cleared to "", a late reply
        // for an earlier query such as "ab" no longer matches and is ignored. Input of only spaces
        // trims to "" and sends no request.
        if (!StringUtils.isBlank(keyword)) {
            doSearch(keyword);
        } else {
            mContactListView.setVisibility(View.GONE);
            mNoResultHint.setVisibility(View.GONE);
            mBgImageView.setVisibility(View.VISIBLE);
        }
    }

    private void doSearch(String keyword) {
        mContactManager.searchContact(keyword,this,account);
    }

    @Override
    public void searchContactCallback(String argKeyword, List<ContactInfoWrapper> contacts) {
        // Results are posted to the UI thread, and the keyword comparison runs there, against the
        // value current at that moment rather than when the search started.
        runOnUiThread(()-> {
            // Ignore results for a keyword that is no longer current
            if (argKeyword.equals(keyword)) {
                // A null or empty result shows the no-result hint and hides both the list and the
                // background image.
                if (contacts != null && contacts.size() > 0) {
                    mContactListView.setVisibility(View.VISIBLE);
                    mBgImageView.setVisibility(View.GONE);
                    mNoResultHint.setVisibility(View.GONE);
                    mContactAdapter.setDatas(contacts);
                } else {
                    mContactListView.setVisibility(View.GONE);
                    mBgImageView.setVisibility(View.GONE);
                    mNoResultHint.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onContactInfoChanged(String email, ContactInfoListener.ContactInfoChangeMode mode) {
        // The changed email and mode are not inspected; any change simply reruns the search with
        // the current input.
        doSearch();
    }

    @Override
    public void onNeedReloadContactsInfo() {
        doSearch();
    }
}
