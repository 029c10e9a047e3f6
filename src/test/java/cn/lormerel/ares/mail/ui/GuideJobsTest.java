/*
 * Checks two one-time guides through the real screens, with the mail account and server from
 * MailJobs.AccountRule and the app language set before each test. The first test delivers a mail,
 * taps it in the mail tab and opens the detail screen twice from the same intent. It expects the
 * hint on the first screen only, closed by its own button. The second test opens the compose
 * screen twice and expects a popup tip on the first focus only. The helpers share the path from
 * the list tap to a detail screen whose posted work has run.
 */
package cn.lormerel.ares.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import cn.lormerel.R;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.mail.GreenMailAccountRule;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.MailDetailActivity;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;

/** First-use guides: the hint on a mail's "more" button and the new mail's SMS-notice tip, each shown once. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

    @Rule
    public final MailJobs.AccountRule mail = new MailJobs.AccountRule();

    private final GreenMailAccountRule server = mail.server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // the guide is drawn for the Chinese screens only, as chosen in the language settings
        GlobalPreferences.setLanguage(MultiLanguageUtil.Language.CHINESE.getValue());
    }

    /** Taps the newest mail of the mail tab and gives the intent of the detail screen it opens. */
    private Intent tapNewestMail() throws Exception {
        MailJobs.openMailTab(app);
        MailListFragment list = MailListFragment.sInstance;
        // The row is tapped only once the adapter reports the one delivered mail.
        MailJobs.until(() -> list.getAdapter().mailInfoSize() == 1);
        MailJobs.row(list, 1).findViewById(R.id.swipe_wrapper).performClick();
        // Under Robolectric the tap only records the start; the intent is taken from the
        // application and returned, so detail screens can be built from it as often as needed.
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(MailDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The detail screen with its posted work done. */
    private static Activity detail(Intent intent) {
        Activity detail = Robolectric.buildActivity(MailDetailActivity.class, intent).setup().get();
        // Idling the main looper runs what the screen posted during setup, which includes drawing
        // the guide.
        ShadowLooper.idleMainLooper();
        return detail;
    }

    private static View guideButton(Activity activity) {
        return activity.getWindow().getDecorView().findViewById(R.id.img_sure);
    }

    @Test
    public void theMoreButtonHintShowsOnTheFirstMailOnlyAndItsButtonClosesIt() throws Exception {
        MailJobs.deliver(server, "alice@example.com", "Welcome", "hello");
        Intent tapped = tapNewestMail();
        Activity first = detail(tapped);
        View sure = guideButton(first);
        // The hint's button exists on the first screen only because the hint is on display.
        assertNotNull(sure);
        sure.performClick();
        // After the tap the button is gone from the window, so the hint was closed by it.
        assertNull(guideButton(first));

        first.finish();
        // Built from the same intent as the first, so the only difference is that the hint has
        // been shown once already.
        Activity second = detail(tapped);
        assertNull(guideButton(second));
    }

    /** A new mail screen's first focus shows the tip on the SMS-notice button, once. */
    @Test
    public void theSmsNoticeTipShowsOnTheFirstNewMailOnly() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // actionStart needs a running activity to launch from; only the type NORMAL is given a
        // value, the other arguments are -1 or null.
        MailComposeActivity.actionStart(from, -1, Mail.Type.NORMAL, null, null, null, null, null, null, null, -1, null);
        Intent compose = Shadows.shadowOf(from).getNextStartedActivity();
        // The tip appears on the first window focus, so focus is signalled after setup.
        Robolectric.buildActivity(MailComposeActivity.class, compose).setup().windowFocusChanged(true);
        PopupWindow tip = Shadows.shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        tip.dismiss();

        Robolectric.buildActivity(MailComposeActivity.class, compose).setup().windowFocusChanged(true);
        // The latest popup is still the dismissed one, so the second compose screen opened no new
        // tip.
        assertSame(tip, Shadows.shadowOf(app).getLatestPopupWindow());
    }
}
