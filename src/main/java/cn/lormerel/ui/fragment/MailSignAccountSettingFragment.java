/*
 * Shows one editable signature row per visible account and writes the signatures back to each
 * account's mail settings. initData fills mMailSignatures in the same order as mAccountList and
 * then builds the rows. Each row's text watcher writes edits back into its own slot of that array.
 * One save overload stores the array entry for each account; the other overwrites every account
 * with a single given signature. Both overloads index mAccountList by array position, so initData
 * must run first and the two must stay aligned.
 */
package cn.lormerel.ui.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

import java.util.List;

public class MailSignAccountSettingFragment extends BaseFragment {

    private AccountManager mAccountManager;
    private List<Account> mAccountList;
    private LayoutInflater mInflater;
    /**
     * Holds one entry per account in mAccountList, in the same order. The row text watchers keep
     * it current, and the no-argument save reads it.
     */
    private String[] mMailSignatures;
    private MailManager mMailManager;
    private LinearLayout mParentView;

    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_mail_sign_account;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View rootView) {
        mParentView = (LinearLayout) rootView.findViewById(R.id.layout_account_mail_sign);
    }

    @Override
    public void initData() {
        mInflater = LayoutInflater.from(getActivity());
        mAccountManager = AccountManager.getInstance(getActivity());
        mAccountList = mAccountManager.getShowAccounts();
        mMailManager = MailManager.getInstance(getActivity());
        mMailSignatures = new String[mAccountList.size()];
        // Each account uses the first of these that is set: its own signature, then the global
        // preference signature, then the built-in default string. Null and empty both count as
        // missing, so an account with an empty signature and a set global one shows the global
        // one.
        for (int i = 0; i < mMailSignatures.length; i++) {
            mMailSignatures[i] = mMailManager.getAccount(mAccountList.get(i)).getSignature();
            if(mMailSignatures[i] == null || mMailSignatures[i].length() ==0){
                mMailSignatures[i] = GlobalPreferences.getMailGlobalSign();
            }
            if(mMailSignatures[i] == null || mMailSignatures[i].length() == 0){
                mMailSignatures[i] = getActivity().getString(R.string.mc_mail_compose_default_signature);
            }
        }
        initAddAllView();
    }

    @Override
    public void setListener() {

    }

    private void initAddAllView() {
        // Each row reuses the global signature item layout. The loop index is copied to a final
        // local so the watcher and click handlers read and write the right slot.
        for (int i = 0; i < mAccountList.size(); i++) {
            final int index = i;
            Account account = mAccountList.get(index);
            View contentView = mInflater.inflate(R.layout.layout_item_mail_sign_global, null);
            TextView emailTv = contentView.findViewById(R.id.tv_email);
            emailTv.setText(account.getEmail());
            final EditText editText = contentView.findViewById(R.id.et_global_mail_sign);
            editText.setText(mMailSignatures[index]);
            // The cursor starts at the end of the prefilled signature, which the fallback above
            // keeps from being null.
            editText.setSelection(mMailSignatures[index].length());
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    mMailSignatures[index] = editText.getText().toString();
                }
            });
            mParentView.addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Tapping anywhere in the row moves the cursor to the end of the current signature and
            // opens the keyboard. Tapping the field itself only opens the keyboard and leaves the
            // cursor where the field puts it.
            contentView.findViewById(R.id.layout_mail_sign).setOnClickListener(v -> {
                editText.setSelection(mMailSignatures[index].length());
                KeyboardUtils.openSoftKeyboard(editText);
            });
            editText.setOnClickListener(v ->{
                KeyboardUtils.openSoftKeyboard(editText);
            });
        }
    }

    public void saveAccountMailSignSet() {
        for (int i = 0; i < mMailSignatures.length; i++) {
            MailAccount mailAccount = mMailManager.getAccount(mAccountList.get(i));
            mailAccount.setSignature(mMailSignatures[i]);
            mailAccount.save();
        }
    }

    /**
     * mMailSignatures is ignored here and globalSignature is saved to every account. The array
     * length only sets how many accounts are visited.
     */
    public void saveAccountMailSignSet(String globalSignature) {
        for (int i = 0; i < mMailSignatures.length; i++) {
            MailAccount mailAccount = mMailManager.getAccount(mAccountList.get(i));
            mailAccount.setSignature(globalSignature);
            mailAccount.save();
        }
    }
}
