/*
 * Tests of screens around the chat service: the banner and screen for the user's Windows client,
 * Flyby, the broker connection history and the map page. setUp makes the accounts and the main
 * screen host. Only the connection history test connects a broker, which is why tearDown checks
 * for null before disconnecting. Screens are opened through host or one another and picked up with
 * ChatJobs.startedFrom.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.BaiduMapFragment;
import cn.lormerel.ares.chat.ui.fragment.MqttStateHistoryFragment;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.stub.server.ChatBroker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


import static cn.lormerel.ares.chat.ui.activity.ChatJobs.ME;
import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Windows client state, Flyby, connection history and the location page. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    private Application app;
    private ChatAccount account;
    private FragmentActivity host;
    /**
     * Set only by the test that needs a connected broker; null otherwise.
     */
    private ChatBroker broker;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        account = ChatJobs.twoAccounts(backend);
        host = ChatJobs.host();
    }

    @After
    public void tearDown() throws Exception {
        if (broker != null) {
            ChatJobs.disconnect(broker);
        }
    }

    @Test
    public void windowsClientStateTurnsPhoneNotificationsOn() throws Exception {
        // The Messages tab shows the banner of the user's Windows client; its tap opens the client's screen.
        backend.state().logInClient(ME, "windows");
        RecyclerView list = ChatListJobsTest.messages(host).getView().findViewById(R.id.recycleview);
        // Two rows: the search entry and the row with the banner.
        until(() -> list.getAdapter().getItemCount() == 2);
        ChatListJobsTest.row(list, 1).findViewById(R.id.tv_window_logined_tips).performClick();
        WindowsLoginedStateActivity screen = ChatJobs.startedFrom(host, WindowsLoginedStateActivity.class);
        assertLabelled(screen);

        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With the active network disconnected, the notifications switch only shows the network
        // error toast.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        screen.findViewById(R.id.tv_set_notifications).performClick();
        assertEquals(app.getString(R.string.item_net_err_title), ShadowToast.getTextOfLatestToast());
        // The connection is restored before the switch is clicked again.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);

        // The switch starts off on the screen's account.
        assertFalse(screen.mChatAccount.isWindowsClientLoginedTurnOnNotice());
        screen.findViewById(R.id.tv_set_notifications).performClick();
        until(() -> screen.mChatAccount.isWindowsClientLoginedTurnOnNotice());
        // Turning it on stores "1" as the push setting under "pc" for ME on the backend.
        assertEquals("1", backend.state().pushConfig(ME, "pc"));
        // The entries keep their labels after the state changes.
        assertLabelled(screen);

        // Files to the computer go to the user's own chat.
        screen.findViewById(R.id.tv_send_file).performClick();
        Intent chat = ChatJobs.nextStarted(screen);
        // The user's own address is the receiver.
        assertEquals(ME, chat.getBundleExtra("BUNDLE_KEY_ARGS").getString("receiver_id"));

        DispalyFragmentWithBackBtnActivity.showSimpleBack(host, DisplayFragmentWithBackBtnEnum.WINDOWS_CLIENT_COMMING);
        DispalyFragmentWithBackBtnActivity coming = ChatJobs.startedFrom(host, DispalyFragmentWithBackBtnActivity.class);
        // The coming-soon page shows its link view.
        assertTrue(coming.findViewById(R.id.tv_lormerel_url).isShown());
    }

    @Test
    public void flybyOpensThePartnerLoginPage() throws Exception {
        FlybyActivity.actionStart(host, ME);
        FlybyActivity screen = ChatJobs.startedFrom(host, FlybyActivity.class);
        // The partner page is posted to the web view, which loads nothing under Robolectric.
        assertTrue(screen.findViewById(R.id.web_view) instanceof WebView);
        // The title is the Flyby string from the chat list.
        assertEquals(screen.getString(R.string.chat_list_flyby), ((TextView) screen.findViewById(R.id.title_tv)).getText().toString());
    }

    @Test
    public void connectionHistoryListsTheBrokerConnectionAndTheLocationPageOpens() throws Exception {
        broker = ChatJobs.connectedBroker(backend);

        DispalyFragmentWithBackBtnActivity.showSimpleBack(host, DisplayFragmentWithBackBtnEnum.MQTT_STATE_HISTORY_LIST);
        DispalyFragmentWithBackBtnActivity history = ChatJobs.startedFrom(host, DispalyFragmentWithBackBtnActivity.class);
        ListView list = ((MqttStateHistoryFragment) history.getSupportFragmentManager().getFragments().get(0)).getListView();
        // Connecting leaves at least two history entries; the count is the failure message.
        assertTrue(String.valueOf(list.getAdapter().getCount()), list.getAdapter().getCount() >= 2);

        // Opened for a result with request code 1; only the fragment's type is checked.
        DispalyFragmentWithBackBtnActivity.showSimpleBackForResult(host, 1, DisplayFragmentWithBackBtnEnum.BAIDU_MAP);
        DispalyFragmentWithBackBtnActivity map = ChatJobs.startedFrom(host, DispalyFragmentWithBackBtnActivity.class);
        Fragment page = map.getSupportFragmentManager().getFragments().get(0);
        assertTrue(page instanceof BaiduMapFragment);
    }

    /** Every entry of the Windows client screen says what it does. */
    private void assertLabelled(WindowsLoginedStateActivity screen) {
        // Checks the close, send-file and notifications entries, each of which must have non-blank
        // text.
        for (int id : new int[]{R.id.tv_close, R.id.tv_send_file, R.id.tv_set_notifications}) {
            assertFalse(((TextView) screen.findViewById(id)).getText().toString().trim().isEmpty());
        }
    }
}
