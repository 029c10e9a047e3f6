/*
 * Binds the accounts that AccountManager reports as shown to list rows, and puts a check mark on
 * the row whose uuid matches the stored default uuid. When delete mode is on, each row also shows
 * a delete button and, for accounts that receive new-mail notices, a prompt icon. Tapping an
 * avatar passes the row position to an optional listener. Tapping delete asks for confirmation and
 * then runs logoutAccount, which clears mail and push registrations, removes the account and picks
 * a new default, or leaves the screen when no account is left.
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
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;
import cn.lormerel.ares.framework.view.AvatarCircleView;
import cn.lormerel.ares.mail.MailManager;

import com.lib_push.mi.MIPushManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * One holder field shared by all rows; getView reassigns it on every call before use, so it
     * only ever refers to the row being bound.
     */
    private HoldView mHoldView;
    private Activity mContext;
    private List<Account> mAccounts;
    private AccountManager mAccountManager;
    /**
     * Compared with each account's uuid in getView to decide which row shows the check mark.
     */
    private String mDefaultAccountUuid;
    /**
     * Set once at construction; when false, the delete button and prompt icon are hidden on every
     * row.
     */
    private boolean isShowDel;

    public AccountAdapter(Activity context, boolean isShowDel) {
        mContext = context;
        mAccounts = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(mContext);
        mAccountManager = AccountManager.getInstance(context);
        mAccounts = mAccountManager.getShowAccounts();
        // Requires AccountManager to have a default account when the adapter is built.
        mDefaultAccountUuid = mAccountManager.getDefaultAccount().getUuid();
        this.isShowDel = isShowDel;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its holder as the tag, so the view lookups only happen
        // for newly inflated rows.
        if (convertView == null) {
            mHoldView = new HoldView();
            convertView = mLayoutInflater.inflate(R.layout.layout_item_account, null);
            mHoldView.selectedImg = (ImageView) convertView.findViewById(R.id.img_account_selected);
            mHoldView.nameTv = (TextView) convertView.findViewById(R.id.tv_account_name);
            mHoldView.headImg = (AvatarCircleView) convertView.findViewById(R.id.img_account_head);
            mHoldView.delAccountImg = (ImageView) convertView.findViewById(R.id.img_account_del);
            mHoldView.promptImg = (ImageView) convertView.findViewById(R.id.img_prompt);
            convertView.setTag(mHoldView);
        } else {
            mHoldView = (HoldView) convertView.getTag();
        }
        final Account account = mAccounts.get(position);
        mHoldView.nameTv.setText(account.getEmail());
        // Exactly one row matches when the default uuid is in the list; INVISIBLE rather than GONE
        // keeps the name aligned on unmarked rows.
        if (mDefaultAccountUuid.equals(account.getUuid())) {
            mHoldView.selectedImg.setVisibility(View.VISIBLE);
        } else {
            mHoldView.selectedImg.setVisibility(View.INVISIBLE);
        }
        if (isShowDel) {
            mHoldView.delAccountImg.setVisibility(View.VISIBLE);
            // The prompt icon depends on the account's notify flag, but only in delete mode;
            // outside it both icons are GONE.
            if (account.isReceiveNewNotify()) {
                mHoldView.promptImg.setVisibility(View.VISIBLE);
            } else {
                mHoldView.promptImg.setVisibility(View.GONE);
            }
        } else {
            mHoldView.delAccountImg.setVisibility(View.GONE);
            mHoldView.promptImg.setVisibility(View.GONE);
        }
        mHoldView.headImg.setUserAvatarUrl(account.getEmail(), account.getNickName(), account.getAvatar());
        // Listeners are reattached on each bind, so a recycled row reports its current position
        // and account rather than the ones it was first built for.
        mHoldView.headImg.setOnClickListener(v -> {
            if (mOnItemClickAccountHeadListener != null) {
                mOnItemClickAccountHeadListener.onItemClick(position);
            }
        });
        mHoldView.delAccountImg.setOnClickListener(v -> {
            MobclickAgent.onEvent(mContext, "accounts_to_delete_account");
            showAlreadyLoginedDialog(account);
        });
        return convertView;
    }

    /**
     * Confirming logs the account out and closes the dialog; cancelling only closes it.
     */
    protected void showAlreadyLoginedDialog(final Account account) {
        String dialogTitle = mContext.getString(R.string.dialog_tips);
        String dialogMessage = String.format(mContext.getString(R.string.delete_sure), account.getEmail());
        String sureLabel = mContext.getString(R.string.sure);
        String cancleLabel = mContext.getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(mContext,
                dialogTitle,
                dialogMessage,
                sureLabel,
                cancleLabel,
                (dialog, which) -> {
                    logoutAccount(account);
                    dialog.dismiss();
                },
                (dialog, which) -> {
                    dialog.dismiss();
                });
    }

    class HoldView {
        ImageView selectedImg;
        TextView nameTv;
        AvatarCircleView headImg;
        ImageView delAccountImg;
        ImageView promptImg;
    }

    /**
     * Replaces the backing list by reference and redraws; later logouts remove entries from this
     * same list object.
     */
    public void setAccounts(List<Account> accounts) {
        mAccounts = accounts;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; the check mark moves only on the next refresh, such as setAccounts or
     * notifyDataSetChanged.
     */
    public void setDefaultAccountUuid(String defaultAccountUuid) {
        mDefaultAccountUuid = defaultAccountUuid;
    }

    public List<Account> getAccounts() {
        return mAccounts;
    }

    private OnItemClickAccountHeadListener mOnItemClickAccountHeadListener;

    public interface OnItemClickAccountHeadListener {
        public void onItemClick(int position);
    }

    public void setOnItemClickAccountHeadListener(OnItemClickAccountHeadListener onItemClickAccountHeadListener) {
        this.mOnItemClickAccountHeadListener = onItemClickAccountHeadListener;
    }

    /* Begin: log out account */
    public void logoutAccount(Account account) {
        // Mail data and push registrations are cleared while the account still exists, before
        // deleteAccount removes it.
        MailManager.getInstance(mContext).delMail(account.getEmail());
        // Mi and Umeng registrations are always deleted; the Huawei one is deleted only when a
        // token has been stored.
        ChatController.getInstance(mContext).deletePush(account, "mipush",
                MIPushManager.getInstance(mContext).getRegId());
        ChatController.getInstance(mContext).deletePush(account, "umpush",
                PushAgent.getInstance(mContext).getRegistrationId());
        if (!StringUtils.isEmpty(GlobalPreferences.getHuaweiPushToken())) {
            ChatController.getInstance(mContext).deletePush(account, "hwpush", GlobalPreferences.getHuaweiPushToken());
        }
        mAccountManager.deleteAccount(account);
        // For example, with [A, B] and default A, deleting A leaves [B], and B becomes both the
        // adapter's default and the manager's default.
        mAccounts.remove(account);
        if (mAccounts.size() > 0) {
            if (mDefaultAccountUuid.equals(account.getUuid())) {
                mDefaultAccountUuid = mAccounts.get(0).getUuid();
                mAccountManager.setDefaultAccount(mAccounts.get(0));
            } else {
                // Deleting a non-default account still writes the unchanged default uuid back to
                // the manager.
                mAccountManager.setDefaultAccount(mDefaultAccountUuid);
            }
        } else {
            // The list is empty: the activity is finished and the email selection screen is
            // started from it.
            mAccountManager.initHideAccount2Default();
            mContext.finish();
            BaseActionManager.getInstance().actionSelectEmailActivity(mContext);
        }
        // Redraws the remaining rows after the removal and the default change.
        notifyDataSetChanged();
    }
}
