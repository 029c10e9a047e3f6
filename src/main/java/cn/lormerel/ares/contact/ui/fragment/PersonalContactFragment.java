/*
 * Shows the default account's personal contacts in a pull-to-refresh list with a side letter
 * index, and opens a contact's detail screen when a row is tapped. onAttach stores the context,
 * onCreate fetches ContactManager and the account, and onCreateView builds the views and adapter
 * before initData starts the first load with the spinner on. Results come back through
 * loadPersonalContactSuccess or loadPersonalContactFail, which stop the spinner, and the success
 * path also replaces the adapter data. Contact change and reload notifications trigger another
 * load, but only once the adapter exists.
 */
package cn.lormerel.ares.contact.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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
import cn.lormerel.ares.contact.business.callback.LoadPersonalContactCallback;
import cn.lormerel.ares.contact.business.listener.ContactInfoListener;
import cn.lormerel.ares.contact.models.ContactInfoWrapper;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.contact.ui.adapter.PersonalContactAdapter;
import cn.lormerel.ares.contact.ui.view.indexview.IndexView;
import cn.lormerel.ares.framework.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 个人联系人列表
 */
public class PersonalContactFragment extends Fragment implements LoadPersonalContactCallback, ContactInfoListener {
    //上下文
    private Context mContext;
    //工作模式Key
    public static final String BUNDLE_KEY_WORK_MODE = "work_mode";
    //单个字母索引高度
    private static int indexViewLetterItemHeight = 14;
    //账户管理
    private AccountManager accountManager;
    //邮箱账户
    private Account account;
    //好友列表显示HeaderView
    private View mHeaderView;
    //企业联系人View
    private LinearLayout mEisContactlLinearLayout;
    //个人联系人View
    private LinearLayout mPContactlLinearLayout;
    //外域联系人View
    private LinearLayout mFContactlLinearLayout;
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
    protected ContactManager mContactManager;
    //联系人适配器
    private PersonalContactAdapter mContactAdapter;
    //联系人列表
    protected ListView mContactListView;
    //下拉刷新
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * onCreate方法。
     *
     * @param savedInstanceState 作保存所生成的Bundle对象。
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactManager = ContactManager.getInstance();
        // Uses mContext, which onAttach sets. The Fragment lifecycle runs onAttach before
        // onCreate, so the context is already there even though onAttach is declared further down.
        accountManager = AccountManager.getInstance(mContext);
        // The default account is read once here and reused by every later load and sync, so a
        // change of default account only reaches this fragment when it is created again.
        account = accountManager.getDefaultAccount();
        // Registered here and removed in onDestroy, so notifications keep arriving for the
        // fragment's whole life, including while its view is torn down and rebuilt.
        ContactManager.getInstance().registContactInfoListener(this);
    }

    /**
     * onDestory方法。
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ContactManager.getInstance().removeContactInfoListener(this);
    }

    @Override
    public void onContactInfoChanged(String email, ContactInfoChangeMode mode) {
        //更新列表
        if (mContactAdapter != null) {
            // mContactAdapter is only created in onCreateView, so a change notified before the
            // view exists starts no load.
            mContactManager.loadPersonalContact(this, account);
        }
    }

    @Override
    public void onNeedReloadContactsInfo() {
        //更新列表
        if (mContactAdapter != null) {
            // Uses the same guard as onContactInfoChanged, so a bulk reload request is ignored
            // until the adapter exists.
            mContactManager.loadPersonalContact(this, account);
        }
    }

    /**
     * onAttach方法
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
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
        View contentView = inflater.inflate(R.layout.fragment_personal_contact, container, false);
        mIndexHintFrameLayout = (FrameLayout) contentView.findViewById(R.id.slide_frameLayout);
        mIndexHintTextView = (TextView) contentView.findViewById(R.id.slide_select_result);
        mIndexView = (IndexView) contentView.findViewById(R.id.index_view);
        mIndexView.setOnIndexTouchListener(new IndexView.OnIndexTouchListener() {
            @Override
            public void onIndexTouchMove(char indexLeter) {
                // Runs on every move event, so the hint follows the finger letter by letter rather
                // than showing only the first letter touched.
                mIndexHintFrameLayout.setVisibility(View.VISIBLE);
                mIndexHintTextView.setVisibility(View.VISIBLE);
                mIndexHintTextView.setText(indexLeter + "");
                // letterToPosition yields -1 when no row matches the letter, and the list then
                // stays where it is.
                int position = mContactAdapter.letterToPosition(indexLeter);
                if (position != -1) {
                    mContactListView.smoothScrollToPosition(position);
                }
            }

            @Override
            public void onIndexTouchUp() {
                // Only the hint background is hidden on release. The hint text view stays visible
                // and keeps its last letter.
                mIndexHintFrameLayout.setVisibility(View.GONE);
            }
        });

        mContactListView = (ListView) contentView.findViewById(R.id.listview_contact);
        // The adapter receives WorkMode.Show, this fragment and the list view. It must exist
        // before the click and refresh listeners below read it.
        mContactAdapter = new PersonalContactAdapter(getActivity(),
                WorkMode.Show, this, mContactListView);
        mContactListView.setAdapter(mContactAdapter);

        mContactListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // ListView positions count header rows, so they are subtracted to get an adapter
                // index. With one header, tapping position 3 opens item 2, and tapping the header
                // gives -1 and does nothing.
                int i = position - mContactListView.getHeaderViewsCount();
                if (i >= 0 && i < mContactAdapter.getCount()) {
                    ContactInfoWrapper contact = (ContactInfoWrapper) mContactAdapter.getItem(i);
                    Intent intent = new Intent(getActivity(), ContactInfoActivity.class);
                    // Only the contact's email address is handed to the detail screen, under the
                    // key contact_email.
                    intent.putExtra("contact_email", contact.contactInfo.getEmail());
                    getActivity().startActivity(intent);
                }
            }
        });

        mRefreshLayout = (SwipeRefreshLayout) contentView.findViewById(R.id.swiperefreshlayout);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads the list and also asks ContactManager to sync info for the
                // addresses the adapter holds when the pull starts.
                mContactManager.loadPersonalContact(PersonalContactFragment.this, account);
                List<String> emails = contactEmailsForUpdate();
                // An empty address list skips the sync call, for example when the adapter has no
                // rows yet.
                if (emails.size() > 0) {
                    mContactManager.syncContactsInfo(emails, account);
                }
            }
        });
        initData();
        return contentView;
    }

    /**
     * 是否显示EIS的链接
     */
    private boolean needShowEISRow() {
        return !account.isFreePersonalMailAccount();
    }

    /**
     * 获取待更新的邮件地址
     */
    private List<String> contactEmailsForUpdate() {
        List<String> emails = new ArrayList<>();
        // Collects one address per adapter row, in adapter order and keeping duplicates. It
        // returns an empty list when the adapter has no data.
        List<ContactInfoWrapper> contacts = mContactAdapter.getDatas();
        if (contacts.size() > 0) {
            for (ContactInfoWrapper contact : contacts) {
                emails.add(contact.getEmail());

            }
        }
        return emails;
    }

    /**
     * 载入好友列表
     */
    private void initData() {
        // The spinner is switched on before the load, and only the success and fail callbacks
        // switch it off again.
        mRefreshLayout.setRefreshing(true);
        mContactManager.loadPersonalContact(this, account);
    }

    @Override
    public void loadPersonalContactSuccess(final List<ContactInfoWrapper> personalContacts) {
        FragmentActivity activity = getActivity();
        // getActivity() returns null once the fragment is detached, and the result is then dropped
        // instead of being applied to the views.
        if (activity == null) {
            return;
        }
        // The view updates are posted with runOnUiThread, so they run on the main thread whichever
        // thread delivers the callback.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
                mContactAdapter.setDatas(personalContacts);
            }
        });
    }

    @Override
    public void loadPersonalContactFail(Exception e) {
        mRefreshLayout.setRefreshing(false);
    }

    /**
     * 更新索引字母
     */
    public void updateIndexViewLetters(String newIndexLetters) {
        // Blank input hides the index; the other branch shows it again.
        if (StringUtils.isBlank(newIndexLetters)) {
            mIndexView.setVisibility(View.GONE);
        } else {
            int letterCount = newIndexLetters.length();
            // The cast assumes the index view's parent is a RelativeLayout. Any other parent would
            // throw ClassCastException here.
            RelativeLayout.LayoutParams layoutParamsIndexView = (RelativeLayout.LayoutParams) mIndexView.getLayoutParams();
            // The index gets one fixed-height cell per letter. If dip2px turns 14 into 28 px, a
            // 26-letter string makes the view 26 × 28 = 728 px tall.
            layoutParamsIndexView.height = DensityUtil.dip2px(mContext, indexViewLetterItemHeight) * letterCount;
            mIndexView.setLayoutParams(layoutParamsIndexView);
            // The new letters are set only after the height is applied, and the view is then shown
            // again in case a blank string had hidden it earlier.
            mIndexView.updateIndexLetters(newIndexLetters);
            mIndexView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 刷新界面
     */
    public void refreshView() {
        if (mContactAdapter != null) {
            // Redraws the rows from the adapter's current data without loading anything. Before
            // onCreateView has run the adapter is null, and nothing happens.
            mContactAdapter.notifyDataSetChanged();
        }
    }
}
