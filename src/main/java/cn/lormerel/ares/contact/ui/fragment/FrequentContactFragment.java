/*
 * Shows the signed-in account's important and frequent contacts in a list under a header row of
 * shortcuts (message groups, enterprise contacts, personal contacts), with an alphabet index bar
 * and pull-to-refresh. Each load goes through ContactManager.loadImportantAndFrequentContact with
 * the fragment as callback, and the success or fail callback posts its results to the UI thread,
 * where it fills the adapter and stops the refresh spinner. Contact-info changes and
 * default-account switches trigger the same reload. onAttach must set mContext before onCreate
 * uses it, and the view fields are only set once onCreateView has run, so code that touches views
 * depends on that order.
 */
package cn.lormerel.ares.contact.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.LoadImportantAndFrequentContactCallback;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.ui.activity.EISContactActivity;
import cn.lormerel.ares.contact.ui.activity.PersonalContactActivity;
import cn.lormerel.ares.contact.ui.adapter.FrequentContactAdapter;
import cn.lormerel.ares.contact.ui.view.indexview.IndexView;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.util.DensityUtil;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as both load callback and contact-change listener; it registers with the managers in
 * onCreate and unregisters in onDestroy, so notifications stop with the fragment.
 */
public class FrequentContactFragment extends Fragment implements LoadImportantAndFrequentContactCallback, ContactInfoListener {
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";

    /**
     * Height in dp of one letter in the index bar; updateIndexViewLetters multiplies its pixel
     * value by the letter count to size the bar.
     */
    private static int indexViewLetterItemHeight = 14;

    /**
     * Set in onAttach; the account listener casts it to Activity to reach the UI thread.
     */
    Context mContext;
    /**
     * Account passed to every load and sync; replaced when the default account changes.
     */
    Account account;

    protected ListView mContactListView;
    FrequentContactAdapter mFrequentContactAdapter;

    private RelativeLayout mIndexViewWrapper;
    protected IndexView mIndexView;
    protected FrameLayout mIndexHintFrameLayout;
    protected TextView mIndexHintTextView;
    private SwipeRefreshLayout mRefreshLayout;
    private RelativeLayout mPContactRelativeLayout;
    private LinearLayout mEisContactLinearLayout;
    private RelativeLayout mEisContactRelativeLayout;
    private LinearLayout mMessageGroupLinearLayout;
    private ContactManager mContactManager;
    private AccountManager accountManager;
    private View mHeaderView;
    private View mBottomDivider;
    private LinearLayout mFContactRelativeLayout;

    public enum WorkMode {
        Show,
        Select
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        // mContext is already set here because onAttach runs before onCreate.
        accountManager = AccountManager.getInstance(mContext);
        account = accountManager.getDefaultAccount();

        ContactManager.getInstance().registContactInfoListener(this);
        AccountManager.getInstance(mContext).addCallback(accountManagerListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ContactManager.getInstance().removeContactInfoListener(this);
        AccountManager.getInstance(mContext).removeCallback(accountManagerListener);
    }

    @Override
    public void onContactInfoChanged(String email, ContactInfoChangeMode mode) {
        // The adapter only exists after onCreateView, so a change reported before the views exist
        // starts no load.
        if(mFrequentContactAdapter!=null) {
            mContactManager.loadImportantAndFrequentContact(this,account);
        }
    }

    @Override
    public void onNeedReloadContactsInfo() {
        if(mFrequentContactAdapter!=null) {
            mContactManager.loadImportantAndFrequentContact(this,account);
        }
    }

