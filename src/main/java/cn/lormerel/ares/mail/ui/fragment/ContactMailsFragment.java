/*
 * Shows, as a vertical list, the mails that the current account's search finds for one contact's
 * address. onCreate reads the address from the arguments and caches the manager and the current
 * account. onCreateView builds the list and starts the first search only when the account's mail
 * ability is on, and refresh searches again. Results come back through the callback methods: mails
 * are turned into list items on the UI thread and replace the adapter's data, while a failure
 * shows its message as a toast.
 */
package cn.lormerel.ares.mail.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.lormerel.ares.framework.LormeRelApplication;
import cn.lormerel.ares.framework.ui.fragment.RefreshableFragment;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailActionCallback;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAccountBean;
import cn.lormerel.ares.mail.ui.adapter.ContactMailAdapter;
import cn.lormerel.ares.mail.ui.bean.MailListItem;
import cn.lormerel.ares.mail.util.MailHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ContactMailsFragment extends RefreshableFragment implements MailActionCallback<List<Mail>> {

    /**
     * Argument key for the contact address; onCreate reads it from getArguments, so the fragment
     * must be created with an arguments bundle.
     */
    public static final String CONTACT_EMAIL = "contact_email";

    private View mContentView;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private ContactMailAdapter mContactMailAdapter;

    private String mContactEmail;

    private MailManager mMailManager;
    private MailAccount mMailAccount;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mContactEmail = bundle.getString(CONTACT_EMAIL);

        mMailManager = MailManager.getInstance(LormeRelApplication.getInstance());
        mMailAccount = mMailManager.getCurrentAccount();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With no address or no current account, no view is inflated and no search is started.
        if (StringUtils.isEmpty(mContactEmail) || mMailAccount == null) {
            return null;
        }
        mContentView = inflater.inflate(R.layout.fragment_contact_mail, container, false);
        mRecyclerView = (RecyclerView) mContentView.findViewById(R.id.contact_mail_rv);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        mContactMailAdapter = new ContactMailAdapter(getActivity());
        mRecyclerView.setAdapter(mContactMailAdapter);
        // The cast assumes the current account is a MailAccountBean; any other type throws
        // ClassCastException here.
        MailAccountBean accountBean = (MailAccountBean) mMailAccount;
        if (accountBean.getBaseAccount().getMailAbility()) {
            mMailManager.searchMails(mMailAccount, mContactEmail, this);
        }

        return mContentView;
    }

    @Override
    public void refresh() {
        // Repeats the search with the same account and address; its results reach onSuccess, which
        // replaces the whole list.
        mMailManager.searchMails(mMailAccount, mContactEmail, this);
    }

    @Override
    public void onSuccess(final List<Mail> data) {
        // The search result is handed over through this callback, so adapter updates are posted to
        // the UI thread rather than run in place.
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                List<MailListItem> listData = MailHelper.mailsToListItems(data);
                mContactMailAdapter.setData(listData);
                // The whole data set has been replaced, so every row is redrawn rather than only
                // the changed ones.
                mContactMailAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFailure(String errorCode, final String errorMessage) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The activity is checked again because the fragment may have been detached
                // between posting and running.
                Activity activity = getActivity();
                if (activity != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * When getActivity is null, the runnable is dropped, so results that arrive after the fragment
     * is detached are discarded.
     */
    private void runOnUIThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }
}
