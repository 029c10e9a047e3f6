/*
 * Checks UnsupportedProtcolInterceptor on an activity built by Robolectric. validate returns false
 * for an https URI and true for a tel URI. exec on a mailto URI starts an ACTION_VIEW intent that
 * carries the URI unchanged, and the test reads that intent back through the activity's shadow.
 */
package cn.lormerel.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnsupportedProtcolInterceptorTest {

    @Test
    public void webSchemesStayInTheViewOthersGoToTheSystem() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnsupportedProtcolInterceptor interceptor = new UnsupportedProtcolInterceptor(activity);

        assertFalse(interceptor.validate(Uri.parse("https://mail.example/inbox")));
        assertTrue(interceptor.validate(Uri.parse("tel:10086")));

        interceptor.exec(Uri.parse("mailto:a@example.com"));
        // Robolectric's shadow records the intents that were started, so the intent exec started
        // is read back here without a real activity launch.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:a@example.com", started.getDataString());
    }
}
