/*
 * onCreate reads the contact email, wires up the views and pager adapter, and registers this
 * activity with ContactManager only after the adapter exists. onResume redraws the header each
 * time the page comes back. The listener callbacks post their work with runOnUiThread before
 * touching views. onDestroy unregisters the listener so the manager stops calling a dead page.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.adapter.ContactInfoFragmentAdapter;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

/**
 * The contact page for the email in extra "contact_email": name and address on top, then the pager
 * with the contact's details and, when the mail module is there, the mails exchanged with them.
 * The edit button opens CreateOrEditContactActivity; a change to this contact refreshes the page
 * (the pages fill themselves when first made), deleting it closes the page.
 */
public class ContactInfoActivity extends BaseSwipeBackActivity implements ContactInfoListener {
    private String mContactEmail;
    private Account mAccount;
    private ContactManager mContactManager;
    private TextView mNameTextView;
    private TextView mEmailTextView;
    private ContactInfoFragmentAdapter mFragmentAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_info);
        setSwipeBack();
        // May be null when the extra is missing. onContactInfoChanged checks for that before
        // comparing ids.
        mContactEmail = getIntent().getStringExtra(ContactInfoFragmentAdapter.CONTACT_EMAIL);
        mAccount = AccountManager.getInstance(this).getDefaultAccount();
        mContactManager = ContactManager.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is looked up defensively, so the back action is attached only when the
        // layout provides one.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(v -> finish());
        }
        mNameTextView = (TextView) findViewById(R.id.textview_name);
        mEmailTextView = (TextView) findViewById(R.id.textview_email);
        findViewById(R.id.button_edit).setOnClickListener(
                v -> CreateOrEditContactActivity.actionModifyContact(this, mContactEmail));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        mFragmentAdapter = new ContactInfoFragmentAdapter(getSupportFragmentManager(), mContactEmail);
        viewPager.setAdapter(mFragmentAdapter);
        // Must come after mFragmentAdapter is set, because both callbacks call refreshFragments on
        // it.
        mContactManager.registContactInfoListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from the edit screen redraws the name.
        refreshHeader();
    }

    @Override
    protected void onDestroy() {
        mContactManager.removeContactInfoListener(this);
        super.onDestroy();
    }

    private void refreshHeader() {
        ContactInfoWrapper contact = mContactManager.getContact(mContactEmail, mAccount);
        // Shows the raw email when getContact returns null.
        mNameTextView.setText(contact != null ? contact.getShowName() : mContactEmail);
        mEmailTextView.setText(mContactEmail);
    }

    @Override
    public void onContactInfoChanged(String changeContactId, ContactInfoChangeMode changeMode) {
        // The changed id is compared with the email. Changes to other contacts return before any
        // UI work is posted.
        if (mContactEmail == null || !mContactEmail.equals(changeContactId)) {
            return;
        }
        runOnUiThread(() -> {
            // A deleted contact leaves nothing to show, so the page closes instead of refreshing.
            if (changeMode == ContactInfoChangeMode.DELETE) {
                finish();
            } else {
                refreshHeader();
                mFragmentAdapter.refreshFragments();
            }
        });
    }

    @Override
    public void onNeedReloadContactsInfo() {
        // A full reload may include this contact, so the header and pages refresh without an id
        // check.
        runOnUiThread(() -> {
            refreshHeader();
            mFragmentAdapter.refreshFragments();
        });
    }
}
