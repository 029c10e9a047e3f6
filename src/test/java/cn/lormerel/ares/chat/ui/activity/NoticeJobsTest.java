/*
 * Checks the notice center end to end against the stub back end. Setup gives the signed-in user
 * two unread notices on the server. The test opens the list and records row heights from layout
 * passes, then checks that a shorter loading row sits under the two notices and later goes away.
 * It then opens each notice in turn and polls the server's unread count as it falls from 2 to 1 to
 * 0.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.stub.server.BackendRule;

import com.jude.easyrecyclerview.EasyRecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Notice center: the notices the server keeps for this user, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class NoticeJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void setUp() throws Exception {
        // The accounts come first because both notices are addressed to ME, the user the list
        // screen and the unread query act as.
        ChatJobs.twoAccounts(backend);
        // Two notices start unread, so the server's unread count is 2 before any is opened.
        backend.state().addNotice(ME, "admin@example.com", "Maintenance tonight", "Mail is offline from 22:00.");
        backend.state().addNotice(ME, "admin@example.com", "New policy", "Please read the attached policy.");
    }

    @Test
    public void noticeListOpensADetailAndMarksItRead() throws Exception {
        FragmentActivity host = ChatJobs.host();
        // The list is started through a host activity, and its intent is taken from the host's
        // shadow. The screen is then built by hand so a layout listener can be attached before the
        // first layout pass.
        NoticeMsgListActivity.start(host);
        // The list is watched from its first layout, made when the screen becomes visible.
        ActivityController<NoticeMsgListActivity> screen = Robolectric.buildActivity(NoticeMsgListActivity.class,
                shadowOf(host).getNextStartedActivity()).create();
        RecyclerView list = ((EasyRecyclerView) screen.get().findViewById(R.id.recycler_view)).getRecyclerView();
        // Below the two notices, the row that asks for the next page is a loading row, not a blank screen.
        int[] noticeAndLoadingHeights = new int[2];
        // Heights are taken only on a layout pass with exactly three children: the two notices at
        // indexes 0 and 1 and the page-loading row at index 2.
        list.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (list.getChildCount() == 3) {
                noticeAndLoadingHeights[0] = list.getChildAt(0).getHeight();
                noticeAndLoadingHeights[1] = list.getChildAt(2).getHeight();
            }
        });
        // visible() attaches the window, which gives the list the layout passes the listener waits
        // for.
        screen.start().postCreate(null).resume().visible();
        // A notice height above zero shows that a three-row layout has been measured.
        until(() -> noticeAndLoadingHeights[0] > 0);
        // The loading row must be shorter than a notice row, so it reads as a loader and not as
        // another notice.
        assertTrue(noticeAndLoadingHeights[1] < noticeAndLoadingHeights[0]);
        // The next page was empty: no row is left below the two.
        until(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);

        // Opening the first notice shows its subject and body on the detail screen and marks it
        // read, so the unread count falls from 2 to 1.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        NoticeMsgDetailActivity detail = ChatJobs.startedFrom(null, NoticeMsgDetailActivity.class);
        assertEquals("Maintenance tonight", ((TextView) detail.findViewById(R.id.subject_tv)).getText().toString());
        assertEquals("Mail is offline from 22:00.", ((TextView) detail.findViewById(R.id.content_tv)).getText().toString());
        // The count is polled, because the read mark reaches the server after the click returns.
        until(() -> ChatJobs.asMe("/chat/unread_notice").getInt("count") == 1);
        // Opening the second notice brings the unread count from 1 to 0.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ChatJobs.startedFrom(null, NoticeMsgDetailActivity.class);
        until(() -> ChatJobs.asMe("/chat/unread_notice").getInt("count") == 0);
    }
}
