/*
 * Shows a pull-to-refresh list of EIS contact nodes for the default account, using the shared
 * ContactManager. Creating the view starts a load through loadEISContact with the fragment as
 * callback. The success, failure and no-local-data callbacks each post to the UI thread, where
 * they update the adapter or stop the spinner. Pulling to refresh, or the first empty load, calls
 * fetchEISInfo, and an EIS update notification starts a new load. The listeners registered in
 * onCreate are removed in onDestroy, and contact-info changes are passed on to the adapter.
 */
package cn.lormerel.ares.contact.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.LoadEISContactCallbak;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.business.listener.EISInfoListener;
import cn.lormerel.ares.contact.models.eis.EISNode;
import cn.lormerel.ares.contact.ui.adapter.EISContactAdapter;

import java.util.LinkedList;
import java.util.List;

public class EISContactFragment extends Fragment implements LoadEISContactCallbak,
        EISInfoListener,
        ContactInfoListener {

    private AccountManager accountManager;
    private Account account;
    private ContactManager mContactManager;
    private Context mContext;
    private ListView mEISContactListview;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private EISContactAdapter mEisContactAdapter;
    private LinearLayout mFContactLinearLayout;
    private LinearLayout mPContactLinearLayout;
    private LinearLayout mEisContactLinearLayout;
    private View mHeaderView;
    private List<EISNode> mEISNodes = new LinkedList<>();
    private boolean mFirstLoadEmptyData = true;
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        // mContext is set in onAttach, which the fragment lifecycle runs before onCreate, so the
        // account lookup has a context here.
        accountManager = AccountManager.getInstance(mContext);
        account = accountManager.getDefaultAccount();
        // Listeners live for the fragment's whole life rather than the view's, so callbacks can
        // arrive while no view exists; onDestroy undoes both registrations.
        mContactManager.registEISInfoListener(this);
        mContactManager.registContactInfoListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContactManager.removeContactInfoListener(this);
        mContactManager.removeEISInfoListener(this);
    }

    @Override
    public void onContactInfoChanged(String key, ContactInfoChangeMode mode) {
        // The adapter only exists after onCreateView, so changes received before then are dropped.
        if(mEisContactAdapter != null) {
            mEisContactAdapter.onContactInfoChanged(key,mode);
        }

    }

    @Override
    public void onNeedReloadContactsInfo() {
        // This only redraws rows from data the adapter already holds; nothing is reloaded.
        refreshView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_eis_contact, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.swiperefresh_color1, R.color.swiperefresh_color2, R.color.swiperefresh_color3, R.color.swiperefresh_color4);
        // A pull asks the server for fresh EIS info instead of rereading local data.
        mSwipeRefreshLayout.setOnRefreshListener(() -> mContactManager.fetchEISInfo(account));
        mEISContactListview = (ListView) contentView.findViewById(R.id.listview_eis_contact);
        // The adapter starts from mEISNodes, which is empty at this point, and is built in Show
        // mode.
        mEisContactAdapter = new EISContactAdapter(getActivity(), mEISNodes, mEISContactListview, WorkMode.Show);
        mEISContactListview.setAdapter(mEisContactAdapter);
        mContactManager.loadEISContact(this, account);
        // The spinner goes on before any result arrives; the load callbacks turn it off, except
        // for the first no-local-data case, which keeps it running.
        mSwipeRefreshLayout.setRefreshing(true);
        return contentView;
    }

    public enum WorkMode {
        Show,
        Select
    }

    @Override
    public void loadEISContactSuccess(List<EISNode> eisContacts) {
        // Load results can arrive off the main thread, so view updates are posted to the UI
        // thread. The callback does nothing if the fragment is no longer attached.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            mSwipeRefreshLayout.setRefreshing(false);
            mEisContactAdapter.setNodes(eisContacts);

        });
    }

    @Override
    public void loadEISContactFail(Exception e) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // On failure only the spinner stops, and the adapter keeps whatever nodes it already
            // shows.
            mSwipeRefreshLayout.setRefreshing(false);
        });
    }

    @Override
    public void loadEISContactNoLocalData() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // Fetch from the server only the first time no local data is found
            if (mFirstLoadEmptyData) {
                // The spinner is left running while this fetch is pending. Any later empty result
                // stops it instead of fetching again, so repeated empty loads can't trigger
                // endless fetches.
                mContactManager.fetchEISInfo(account);
                mFirstLoadEmptyData = false;
            } else {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void notifyEISInfoUpdate() {
        // The data is reread through loadEISContact with this fragment as callback, so the list is
        // refreshed by the same callbacks as the initial load.
        mContactManager.loadEISContact(this, account);
    }


    public void refreshView() {
        // Both checks matter here: the adapter is absent before onCreateView, and getActivity
        // returns null once the fragment is detached.
        if(null != mEisContactAdapter && getActivity() != null) {
            getActivity().runOnUiThread(() -> mEisContactAdapter.notifyDataSetChanged());
        }
    }
}
