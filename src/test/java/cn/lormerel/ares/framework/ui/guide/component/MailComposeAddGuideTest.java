/*
 * Shows MailComposeAddGuide over a target button placed at known margins in a plain activity. It
 * then checks where the guide's component lands and that the component's button closes the guide.
 * The expected position comes from the target's window location and its 120 by 40 size, plus
 * padding and offset given in dp and converted to pixels with rounding. The visibility listener is
 * expected to hear shown and then dismissed, once each.
 */
package cn.lormerel.ares.framework.ui.guide.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.view.guideview.GuideBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A first-use guide lies over the screen next to its target, and its button takes it away. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailComposeAddGuideTest {

    @Test
    public void guideSitsBelowTargetEndAndClosesOnItsButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout content = new FrameLayout(activity);
        Button target = new Button(activity);
        // Fixed pixel size and margins give the target known edges for the position arithmetic
        // below.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(120, 40);
        params.leftMargin = 50;
        params.topMargin = 60;
        content.addView(target, params);
        activity.setContentView(content);
        // Idle so the target is laid out and has a window location before the guide measures it.
        shadowOf(Looper.getMainLooper()).idle();

        final List<String> events = new ArrayList<>();
        new MailComposeAddGuide().show(activity, target, new GuideBuilder.OnVisibilityChangedListener() {
            @Override
            public void onShown() {
                events.add("shown");
            }

            @Override
            public void onDismiss() {
                events.add("dismissed");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        View button = activity.findViewById(R.id.img_sure);
        // The component is taken to be the button's direct parent, so img_sure has to stay
        // directly inside the component's root view.
        View component = (View) button.getParent();
        float density = activity.getResources().getDisplayMetrics().density;
        int[] t = new int[2];
        int[] c = new int[2];
        target.getLocationInWindow(t);
        component.getLocationInWindow(c);
        // 1 dp of padding and 2 dp of offset, rounded to pixels. At density 1.0, 1.5 truncates to
        // 1 and 2.5 to 2.
        int padding = (int) (1 * density + 0.5f);
        int offset = (int) (2 * density + 0.5f);
        // anchored below the target, right edges aligned (FIT_END), then moved by the offsets
        assertEquals(t[0] + 120 + padding - component.getWidth() - offset, c[0]);
        assertEquals(t[1] + 40 + padding + offset, c[1]);

        button.performClick();
        // After the click the guide's views are gone from the window, so the id no longer
        // resolves.
        assertNull(activity.findViewById(R.id.img_sure));
        assertEquals("[shown, dismissed]", events.toString());
    }
}
