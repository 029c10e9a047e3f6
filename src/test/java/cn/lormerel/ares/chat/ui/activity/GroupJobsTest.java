/*
 * Covers group features against the back-end replacement: creating chats, group settings, members,
 * notice, the group list and sync on screen-on. setUp takes the application, signs in two accounts
 * through ChatJobs and makes a host activity. createChatting starts a chat the way the app's
 * screens do and returns the chat screen's arguments. createGroup passes two addresses so the
 * result is a group and returns its id, and openSettings waits until the settings grid shows all
 * three members. Results are checked on the server with asOther, which queries as PEER, and
 * locally through ChatJobs.store.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.stub.server.Device;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.GroupMember;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersAdapter;
import cn.lormerel.ares.chat.ui.adapter.GroupMembersGridViewAdapter;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.MainActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;


import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.PEER;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.THIRD;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.asOther;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New chat, group settings, group members, group notice, group list: a group of this user with two others. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * A fresh back-end replacement for each test; backend.state() gives direct access to its data.
     */
    @Rule
    public final BackendRule backend = new BackendRule();
    private Application app;
    private ChatAccount account;
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The chat account that the helper returns is the one the tests act as and read local
        // stores for.
        account = ChatJobs.twoAccounts(backend);
        host = ChatJobs.host();
    }

    /** Starts a chat as the mail, contact and workspace screens do; gives the arguments of the chat screen it opens. */
    private Bundle createChatting(String... emails) throws Exception {
        BaseActionManager.getInstance().createChatting(host, account.getUuid(), emails, null);
        // Takes the next activity started from host; the test fails unless it is the chat screen.
        Intent opened = ChatJobs.nextStarted(host);
        assertEquals(ChattingActivity.class.getName(), opened.getComponent().getClassName());
        // The chat screen's arguments travel in a bundle under this key.
        return opened.getBundleExtra("BUNDLE_KEY_ARGS");
    }

    private String createGroup() throws Exception {
        // With two other addresses the chat is a group, so receiver_id holds the new group's id.
        return createChatting(PEER, THIRD).getString("receiver_id");
    }

    @Test
    public void newSingleOrGroupChatOpensTheChat() throws Exception {
        Bundle single = createChatting(PEER);
        assertEquals(PEER, single.getString("receiver_id"));
        // With one address the chat is single and its receiver is that peer.
        assertEquals(ChatTypeEnum.CHAT_SINGLE, single.getSerializable("chatType"));

        Bundle group = createChatting(PEER, THIRD);
        assertEquals(ChatTypeEnum.CHAT_GROUP, group.getSerializable("chatType"));
        // The group is read from the server as PEER, which checks the server's copy and not just
        // this device's store.
        JSONObject created = asOther("/chat/group", "e", PEER, "gid", group.getString("receiver_id")).getJSONObject("data");
        // Three members: the creator plus the two picked addresses.
        assertEquals(3, created.getJSONArray("members").length());
        assertEquals(ME, created.getString("creator"));

        // From a single chat's settings: a pick of nobody starts nothing.
        SingleChatSettingActivity.actionSingleChatSet(host, PEER);
        SingleChatSettingActivity settings = ChatJobs.startedFrom(host, SingleChatSettingActivity.class);
        settings.findViewById(R.id.join_group_chat).performClick();
        // The join button starts the contact picker for a result.
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // Drops the picker's intent from the plain started list as well, so the loop below sees
        // only what the result starts.
        shadowOf(settings).getNextStartedActivity();
        // An empty selection comes back from the picker.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[0]));
        // Drains every activity started after the result; none may be a chat screen.
        for (Intent started; (started = shadowOf(settings).getNextStartedActivity()) != null; ) {
            assertNotEquals(ChattingActivity.class.getName(), started.getComponent().getClassName());
        }
    }

    private GroupChatSettingActivity openSettings(String gid) throws Exception {
        GroupChatSettingActivity.actionGroupChatSet(host, gid);
        GroupChatSettingActivity screen = ChatJobs.startedFrom(host, GroupChatSettingActivity.class);
        GridView grid = screen.findViewById(R.id.gv_group_members);
        // The grid's adapter is set only after the members load, so both conditions are polled
        // together.
        until(() -> grid.getAdapter() != null && ((GroupMembersGridViewAdapter) grid.getAdapter()).getGroupMembers().size() == 3);
        return screen;
    }

    @Test
    public void groupSettingsRenameBanAllAndDelete() throws Exception {
        String gid = createGroup();
        // The Messages tab's list is taken before renaming so that its group row can be checked
        // afterwards.
        RecyclerView chats = ChatListJobsTest.messages(host).getView().findViewById(R.id.recycleview);
        GroupChatSettingActivity screen = openSettings(gid);

        screen.findViewById(R.id.layout_group_name).performClick();
        EdittextActivity rename = ChatJobs.startedFrom(screen, EdittextActivity.class);
        EditText name = rename.findViewById(R.id.editText);
        // A name made only of spaces is refused with a toast, and the rename screen stays open.
        name.setText("  ");
        rename.findViewById(R.id.textView_sure).performClick();
        assertEquals(app.getString(R.string.group_disallow_null), ShadowToast.getTextOfLatestToast());
        name.setText("Launch team");
        rename.findViewById(R.id.textView_sure).performClick();
        // A valid name closes the rename screen; the server's copy is checked next.
        until(rename::isFinishing);
        assertEquals("Launch team", asOther("/chat/group", "e", PEER, "gid", gid).getJSONObject("data").getString("name"));
        TextView shown = screen.findViewById(R.id.tv_group_name);
        until(() -> "Launch team".contentEquals(shown.getText()));
        // The renamer's Messages tab names the group's row by the stored group.
        until(() -> "Launch team".equals(ChatListJobsTest.name(chats, 1)));

        screen.findViewById(R.id.layout_group_ban).performClick();
        CheckBox banAll = screen.findViewById(R.id.cb_group_ban);
        until(banAll::isChecked);
        // The ban-all switch is stored on the server as 1.
        assertEquals(1, asOther("/chat/group", "e", PEER, "gid", gid).getJSONObject("data").getInt("banned"));

        screen.findViewById(R.id.tv_group_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        until(screen::isFinishing);
        // After deletion the server answers the group query with this code instead of data.
        assertEquals(1015, asOther("/chat/group", "e", PEER, "gid", gid).getInt("code"));
    }

    /** The server refuses a setting and an invite (this device's sign-in is gone): each is told as a failure and no one is added. */
    @Test
    public void aRefusedSettingOrInviteIsToldAsAFailure() throws Exception {
        String gid = createGroup();
        GroupChatSettingActivity screen = openSettings(gid);
        // The unknown device makes the server refuse the calls that follow, as the method comment
        // says.
        GlobalPreferences.setUserDevice("unknown-device");
        screen.findViewById(R.id.item_add_internal_member).performClick();
        until(() -> app.getString(R.string.update_group_setting_failed).equals(ShadowToast.getTextOfLatestToast()));

        GridView grid = screen.findViewById(R.id.gv_group_members);
        // The position just after the last member is the add tile, which opens the contact picker.
        grid.performItemClick(null, ((GroupMembersGridViewAdapter) grid.getAdapter()).getGroupMembers().size(), 0);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[]{"zhou@example.com"}));
        until(() -> app.getString(R.string.add_member_failed).equals(ShadowToast.getTextOfLatestToast()));
        // The failed invite leaves the local member list at the original three.
        assertEquals(3, ChatJobs.store(account).listGroupMembers(gid).size());
    }

    @Test
    public void groupMembersListedAndOneRemoved() throws Exception {
        String gid = createGroup();
        GroupChatSettingActivity settings = openSettings(gid);
        GridView grid = settings.findViewById(R.id.gv_group_members);
        // The tile after the members and the "add" tile opens the member list for removing.
        int more = ((GroupMembersGridViewAdapter) grid.getAdapter()).getGroupMembers().size() + 1;
        // Position size + 1 is the tile after the add tile.
        grid.performItemClick(null, more, 0);
        GroupMembersActivity screen = ChatJobs.startedFrom(settings, GroupMembersActivity.class);
        ListView list = screen.findViewById(R.id.list_group_members);
        GroupMembersAdapter members = (GroupMembersAdapter) list.getAdapter();
        // All three members are listed, the creator included.
        assertEquals(3, members.getCount());

        screen.findViewById(R.id.textView_sure).performClick();
        // Confirming with no one selected shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        int sun = 0;
        // Looks for THIRD's row; if THIRD were missing, get would throw and the test would fail
        // there.
        while (!THIRD.equals(members.getMembers().get(sun).getEmail())) {
            sun++;
        }
        // Clicking the row's view selects that member for removal.
        members.getView(sun, null, list).performClick();
        screen.findViewById(R.id.textView_sure).performClick();
        // The list drops to two after the removal, and the server's copy must agree.
        until(() -> members.getCount() == 2);
        assertEquals(2, asOther("/chat/group", "e", PEER, "gid", gid).getJSONObject("data").getJSONArray("members").length());
    }

    @Test
    public void groupNoticeDetailShowsItsText() throws Exception {
        String gid = createGroup();
        // The notice is written straight into the back-end state, so the device learns of it only
        // by loading the group.
        backend.state().setGroupNotice(gid, ME, "Release on Friday");
        // The server's copy is kept on the first visit and shown on the next.
        openSettings(gid).finish();
        GroupChatSettingActivity settings = openSettings(gid);
        TextView notice = settings.findViewById(R.id.tv_group_notice);
        until(() -> "Release on Friday".contentEquals(notice.getText()));

        settings.findViewById(R.id.layout_group_notice_more).performClick();
        DispalyFragmentWithBackBtnActivity screen = ChatJobs.startedFrom(settings, DispalyFragmentWithBackBtnActivity.class);
        // The detail screen shows the notice's full text.
        assertEquals("Release on Friday", ((TextView) screen.findViewById(R.id.tv_group_notice_content)).getText().toString());
    }

    @Test
    public void groupListShowsMyGroups() throws Exception {
        createGroup();
        // Each call creates a separate group with the same two others, so the list must show two
        // rows.
        createGroup();
        ChatHelper.actionConversationGroupList(host);
        DispalyFragmentWithBackBtnActivity screen = ChatJobs.startedFrom(host, DispalyFragmentWithBackBtnActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycleview);
        until(() -> list.getAdapter().getItemCount() == 2);
    }

    /** While the main screen is open, the screen coming on syncs the chats: a group another user made with me arrives. */
    @Test
    public void theScreenComingOnBringsAGroupMadeElsewhere() throws Exception {
        Device.signed(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // what the start asked of the server has come
        BackendRule.idleMainUntil(() -> false);
        // The group is created by PEER on the server, with ME as its member.
        String gid = asOther("/chat/create_group", "e", PEER, "name", "Release", "members", ME).getJSONObject("data").getString("gid");
        ChatLocalStore store = ChatJobs.store(account);
        // Nothing has synced yet, so the group is not in the local store.
        assertNull(store.getChatGroupByGroupUid(gid));
        // Only the screen-on broadcast is sent; the group must then reach the local store without
        // any other step.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        until(() -> store.getChatGroupByGroupUid(gid) != null);
        assertEquals("Release", store.getChatGroupByGroupUid(gid).getName());
        main.finish();
    }

    @Test
    public void groupListNamesANamelessGroupAndItsNewChatCreatesThePickedChat() throws Exception {
        createGroup();
        // As the sign-in leaves the account (AccountManager#getUserPermission).
        AccountManager.getInstance(app).getDefaultAccount().setPermission("permission_group", 1);
        ChatHelper.actionConversationGroupList(host);
        DispalyFragmentWithBackBtnActivity screen = ChatJobs.startedFrom(host, DispalyFragmentWithBackBtnActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycleview);
        // The only group was created without a name.
        until(() -> list.getAdapter().getItemCount() == 1);
        View row = ChatListJobsTest.row(list, 0);
        // A nameless group is shown with the group_no_name string.
        assertEquals(app.getString(R.string.group_no_name), ((TextView) row.findViewById(R.id.textView_group_name)).getText().toString());

        TextView newChat = screen.findViewById(R.id.textView_sure);
        // The new-chat button is polled for, because it may not be visible at first.
        until(() -> newChat.getVisibility() == View.VISIBLE);
        newChat.performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Drops the picker's intent from the plain started list, so nextStarted below returns what
        // the result opens.
        shadowOf(screen).getNextStartedActivity();
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("result_selected_contact_email", new String[] {PEER, THIRD}));
        Intent opened = ChatJobs.nextStarted(screen);
        assertEquals(ChattingActivity.class.getName(), opened.getComponent().getClassName());
        String gid = opened.getBundleExtra("BUNDLE_KEY_ARGS").getString("receiver_id");
        // The picked two and the creator make three members on the server.
        assertEquals(3, asOther("/chat/group", "e", PEER, "gid", gid).getJSONObject("data").getJSONArray("members").length());
    }

    @Test
    public void groupMuteReachesTheBackEndAndThePickersOfferOnlyJoinedOthers() throws Exception {
        String gid = createGroup();
        // zhou is invited by qian and has not joined.
        asOther("/chat/add_member", "e", PEER, "gid", gid, "members", "zhou@example.com");
        GroupChatSettingActivity.actionGroupChatSet(host, gid);
        GroupChatSettingActivity screen = ChatJobs.startedFrom(host, GroupChatSettingActivity.class);
        GridView grid = screen.findViewById(R.id.gv_group_members);
        until(() -> grid.getAdapter() != null && ChatJobs.store(account).listGroupMembers(gid).size() == 4);

        screen.findViewById(R.id.tv_ban_group_member).performClick();
        ListView offered = picker(screen).findViewById(R.id.listview);
        // The ban picker offers only PEER and THIRD: neither ME nor the unjoined zhou is offered.
        until(() -> offered.getAdapter().getCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList(PEER, THIRD)), emails(offered));
        screen.findViewById(R.id.item_update_admin).performClick();
        // The admin picker offers the same two.
        assertEquals(new HashSet<>(Arrays.asList(PEER, THIRD)), emails(picker(screen).findViewById(R.id.listview)));

        CheckBox mute = screen.findViewById(R.id.cb_is_group_notify);
        assertFalse(mute.isChecked());
        screen.findViewById(R.id.layout_group_notify).performClick();
        // Muting is stored by the back-end as one of ME's ignored chats, and the box is checked
        // afterwards.
        until(() -> backend.state().ignoredChats(ME).contains(gid));
        assertTrue(mute.isChecked());
        // A later load of the group (here after banning all) keeps the box.
        screen.findViewById(R.id.layout_group_ban).performClick();
        CheckBox banAll = screen.findViewById(R.id.cb_group_ban);
        until(banAll::isChecked);
        assertTrue(mute.isChecked());
    }

    private static PickGroupMemberActivity picker(Activity from) {
        // Builds the pick screen from the last intent that the given activity started for a
        // result.
        return Robolectric.buildActivity(PickGroupMemberActivity.class, shadowOf(from).getNextStartedActivityForResult().intent)
                .setup().get();
    }

    private static Set<String> emails(ListView list) {
        Set<String> emails = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Assumes that each adapter item is a GroupMember; the set drops order and duplicates.
            emails.add(((GroupMember) list.getAdapter().getItem(i)).getEmail());
        }
        return emails;
    }
}
