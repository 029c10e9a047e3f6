/*
 * Shows the default account's contact list by putting one of two fragments into the container,
 * chosen by the account's is35User flag. Either fragment is started in Show work mode through a
 * "work_mode" argument. The toolbar's navigation button closes the screen, and the analytics
 * session calls follow the pause/resume lifecycle.
 */
package cn.lormerel.ares.contact.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.contact.R;
import cn.lormerel.ares.contact.ui.fragment.EISContactFragment;
import cn.lormerel.ares.contact.ui.fragment.SameDomainContactFragment;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;

import com.umeng.analytics.MobclickAgent;

public class EISContactActivity extends BaseSwipeBackActivity {
    private Toolbar toolbar;
    private EISContactFragment mEisContactFragment;
    private SameDomainContactFragment mSameDomainContactFragment;
    private AccountManager mAccountManager;
    private Account mAccount;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eis_contact);
        setSwipeBack();
        mAccountManager = AccountManager.getInstance(this);
        mAccount = mAccountManager.getDefaultAccount();
        // The account is read once at creation and dereferenced here with no null check, so
        // getDefaultAccount must return an account.
        if (mAccount.is35User()) {
            // 35版本的帐号直接使用EIS的通讯录内容
            mEisContactFragment = new EISContactFragment();
            Bundle args = new Bundle();
            // The mode travels as a Serializable argument under "work_mode", so the fragment gets
            // it through getArguments rather than a constructor.
            args.putSerializable("work_mode", EISContactFragment.WorkMode.Show);
            mEisContactFragment.setArguments(args);
            // replace keeps exactly one fragment in container_fl; both branches target the same
            // container.
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, mEisContactFragment).commit();
        } else {
            // 其他版本的帐号，使用构造通讯录
            mSameDomainContactFragment = new SameDomainContactFragment();
            Bundle args = new Bundle();
            args.putSerializable("work_mode", SameDomainContactFragment.WorkMode.Show);
            mSameDomainContactFragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, mSameDomainContactFragment).commit();
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // If the layout has no toolbar, the screen simply has no navigation-button handler.
        if(toolbar != null){
            toolbar.setNavigationOnClickListener(v -> finish());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // MobclickAgent.onPause and onResume are paired with the activity lifecycle, so each
        // session is closed when the screen leaves the foreground.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
