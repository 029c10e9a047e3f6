/*
 * Lets the user pick group members for one of three purposes: a new group owner (single choice),
 * the muted list (multiple), or the admins (multiple). The static trigger methods start it for a
 * result with a purpose extra, and onCreate derives the selection mode from that purpose. The
 * owner and admin lists come from the local store with the user's own entry removed, and admins
 * start preselected. The mute list is requested through ChatController and arrives in
 * MyChatControllerCallBack, which is registered in onCreate and removed in onDestroy. Confirming
 * returns the chosen email, or the selected and unselected email lists.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.ui.adapter.PickGroupMemberAdapter;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.framework.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 *  新群主 禁言列表，更新管理员三者选择的共用
 */
public class PickGroupMemberActivity extends BaseSwipeBackActivity{

    public static final String BUNDLE_KEY_PURPOSE = "PickGroupMemberActivity.purpose";
    public static final String BUNDLE_KEY_GROUPID = "PickGroupMemberActivity.group_id";
    /**
     * Result key for the single email chosen as the new owner.
     */
    public static final String BUNDLE_KEY_SELECTED_EMIAL = "PickGroupMemberActivity.selected_email";
    /**
     * Result key for the selected emails, used by both the mute and the admin purposes.
     */
    public static final String BUNDLE_KEY_BANNED_EMIAL = "PickGroupMemberActivity.banned_email";
    /**
     * Result key for the emails left unselected, used by both multi-select purposes.
     */
    public static final String BUNDLE_KEY_UNBANNED_EMIAL = "PickGroupMemberActivity.unbanned_email";

    private MyChatControllerCallBack mCallback;
    private ChatController mChatController;
    private ChatAccount mChatAccount;
    private ChatLocalStore mChatLocalStore;

    private TextView mTitleTextView;
    private Toolbar mToolbar;
    private TextView mSureTextView;
    private ListView mListView;

    private String mGroupId;

    /**
     * Read from the intent in onCreate; it decides the selection mode, the title, where the data
     * comes from and what the result holds.
     */
    private StartActivityPurpose mPurpose;

    private PickGroupMemberAdapter mAdapter;

    private PickMemberAction mAtionMode;

