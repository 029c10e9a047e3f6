package cn.lormerel.ares.account.ui.adapter;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Completion under the login address: the typed name with each domain that fits what follows '@'. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountAutoCompleteAdapterTest {

    private static String offered(AccountAutoCompleteAdapter adapter, String typed) throws Exception {
        adapter.getFilter().filter(typed);
        long end = System.currentTimeMillis() + 10000;
        String before = offered(adapter);
        while (offered(adapter).equals(before) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return offered(adapter);
    }

    private static String offered(AccountAutoCompleteAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(adapter.getItem(i)).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void offersEveryDomainThenOnlyThoseStartingWithWhatFollowsTheAt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccountAutoCompleteAdapter adapter = new AccountAutoCompleteAdapter(activity, new ArrayList<String>(),
                Arrays.asList("qq.com", "foxmail.com", "163.com"));

        assertEquals("zhang@qq.com zhang@foxmail.com zhang@163.com", offered(adapter, "zhang"));
        assertEquals("zhang@foxmail.com", offered(adapter, "zhang@Fo"));
    }
}
