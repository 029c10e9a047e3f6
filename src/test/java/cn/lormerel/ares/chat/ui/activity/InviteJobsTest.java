/*
 * Tests the two ways of inviting people who do not use the app. The first test attaches the
 * conversation list to a bare host and clicks an invite row built in memory. It checks that the
 * share sheet's mail entry opens a contact picker, and that the invite sheet for one contact
 * starts a mail compose screen with that address. The second test starts the main screen on its
 * Messages tab and answers the picker with two addresses. It then checks that the back-end records
 * one invitation from ME to both.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import cn.lormerel.stub.server.Device;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.fragment.ConversationListFragment;
import cn.lormerel.ares.framework.ui.dialog.InviteDialog;
import cn.lormerel.ares.framework.ui.dialog.ShareDialog;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.MainTab;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invite non-users: the invite row of the chat list, and the invite sheet of the contact lists. */
@RunWith(RobolectricTestRunner.class)
public class InviteJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        ChatJobs.twoAccounts(backend);
        host = ChatJobs.host();
    }

    @Test
    public void inviteRowSharesTheLinkAndInviteSheetWritesTheMail() throws Exception {
        ConversationListFragment list = new ConversationListFragment();
        // commitNow attaches the fragment before the click, so the list can show its dialog at
        // once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commitNow();
        // The conversation is built in memory with the invite type, as the list's invite row is;
        // it is not stored.
        Conversation invite = ChatHelper.createConversation("invite", ChatTypeEnum.CHAT_INVITE, null, ChatMessageTypeEnum.TEXT, 0);
        list.onListItemClick(invite);
        ShareDialog share = (ShareDialog) ShadowDialog.getLatestDialog();
        share.findViewById(R.id.invite_mail).performClick();
        // The invite mail starts with picking whom to invite.
        ShadowActivity.IntentForResult picker = shadowOf(host).getNextStartedActivityForResult();
        // The picker is started with request code 203, which the second test checks too.
        assertEquals(203, picker.requestCode);

        InviteDialog sheet = InviteDialog.showInviteDialog(host, ME, "Zhao", "zhou@elsewhere.example", "Zhou");
        sheet.findViewById(R.id.invite_mail).performClick();
        Intent compose;
        // Skips whatever else the sheet started until the compose screen; if none is found,
        // compose becomes null and the test fails.
        do {
            compose = shadowOf(host).getNextStartedActivity();
        } while (!MailComposeActivity.class.getName().equals(compose.getComponent().getClassName()));
        // The extras are turned into a string only to find the address anywhere among them.
        assertTrue(compose.getExtras().toString(), compose.getExtras().toString().contains("zhou@elsewhere.example"));
    }

    /** From the main screen's chat list, the contacts picked for the invitation mail are sent to the server's invitation. */
    @Test
    public void theContactsPickedFromTheInviteRowGetTheInvitationMail() throws Exception {
        Application app = host.getApplication();
        Device.signed(app);
        // The start intent asks the main screen to open the default account's Messages tab.
        Intent start = MainActivity.actionNotifyMainForIntent(host, ChatAccountManager.getInstance(host).getDefaultAccount().getUuid(), MainTab.MessageTAG);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // The chat list is found by its fragment tag "m".
        ConversationListFragment list = (ConversationListFragment) main.getSupportFragmentManager().findFragmentByTag("m");
        list.onListItemClick(ChatHelper.createConversation("invite", ChatTypeEnum.CHAT_INVITE, null, ChatMessageTypeEnum.TEXT, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.invite_mail).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(203, picker.requestCode);
        // The picker's result carries two addresses, in this order.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("result_selected_contact_email",
                new String[]{"zhou@elsewhere.example", "wu@elsewhere.example"}));
        ChatJobs.until(() -> !backend.state().invitationsSent().isEmpty());
        assertEquals(ME, backend.state().invitationsSent().get(0).optString("e"));
        // The server receives the sender as "e" and the picked addresses, joined with commas in
        // pick order, as "m".
        assertEquals("zhou@elsewhere.example,wu@elsewhere.example", backend.state().invitationsSent().get(0).optString("m"));
    }
}
