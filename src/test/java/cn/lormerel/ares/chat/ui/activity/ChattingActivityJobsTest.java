/*
 * Drives the chat screen against a local message broker and a GreenMail mail server. Before each
 * test, MqttChatJobs binds three mailboxes of one user, starts the broker and connects the chat
 * controller. After each test, offline stops it all again. The first test sends a text from li to
 * wang and checks that it arrived and was stored. The second test points li's mail account at
 * GreenMail and opens a chat with a non-user. It then checks the tip and, after li leaves the
 * chat, the HTML mail that goes out.
 */
package cn.lormerel.ares.chat.ui.activity;

import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static org.junit.Assert.assertEquals;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.Device;
import cn.lormerel.ui.activity.MainActivity;

import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The chat screen between two accounts of this device, on the back-end replacement and the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChattingActivityJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Rule
    public final GreenMailAccountRule mailServer = new GreenMailAccountRule();

    private MqttChatJobs chats;

    @Before
    public void accountsOnline() throws Exception {
        // The constructor returns only after the controller reports its connection, and then waits
        // about a second more while the accounts' topics are subscribed.
        chats = new MqttChatJobs(backend);
    }

    @After
    public void offline() throws Exception {
        // Clears the broker address and forgets the controller and MQTT singletons, so the next
        // test's constructor connects afresh.
        chats.stop();
    }

    @Test
    public void aTextTypedInTheInputBarAndSentReachesTheOtherAccount() throws Exception {
        ChattingActivity chatting = chats.openAs(LI, WANG);
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);

        // A send with empty text comes first: the later check that exactly one message arrived
        // proves that the empty click sent nothing.
        bar.getEtChat().setText("");
        bar.findViewById(R.id.btn_send).performClick();
        bar.getEtChat().setText("hello wang");
        bar.findViewById(R.id.btn_send).performClick();
        // Waits for the first entry in the arrived list, idling the main looper up to three times
        // before polling.
        chats.arrivedAfter(0);
        List<ChatMessage> arrived = chats.arrived;

        assertEquals(1, arrived.size());
        assertEquals("hello wang", arrived.get(0).getMessageContent());
        // A successful send clears the input field.
        assertEquals("", bar.getEtChat().getText().toString());
        // The message is looked up by its id in wang's own local store, so the receiving side
        // saved it.
        assertNotNull(chats.store(WANG).getChatMessageByMsgId(arrived.get(0).getMsgId()));
        // wang uses the app: the non-user tip takes no row.
        assertFalse(chatting.findViewById(R.id.textView_unused_lormerel_tips).isShown());
    }

    /** Chen, a colleague of li, does not use the app; what li writes to chen goes out as an HTML mail when li leaves the chat (opened over the tabs). */
    @Test
    public void aChatWithSomeoneWhoDoesNotUseTheAppShowsTheTipAndGoesOutAsAnHtmlMail() throws Exception {
        String chen = "chen@example.com";
        // li's mail account sends through the GreenMail server.
        mailServer.greenMail.setUser(LI, LI, GreenMailAccountRule.PASSWORD);
        // The mail account is found through the chat account's base account, so the chat and mail
        // sides share li's sign-in.
        MailAccount mail = MailManager.getInstance(chats.app).getAccount(chats.account(LI).getBaseAccount());
        mail.setPassword(GreenMailAccountRule.PASSWORD);
        // Both the IMAP and SMTP settings use GreenMail's ports on the loopback address, with no
        // security and plain authentication, so sending needs no TLS.
        mail.setImap("127.0.0.1", LI, mailServer.greenMail.getImap().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        mail.setSmtp("127.0.0.1", LI, mailServer.greenMail.getSmtp().getPort(), MailAccount.Security.NONE, MailAccount.AuthType.PLAIN);
        mail.setFolders("INBOX", MailFolder.DEFAULT_PATH, "Sent Messages", "Drafts", "Trash", null);
        mail.save();
        // The device is signed in and the main screen started, so the chat opened next sits over
        // the tabs.
        Device.signed(chats.app);
        Robolectric.buildActivity(MainActivity.class).setup();

        ChattingActivity chatting = chats.openAs(LI, chen);
        TextView tip = chatting.findViewById(R.id.textView_unused_lormerel_tips);
        // The tip shows only after the peer's status comes back, so the test polls for it.
        until(tip::isShown);
        assertEquals(chatting.getString(R.string.unused_lormerel_tips, chen), tip.getText().toString());
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        bar.getEtChat().setText("lunch at noon?");
        bar.findViewById(R.id.btn_send).performClick();
        ChattingView view = chatting.findViewById(R.id.message_list);
        // The list must hold the sent message before leaving, or the back press could come before
        // there is anything to mail.
        until(() -> view.getMessageAdapter().getCurrentChatMessagesList().size() == 1);
        chatting.onBackPressed();

        // Both waits share one condition: the main looper is idled first, then until polls it
        // again.
        BackendRule.idleMainUntil(() -> mailServer.greenMail.getReceivedMessages().length > 0);
        until(() -> mailServer.greenMail.getReceivedMessages().length > 0);
        MimeMessage sent = mailServer.greenMail.getReceivedMessages()[0];
        assertEquals(chen, ((InternetAddress) sent.getAllRecipients()[0]).getAddress());
        assertEquals(LI, ((InternetAddress) sent.getFrom()[0]).getAddress());
        String html = GreenMailUtil.getBody(sent);
        // The body is passed as the failure message, so a failing check prints the mail that was
        // received.
        assertTrue(html, html.contains("lunch at noon?") && html.contains("<div"));
    }
}
