/*
 * Offers one button that shares an invitation link for the default account through
 * ChatHelper.handleShare, using subject, subtitle and body text from string resources.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.Button;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.StringUtils;

public class ShareAppFragment extends BaseFragment {
    Button btnInviteContactsToUse;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_share_app;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {
        btnInviteContactsToUse = (Button) view.findViewById(R.id.btn_invite_contacts_to_use);

    }

    @Override
    public void initData() {

    }

    @Override
    public void setListener() {
        btnInviteContactsToUse.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_invite_contacts_to_use :
                // The default account is read on each click, so the link follows whichever account
                // is default at that moment.
                AccountManager mAccountManager = AccountManager.getInstance(mActivity);
                Account account = mAccountManager.getDefaultAccount();
                String title = getString(R.string.invite_email_subject);
                String subTitle = getString(R.string.share_sub_title);
                String emailContent = getString(R.string.invite_email_content);
                // The link ends with the email suffix and then the email prefix, each produced by
                // StringUtils, as two path segments.
                String url = "https://api.example/invite/" + StringUtils.getEmailSuffix(account.getEmail()) + "/" + StringUtils.getEmailPrefix(account.getEmail());
                // The link and the email body go to handleShare together, with null passed in the
                // argument between them.
                ChatHelper.handleShare(mActivity,title, subTitle,url,null,emailContent);
                break;
        }
    }
}