    /**
     * Each trigger starts the screen for a result, so the caller receives the picks in
     * onActivityResult under its requestCode.
     */
    public static void trigerPickOneGroupMemberForLeader(Activity activity, int requestCode, String groupId) {
        Intent intent = new Intent(activity,PickGroupMemberActivity.class);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_GROUPID,groupId);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_PURPOSE,StartActivityPurpose.CHOOSE_NEW_LEASER);
        activity.startActivityForResult(intent,requestCode);
    }

    public static void trigerSelectBanList(Activity activity,int requestCode,String groupId){
        Intent intent = new Intent(activity,PickGroupMemberActivity.class);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_GROUPID,groupId);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_PURPOSE,StartActivityPurpose.GROUP_BAN);
        activity.startActivityForResult(intent,requestCode);
    }

    public static void triggerUpdateAdmin(Activity activity,int requestCode,String groupId) {
        Intent intent = new Intent(activity,PickGroupMemberActivity.class);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_GROUPID,groupId);
        intent.putExtra(PickGroupMemberActivity.BUNDLE_KEY_PURPOSE,StartActivityPurpose.SET_ADMIN);
        activity.startActivityForResult(intent,requestCode);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupId = getIntent().getStringExtra(BUNDLE_KEY_GROUPID);
        // The enum travels as a Serializable extra, so it is read back with getSerializableExtra
        // and cast.
        mPurpose = (StartActivityPurpose) getIntent().getSerializableExtra(BUNDLE_KEY_PURPOSE);
        switch (mPurpose) {
            case CHOOSE_NEW_LEASER:
                mAtionMode = PickMemberAction.SINGLE_SELECT;
                break;
            case GROUP_BAN:
            case SET_ADMIN:
                mAtionMode = PickMemberAction.MULTI_SELECT;
        }
        setContentView(R.layout.activity_pick_group_member);
        setSwipeBack();
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mChatController = ChatController.getInstance(this);
        try {
            // If the local store cannot be opened, the screen closes before any view or callback
            // is set up.
            mChatLocalStore = ChatLocalStore.getInstance(mChatAccount, this);
        } catch (Exception e) {
            finish();
            return;
        }
        mCallback = new MyChatControllerCallBack();
        initView();
        // Registered after initView, so mAdapter exists when a network result is posted to it.
        mChatController.addCallback(mCallback);
        switch (mPurpose) {
            case CHOOSE_NEW_LEASER:
                // The list may be null if the store read failed; it goes to the adapter as is.
                mAdapter.setGroupMember(getGroupMembersWithoutOwner());
                break;
            case GROUP_BAN:
                //网络获取所有群成员以及已经禁言的成员，该项后续通过监听回调刷新ui
                mChatController.getGroupBanData(mChatAccount, mGroupId);
                break;
            case SET_ADMIN:
                //管理员设置数据以本地数据为准,不由网络更新
                List<GroupMember> memberList = getMemberToUpdateAdmin();
                // Null means the store read failed, and the adapter is then left untouched.
                if (memberList != null) {
                    // The current admin emails are passed as the preselected set, so confirming
                    // without changes returns the same admins.
                    mAdapter.setGroupMemberAndBannedList(memberList, getAdminEmailList(memberList));
                }
                break;
        }
    }

    private List<GroupMember> getMemberToUpdateAdmin() {
        List<GroupMember> groupMembers = null;
        try {
            //非成员不需要
            List<GroupMember> notInviteMembers = mChatLocalStore.listGroupMembersNotInvite(mGroupId);
            // The store's list itself is edited below, not a copy made here.
            groupMembers = notInviteMembers;
            //移除好友管理自身
            if (groupMembers != null) {
                GroupMember accountMember = new GroupMember();
                accountMember.setEmail(mChatAccount.getEmail());
                // List.remove uses equals, so this email-only probe drops the user's own entry
                // only if GroupMember equality compares email; it removes at most one match.
                groupMembers.remove(accountMember);
            }
        } catch (Exception e) {
            // Any failure, including in the store call, yields null rather than an exception.
            groupMembers = null;
        }
        return groupMembers;
    }

    /**
     * Collects the emails of members flagged admin, in list order: for A (admin), B and C the
     * result is ["A"].
     */
    private List<String> getAdminEmailList(List<GroupMember> groupMembers) {
        List<String> adminList = new ArrayList<>();
        for (GroupMember groupMember : groupMembers) {
            //管理员
            if (groupMember.isAdmin()) {
                adminList.add(groupMember.getEmail());
            }
        }
        return adminList;
    }

    private List<GroupMember> getGroupMembersWithoutOwner() {
        List<GroupMember> groupMembers = null;
        try {
            groupMembers = mChatLocalStore.listGroupMembers(mGroupId);
            //移除好友管理自身
            if (groupMembers != null) {
                // Same self-removal as in getMemberToUpdateAdmin, so the owner cannot pick
                // themselves.
                GroupMember accountMember = new GroupMember();
                accountMember.setEmail(mChatAccount.getEmail());
                groupMembers.remove(accountMember);
            }
        } catch (Exception e) {
            groupMembers = null;
        }
        return groupMembers;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mChatController.removeCallback(mCallback);
    }

    private void initView() {
        mTitleTextView = (TextView) findViewById(R.id.title_tv);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mSureTextView = (TextView) findViewById(R.id.ok_tv);
        mListView = (ListView) findViewById(R.id.listview);
        mSureTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                surePick();
            }
        });
        // Both the back handler and the title are set only when the layout has a toolbar.
        if (mToolbar != null) {
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            switch (mPurpose) {
                case CHOOSE_NEW_LEASER:
                    mTitleTextView.setText(R.string.choose_new_leader);
                    break;
                case GROUP_BAN:
                    mTitleTextView.setText(R.string.choose_ban_list);
                    break;
                case SET_ADMIN:
                    mTitleTextView.setText(R.string.update_admin);
                    break;
            }
        }
        // Built with the mode from onCreate, which fixes single or multiple selection for the
        // adapter.
        mAdapter = new PickGroupMemberAdapter(this, mAtionMode);
        mListView.setAdapter(mAdapter);
    }

    private void surePick() {
        switch (mPurpose) {
            case CHOOSE_NEW_LEASER:
                String email = mAdapter.getSelectedMemberEmail();
                // No selection keeps the screen open with a prompt instead of returning an empty
                // result.
                if (StringUtils.isEmpty(email)) {
                    ToastUtil.toast(R.string.plz_pick_one_member);
                    return;
                }
                Intent newLeaderIntent = new Intent();
                newLeaderIntent.putExtra(BUNDLE_KEY_SELECTED_EMIAL, email);
                setResult(RESULT_OK, newLeaderIntent);
                finish();
                break;
            case GROUP_BAN:
            case SET_ADMIN:
                // Index 0 holds the selected emails and index 1 the unselected ones; the casts to
                // ArrayList are needed because putStringArrayListExtra accepts only ArrayList.
                List<String>[] selectedAndUnSelected = mAdapter.getSelectedAndUnSelected();
                ArrayList<String> selected = (ArrayList<String>) selectedAndUnSelected[0];
                ArrayList<String> unselected = (ArrayList<String>) selectedAndUnSelected[1];
                Intent intent = new Intent();
                // For SET_ADMIN the same keys carry the admins to keep or add, and the members to
                // leave as non-admins.
                intent.putStringArrayListExtra(BUNDLE_KEY_BANNED_EMIAL, selected);
                intent.putStringArrayListExtra(BUNDLE_KEY_UNBANNED_EMIAL, unselected);
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    class MyChatControllerCallBack extends ChatControllerCallBack{
        @Override
        public void getGroupMemberAndBannedListSuccess(ChatAccount account, String groupId,final List<GroupMember> groupMembers,final List<String> gagEmails) {
            // ChatController callbacks are shared, so results for another account or group are
            // ignored.
            if (!PickGroupMemberActivity.this.mChatAccount.getUuid().equals(account.getUuid())
                    || !PickGroupMemberActivity.this.mGroupId.equals(groupId)) {
                return;
            }
            // Only the mute screen loads data from the network; the other purposes ignore this
            // result.
            if (PickGroupMemberActivity.this.mPurpose != StartActivityPurpose.GROUP_BAN) {
                //我们只关心设置禁言数据
                return;
            }
            PickGroupMemberActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (groupMembers != null) {
                        // Removes the user's own entry, then every admin, so neither can be muted.
                        // Admins are collected first and removed in a second loop, because
                        // removing inside the for-each would break the iteration. For self, A
                        // (admin) and B, only B remains.
                        GroupMember accountMember = new GroupMember();
                        accountMember.setEmail(mChatAccount.getEmail());
                        groupMembers.remove(accountMember);
                        List<GroupMember> admins = new ArrayList<>();
                        for (GroupMember groupMember : groupMembers) {
                            if (groupMember.isAdmin()) admins.add(groupMember);
                        }
                        for (GroupMember groupMember : admins){
                            groupMembers.remove(groupMember);
                        }
                    }
                    // Also called when groupMembers is null; the muted emails mark which members
                    // start selected.
                    PickGroupMemberActivity.this.mAdapter.setGroupMemberAndBannedList(groupMembers, gagEmails);
                }
            });
        }

        @Override
        public void getGroupMemberAndBannedListFail(ChatAccount account, String groupId) {
            if (!PickGroupMemberActivity.this.mChatAccount.getUuid().equals(account.getUuid())
                    || !PickGroupMemberActivity.this.mGroupId.equals(groupId)) {
                return;
            }
            if (PickGroupMemberActivity.this.mPurpose != StartActivityPurpose.GROUP_BAN) {
                //我们只关心设置禁言数据
                return;
            }
            // Only a toast is shown, and the list stays as it was.
            ToastUtil.toast(R.string.fetch_action_data_error);
        }

    }

    /**
     * Passed as the intent extra; each value selects one of the three flows.
     */
    public enum StartActivityPurpose{
        CHOOSE_NEW_LEASER,
        GROUP_BAN,
        SET_ADMIN
    }

    /**
     * Given to PickGroupMemberAdapter to set single or multiple selection.
     */
    public enum PickMemberAction{
        SINGLE_SELECT,
        MULTI_SELECT,
    }
}
