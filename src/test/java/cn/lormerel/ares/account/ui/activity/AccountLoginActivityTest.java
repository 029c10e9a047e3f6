/*
 * Drives the login screen through a subclass that only records logins, so the form's checks and
 * the address suggestions can be asserted without leaving the screen. setUp clears the
 * AccountManager singleton and builds the activity through create, start and resume. The tests
 * then type into its fields and click its button.
 */
package cn.lormerel.ares.account.ui.activity;

import android.app.Application;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.account.R;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The login form: domains offered under the address, and what the login button lets through. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountLoginActivityTest {

    /** The app's login screen hands the account on; here it is only kept. */
    public static class Login extends AccountLoginActivity {
        /**
         * Each entry is "email password", exactly as handed to login.
         */
        final List<String> loggedIn = new ArrayList<>();

        /**
         * reLogin, gotoQQMailLogin and loginHelp are emptied here; only login records anything.
         */
        @Override
        public void reLogin(Account loginAccount, int loginType) {
        }

        @Override
        public void login(Account loginAccount, int loginType) {
            loggedIn.add(loginAccount.getEmail() + " " + loginAccount.getPassword());
        }

        @Override
        protected void gotoQQMailLogin(String email) {
        }

        @Override
        public void loginHelp() {
        }
    }

    private Login activity;
    private AutoCompleteTextView email;

    @Before
    public void setUp() throws Exception {
        FreshProcess.forget(AccountManager.class, "instance");
        activity = Robolectric.buildActivity(Login.class).setup().get();
        email = (AutoCompleteTextView) activity.findViewById(R.id.actv_account_email);
    }

    @Test
    public void otherMailOffersTheDomainsFromTheAssets() throws Exception {
        activity.initSelectEmailAutoCompleteTvData("other.com");
        // One deadline covers both waits below, because the adapter is set asynchronously and
        // filtering also runs asynchronously.
        long end = System.currentTimeMillis() + 10000;
        while (email.getAdapter() == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListAdapter adapter = email.getAdapter();
        ((android.widget.Filterable) adapter).getFilter().filter("li@3");
        while (adapter.getCount() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, adapter.getCount());
        assertEquals("li@35.cn", adapter.getItem(0));
    }

    @Test
    public void aMalformedAddressIsRefusedAndAValidOneLogsInLowerCased() {
        ((EditText) activity.findViewById(R.id.et_account_password)).setText("pw");
        // The address has no "@", so the click shows the format toast and login is not called.
        email.setText("li.35.cn");
        activity.findViewById(R.id.bt_login).performClick();
        assertEquals(activity.getString(R.string.ac_format_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.loggedIn.size());

        email.setText("Li@35.cn");
        activity.findViewById(R.id.bt_login).performClick();
        assertEquals("[li@35.cn pw]", activity.loggedIn.toString());
    }
}
