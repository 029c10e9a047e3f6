/*
 * Follows a mail with two attachments from delivery to the mail tab and its detail screen, then
 * works each attachment row. Tapping a row downloads and opens the file, and the row's menu shares
 * or relays it. An invitation opens in the calendar screen, and a relayed file goes out in a new
 * mail that the server receives. Helpers build the MIME message, open the detail screen and wait
 * for its two rows, tap a row and wait for the screen it starts, and pick a numbered item from a
 * row's menu. Waits go through MailJobs.until, since downloads and sending finish off the test
 * thread.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.icegreen.greenmail.util.GreenMailUtil;

import jakarta.mail.Session;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import cn.lormerel.R;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.ui.activity.CalendarActivity;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.fragment.ForwardFragment;

/** The attachments of a received mail and a calendar invitation among them, from the mail tab. */
@RunWith(RobolectricTestRunner.class)
public class MailAttachmentJobsTest {

    /**
     * An iCalendar event with CRLF line ends holding a summary, a location, an organizer and two
     * attendees, each of which the calendar case looks for on screen.
     */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nBEGIN:VEVENT\r\n"
            + "UID:42@example.com\r\nDTSTAMP:20261218T090000Z\r\nDTSTART:20261221T100000Z\r\nDTEND:20261221T110000Z\r\n"
            + "SUMMARY:Budget review\r\nLOCATION:Room 7\r\nORGANIZER:mailto:alice@example.com\r\n"
            + "ATTENDEE:mailto:bob@example.com\r\nATTENDEE:mailto:carol@example.com\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    @Rule
    public final MailJobs.AccountRule mail = new MailJobs.AccountRule();

    private final GreenMailAccountRule server = mail.server;
    private final Application app = RuntimeEnvironment.getApplication();

    /** A mail to the account with a text file and an invitation attached. */
    private void deliverWithAttachments() throws Exception {
        MimeMessage mime = new MimeMessage(Session.getInstance(new Properties()));
        mime.setFrom(new InternetAddress("alice@example.com"));
        mime.setRecipients(jakarta.mail.Message.RecipientType.TO, server.email);
        mime.setSubject("Papers");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("two files", "utf-8");
        multipart.addBodyPart(text);
        multipart.addBodyPart(attachment("notes.txt", "the minutes", "text/plain"));
        // This part's content type is text/calendar, and it is the row expected to open the
        // calendar screen.
        multipart.addBodyPart(attachment("meeting.ics", ICS, "text/calendar"));
        mime.setContent(multipart);
        mime.saveChanges();
        // deliver puts the message into the account's inbox directly, without SMTP.
        server.greenMail.getUserManager().getUser(server.email).deliver(mime);
    }

    /**
     * Each part gets its type with a utf-8 charset, a file name and the attachment disposition, so
     * the detail screen lists it as a row while the plain text part stays the body.
     */
    private static MimeBodyPart attachment(String name, String content, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setContent(content, type + "; charset=utf-8");
        part.setFileName(name);
        part.setDisposition(MimeBodyPart.ATTACHMENT);
        return part;
    }

