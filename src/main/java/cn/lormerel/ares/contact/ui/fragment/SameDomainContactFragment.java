/*
 * Shows the contact list that ContactManager.loadSameDomainContact returns for the default
 * account, in a pull-to-refresh list with a side letter index, and opens a contact's detail screen
 * on tap. The context is kept in onAttach and the manager and account are fetched in onCreate.
 * onCreateView wires the index, list and refresh views and starts the first load through initData.
 * Load results arrive through the success and fail callbacks, which stop the spinner. Contact
 * change or reload notifications start a new load once the adapter exists.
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
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.business.ContactManager;
import cn.lormerel.ares.contact.business.callback.LoadSameDomainContactCallback;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.ui.adapter.SameDomainContactAdapter;
import cn.lormerel.ares.contact.ui.view.indexview.IndexView;
import cn.lormerel.ares.framework.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 同域联系人列表
 */
public class SameDomainContactFragment extends Fragment implements LoadSameDomainContactCallback, ContactInfoListener {
    //上下文
    private Context mContext;
    //工作模式Key
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";
    //单个字母索引高度
    private static int indexViewLetterItemHeight = 16;
    //账户管理
    private AccountManager mAccountManager;
    //邮箱账户
    private Account mAccount;
    //好友列表显示HeaderView
    private View mHeaderView;
    //同域联系人View
    private LinearLayout mSameDomainContactLinearLayout;
    //个人联系人View
    private LinearLayout mPContactLinearLayout;
    //外域联系人View
    private LinearLayout mFContactLinearLayout;
    //底部分割线
    private View mBottomDivider;
    //好友列表字母索引View Wrapper
    private RelativeLayout mIndexViewWrapper;
    //字母索引提示：背景
    protected FrameLayout mIndexHintFrameLayout;
    //字母索引提示：字母
    protected TextView mIndexHintTextView;
    //字母索引
    protected IndexView mIndexView;
    //工作模式
    public enum WorkMode {Show, Select}
    //联系人管理
    private ContactManager mContactManager;
    //联系人适配器
    private SameDomainContactAdapter mContactAdapter;
    //联系人列表
    protected ListView mContactListView;
    //下拉刷新
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * onAttach方法
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for onCreate and updateIndexViewLetters, which both need a Context. The lifecycle
        // calls this before onCreate.
        mContext = context;
    }

    /**
     * onCreate方法。
     *
     * @param savedInstanceState 作保存所生成的Bundle对象。
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        mAccountManager = AccountManager.getInstance(mContext);
        // The account is looked up once, and every load and sync in this fragment uses this same
        // instance.
        mAccount = mAccountManager.getDefaultAccount();
        // Paired with the removal in onDestroy. The listener stays registered across view
        // recreation, which is why its callbacks check for the adapter first.
        mContactManager.registContactInfoListener(this);
    }

    /**
     * onDestory方法。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mContactManager.removeContactInfoListener(this);
    }

    /**
     * onCreateView方法
     *
     * @param savedInstanceState 调用方法所生成的Bundle对象。
     * @return 将某个XML文件实例化为View对象后对应的View对象。
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_samedomain_contact, container, false);

        mIndexHintFrameLayout = (FrameLayout) contentView.findViewById(R.id.slide_frameLayout);
        mIndexHintTextView = (TextView) contentView.findViewById(R.id.slide_select_result);
        mIndexView = (IndexView) contentView.findViewById(R.id.index_view);
        mIndexView.setOnIndexTouchListener(new IndexView.OnIndexTouchListener() {
            @Override
            public void onIndexTouchMove(char indexLeter) {
                // Each move shows the hint overlay again and puts the touched letter in it.
                mIndexHintFrameLayout.setVisibility(View.VISIBLE);
                mIndexHintTextView.setVisibility(View.VISIBLE);
                mIndexHintTextView.setText(indexLeter + "");
                // A result of -1 means no row starts with that letter, so no scroll happens.
                int position = mContactAdapter.letterToPosition(indexLeter);
                if (position != -1) {
                    mContactListView.smoothScrollToPosition(position);
                }

            }

            @Override
            public void onIndexTouchUp() {
                // Only the background frame is hidden when the finger lifts, and the hint text
                // keeps its last letter.
                mIndexHintFrameLayout.setVisibility(View.GONE);
            }
        });


        mContactListView = (ListView) contentView.findViewById(R.id.listview_contact);
        // The adapter is given WorkMode.Show, the fragment and the list. The listeners set below
        // read it, so it is created before them.
        mContactAdapter = new SameDomainContactAdapter(
                getActivity(),
                WorkMode.Show,
                SameDomainContactFragment.this,
                mContactListView);
        mContactListView.setAdapter(mContactAdapter);
        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position includes header rows. With two headers, position 2 maps to
                // adapter item 0, and taps on a header give a negative index that the check
                // discards.
                int i = position - mContactListView.getHeaderViewsCount();
                if (i >= 0 && i < mContactAdapter.getCount()) {
                    ContactInfoWrapper contactInfo = (ContactInfoWrapper) mContactAdapter.getItem(i);
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    // The detail screen receives only the email address, under the key
                    // contact_email.
                    intent.putExtra("contact_email", contactInfo.contactInfo.getEmail());
                    getActivity().startActivity(intent);
                }
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull triggers a fresh load and a sync of contact info for the addresses shown
                // when the pull starts.
                mContactManager.loadSameDomainContact(SameDomainContactFragment.this, mAccount);
                List<String> emails = contactEmailsForUpdate();
                // The sync is skipped when the adapter holds no contacts.
                if (emails.size() > 0) {
                    mContactManager.syncContactsInfo(emails, mAccount);
                }
            }
        });
        initData();
        return contentView;
    }

    /**
     * 载入好友列表
     */
    private void initData() {
        // Turns the spinner on first, because the load callbacks are what turn it off.
        mRefreshLayout.setRefreshing(true);
        mContactManager.loadSameDomainContact(this, mAccount);
    }

    @Override
    public void loadSameDomainContactSuccess(final List<ContactInfoWrapper> sameDomainContacts) {
        Activity activity = getActivity();
        // A detached fragment has no activity, and the loaded list is then discarded.
        if (activity == null) {
            return;
        }
        // Posting to the UI thread lets the callback be delivered from any thread while the views
        // are still touched on the main thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
                mContactAdapter.setDatas(sameDomainContacts);
            }
        });
    }

    @Override
    public void loadSameDomainContactFail(Exception e) {
        mRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onContactInfoChanged(String email, ContactInfoChangeMode mode) {
        //更新列表
        if (mContactAdapter != null) {
            // Skipped until onCreateView has built the adapter, so early notifications start no
            // load.
            mContactManager.loadSameDomainContact(this, mAccount);
        }
    }

    @Override
    public void onNeedReloadContactsInfo() {
        //更新列表
        if (mContactAdapter != null) {
            // Handles a bulk reload request with the same guard and the same load call as a single
            // contact change.
            mContactManager.loadSameDomainContact(this, mAccount);
        }
    }

    /**
     * 更新索引字母
     */
    public void updateIndexViewLetters(String newIndexLetters) {
        // A blank letter string hides the index; the other branch shows it again.
        if (StringUtils.isBlank(newIndexLetters)) {
            mIndexView.setVisibility(View.GONE);
        } else {
            int letterCount = newIndexLetters.length();
            // This only works when the index view's parent is a RelativeLayout, and throws
            // ClassCastException otherwise.
            RelativeLayout.LayoutParams layoutParamsIndexView = (RelativeLayout.LayoutParams) mIndexView.getLayoutParams();
            // The height is one 16 dp cell per letter. If dip2px turns 16 into 32 px, ten letters
            // give 320 px.
            layoutParamsIndexView.height = DensityUtil.dip2px(mContext, indexViewLetterItemHeight) * letterCount;
            mIndexView.setLayoutParams(layoutParamsIndexView);
            // Applies the new letters after the resize, then shows the view again in case a blank
            // string had hidden it.
            mIndexView.updateIndexLetters(newIndexLetters);
            mIndexView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取待更新的邮件地址
     */
    private List<String> contactEmailsForUpdate() {
        List<String> emails = new ArrayList<>();
        // Builds one address per adapter row in the adapter's order, duplicates included. An empty
        // adapter gives an empty list.
        List<ContactInfoWrapper> contacts = mContactAdapter.getDatas();
        if (contacts.size() > 0) {
            for (ContactInfoWrapper contact : contacts) {
                emails.add(contact.getEmail());

            }
        }
        return emails;
    }
}