    /**
     * A switch may be reported off the main thread, so the update is posted to the host activity
     * and is skipped while no context is attached.
     */
    private AccountManagerListener accountManagerListener = new AccountManagerListener() {
        @Override
        public void changeAccount(final Account newDefaultAccount) {
            super.changeAccount(newDefaultAccount);
            if(mContext != null) {
                ((Activity) mContext).runOnUiThread(() -> {
                    // The new account is stored first so that both the enterprise-row check and
                    // the reload below use it.
                    account = newDefaultAccount;
                    if (mFrequentContactAdapter != null) {
                        mFrequentContactAdapter.setAccount(account);
                    }
                    updateEisRowVisible();
                    refreshData();
                });
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_frequent_contact, container, false);
        mContactListView = (ListView) contentView.findViewById(R.id.listview_contact);
        mFrequentContactAdapter = new FrequentContactAdapter(getActivity(), WorkMode.Show, this, mContactListView);

        // Inflated with the list as parent only to get proper layout params, and not attached; it
        // is added as a header before setAdapter.
        mHeaderView = inflater.inflate(R.layout.layout_contact_type_header, mContactListView, false);
        mBottomDivider = mHeaderView.findViewById(R.id.bottom_divider);

        mFContactRelativeLayout = (LinearLayout) mHeaderView.findViewById(R.id.f_contact_ll);
        mFContactRelativeLayout.setVisibility(View.GONE);
        mContactListView.addHeaderView(mHeaderView);
        mContactListView.setAdapter(mFrequentContactAdapter);
        mContactListView.setOnItemClickListener((parent, view, position, id) -> {
            // ListView positions count header rows too; with one header, a tap at position 3 maps
            // to adapter index 2, and taps on the header give a negative index and are ignored.
            int index =  position - mContactListView.getHeaderViewsCount();
            if(index>=0 && index < mFrequentContactAdapter.getCount()) {
                ContactInfoWrapper contact = (ContactInfoWrapper) mFrequentContactAdapter.getItem(index);
                MobclickAgent.onEvent(getActivity(), "contact_frequent_click_item");
                Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                intent.putExtra("contact_email", contact.contactInfo.getEmail());
                getActivity().startActivity(intent);
            }
        });
        mIndexViewWrapper = (RelativeLayout) contentView.findViewById(R.id.indexview_wrapper);
        mIndexView = (IndexView) contentView.findViewById(R.id.index_view);
        // Keep the index view below the header row
        mHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            // This runs on every layout pass of the tree, so the top margin follows the header
            // height whenever that height changes; an unchanged height asks for no new layout.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mIndexViewWrapper.getLayoutParams();
            if (layoutParams.topMargin != mHeaderView.getHeight()) {
                layoutParams.setMargins(0, mHeaderView.getHeight(), 0, 0);
                mIndexViewWrapper.setLayoutParams(layoutParams);
            }
        });

