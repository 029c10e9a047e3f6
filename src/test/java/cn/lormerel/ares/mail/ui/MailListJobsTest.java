/*
 * Robolectric tests of the mail tab's list against GreenMail: refreshing and loading more, the
 * wrong-password panel, batch actions in edit mode, switching and moving between folders,
 * select-all from the title, the back key, and reopening the main screen. The AccountRule field
 * chains the back-end stub, GreenMail and the default account before each test and clears the
 * app's singletons after it, so the class needs no set-up of its own. Each test first puts mail on
 * GreenMail, then opens the tab through the app's start and polls with MailJobs.until until the
 * adapter or the server reaches the expected state. Server-side effects are read back through
 * inbox and count, which look into GreenMail's stores.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import cn.lormerel.R;
import cn.lormerel.ares.chat.ui.activity.ChattingActivity;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.ui.activity.SelectFolderActivity;
import cn.lormerel.ares.mail.ui.fragment.FolderListFragment;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;
import cn.lormerel.ui.activity.MainActivity;

/** Mail tab jobs from the program's start, against GreenMail holding the test's mail. */
@RunWith(RobolectricTestRunner.class)
public class MailListJobsTest {

    @Rule
    public final MailJobs.AccountRule mail = new MailJobs.AccountRule();

    /**
     * Field initializers run in order, so mail already exists here and server is the GreenMail
     * instance that the rule starts.
     */
    private final GreenMailAccountRule server = mail.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mailListRefreshesLoadsMoreAndCountsUnread() throws Exception {
        // 21 mails against a first window of 20 leave one older mail for the load-more step.
        for (int i = 1; i <= 21; i++) {
            MailJobs.deliver(server, "alice@example.com", "Mail " + i, "text " + i);
        }
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 20);
        // until returns silently when time runs out, so these asserts are what fail the test; all
        // 20 count as unread because nothing has been opened.
        assertEquals(20, list.getAdapter().mailInfoSize());
        assertEquals(20, list.getCurFolderUnreadCount());
        // the panels of the list's other states stay hidden
        assertEquals(View.GONE, list.getView().findViewById(R.id.layout_mail_pwd_error).getVisibility());
        assertEquals(View.GONE, list.getView().findViewById(R.id.send_mail_error_hint_rl).getVisibility());

        MailJobs.deliver(server, "bob@example.com", "Newest", "text");
        // A 22nd mail arrives after the first load; the refresh must put it at position 1,
        // directly under the header.
        list.refresh();
        MailJobs.until(() -> "Newest".equals(MailJobs.rowSubject(list, 1)));
        assertEquals("Newest", MailJobs.rowSubject(list, 1));

