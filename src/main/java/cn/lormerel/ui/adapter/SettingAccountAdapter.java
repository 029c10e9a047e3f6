/*
 * Shows the accounts that AccountManager reports as shown, one row each with avatar and email, and
 * puts a check mark on the row whose uuid equals the stored default uuid. Accounts flagged as OA
 * users get an extra line built from their email with a format string. The list and default uuid
 * are read once at construction and can later be replaced through setters, but only setAccounts
 * redraws the rows.
 */
package cn.lormerel.ui.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.view.AvatarCircleView;

import java.util.ArrayList;
import java.util.List;

public class SettingAccountAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Shared holder field; getView reassigns it on every call, so it always refers to the row
     * being bound.
     */
    private HoldView mHoldView;
    private Activity mContext;
    private List<Account> mAccounts;
    private AccountManager mAccountManager;
    private String mDefaultAccountUuid;

    public SettingAccountAdapter(Activity context) {
        mContext = context;
        mAccounts = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
        mAccountManager = AccountManager.getInstance(context);
        mAccounts = mAccountManager.getShowAccounts();
        // Requires a default account to exist when the adapter is created.
        mDefaultAccountUuid = mAccountManager.getDefaultAccount().getUuid();
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Rows carry no click listeners here; any selection handling belongs to the list that hosts
     * this adapter.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            mHoldView = new HoldView();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_setting_account, null);
            mHoldView.selectedImg = (ImageView) convertView.findViewById(R.id.img_setting_account_selected);
            mHoldView.headImg = (AvatarCircleView) convertView.findViewById(R.id.img_setting_account_head);
            mHoldView.nameTv = (TextView) convertView.findViewById(R.id.tv_setting_account_name);
            mHoldView.oaNameTv = (TextView) convertView.findViewById(R.id.tv_setting_account_oa_name);
            convertView.setTag(mHoldView);
        } else {
            mHoldView = (HoldView) convertView.getTag();
        }
        final Account account = mAccounts.get(position);
        mHoldView.nameTv.setText(account.getEmail());
        // The OA line is hidden with GONE for other accounts, so a recycled OA row doesn't keep
        // its extra text.
        if(account.isOAUser()){
            mHoldView.oaNameTv.setVisibility(View.VISIBLE);
            String oaEmail = account.getEmail();
            mHoldView.oaNameTv.setText(String.format(mContext.getString(R.string.setting_oa_account_name),oaEmail));
        }else{
            mHoldView.oaNameTv.setVisibility(View.GONE);
        }
        // INVISIBLE keeps layout space on unmarked rows, so names line up whether or not the mark
        // is shown.
        if (mDefaultAccountUuid.equals(account.getUuid())) {
            mHoldView.selectedImg.setVisibility(View.VISIBLE);
        } else {
            mHoldView.selectedImg.setVisibility(View.INVISIBLE);
        }
        // The avatar is drawn from email, nickname and avatar, the same inputs the account picker
        // rows use.
        mHoldView.headImg.setUserAvatarUrl(account.getEmail(), account.getNickName(), account.getAvatar());
        return convertView;
    }

    class HoldView {
        ImageView selectedImg;
        TextView nameTv;
        TextView oaNameTv;
        AvatarCircleView headImg;
    }

    public List<Account> getAccounts() {
        return mAccounts;
    }

    public void setAccounts(List<Account> accounts) {
        mAccounts = accounts;
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged; the check mark moves on the next redraw.
     */
    public void setDefaultAccountUuid(String defaultAccountUuid) {
        mDefaultAccountUuid = defaultAccountUuid;
    }
}
