/*
 * Group chat settings screen: it loads one group for the default account, shows its name, members,
 * notice and switches, and sends changes through the shared ChatController. These changes include
 * rename, mute, pin, whole-group and member bans, admin changes, owner transfer, adding members,
 * and leaving or deleting the group. initData registers an anonymous callback and asks for the
 * locally stored group. That result fills the screen and starts a network fetch, whose result
 * fills it again. Most later outcomes also arrive through that callback: it filters on account and
 * usually group, then updates mGroup and the views on the UI thread. Long operations share one
 * non-cancelable progress dialog that the matching success or fail handler dismisses, and picker
 * screens return their choices through onActivityResult.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.GroupCmdEnum;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersGridViewAdapter;
import cn.lormerel.ares.chat.ui.fragment.GroupNoticeDetialFragment;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.LormeRelException;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.contact.BaseContact;
import cn.lormerel.ares.framework.contact.BaseContactManager;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.NetUtil;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the loaded group in mGroup, which stays null until the first loadGroupSet call. Click
 * handlers and callbacks that read mGroup or mGroup.getGid() therefore rely on that first load
 * having finished.
 */
public class GroupChatSettingActivity extends BaseActivity {
    /**
     * Intent extra key under which actionGroupChatSet passes the group id and initData reads it
     * back.
     */
    private static final String ACTION_GROUP_ID = "set_groupUuid";
    /**
     * Request codes given to the picker screens; onActivityResult compares against them to tell
     * which picker returned, and each one selects a different controller call.
     */
    private static final int GROUP_ADD_REQUESTCODE = 0;
    private static final int TRANSFER_GROUP_PICK_MEMBER_REQUEST_CODE = 10257;
    private static final int BAN_GROUP_MEMBER_SELECT_REQUEST_CODE = 10258;
    private static final int SET_ADMIN_MEMBER_SELECT_REQUEST_CODE = 10259;
    /**
     * Receives ChatController results for every account and group. Most handlers first compare the
     * account uuid, and usually the group id, with this screen's, so results for other chats are
     * ignored. Registered in initData and removed in onDestroy.
     */
    ChatControllerCallBack groupChatSettingCallBack = new ChatControllerCallBack() {

        @Override
        public void loadLocalGroupSetSuccess(ChatAccount account, Group group) {
            if (mChatAccount.getUuid().equals(account.getUuid())
                    && groupUuid.equals(group.getGid())) {
                // Only redraws the views from the given group. It does not call loadGroupSet, so
                // mGroup, the adapter and the member grid are left as they are.
                runOnUiThread( () -> loadSetViewShow(group) );
            }
        }

        @Override
        public void loadLocalGroupInfoSuccess(ChatAccount account, Group group) {
            // Comparing with groupUuid from the intent works even before mGroup exists. Handlers
            // that compare with mGroup.getGid() need loadGroupSet to have run first.
            if (mChatAccount.getUuid().equals(account.getUuid())
                    && groupUuid.equals(group.getGid())) {
                runOnUiThread( () -> {
                    loadGroupSet(group);
                    // The network fetch is started only after the local copy is shown, so the
                    // screen has content while waiting. Its result comes back in
                    // asynloadGroupInfoSuccess; the true argument and null callback are passed
                    // through as they are.
                    mChatController.asynloadGroupInfo(mChatAccount, groupUuid, true, null);
                } );
            }
        }

        @Override
        public void asynloadGroupInfoSuccess(ChatAccount account, Group group) {
            if (mChatAccount.getUuid().equals(account.getUuid())
                    && groupUuid.equals(group.getGid())) {
                runOnUiThread( () -> {
                    // Marks that the member data now comes from the network. The flag is passed on
                    // to GroupMembersActivity from both the grid's more cell and the more row, and
                    // addGroupMemberSuccess clears it again.
                    isAsynloadGroupInfoSuccess = true;
                    loadGroupSet(group);
                } );
            }
        }

        @Override
        public void deleteGroupMembersSuccess(ChatAccount account, Group group, List<GroupMember> removeGroupMembers) {
            if (mChatAccount.getUuid().equals(account.getUuid())
                    && groupUuid.equals(group.getGid())) {
                runOnUiThread( () -> {
                    List<GroupMember> newGroupMember = mGroup.getMembers();
                    // Removes members only when the cached list is longer than the removal list.
                    // For example, 5 members with 2 removed leaves 3, while removing 5 of 5
                    // changes nothing. The grid gets the trimmed list through
                    // getGridViewGroupMembers, so the 14 or 15 cap still applies.
                    if (newGroupMember.size() > removeGroupMembers.size()) {
                        newGroupMember.removeAll(removeGroupMembers);
                        mGroup.setMembers(newGroupMember);
                        mAdapter.setGroupMembers(getGridViewGroupMembers(newGroupMember));
                    }
                } );
            }
        }

        @Override
        public void deleteGroupSuccess(String uuid, String groupUid) {
            if (uuid.equals(mChatAccount.getUuid())
                    && groupUid.equals(mGroup.getGid())) {
                // Closes the screen once the group is gone for this account.
                runOnUiThread( () -> finish() );
            }
        }

        @Override
        public void kickedOutMemberSuccess(ChatAccount account, Group group) {
            // Being removed from the group is handled like the group being deleted: the ids are
            // passed on, and the screen finishes if they match.
            deleteGroupSuccess(account.getUuid(),group.getGid());
        }

        @Override
        public void cleanAllChatMessageSuccess(ChatAccount account, String peerId) {
            // Shows a toast only; nothing on this screen shows the chat history.
            if (account.getUuid().equals(mChatAccount.getUuid()) && peerId.equals(mGroup.getGid())) {
                ToastUtil.showToast(GroupChatSettingActivity.this, R.string.clean_all_chat_message_success);
            }
        }

        @Override
        public void cleanAllChatMessageFail(ChatAccount account, String peerId) {
            if (account.getUuid().equals(mChatAccount.getUuid()) && peerId.equals(mGroup.getGid())) {
                ToastUtil.showToast(GroupChatSettingActivity.this, R.string.clean_all_chat_message_fail);
            }
        }

        @Override
        public void addGroupMemberStart(ChatAccount account, Group group) {
            if (account.getUuid().equals(mChatAccount.getUuid()) && group.getGid().equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    // Keeps the dialog reference so the later success or fail handler can dismiss
                    // it. setCancelable(false) stops the user from closing it while the request
                    // runs.
                    mProgressDialog = mProgressDialogBuilder.show();
                    mProgressDialog.setCancelable(false);
                } );
            }
        }

        @Override
        public void addGroupMemberSuccess(ChatAccount account, Group group) {
            if (account.getUuid().equals(mChatAccount.getUuid()) && group.getGid().equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    // Clears the network flag and reloads from the local store. That load runs
                    // loadLocalGroupInfoSuccess again, which starts a fresh network fetch and sets
                    // the flag back to true when it returns.
                    isAsynloadGroupInfoSuccess = false;
                    mChatController.loadLocalGroupInfo(mChatAccount, groupUuid);
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                } );
            }
        }

        @Override
        public void addGroupMemberFail(ChatAccount account, Group group) {
            if (account.getUuid().equals(mChatAccount.getUuid()) && group.getGid().equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.add_member_failed));
                } );
            }
        }

        @Override
        public void deleteOrLeaveGroupSuccess(ChatAccount account, GroupCmdEnum msgType) {
            if (mChatAccount.getUuid().equals(account.getUuid())) {
                // Both deleting and leaving end with a toast and finish(); other command types are
                // ignored here.
                if (msgType == GroupCmdEnum.CMD_DELETE_GROUP) {
                    runOnUiThread( () -> {
                        if (mProgressDialog != null) mProgressDialog.dismiss();
                        ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.delete_group_success));
                        finish();
                    } );

                }else if(msgType==GroupCmdEnum.CMD_LEAVE_GROUP){
                    runOnUiThread( () -> {
                        if (mProgressDialog != null) mProgressDialog.dismiss();
                        ToastUtil.showToast(GroupChatSettingActivity.this,getString(R.string.leave_group_success));
                        finish();
                    } );

                }
            }
        }

        @Override
        public void deleteOrLeaveGroupFail(ChatAccount account, GroupCmdEnum msgType) {
            if(mChatAccount.getUuid().equals(account.getUuid())){
                // On failure the screen stays open, so the user can try again from the same
                // dialog.
                if(msgType==GroupCmdEnum.CMD_DELETE_GROUP){
                    runOnUiThread( () -> {
                        mProgressDialog.dismiss();
                        ToastUtil.showToast(GroupChatSettingActivity.this,getString(R.string.delete_group_failed));
                    } );

                }else if(msgType==GroupCmdEnum.CMD_LEAVE_GROUP){
                    runOnUiThread( () -> {
                        mProgressDialog.dismiss();
                        ToastUtil.showToast(GroupChatSettingActivity.this,getString(R.string.leave_group_failed));
                    } );

                }
            }
        }

        @Override
        public void changeGroupNameSuccess(ChatAccount account, String groupID, String newGroupName) {
            if(account.getUuid().equals(mChatAccount.getUuid()) && groupUuid.equals(groupID)){
                // Only the name label changes here; mGroup keeps its old name until the next
                // loadGroupSet copies one in.
                runOnUiThread( () -> mGroupNameTv.setText(newGroupName) );
            }
        }

        @Override
        public void onGroupBanInfoUpdate(ChatAccount account, Group group) {
            if(account.getUuid().equals(mChatAccount.getUuid())&& group.getGid().equals(mGroup.getGid())){
                runOnUiThread( () -> {
                    // Copies only the ban flag, then redraws through loadGroupSet, which also
                    // updates the ban checkbox and recolours the ban-members row.
                    mGroup.setGroupBaned(group.isGroupBaned());
                    loadGroupSet(mGroup);
                } );
            }
        }

        @Override
        public void transferGroupSuccess(ChatAccount account, String groupId, String toAccountEmail) {
            if (account.getUuid().equals(mChatAccount.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    // After a transfer, only the new owner is marked admin. Every other member,
                    // the old owner included, has the admin flag cleared. Members are matched by
                    // email with a null-safe compare.
                    List<GroupMember> groupMember = mGroup.getMembers();
                    if (groupMember != null) {
                        for (GroupMember gMember : groupMember) {
                            if (StringUtils.equals(toAccountEmail, gMember.getEmail())) {
                                gMember.setAdmin(true);
                            } else {
                                gMember.setAdmin(false);
                            }
                        }
                    }
                    // The creator is set before loadGroupSet, so loadSetViewShow hides the
                    // owner-only section when this account has given the group away.
                    mGroup.setCreator(toAccountEmail);
                    loadGroupSet(mGroup);
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.transfer_group_success);
                } );
            }
        }

        @Override
        public void transferGroupFail(ChatAccount account, String groupId, String toAccountEmail) {
            // On failure the cached group is left untouched; only the dialog and a toast are
            // handled.
            if (account.getUuid().equals(mChatAccount.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.transfer_group_fail);
                } );
            }
        }

        @Override
        public void banGroupMemberSuccess(ChatAccount account, String groupId, String[] banList, String[] unbanList) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    // Member bans change nothing drawn on this screen, so only the dialog and a
                    // toast are handled.
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.ban_setting_success);
                } );
            }
        }

        @Override
        public void banGroupMemberFail(ChatAccount account, String groupId, String[] banList, String[] unbanList) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.ban_setting_fail);
                } );
            }
        }

        @Override
        public void banGroupSuccess(ChatAccount account, String groupId, boolean ban) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    // Stores the new whole-group ban state before the redraw, so the checkbox and
                    // the ban-members row colour follow it.
                    mGroup.setGroupBaned(ban);
                    loadGroupSet(mGroup);
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.ban_setting_success);
                } );
            }
        }

        @Override
        public void banGroupFail(ChatAccount account, String groupId, boolean ban) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.ban_setting_fail);
                } );
            }
        }

        @Override
        public void groupSettingSuccess(ChatAccount account, String groupId, String opt, boolean ban) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    // opt names which switch changed, matching the strings sent by toggleAddMember
                    // and toggleInternalMember; the boolean named ban carries the new value. Any
                    // other opt only shows the toast and redraws.
                    if ("add".equals(opt)) mGroup.setAdd(ban);
                    else if ("internal".equals(opt)) mGroup.setInternal(ban);
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.update_group_setting_success);
                    loadGroupSet(mGroup);
                } );
            }
        }

        @Override
        public void groupSettingFail(ChatAccount account, String groupId, String opt, boolean ban) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.update_group_setting_failed);
                } );
            }
        }

        @Override
        public void updateAdminSuccess(ChatAccount account, String groupId) {
            if (mChatAccount.getUuid().equals(account.getUuid()) && groupId.equals(mGroup.getGid())) {
                try {
                    // The new member list with its admin flags is read from the local store on the
                    // thread that delivered the callback, before the UI work is posted. On a
                    // LormeRelException the stack trace is printed and the old list stays in
                    // mGroup.
                    List<GroupMember> newGroupMember = ChatLocalStore.getInstance(account, getApplicationContext()).listGroupMembers(groupId);
                    mGroup.setMembers(newGroupMember);

                } catch (LormeRelException e) {
                    e.printStackTrace();
                }
                runOnUiThread( () -> {
                    if (mProgressDialog != null) mProgressDialog.dismiss();
                    loadGroupSet(mGroup);
                    // The toast text is built from this account's nickname, looked up as a contact
                    // of itself.
                    String accountShowName = ChatHelper.getUserNickName(account.getEmail(), BaseContactManager.getInstance().getContact(account.getEmail(), account.getEmail()));
                    String hint = String.format(getString(R.string.update_group_admin_list), accountShowName);
                    cn.lormerel.ares.framework.util.ToastUtil.toast(hint);
                } );
            }
        }

        @Override
        public void updateAdminFail(ChatAccount account, String groupId) {
            // No account or group filter is applied here, so any failed admin update dismisses
            // this screen's dialog and shows the toast.
            runOnUiThread( () -> {
                if (mProgressDialog != null) mProgressDialog.dismiss();
                cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.update_group_admin_fail);
            } );
        }
    };

    TextView mGroupNameTv;
    GridView mMemberGridView;
    /**
     * Grid adapter, created once by the first loadGroupSet. Each later load gives it the admin
     * state and the capped member list.
     */
    GroupMembersGridViewAdapter mAdapter;
    TextView mGroupMsgAllCleanTv;
    ImageView mMemberImgArrow;
    ImageView mGroupNoticeImgArrow;
    ChatAccount mChatAccount;
    String groupUuid;
    /**
     * Cached group. It is null until the first loadGroupSet; later loads copy their fields into
     * this same object, so the adapter built from it keeps seeing the current data.
     */
    Group mGroup;
    ChatController mChatController;
    private CheckBox mGroupNotifyCheckBox;
    private CheckBox mGroupStickedCheckBox;
    private RelativeLayout mGroupNameLayout;
    private RelativeLayout mGroupNotifyLayout;
    private RelativeLayout mGroupStickedLayout;
    private TextView mLookGroupChatRecordTv;
    private TextView mGroupDelTv;
    private TextView mMemberMore;
    private RelativeLayout mLayoutGroupMemberMore;
    private LinearLayout mLayoutGroupNoticeMore;
    private TextView mTvGroupMemberMore;
    private TextView mTvGroupNotice;
    private View mTransferGroupView;
    private TextView mBanGroupMemberTv;
    private CheckBox mBanGroupCb;
    private RelativeLayout mBanGroupLayout;
    private CheckBox mAddMemberAdminCb;
    private View mAddMemberAdminView;
    private CheckBox mAddInternalMemberCb;
    private View mAddInternalMemberView;
    private View mUpdateAdminView;
    private View mCreatorPermissionLayout;
    private View mAdminPermissionLayout;
    /**
     * Single progress dialog reference shared by every long operation. Each new show() replaces
     * it, and the matching result handler dismisses whatever it holds.
     */
    MaterialDialog mProgressDialog;
    MaterialDialog.Builder mProgressDialogBuilder;
    /**
     * True once the network copy of the group has loaded, false before that and again after
     * members are added.
     */
    boolean isAsynloadGroupInfoSuccess;

    /**
     * Starts this screen for the given group id, which initData reads back from the intent.
     */
    public static void actionGroupChatSet(Context context,
                                          String groupUuid) {
        Intent intent = new Intent(context, GroupChatSettingActivity.class);
        intent.putExtra(ACTION_GROUP_ID, groupUuid);
        context.startActivity(intent);
    }

    /**
     * On the first call the given group becomes mGroup and the adapter is built. Later calls copy
     * the creator, name, rename flag, ban flags, members, and the add and internal switches into
     * the existing mGroup. Fields such as the notice and the pinned state are not copied. The
     * creator is moved to the front of the member list before anything is drawn.
     */
    final void loadGroupSet(Group group) {
        group.setMembers(priorityCreator(group.getMembers(), group.getCreator()));
        if (mGroup == null) {
            mGroup = group;
            // The adapter's creator flag is fixed at this point; later role changes reach it only
            // through setAdmin below.
            mAdapter = new GroupMembersGridViewAdapter(this, mGroup, mGroup.getCreator().equals(mChatAccount.getEmail()));
            setMemberGridViewNumColumns();
            mMemberGridView.setAdapter(mAdapter);
        } else {
            mGroup.setCreator(group.getCreator());
            mGroup.setName(group.getName());
            mGroup.setRename(group.getRename());
            mGroup.setGroupBaned(group.isGroupBaned());
            mGroup.setLocalAccountBaned(group.isLocalAccountBaned());
            mGroup.setMembers(group.getMembers());
            mGroup.setAdd(group.isAdd());
            mGroup.setInternal(group.isInternal());
        }
        loadSetViewShow(mGroup);
        // Gives the adapter this account's admin-or-creator state and the add switch, then the
        // member list capped by getGridViewGroupMembers.
        mAdapter.setAdmin(mGroup.isAdminOrCreator(mChatAccount.getEmail()), mGroup.isAdd());
        mAdapter.setGroupMembers(getGridViewGroupMembers(mGroup.getMembers()));
    }

    /**
     * Moves the creator to index 0 of the given list in place and returns that same list. For
     * example, members [a, b, c] with creator c become [c, a, b]. If no email matches, or the
     * creator is already first, the list is unchanged; if several members match, the last one
     * found is moved.
     */
    private List<GroupMember> priorityCreator(List<GroupMember> list, String creator) {
        GroupMember creatorMember = null;
        for (GroupMember groupMember : list) {
            if (StringUtils.equals(groupMember.getEmail(), creator)) {
                creatorMember = groupMember;
            }
        }
        if (creatorMember != null && list.indexOf(creatorMember) != 0) {
            list.remove(creatorMember);
            list.add(0, creatorMember);
        }
        return list;
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_group_chat_setting;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mMemberGridView = (GridView) findViewById(R.id.gv_group_members);
        mGroupNameLayout = (RelativeLayout) findViewById(R.id.layout_group_name);
        mGroupNameTv = (TextView) findViewById(R.id.tv_group_name);
        mGroupNotifyLayout = (RelativeLayout) findViewById(R.id.layout_group_notify);
        mGroupNotifyCheckBox = (CheckBox) findViewById(R.id.cb_is_group_notify);
        mGroupStickedLayout = (RelativeLayout) findViewById(R.id.layout_group_sticked);
        mGroupStickedCheckBox = (CheckBox) findViewById(R.id.cb_is_group_sticked);
        mLookGroupChatRecordTv = (TextView) findViewById(R.id.tv_look_group_chat_record);
        mGroupMsgAllCleanTv = (TextView) findViewById(R.id.tv_group_msg_all_clean);
        mGroupDelTv = (TextView) findViewById(R.id.tv_group_del);
        mMemberImgArrow = findViewById(R.id.img_arrow);
        // mMemberMore and mTvGroupMemberMore are both bound to tv_group_member_more, so they refer
        // to the same TextView.
        mMemberMore = findViewById(R.id.tv_group_member_more);
        mLayoutGroupMemberMore = findViewById(R.id.layout_group_member_more);
        mLayoutGroupNoticeMore = findViewById(R.id.layout_group_notice_more);
        mTvGroupMemberMore = findViewById(R.id.tv_group_member_more);
        mTvGroupNotice = findViewById(R.id.tv_group_notice);
        mGroupNoticeImgArrow = findViewById(R.id.img_notice_arrow);
        mTransferGroupView = findViewById(R.id.layout_group_transfer);
        mBanGroupMemberTv = findViewById(R.id.tv_ban_group_member);
        mBanGroupCb = findViewById(R.id.cb_group_ban);
        mBanGroupLayout = findViewById(R.id.layout_group_ban);

        mAddMemberAdminCb = findViewById(R.id.cb_add_member_admin);
        mAddMemberAdminView = findViewById(R.id.item_add_member_admin);

        mAddInternalMemberCb = findViewById(R.id.cb_add_internal_member);
        mAddInternalMemberView = findViewById(R.id.item_add_internal_member);

        mUpdateAdminView = findViewById(R.id.item_update_admin);

        mCreatorPermissionLayout = findViewById(R.id.creator_permission_layout);
        mAdminPermissionLayout = findViewById(R.id.admin_permission_layout);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.chat_group_set_info));
        // Order matters: groupUuid and mChatAccount are set before the callback is added, because
        // every handler compares against them. The callback is added before loadLocalGroupInfo, so
        // the load's result has a receiver.
        groupUuid = getIntent().getStringExtra(ACTION_GROUP_ID);
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mChatController = ChatController.getInstance(this);
        mChatController.addCallback(groupChatSettingCallBack);
        //从数据库读取群组成员信息
        mChatController.loadLocalGroupInfo(mChatAccount, groupUuid);
        // Creates the builder that every progress dialog on this screen is shown from.
        initProgressDialog();
    }

    @Override
    public void setListener() {
        // The activity itself handles these clicks in onClick. The notice row's listener is added
        // later by loadSetViewShow, and only when a notice exists.
        mGroupNameLayout.setOnClickListener(this);
        mGroupNotifyLayout.setOnClickListener(this);
        mGroupNotifyCheckBox.setOnClickListener(this);
        mGroupStickedLayout.setOnClickListener(this);
        mGroupStickedCheckBox.setOnClickListener(this);
        mLookGroupChatRecordTv.setOnClickListener(this);
        mGroupMsgAllCleanTv.setOnClickListener(this);
        mGroupDelTv.setOnClickListener(this);
        mLayoutGroupMemberMore.setOnClickListener(this);
        mTransferGroupView.setOnClickListener(this);
        mBanGroupMemberTv.setOnClickListener(this);
        mBanGroupLayout.setOnClickListener(this);

        mAddInternalMemberView.setOnClickListener(this);
        mAddMemberAdminView.setOnClickListener(this);
        mUpdateAdminView.setOnClickListener(this);
        // Maps grid positions to actions. A position below the shown member count opens that
        // member's contact card, the position equal to the count is the add cell, and the next one
        // opens the full member list. For example, with 14 members shown, 0 to 13 are members, 14
        // adds and 15 opens more.
        mMemberGridView.setOnItemClickListener( (parent, view12, position, id) -> {
            int size = mAdapter.getGroupMembers().size();
            if (position < size) {
                ChatManager.getInstance().showContactInfoActivity(mAdapter.getGroupMembers().get(position).getEmail());
            } else if (position == size) { //跳转到群组添加成员
                // Adding is only offered while the group has fewer than 100 members. At 100
                // or more, a limit toast is shown instead.
                if (mGroup.getMembers().size() < 100) {
					MobclickAgent.onEvent(GroupChatSettingActivity.this,"group_chat_add_member");
					// Opens the contact picker with the current members' emails and the group's
					// internal switch. The picked emails come back in onActivityResult under
					// GROUP_ADD_REQUESTCODE.
					BaseContactManager.getInstance().actionPickContactInternal(GroupChatSettingActivity.this,GROUP_ADD_REQUESTCODE, ChatHelper.listMembers2Email(mGroup.getMembers()), mGroup.isInternal());
                }else {
                    ToastUtil.showToast(GroupChatSettingActivity.this,R.string.create_group_members_limit);
                }

            } else if(position == size + 1){ //跳转到群成员更多页面
                // The true flag here, and false from the more row in onClick, are passed through
                // to GroupMembersActivity as given.
                GroupMembersActivity.actionGroupMembers(GroupChatSettingActivity.this, mGroup, true, isAsynloadGroupInfoSuccess);
            }

        } );

    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.layout_group_notify) {
            // Tapping the row flips the checkbox by hand first. Tapping the checkbox itself, in
            // the next branch, has already toggled it, so that branch calls toggleChatNotifyIgnore
            // directly. A checked box means notifications are muted.
            mGroupNotifyCheckBox.setChecked(!mGroupNotifyCheckBox.isChecked());
            toggleChatNotifyIgnore();
            if (mGroupNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_notify");
            }

        } else if (i == R.id.cb_is_group_notify) {
            toggleChatNotifyIgnore();
            if (mGroupNotifyCheckBox.isChecked()) {
                MobclickAgent.onEvent(this, "group_chat_set_open_notify");
            } else {
                MobclickAgent.onEvent(this, "group_chat_set_close_notify");
            }

        } else if (i == R.id.layout_group_sticked) {
            // The pin row flips its checkbox only when the network is up; offline it just shows
            // the error toast.
            if (!NetUtil.isActive(GroupChatSettingActivity.this)) {
                ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.item_net_err_title));
            } else {
                mGroupStickedCheckBox.setChecked(!mGroupStickedCheckBox.isChecked());
                // The pinned state is sent as 1 when checked and 0 when not, with no result
                // callback.
                mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_GROUP, groupUuid, mGroupStickedCheckBox.isChecked() ? 1 : 0, null);
                if (mGroupStickedCheckBox.isChecked()) {
                    MobclickAgent.onEvent(this, "group_chat_set_open_sticked");
                } else {
                    MobclickAgent.onEvent(this, "group_chat_set_close_sticked");
                }

            }

        } else if (i == R.id.cb_is_group_sticked) {
            if (!NetUtil.isActive(GroupChatSettingActivity.this)) {
                // The checkbox has already toggled itself when this runs, so offline it is flipped
                // back to undo the tap.
                mGroupStickedCheckBox.setChecked(!mGroupStickedCheckBox.isChecked());
                ToastUtil.showToast(GroupChatSettingActivity.this, getString(R.string.item_net_err_title));
            } else {
                mChatController.setStickedState(mChatAccount, ChatTypeEnum.CHAT_GROUP, groupUuid, mGroupStickedCheckBox.isChecked() ? 1 : 0, null);
                if (mGroupStickedCheckBox.isChecked()) {
                    MobclickAgent.onEvent(this, "group_chat_set_open_sticked");
                } else {
                    MobclickAgent.onEvent(this, "group_chat_set_close_sticked");
                }

            }

        } else if (i == R.id.tv_look_group_chat_record) {
            MobclickAgent.onEvent(this, "group_chat_set_look_chat_record");
            // Opens message search for this group's id.
            ChattingMessageSearchActivity.actionChattingMessageSearchActivity(this, groupUuid);

        } else if (i == R.id.tv_group_msg_all_clean) {
            MobclickAgent.onEvent(this, "group_chat_set_clean_all_msg");
            showCleanAllGroupMessageDialog();

        } else if (i == R.id.tv_group_del) {
            showDeleteGroupDialog();

        } else if (i == R.id.layout_group_member_more) {
            GroupMembersActivity.actionGroupMembers(this, mGroup, false, isAsynloadGroupInfoSuccess);

        } else if (i == R.id.layout_group_name) { //只有群主才执行修改群名称操作
            // Only the creator can open the rename editor; for anyone else the tap does nothing.
            if (mGroup.getCreator().equals(mChatAccount.getEmail())) {//只有群主才能修改群名称
                MobclickAgent.onEvent(this, "group_chat_set_rename");
                EdittextActivity.forwardContentEditActivity(this, mGroupNameTv.getText().toString(), mGroup.getGid(), EdittextActivity.ViewType.CHATGE_GROUP_NAME);
            }

        } else if (i == R.id.layout_group_notice_more) {
            MobclickAgent.onEvent(this, "group_chat_set_notice_detial");
            // Builds the notice detail arguments: the author's email, the notice time, the
            // author's avatar and display name, and the content.
            Bundle bundle = new Bundle();
            bundle.putString(GroupNoticeDetialFragment.BUNDLE_NOTICE_EMAIL, mGroup.getNoticeEmail());
            bundle.putLong("notice_time", mGroup.getNoticeTime());
            // Looks the notice author up among this account's contacts.
            BaseContact baseContact = BaseContactManager.getInstance().getContact(mGroup.getNoticeEmail(), mChatAccount.getEmail());
            // An author who is not among the contacts gets a contact built from the address.
            if (baseContact == null) {
                baseContact = BaseContactManager.getInstance().buildTempContact(mGroup.getNoticeEmail());
            }
            bundle.putString(GroupNoticeDetialFragment.BUNDLE_NOTICE_CREATER_AVATAR, baseContact.getAvatarUrl_S());
            bundle.putString("notice_creater_name", baseContact.getDisplayName());
            bundle.putString(GroupNoticeDetialFragment.BUNDLE_NOTICE_CONTENT, mGroup.getNoticeContent());
            DispalyFragmentWithBackBtnActivity.showSimpleBack(this, DisplayFragmentWithBackBtnEnum.GROUP_NOTICE_DETIAL, bundle);

        } else if (i == R.id.layout_group_transfer) {
            // Opens a one-member picker. The chosen email comes back in onActivityResult, where
            // transferGroup is sent.
            PickGroupMemberActivity.trigerPickOneGroupMemberForLeader(this, TRANSFER_GROUP_PICK_MEMBER_REQUEST_CODE, groupUuid);

        } else if (i == R.id.tv_ban_group_member) {
            // Per-member bans are refused while the whole group is banned; loadSetViewShow also
            // greys the row in that state.
            if (mGroup.isGroupBaned()) {
                cn.lormerel.ares.framework.util.ToastUtil.toast(R.string.tip_ban_member_when_group_banned);
            } else {
                PickGroupMemberActivity.trigerSelectBanList(this, BAN_GROUP_MEMBER_SELECT_REQUEST_CODE, groupUuid);
            }

        } else if (i == R.id.item_update_admin) {
            // Opens the admin picker; its result is read in onActivityResult under
            // SET_ADMIN_MEMBER_SELECT_REQUEST_CODE.
            PickGroupMemberActivity.triggerUpdateAdmin(this, SET_ADMIN_MEMBER_SELECT_REQUEST_CODE, groupUuid);

        } else if (i == R.id.layout_group_ban) {
            toggleGroupBan();

        } else if (i == R.id.item_add_member_admin) {
            toggleAddMember();

        } else if (i == R.id.item_add_internal_member) {
            toggleInternalMember();

        }
    }

    /**
     * Each toggle shows the non-cancelable progress dialog and requests the inverse of the cached
     * value. mGroup changes only in the success handler, so after a failure the next redraw still
     * shows the old value.
     */
    private void toggleGroupBan() {
        mProgressDialog = mProgressDialogBuilder.show();
        mProgressDialog.setCancelable(false);
        mChatController.banGroup(mChatAccount, groupUuid, !mGroup.isGroupBaned());
    }

    /**
     * Sends opt "add" with the inverse of isAdd; groupSettingSuccess matches on the same string to
     * store the result.
     */
    private void toggleAddMember() {
        mProgressDialog = mProgressDialogBuilder.show();
        mProgressDialog.setCancelable(false);
        mChatController.groupSetting(mChatAccount, groupUuid, "add", !mGroup.isAdd());
    }

    /**
     * Sends opt "internal" with the inverse of isInternal; groupSettingSuccess matches on the same
     * string.
     */
    private void toggleInternalMember() {
        mProgressDialog = mProgressDialogBuilder.show();
        mProgressDialog.setCancelable(false);
        mChatController.groupSetting(mChatAccount, groupUuid, "internal", !mGroup.isInternal());
    }


    /**
     * ignore is read from the checkbox after it has toggled. On success the box is set to it, the
     * cached alert flag becomes its inverse, and the conversation state is stored as 0 for muted
     * and 1 otherwise. On failure the box is reverted and the opposite state is stored. For
     * example, a failed mute leaves the box unchecked and writes 1.
     */
    private void toggleChatNotifyIgnore() {
        final boolean ignore = mGroupNotifyCheckBox.isChecked();
        String accountEmail = mChatAccount.getEmail();
        final String ignoreChat = groupUuid;
        mChatController.pushChatIgnore(ignore, accountEmail, ignoreChat, new ChatController.SimpleSuccessFailCallback() {
            @Override
            public void onSuccess() {
                mGroupNotifyCheckBox.setChecked(ignore);
                mGroup.setNotificationBarAlert(!ignore);
                mChatController.updateConversationNotifyState(mChatAccount,ignoreChat,ignore?0:1);
            }

            @Override
            public void onFail() {
                mGroupNotifyCheckBox.setChecked(!ignore);
                mChatController.updateConversationNotifyState(mChatAccount,ignoreChat,ignore?1:0);
            }
        });
    }

    /**
     * Asks for confirmation first. On confirm, the creator deletes the group and anyone else
     * leaves it, both under the non-cancelable progress dialog. deleteOrLeaveGroupSuccess or Fail
     * later dismisses the dialog, and success also closes the screen.
     */
    private void showDeleteGroupDialog(){
        final String dialogTitle = getString(R.string.dialog_tips);
        final String dialogMessage = getString(R.string.delect_group_chat);
        final String sureLabel = getString(R.string.sure);
        final String cancleLabel = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(GroupChatSettingActivity.this, dialogTitle, dialogMessage, sureLabel, cancleLabel, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                //弹出progress提示用户删除中
                mProgressDialog = mProgressDialogBuilder.show();
                mProgressDialog.setCancelable(false);
                //退出群聊
                if (mGroup.getCreator().equals(mChatAccount.getEmail())) {//执行删除群聊操作
                    mChatController.deleteGroupChat(mChatAccount,mGroup);
                }else {//群非群主，直接退出群聊
                    mChatController.leaveGroupChat(mChatAccount, mGroup);
                }
                MobclickAgent.onEvent(GroupChatSettingActivity.this, "group_chat_set_delete");
            }
        },(dialog, which) -> dialog.dismiss());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback added in initData, so the shared controller no longer delivers
        // results to this finished screen.
        mChatController.removeCallback(groupChatSettingCallBack);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When this runs, the grid column count is recomputed for the new screen width.
        setMemberGridViewNumColumns();
    }

    private void setMemberGridViewNumColumns() {
        // The column count is the screen width minus 68 dp, divided by 64 dp per cell, rounded
        // down by integer division. For example, if the width is 1080 px and the two conversions
        // give 204 and 192 px, then (1080 - 204) / 192 = 4 columns.
        int width = DensityUtil.screenDensity(this)[0];
        int num = (width - DensityUtil.dip2px(this, 68)) / DensityUtil.dip2px(this, 64);
        mMemberGridView.setNumColumns(num);
    }

    /**
     * 当群成员大于限定的最大值时，GridView中的item只能显示一定数目的群成员
     *
     * @param groupMembers
     * @return
     */
    final List<GroupMember> getGridViewGroupMembers(List<GroupMember> groupMembers) {
        // Reads mGroup, so it runs only after loadGroupSet has set it. The creator sees at most 14
        // members and others at most 15, and the label shows the full count. For example, with 20
        // members a creator sees the first 14 and a label with 20. A group of exactly 15 shows all
        // 15 to others but 14 to the creator. When nothing is cut, the given list itself is
        // returned, not a copy.
        List<GroupMember> gridViewGroupMembers = new ArrayList<>();
        int max = 0;
        if (mGroup.getCreator().equals(mChatAccount.getEmail())) {//群主登录
            if (groupMembers.size() > 14) max = 14;
        } else {
            if (groupMembers.size() > 15) max = 15;
        }
        // max stays 0 when the group fits. In that case the arrow and "more" views are hidden.
        if (max > 0) {
            mMemberImgArrow.setVisibility(View.VISIBLE);
            mMemberMore.setVisibility(View.VISIBLE);
            mTvGroupMemberMore.setText(getString(R.string.group_set_see_more_group_member, groupMembers.size()));
            for (int i = 0; i < max; i++) {
                gridViewGroupMembers.add(groupMembers.get(i));
            }

        } else {
            mMemberImgArrow.setVisibility(View.GONE);
            mMemberMore.setVisibility(View.GONE);
            gridViewGroupMembers = groupMembers;
        }
        return gridViewGroupMembers;
    }

    /**
     * Refreshes labels, switches and permission sections from the given group without touching
     * mGroup or the adapter.
     */
    final void loadSetViewShow(Group group) {
        // A rename value of 1 shows the stored name; any other value shows the no-name
        // placeholder.
        if (group.getRename() == 1) {//支持群名称
            mGroupNameTv.setText(group.getName());
        } else {
            mGroupNameTv.setText(getString(R.string.group_no_name));
        }

        // The mute checkbox shows the inverse of the alert flag, matching how
        // toggleChatNotifyIgnore stores it.
        mGroupNotifyCheckBox.setChecked(!group.isNotificationBarAlert());
        mGroupStickedCheckBox.setChecked(group.isSticked());
        final String noticeContent = group.getNoticeContent();
        // Without a notice the arrow is made INVISIBLE, which keeps its space, and the row gets no
        // click listener; the notice text view is not updated.
        if (noticeContent == null || cn.lormerel.ares.framework.util.StringUtils.isEmpty(noticeContent)) {
            mGroupNoticeImgArrow.setVisibility(View.INVISIBLE);
        } else {
            mGroupNoticeImgArrow.setVisibility(View.VISIBLE);
            mTvGroupNotice.setText(noticeContent);
            mLayoutGroupNoticeMore.setOnClickListener(this);
        }

        // The owner-only section follows a creator email match; the admin section follows
        // isAdminOrCreator.
        if (mChatAccount.getEmail().equals(group.getCreator())) {
            //显示群主转让
            mCreatorPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            //不显示群主
            mCreatorPermissionLayout.setVisibility(View.GONE);
        }

        if (group.isAdminOrCreator(mChatAccount.getEmail())) {
            //群主或者管理员猜能够进行群聊设置
            mAdminPermissionLayout.setVisibility(View.VISIBLE);
        } else {
            mAdminPermissionLayout.setVisibility(View.GONE);
        }

        // The three switches mirror the cached flags, and the toggle methods send the inverse of
        // these same values.
        mBanGroupCb.setChecked(group.isGroupBaned());

        mAddMemberAdminCb.setChecked(group.isAdd());

        mAddInternalMemberCb.setChecked(group.isInternal());

        // Grey text marks the ban-members row as unavailable while the whole group is banned,
        // matching the refusal toast in onClick.
        if (group.isGroupBaned()) {
            mBanGroupMemberTv.setTextColor(getResources().getColor(R.color.text_grey));
        } else {
            mBanGroupMemberTv.setTextColor(getResources().getColor(R.color.text_black));
        }

    }


    /**
     * On confirm the whole history for this group's id is cleared; the outcome appears as a toast
     * from cleanAllChatMessageSuccess or Fail.
     */
    private void showCleanAllGroupMessageDialog(){
        final String dialogTitle = getString(R.string.dialog_tips);
        final String dialogMessage = getString(R.string.clean_all_chat_message);
        final String sureLabel = getString(R.string.sure);
        final String cancleLabel = getString(R.string.dialog_cancel);
        DialogHelper.getInstance().showDialog(GroupChatSettingActivity.this, dialogTitle, dialogMessage, sureLabel, cancleLabel,
                (dialog, which) -> mChatController.cleanAllChatMessage(mChatAccount, mGroup.getGid()),(dialog, which) -> dialog.dismiss());
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == GROUP_ADD_REQUESTCODE) {
                String[] resultPickedEmails = data.getStringArrayExtra("result_selected_contact_email");
                // The picked emails go straight to addGroupMembers; addGroupMemberStart then shows
                // the progress dialog, and the success handler reloads the group.
                mChatController.addGroupMembers(mChatAccount,mGroup,resultPickedEmails);
            }
            if (requestCode == TRANSFER_GROUP_PICK_MEMBER_REQUEST_CODE) {
                String selectedEmail = data.getStringExtra("PickGroupMemberActivity.selected_email");
                mProgressDialog = mProgressDialogBuilder.show();
                mProgressDialog.setCancelable(false);
                mChatController.transferGroup(mChatAccount, groupUuid, selectedEmail);
            }

            if (requestCode == BAN_GROUP_MEMBER_SELECT_REQUEST_CODE) {
                // The picker returns two lists, members to ban and members to unban. A request is
                // sent only if at least one list is non-empty, so confirming with no changes does
                // nothing.
                String[] banMembers = data.getStringArrayListExtra("PickGroupMemberActivity.banned_email").toArray(new String[0]);
                String[] unbanMembers = data.getStringArrayListExtra("PickGroupMemberActivity.unbanned_email").toArray(new String[0]);

                if (banMembers.length > 0 || unbanMembers.length > 0) {
                    mProgressDialog = mProgressDialogBuilder.show();
                    mProgressDialog.setCancelable(false);
                    mChatController.banGroupMember(mChatAccount, groupUuid, banMembers, unbanMembers);
                }
            }
            if (requestCode == SET_ADMIN_MEMBER_SELECT_REQUEST_CODE) {
                // The admin picker returns its chosen and unchosen members under the same two
                // extra keys the ban picker uses. Because && binds tighter than ||, the request
                // goes out when either list is non-empty.
                String[] selectMembers = data.getStringArrayListExtra("PickGroupMemberActivity.banned_email").toArray(new String[0]);
                String[] unSelectMembers = data.getStringArrayListExtra("PickGroupMemberActivity.unbanned_email").toArray(new String[0]);

                if (selectMembers != null && selectMembers.length > 0 || unSelectMembers != null && unSelectMembers.length > 0) {
                    mProgressDialog = mProgressDialogBuilder.show();
                    mProgressDialog.setCancelable(false);
                    mChatController.updateAdmin(mChatAccount, groupUuid, selectMembers, unSelectMembers);
                }
            }

        }


    }
    private void initProgressDialog() {
        // One builder serves every progress dialog here, and each show() call on it builds and
        // shows a new dialog.
        mProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(this, getString(R.string.sending_request), true);
    }
}