        // Scrolled to the end once the refresh is over, the list asks for the next window.
        SwipeRefreshLayout swipe = list.getView().findViewById(R.id.swipe_mail_list);
        MailJobs.until(() -> !swipe.isRefreshing());
        RecyclerView recycler = list.getView().findViewById(R.id.recycler_mail_list);
        // The scroll goes far past the end, and idling the looper for 2 s lets the smooth scroll
        // finish and reach the last row.
        recycler.smoothScrollBy(0, 100000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 22 is the 20 first loaded, plus the newest mail from the refresh, plus the one older
        // mail the next window brings; none of them is read.
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 22);
        assertEquals(22, list.getAdapter().mailInfoSize());
        assertEquals(22, list.getCurFolderUnreadCount());
    }

    @Test
    public void aWrongPasswordShowsThePasswordPanel() throws Exception {
        // The wrong password is saved before the app starts, so the first login is refused.
        mail.account.setPassword("wrong");
        mail.account.save();
        MailJobs.deliver(server, "alice@example.com", "Hello", "text");
        MainActivity main = MailJobs.openMailTab(app);
        View panel = MailListFragment.sInstance.getView().findViewById(R.id.layout_mail_pwd_error);
        MailJobs.until(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(panel.findViewById(R.id.btn_relogin).isShown());

        // the panel's help opens the help-desk chat for the mailbox that was refused
        MailListFragment.sInstance.getView().findViewById(R.id.tv_chat_help).performClick();
        Intent chat;
        // The start may have recorded other activity intents, so they are drained until the chat
        // screen's intent turns up.
        do {
            chat = Shadows.shadowOf(main).getNextStartedActivity();
        } while (!ChattingActivity.class.getName().equals(chat.getComponent().getClassName()));
        // The extra key is looked up exactly as the app spells it.
        assertEquals(server.email, chat.getBundleExtra("BUNDLE_KEY_ARGS").getString("login_falied_email"));
    }

    @Test
    public void batchMarksReadStarsAndDeletes() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "One", "text");
        MailJobs.deliver(server, "bob@example.com", "Two", "text");
        MailJobs.deliver(server, "carol@example.com", "Three", "text");
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 3);
        View page = list.getView();

        // Edit mode from the list's header, then "select all" from the title.
        MailJobs.row(list, 0).findViewById(R.id.edit_tv).performClick();
        // Edit mode comes from the header row at position 0, and selectAll picks every mail the
        // adapter holds.
        list.selectAll();
        page.findViewById(R.id.mark_readed_tv).performClick();
        MailJobs.until(() -> count(Flags.Flag.SEEN) == 3);
        assertEquals(3, count(Flags.Flag.SEEN));
        // The list's own unread count must agree with the server after the batch.
        assertEquals(0, list.getCurFolderUnreadCount());

        // Edit mode is entered and every mail selected again before each action, so no action
        // depends on the selection that the previous one left.
        list.setMode(MailListFragment.Mode.EDIT);
        list.selectAll();
        page.findViewById(R.id.fav_tv).performClick();
        MailJobs.until(() -> count(Flags.Flag.FLAGGED) == 3);
        assertEquals(3, count(Flags.Flag.FLAGGED));

        list.setMode(MailListFragment.Mode.EDIT);
        list.selectAll();
        // Deleting all three moves them to Trash: the inbox and the adapter drop to 0 and Trash
        // holds 3.
        page.findViewById(R.id.delete_tv).performClick();
        MailJobs.until(() -> inbox().isEmpty());
        assertTrue(inbox().isEmpty());
        assertEquals(0, list.getAdapter().mailInfoSize());
        assertEquals(3, MailJobs.folder(server, "Trash").size());
    }

    @Test
    public void folderListShowsUnreadCountsAndSwitchesFolder() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "In the inbox", "text");
        // With a null server, deliver only builds the message, and append creates the Projects
        // folder when it is missing and stores it there.
        MailJobs.append(server, "Projects", MailJobs.deliver(null, "bob@example.com", "Plan", "text"));
        MailJobs.append(server, "Projects", MailJobs.deliver(null, "carol@example.com", "Budget", "text"));
        MainActivity main = MailJobs.openMailTab(app);
        MailJobs.until(() -> MailListFragment.sInstance.getAdapter().mailInfoSize() == 1);

        RecyclerView folders = main.findViewById(R.id.recycler_folder_list);
        View[] projects = new View[1];
        // The drawer is opened only after the folder list knows Projects, and the row is looked up
        // again afterwards so that it comes from a fresh layout.
        MailJobs.until(() -> MailJobs.childWithText(folders, "Projects") != null);
        MailJobs.toolbarButton(main).performClick();
        projects[0] = MailJobs.childWithText(folders, "Projects");

        // Tapping the folder's card makes it the current folder, and the list reloads to its two
        // mails.
        projects[0].findViewById(R.id.card_folder_item).performClick();
        MailJobs.until(() -> MailListFragment.sInstance.getAdapter().mailInfoSize() == 2);
        assertEquals("Projects", MailManager.getInstance(app).getCurrentFolder().getPath());
        assertEquals(2, MailListFragment.sInstance.getAdapter().mailInfoSize());
    }

    @Test
    public void moveTakesTheChosenFolderAndBackingOutMovesNothing() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "One", "text");
        MailJobs.deliver(server, "bob@example.com", "Two", "text");
        MainActivity main = MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        // The wait also needs Trash to be known to the folder list, because its id is read later
        // for the move.
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 2 && FolderListFragment.sInstance.getFolderByPath("Trash") != null);

        // Backing out of the folder choice leaves the mails where they are.
        list.setMode(MailListFragment.Mode.EDIT);
        list.selectAll();
        list.getView().findViewById(R.id.move_tv).performClick();
        Intent choose = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SelectFolderActivity.class.getName(), choose.getComponent().getClassName());
        // Cancelling the folder choice returns the list to normal mode and leaves both mails in
        // the inbox.
        Shadows.shadowOf(main).receiveResult(choose, Activity.RESULT_CANCELED, null);
        assertEquals(MailListFragment.Mode.NORMAL, list.getMode());
        assertEquals(2, inbox().size());

        list.setMode(MailListFragment.Mode.EDIT);
        list.selectAll();
        list.getView().findViewById(R.id.move_tv).performClick();
        choose = Shadows.shadowOf(main).getNextStartedActivity();
        long trash = FolderListFragment.sInstance.getFolderByPath("Trash").getId();
        // Handing back Trash's id under the extra key that the picker uses makes the move go to
        // Trash.
        Shadows.shadowOf(main).receiveResult(choose, Activity.RESULT_OK,
                new Intent().putExtra(SelectFolderActivity.EXTRA_KEY_SELECTED_FOLDER, trash));
        MailJobs.until(() -> inbox().isEmpty() && MailJobs.folder(server, "Trash").size() == 2);
        assertTrue(inbox().isEmpty());
        assertEquals(2, MailJobs.folder(server, "Trash").size());
    }

    @Test
    public void theTitleSelectsAndUnselectsAllAndBackLeavesTheEditMode() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "One", "text");
        MailJobs.deliver(server, "bob@example.com", "Two", "text");
        MainActivity main = openWithMails(2);
        MailListFragment list = MailListFragment.sInstance;
        TextView title = main.findViewById(R.id.textView_toolbar_title);

        View bar = list.getView().findViewById(R.id.mail_list_edit_bottom_bar);
        // The bottom bar is hidden in normal mode; entering edit from the header changes the title
        // to the select-all text.
        assertEquals(View.GONE, bar.getVisibility());
        MailJobs.row(list, 0).findViewById(R.id.edit_tv).performClick();
        assertEquals(app.getString(R.string.main_select_all), title.getText().toString());
        assertTrue(bar.findViewById(R.id.move_tv).isShown());
        // Each title tap toggles the selection: the first selects both mails and changes the title
        // to unselect-all, and the second clears the selection.
        title.performClick();
        assertEquals(2, list.getAdapter().getSelectedMails().size());
        assertEquals(app.getString(R.string.main_unselect_all), title.getText().toString());
        title.performClick();
        assertEquals(0, list.getAdapter().getSelectedMails().size());

        // The first back only leaves edit mode, hiding the bar and showing the tab bar again; only
        // a second back finishes the activity.
        main.onBackPressed();
        assertEquals(MailListFragment.Mode.NORMAL, list.getMode());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_tab_bar).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void theMainScreenOpenedAgainShowsTheMails() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "One", "text");
        MailJobs.deliver(server, "bob@example.com", "Two", "text");
        // The first main screen is opened, filled and closed, so the second opening falls within
        // the refresh interval.
        openWithMails(2).onBackPressed();

        // within the refresh interval: the new list shows the mails without a refresh of its own
        openWithMails(2);
        assertEquals(2, MailListFragment.sInstance.getAdapter().mailInfoSize());
    }

    /** Opens the mail tab from the program's start and waits until its list shows that many mails. */
    private MainActivity openWithMails(int count) throws Exception {
        MainActivity main = MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        // Waits until the list shows exactly that many mails or the 20 s limit passes.
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == count);
        return main;
    }

    private List<StoredMessage> inbox() {
        return MailJobs.folder(server, "INBOX");
    }

    /**
     * Counts the INBOX messages that carry the flag, adding one for each; an empty inbox gives 0.
     */
    private int count(Flags.Flag flag) {
        int n = 0;
        for (StoredMessage message : inbox()) {
            n += message.getFlags().contains(flag) ? 1 : 0;
        }
        return n;
    }
}