        mIndexHintFrameLayout = (FrameLayout) contentView.findViewById(R.id.slide_frameLayout);
        mIndexHintTextView = (TextView) contentView.findViewById(R.id.slide_select_result);
        mIndexView.setOnIndexTouchListener(new IndexView.OnIndexTouchListener() {
            @Override
            public void onIndexTouchMove(char indexLeter) {
                mIndexHintFrameLayout.setVisibility(View.VISIBLE);
                mIndexHintTextView.setVisibility(View.VISIBLE);
                mIndexHintTextView.setText("" + indexLeter);

                // letterToPosition returns -1 when no row starts with that letter, and then the
                // list does not scroll.
                int position = mFrequentContactAdapter.letterToPosition(indexLeter);
                if (position != -1) {
                    mContactListView.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onIndexTouchUp() {
                // Only the frame is hidden; the text view inside it stays visible for the next
                // touch.
                mIndexHintFrameLayout.setVisibility(View.GONE);
            }
        });

        mEisContactRelativeLayout = (RelativeLayout) mHeaderView.findViewById(R.id.eis_contact_rl);
        mPContactRelativeLayout = (RelativeLayout) mHeaderView.findViewById(R.id.p_contact_rl);
        mEisContactLinearLayout = (LinearLayout) mHeaderView.findViewById(R.id.eis_contact_ll);
        mMessageGroupLinearLayout = (LinearLayout) mHeaderView.findViewById(R.id.msg_group_ll);
        mMessageGroupLinearLayout.setVisibility(View.VISIBLE);
        mMessageGroupLinearLayout.setOnClickListener(v -> {
            // The row is always shown but only opens the group conversation list when the account
            // is usable.
            if (account.isUseable()) {
                BaseActionManager.getInstance().actionGroupConversationList(getActivity());
            }
        });

        // Needs both the account from onCreate and the header views found just above.
        updateEisRowVisible();

        mEisContactRelativeLayout.setOnClickListener((v) -> {
            if (account.isUseable()) {
                MobclickAgent.onEvent(mContext, "contact_enterprise");
                startActivity(new Intent(getActivity(), EISContactActivity.class));
            }
        });
        mPContactRelativeLayout.setOnClickListener((v) -> {
            MobclickAgent.onEvent(mContext, "contact_personal");
            startActivity(new Intent(getActivity(), PersonalContactActivity.class));
        });

        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        // A pull reloads the list and also asks for fresh info on every contact currently shown;
        // an empty list skips the sync.
        mRefreshLayout.setOnRefreshListener(() -> {
            mContactManager.loadImportantAndFrequentContact(FrequentContactFragment.this,account);
            List<String> emails = contactEmailsForUpdate();
            if(emails.size()>0) {
                mContactManager.syncContactsInfo(emails, account);
            }
        });
        // The first load also turns the spinner on, and a load callback turns it off.
        refreshData();

        return contentView;
    }

    final void updateEisRowVisible() {
        // The enterprise-contacts row shows for every account except free personal mail accounts.
        if (!account.isFreePersonalMailAccount()) {
            mEisContactLinearLayout.setVisibility(View.VISIBLE);
        } else {
            mEisContactLinearLayout.setVisibility(View.GONE);
        }
    }

    private List<String> contactEmailsForUpdate() {
        // Emails come from the adapter's current rows in the same order; with no rows the result
        // is an empty list.
        List<ContactInfoWrapper> contacts = mFrequentContactAdapter.getDatas();
        List<String> emails = new ArrayList<>();
        if(contacts.size() > 0) {
            for (ContactInfoWrapper infoWrapper : contacts) {
                emails.add(infoWrapper.getEmail());
            }
        }
        return emails;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment comes back to the foreground, without showing the
        // spinner, unlike refreshData.
        mContactManager.loadImportantAndFrequentContact(this,account);
    }

    final void refreshData() {
        mContactManager.loadImportantAndFrequentContact(this,account);
        // The spinner stays on until loadImportantAndFrequentContactSuccess or
        // loadImportantAndFrequentContactFail turns it off.
        mRefreshLayout.setRefreshing(true);
    }

    @Override
    public void loadImportantAndFrequentContactSuccess(final List<ContactInfoWrapper> importantContacts, final List<ContactInfoWrapper> frequentContacts) {
        // Results can arrive off the main thread; if the fragment is no longer attached they are
        // dropped and the spinner is left as it is.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The divider shows only when both lists are null or empty, as an end line
                    // under the header; otherwise it is hidden.
                    if ((importantContacts == null || importantContacts.size() == 0) && (frequentContacts == null || frequentContacts.size() == 0)) {
                        mBottomDivider.setVisibility(View.VISIBLE);
                    } else {
                        mBottomDivider.setVisibility(View.GONE);
                    }
                    mRefreshLayout.setRefreshing(false);
                    mFrequentContactAdapter.setDatas(importantContacts, frequentContacts);
                }
            });
        }
    }

    @Override
    public void loadImportantAndFrequentContactFail(Exception e) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRefreshLayout.setRefreshing(false);
                    // On failure the adapter keeps its previous rows, and the divider is shown as
                    // for an empty result.
                    mBottomDivider.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    public void updateIndexViewLetters(String newIndexLetters) {
        // A null, empty or whitespace-only string hides the bar.
        if (StringUtils.isBlank(newIndexLetters)) {
            mIndexView.setVisibility(View.GONE);
        } else {
            int letterCount = newIndexLetters.length();

            RelativeLayout.LayoutParams layoutParamsIndexView = (RelativeLayout.LayoutParams) mIndexView.getLayoutParams();
            // For "ABC" the bar becomes three times the pixel height of 14 dp, so each letter gets
            // one fixed-height slot.
            layoutParamsIndexView.height = DensityUtil.dip2px(mContext, indexViewLetterItemHeight) * letterCount;
            mIndexView.setLayoutParams(layoutParamsIndexView);
            mIndexView.updateIndexLetters(newIndexLetters);
            mIndexView.setVisibility(View.VISIBLE);
        }
    }

    public void refreshView() {
        // Redraws the rows from existing data without loading; before onCreateView there is no
        // adapter and nothing happens.
        if (mFrequentContactAdapter != null) {
            mFrequentContactAdapter.notifyDataSetChanged();
        }
    }
}
