/*
 * Shows the user's accounts on the settings screen, keeps that list current as account and chat
 * events arrive, and opens either one account's settings or the add-account flow. The base
 * fragment's hooks run in a fixed order: initView finds the views, initData creates the adapter
 * and gets the managers, and setListener registers callbacks on those managers, so it needs
 * initData to have run first. Every callback goes through mainThreadRefreshData, which runs
 * refreshData on the UI thread. onDestroy removes both callbacks that setListener added.
 */
package cn.lormerel.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.listener.AccountManagerListener;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.view.NoScrollListView;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.adapter.SettingAccountAdapter;

import com.umeng.analytics.MobclickAgent;

public class SettingAccountListFragment extends BaseFragment {

    protected NoScrollListView mAccountsListView;
    protected LinearLayout mAddAccountLayout;
    private SettingAccountAdapter mAdapter;
    private AccountManager mAccountManager;
    private ChatController mChatController;
    private Account mAccount;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_account_list;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {
        mAccountsListView = (NoScrollListView) view.findViewById(R.id.message_switch_account);
        mAddAccountLayout = (LinearLayout) view.findViewById(R.id.mine_add_account);
    }

    @Override
    public void initData() {
        // Accounts reach this adapter only through refreshData, which runs once one of the
        // callbacks below fires.
        mAdapter = new SettingAccountAdapter(getActivity());
        mAccountsListView.setAdapter(mAdapter);
        mAccountManager = AccountManager.getInstance(mContext);
        mChatController= ChatController.getInstance(mContext);
    }

    @Override
    public void setListener() {
        mChatController.addCallback(mChatCallback);
        mAddAccountLayout.setOnClickListener(clickListener);
        mAccountManager.addCallback(settingAccountManagerListener);
        // position indexes the adapter's current account list, so rows and that list must stay in
        // the same order; the chosen account's uuid goes to the account-setting screen under
        // AccountSettingFragment's key.
        mAccountsListView.setOnItemClickListener((parent, view, position, id) -> {
            MobclickAgent.onEvent(getActivity(), "setting_account_set");
            Account account = mAdapter.getAccounts().get(position);
            Bundle bundle = new Bundle();
            bundle.putString(AccountSettingFragment.EXTRA_ACCOUNT_UUID, account.getUuid());
            DispalyFragmentActivity.showSimpleBack(getActivity(), DisplayFragmentEnum.ACCOUNT_SETTING, bundle);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing both callbacks stops later account or chat events from reaching a destroyed
        // fragment, where mainThreadRefreshData would use getActivity().
        mAccountManager.removeCallback(settingAccountManagerListener);
        mChatController.removeCallback(mChatCallback);
    }

    /**
     * The flag passed to mainThreadRefreshData says whether to re-read the default account: a
     * default change with mail ability does, while profile sync and avatar updates only reload the
     * list.
     */
    AccountManagerListener settingAccountManagerListener = new AccountManagerListener() {

        @Override
        public void changeAccount(Account newDefaultAccount) {
            if(newDefaultAccount.getMailAbility()) {
                mainThreadRefreshData(true);
            }
        }

        @Override
        public void syncUserInfoSuccess(Account account) {
            mainThreadRefreshData(false);
        }

        @Override
        public void updateUserAvatarSuccess(Account account) {
            mainThreadRefreshData(false);
        }
    };

    /**
     * Each chat result, success or failure alike, reloads the list and re-reads the default
     * account.
     */
    ChatControllerCallBack mChatCallback = new ChatControllerCallBack() {

        @Override
        public void checkIsOAUserSuccess(ChatAccount chatAccount) {
            mainThreadRefreshData(true);
        }

        @Override
        public void checkIsOAUserFailed(ChatAccount chatAccount) {
            mainThreadRefreshData(true);
        }

        @Override
        public void alreadyBindOA(ChatAccount chatAccount) {
            mainThreadRefreshData(true);
        }

        @Override
        public void unBindOA(ChatAccount chatAccount) {
            mainThreadRefreshData(true);
        }

        @Override
        public void loginInOASucceed(ChatAccount chatAccount) {
            mainThreadRefreshData(true);
        }

        @Override
        public void loginInOAFailed(String error) {
            mainThreadRefreshData(true);
        }
    };

    /**
     * Callbacks are handed to runOnUiThread so the adapter is only changed on the UI thread,
     * whatever thread the manager calls back on.
     */
    private void mainThreadRefreshData(boolean isSetDefault) {
        getActivity().runOnUiThread(() -> refreshData(isSetDefault));
    }

    private void refreshData(boolean isSetDefault) {
        if (isSetDefault) {
            // The default uuid is stored before setAccounts, so it is already in place when the
            // new list is handed over.
            mAdapter.setDefaultAccountUuid(mAccountManager.getDefaultAccount().getUuid());
        }
        mAdapter.setAccounts(mAccountManager.getShowAccounts());
    }

    /**
     * Only the add-account row is given this listener; any other id reaches the empty default and
     * does nothing.
     */
    private View.OnClickListener clickListener = v -> {
        switch (v.getId()) {
            case R.id.mine_add_account: {
                MobclickAgent.onEvent(getActivity(), "setting_add_account");
                BaseActionManager.getInstance().actionSelectEmailActivity(mContext);
                break;
            }
            default:{

            }
        }
    };
}
