/*
 * Lists the members of a Group passed in the intent, in one of three modes. In plain viewing, a
 * tap opens the member's contact page. In deletion mode, admins are filtered out and the checked
 * members are deleted through ChatController. In picking mode (isCall), the user's own entry is
 * removed and an all-people entry is put first. A search header opens SearchGroupMembersFragment,
 * and a tap returns the chosen name and email as the activity result. ChatController reports back
 * through groupMembersCallBack, registered in initData and removed in onDestroy, and each result
 * is applied on the UI thread. When the intent says the group info is not loaded yet, a blocking
 * progress dialog stays up until asynloadGroupInfo reports back.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Group;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersAdapter;
import cn.lormerel.ares.chat.ui.fragment.SearchGroupMembersFragment;
import cn.lormerel.ares.chat.util.ToastUtil;
import cn.lormerel.ares.framework.base.BaseActivity;
import cn.lormerel.ares.framework.util.DialogHelper;
import cn.lormerel.ares.framework.util.StringUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class GroupMembersActivity extends BaseActivity {

    private static final String EXTRA_GROUP = "group";

    private static final String EXTRA_GROUP_MEMBER_IS_CHECK = "isCheckBox";

    private static final String EXTRA_IS_CALL = "isCall";

    private static final String EXTRA_IS_LOAD_SUCCESS = "isAsynloadGroupInfoSuccess";

    /**
     * Shown only while group info is loading; it stays null when the intent says the info is
     * already loaded, hence the null checks in the callbacks.
     */
    MaterialDialog mAsynloadGroupMembersMaterialProgressDialog;
    /**
     * The deletion progress dialog, created in onClick only when at least one member is checked.
     */
    MaterialDialog mMaterialProgressDialog;

    private ListView mGroupMembersListView;
    private MaterialDialog.Builder mMaterialProgressDialogBuilder;
    private MaterialDialog.Builder mAsynloadGroupMembersMaterialProgressDialogBuilder;
    private ChatController mChatController;
    GroupMembersAdapter mGroupMembersAdapter;
    Group mGroup;
    ChatAccount mChatAccount;
    boolean isDelCheckBox;
    /**
     * Never read from the intent: it starts false and becomes true after the first matching load
     * result, so later load results are ignored.
     */
    boolean isAsynloadGroupInfoSuccess;
    private SearchGroupMembersFragment mSearchFragment;
    boolean isCall;

    /**
     * Launches the viewing or deletion mode; EXTRA_IS_CALL is not set, so initData reads it as
     * false.
     */
    public static void actionGroupMembers(Context activity, Group group,  boolean isShowCheckbox, boolean isAsynloadGroupInfoSuccess) {
        Intent GroupMembersActivityIntent = new Intent(activity, GroupMembersActivity.class);
        GroupMembersActivityIntent.putExtra(EXTRA_GROUP, group);
        GroupMembersActivityIntent.putExtra(EXTRA_GROUP_MEMBER_IS_CHECK, isShowCheckbox);
        GroupMembersActivityIntent.putExtra(EXTRA_IS_LOAD_SUCCESS, isAsynloadGroupInfoSuccess);
        activity.startActivity(GroupMembersActivityIntent);
    }

    /**
     * Launches picking mode. EXTRA_IS_LOAD_SUCCESS false forces a fresh member load, the checkbox
     * extra is absent and defaults to false, and the pick returns to the fragment's
     * onActivityResult as the extras username and userEmail.
     */
    public static void actionCallGroupMembers(Fragment fragment, Group group, int requestCode) {
        Intent GroupMembersActivityIntent = new Intent(fragment.getContext(), GroupMembersActivity.class);
        GroupMembersActivityIntent.putExtra(EXTRA_GROUP, group);
        GroupMembersActivityIntent.putExtra(EXTRA_IS_LOAD_SUCCESS, false);
        GroupMembersActivityIntent.putExtra(EXTRA_IS_CALL, true);
        fragment.startActivityForResult(GroupMembersActivityIntent, requestCode);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_group_members;
    }

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    @Override
    public void initView() {
        mGroupMembersListView = (ListView) findViewById(R.id.list_group_members);
    }

    @Override
    public void initData() {
        setToolBarTitle(getString(R.string.chat_group_look_members));
        Intent intent = getIntent();
        // The viewing title set just above is replaced when picking.
        isCall = intent.getBooleanExtra(EXTRA_IS_CALL, false);
        if (isCall) {
            setToolBarTitle(getString(R.string.pick_member_notify));
        }
        isDelCheckBox = intent.getBooleanExtra(EXTRA_GROUP_MEMBER_IS_CHECK, false);
        setToolBarRightBtnText(getString(R.string.chat_del), isDelCheckBox);
        mChatAccount = ChatAccountManager.getInstance(this).getDefaultAccount();
        mGroup = intent.getParcelableExtra(EXTRA_GROUP);
        mChatController = ChatController.getInstance(this);
        // Registered before asynloadGroupInfo starts below, so its result reaches this activity;
        // onDestroy removes it.
        mChatController.addCallback(groupMembersCallBack);
        List<GroupMember> members = mGroup.getMembers();
        if (isDelCheckBox) {
            // Filters a new list rather than the one held by the parcelled group, then stores the
            // result back on mGroup.
            members = ChatHelper.removeAdminMember(new ArrayList<>(members));
            mGroup.setMembers(members);
        }
        if (isCall) {
            // Must run before the adapter is built, because the adapter takes mGroup.getMembers()
            // at that point.
            removeSelfAndAddAll();
            View headerSearchView = mInflater.inflate(R.layout.layout_search_input, null);
            // The header takes list position 0, so setListener shifts click positions by
            // getHeaderViewsCount.
            mGroupMembersListView.addHeaderView(headerSearchView);
        }
        mGroupMembersAdapter = new GroupMembersAdapter(this, mChatAccount, mGroup.getMembers(), isDelCheckBox);
        mGroupMembersListView.setAdapter(mGroupMembersAdapter);
        mMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(
                this, getString(R.string.chat_member_deleting), true);
        // The default is true, so only an explicit false starts the reload; the callback then
        // replaces the list.
        if (!intent.getBooleanExtra(EXTRA_IS_LOAD_SUCCESS, true)) {
            mAsynloadGroupMembersMaterialProgressDialogBuilder = DialogHelper.getInstance().getMaterialProgressDialogBuilder(
                    this, getString(R.string.getting_members_info), true);
            mAsynloadGroupMembersMaterialProgressDialog = mAsynloadGroupMembersMaterialProgressDialogBuilder.show();
            // Not cancelable, so the user waits until asynloadGroupInfoSuccess or
            // asynloadGroupInfoFail dismisses it.
            mAsynloadGroupMembersMaterialProgressDialog.setCancelable(false);
            mChatController.asynloadGroupInfo(mChatAccount, mGroup.getGid(), true, null);
        }
    }

    /**
     * 删除自己，并在群员列表首位添加全体成员项（已有则不再添加）
     */
    final void removeSelfAndAddAll() {
        // Does nothing when the group has no member list.
        if (mGroup.getMembers() != null) {
            List<GroupMember> members = mGroup.getMembers();
            // Removes the current account, matched by email, from a new list.
            members = ChatHelper.removeMember(new ArrayList<>(members), mChatAccount.getEmail());
            // An entry with email "**" is the all-people marker; if one already exists, the list
            // without self is stored and no second one is added, so repeated calls stay
            // idempotent.
            for (GroupMember member : members) {
                if (member.getEmail().equals("**")) {
                    mGroup.setMembers(members);
                    return;
                }
            }
            GroupMember allPerson = new GroupMember();
            allPerson.setEmail("**");
            allPerson.setName(getString(R.string.all_people));
            // Inserted at index 0 so it is the first row, e.g. members [A, B] become [all, A, B].
            members.add(0, allPerson);
            mGroup.setMembers(members);
        }
    }

    @Override
    public void setListener() {
        mGroupMembersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (isCall) {
                    // Converts a list position to an adapter index by subtracting the header. With
                    // one header, position 0 gives -1 (the search header) and position 1 gives 0
                    // (the all-people entry).
                    int pos = position - mGroupMembersListView.getHeaderViewsCount();
                    if(pos < 0) {
                        List<GroupMember> memberList = new ArrayList<>();
                        memberList.addAll(mGroupMembersAdapter.getMembers());
                        if(memberList != null && !memberList.isEmpty()) {
                            // Drops index 0, where removeSelfAndAddAll placed the all-people
                            // entry, so search covers only real members.
                            memberList.remove(0);
                        }
                        showSearchFragment(memberList);
                    } else {
                        GroupMember groupMember = mGroupMembersAdapter.getMembers().get(pos);
                        putDataAndFinish(groupMember);
                    }
                } else {
                    // With no header, the list position is the member index as is.
                    GroupMember groupMember = mGroupMembersAdapter.getMembers().get(position);
                    ChatManager.getInstance().showContactInfoActivity(groupMember.getEmail());
                }
            }
        });
    }

    public void putDataAndFinish(GroupMember groupMember) {
        // The caller reads the pick from the extras username and userEmail; for the all-people
        // entry the email is "**".
        setResult(RESULT_OK, new Intent().putExtra("username", groupMember.getName()).putExtra("userEmail", groupMember.getEmail()));
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the controller from getInstance stops calling into this destroyed
        // activity.
        mChatController.removeCallback(groupMembersCallBack);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.textView_sure) {
            // With nothing checked, no dialog is shown and no request is sent.
            List<GroupMember> delMembers = mGroupMembersAdapter.getCheckedMmebers();
            if (delMembers.size() > 0) {
                mMaterialProgressDialog = mMaterialProgressDialogBuilder.show();
                mMaterialProgressDialog.setCancelable(false);
                // The dialog stays up until deleteGroupMembersSuccess or deleteGroupMembersFail
                // dismisses it.
                mChatController.deleteGroupMembers(mChatAccount, mGroup, delMembers);
            }
        }
    }

    private void showSearchFragment(List<GroupMember> groupMemberList) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Created once, with the list from the first header tap; later taps reuse it with that
        // first list.
        if (mSearchFragment == null) {
            mSearchFragment = SearchGroupMembersFragment.newInstance((ArrayList<GroupMember>) groupMemberList);
        }
        // Added on first use only; later calls just show the hidden fragment again.
        if (!mSearchFragment.isAdded()) {
            fragmentTransaction.add(R.id.search_group_member_fl, mSearchFragment);
        }
        fragmentTransaction.show(mSearchFragment).commit();
        mSearchFragment.showKeyboard(this);
        // Swipe-back is off while search is shown and is turned back on in hideSearchFragment.
        setSwipeBackEnable(false);
    }

    public void hideSearchFragment() {
        if (mSearchFragment != null && mSearchFragment.isAdded()) {
            mSearchFragment.resetFragment();
            getSupportFragmentManager().beginTransaction().hide(mSearchFragment).commit();
        }
        setSwipeBackEnable(true);
    }

    @Override
    public void onBackPressed() {
        // Back closes a visible search first; only the next press leaves the activity.
        if (mSearchFragment != null && mSearchFragment.isAdded() && !mSearchFragment.isHidden()) {
            hideSearchFragment();
        } else {
            super.onBackPressed();
        }
    }

    ChatControllerCallBack groupMembersCallBack = new ChatControllerCallBack() {
        @Override
        public void deleteGroupMembersSuccess(ChatAccount account, Group group, List<GroupMember> removeGroupMembers) {
            runOnUiThread(() -> {
                // Takes the deleted members out of a copy of the group's list using equals-based
                // removeAll. The adapter's checkbox map is then resized to the new count before it
                // gets the list.
                List<GroupMember> newGroupMember = new ArrayList<GroupMember>(group.getMembers());
                newGroupMember.removeAll(removeGroupMembers);
                group.setMembers(newGroupMember);
                mGroupMembersAdapter.initCheckBoxMap(group.getMembers().size());
                mGroupMembersAdapter.setMembers(group.getMembers());
                mMaterialProgressDialog.dismiss();
            });
        }

        @Override
        public void deleteGroupMembersFail(ChatAccount account, String errStr) {
            runOnUiThread(() -> {
                mMaterialProgressDialog.dismiss();
                // An empty error string only dismisses the dialog, with no toast.
                if (!StringUtils.isEmpty(errStr)) {
                    ToastUtil.showToast(GroupMembersActivity.this, errStr);
                }
            });
        }

        @Override
        public void asynloadGroupInfoSuccess(ChatAccount account, Group group) {
            // Matches both the account UUID and the group id, so only the load this screen asked
            // for is applied.
            if (mChatAccount.getUuid().equals(account.getUuid()) && mGroup.getGid().equals(group.getGid())) {
                runOnUiThread(() -> {
                    // Applied once; after the flag is set, later successes change nothing.
                    if (!isAsynloadGroupInfoSuccess) {
                        if (mAsynloadGroupMembersMaterialProgressDialog != null) {
                            mAsynloadGroupMembersMaterialProgressDialog.dismiss();
                        }
                        List<GroupMember> members = group.getMembers();
                        if (isDelCheckBox) {
                            // The same shaping as initData: in delete mode admins are removed, and
                            // in pick mode self is removed and the all-people entry is added.
                            members = ChatHelper.removeAdminMember(members);
                        }
                        mGroup.setMembers(members);
                        if (isCall) {
                            removeSelfAndAddAll();
                        }
                        // The checkbox map is resized to the new member count before the adapter
                        // gets the new list.
                        mGroupMembersAdapter.initCheckBoxMap(mGroup.getMembers().size());
                        mGroupMembersAdapter.setMembers(mGroup.getMembers());
                        isAsynloadGroupInfoSuccess = true;
                    }
                });
            }
        }

        @Override
        public void asynloadGroupInfoFail(ChatAccount account, String groupUuid) {
            // A failure carries only a group id, which is compared with mGroup's gid; the list
            // from the intent stays in place and a toast reports the failure.
            if (mChatAccount.getUuid().equals(account.getUuid()) && mGroup.getGid().equals(groupUuid)) {
                runOnUiThread(() -> {
                    if (mAsynloadGroupMembersMaterialProgressDialog != null) {
                        mAsynloadGroupMembersMaterialProgressDialog.dismiss();
                    }
                    ToastUtil.showToast(GroupMembersActivity.this
                            ,getString(R.string.getting_members_info_failed));
                });
            }
        }
    };
}