    /** Opens the mail tab and the one mail, and waits for its attachment rows. */
    private ViewGroup openAttachments() throws Exception {
        deliverWithAttachments();
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 1);
        MailJobs.row(list, 1).findViewById(R.id.swipe_wrapper).performClick();
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup().get();
        ViewGroup rows = detail.findViewById(R.id.attachment_container);
        // The rows are filled only after the mail has loaded, so the helper waits for both before
        // returning.
        MailJobs.until(() -> rows.getChildCount() == 2);
        assertEquals(2, rows.getChildCount());
        return rows;
    }

    /** Taps the row and gives the screen it opens once the file is downloaded. */
    private Intent tapAndOpen(ViewGroup rows, String name) throws Exception {
        MailJobs.childWithText(rows, name).performClick();
        Intent[] started = new Intent[1];
        // The array lets the lambda hand back the intent it found, since a lambda can capture only
        // effectively final locals; polling covers the download that comes before the screen
        // opens.
        MailJobs.until(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        return started[0];
    }

    /** Taps the row's action button and picks the item of the menu it shows. */
    private static void menu(ViewGroup rows, String name, int item) {
        MailJobs.childWithText(rows, name).findViewById(R.id.action_btn_wrapper).performClick();
        // The menu is the most recent dialog, and its list has no item views until it is laid out:
        // findViewHolderForAdapterPosition finds nothing for a position without a view, hence the
        // layout call.
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        MailJobs.layout(list);
        list.findViewHolderForAdapterPosition(item).itemView.performClick();
    }

    @Test
    public void attachmentsAreDownloadedOpenedSharedAndRelayedToChat() throws Exception {
        ViewGroup rows = openAttachments();
        Intent open = tapAndOpen(rows, "notes.txt");
        // The open intent's extras have to name the file, and the intent's text is the failure
        // message.
        assertTrue(open.toString(), String.valueOf(open.getExtras()).contains("notes.txt"));

        // Downloaded: open, relay, save as, share.
        menu(rows, "notes.txt", 3);
        // Item 3 in that order is share: the started intent carries the ACTION_SEND intent as
        // EXTRA_INTENT, and its stream has to point at the downloaded notes.txt.
        Intent[] started = new Intent[1];
        MailJobs.until(() -> (started[0] = Shadows.shadowOf(app).getNextStartedActivity()) != null);
        Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("notes.txt"));

        // Item 1 relays the file, and its start is recorded at once, so it is read without
        // waiting.
        menu(rows, "notes.txt", 1);
        Intent relay = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(DispalyFragmentActivity.class.getName(), relay.getComponent().getClassName());
        DispalyFragmentActivity forward = Robolectric.buildActivity(DispalyFragmentActivity.class, relay).setup().get();
        // The first fragment of the relay screen has to be the forward page.
        assertTrue(forward.getSupportFragmentManager().getFragments().get(0) instanceof ForwardFragment);
    }

    @Test
    public void anInvitationOpensInTheCalendar() throws Exception {
        ViewGroup rows = openAttachments();
        Intent calendar = tapAndOpen(rows, "meeting.ics");
        // Tapping the .ics row starts CalendarActivity instead of a general file viewer.
        assertEquals(CalendarActivity.class.getName(), calendar.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(CalendarActivity.class, calendar).setup().get();
        assertEquals("Budget review", ((TextView) shown.findViewById(R.id.textview_summary)).getText().toString());
        // Every text on the calendar screen is joined into one string, which is also the failure
        // message, and it has to hold the location, the organizer and both attendees from ICS.
        String all = MailJobs.texts(shown.getWindow().getDecorView()).toString();
        assertTrue(all, all.contains("Room 7") && all.contains("alice@example.com")
                && all.contains("bob@example.com") && all.contains("carol@example.com"));
    }

    @Test
    public void anAttachmentRelayedToANewMailArrivesWithIt() throws Exception {
        ViewGroup rows = openAttachments();
        // Opening the file first downloads it, so the row's menu has the downloaded items and item
        // 1 is relay.
        tapAndOpen(rows, "notes.txt");
        menu(rows, "notes.txt", 1);
        Activity forward = Robolectric.buildActivity(DispalyFragmentActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        // The forward screen is laid out before its forward-to-mail row is clicked.
        MailJobs.layout(forward.getWindow().getDecorView());
        forward.findViewById(R.id.rl_forword_mail).performClick();
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Confirming the dialog starts the compose screen from the forward activity, so the intent
        // is read from that activity's shadow, not the application's.
        Intent intent = Shadows.shadowOf(forward).getNextStartedActivity();
        assertEquals(MailComposeActivity.class.getName(), intent.getComponent().getClassName());

        Activity compose = Robolectric.buildActivity(MailComposeActivity.class, intent).setup().get();
        EditText to = compose.findViewById(R.id.to_recipient_et);
        to.setText("ray@example.com");
        // The done action follows the typed address, as from the keyboard, and the looper then
        // runs what it posted before send is tapped.
        to.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ShadowLooper.idleMainLooper();
        compose.findViewById(R.id.send_tv).performClick();
        MailJobs.page(compose, R.id.mail_content_view, "");
        MailJobs.page(compose, R.id.signature_wv, "");
        List<MimeMessage> arrived = new ArrayList<>();
        // Waits until the server holds a message received by the address typed above.
        MailJobs.until(() -> server.greenMail.findReceivedMessages(
                user -> "ray@example.com".equals(user.getEmail()), message -> true).peek(arrived::add).count() > 0);
        assertEquals(1, arrived.size());
        // getWholeMessage gives the raw message with all its parts, so the attachment's file name
        // has to appear in it.
        String whole = GreenMailUtil.getWholeMessage(arrived.get(0));
        assertTrue(whole, whole.contains("notes.txt"));
    }
}
