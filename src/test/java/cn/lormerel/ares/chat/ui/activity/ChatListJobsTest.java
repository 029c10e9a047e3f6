package cn.lormerel.ares.chat.ui.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.ui.fragment.ConversationListFragment;
import cn.lormerel.stub.server.BackendRule;

import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.ZHANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C1 conversation list, with chats that reached li through the broker. */
@RunWith(RobolectricTestRunner.class)
public class ChatListJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void twoChatsArrived() throws Exception {
        chats = new MqttChatJobs(backend);
        chats.send(WANG, LI, "lunch at noon?");
        chats.send(ZHANG, LI, "the report is ready");
        chats.send(ZHANG, LI, "please read it");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void theListShowsTheNewestChatFirstWithItsUnreadCountAndSticksAndDeletes() throws Exception {
        FragmentActivity host = ChatJobs.host();
        ConversationListFragment fragment = new ConversationListFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recycleview);
        until(() -> list.getAdapter().getItemCount() == 3);

        assertEquals(ZHANG, name(list, 1));
        assertEquals("please read it", text(list, 1, R.id.textView_chat_preview));
        assertEquals("2", text(list, 1, R.id.textView_chat_unread_count));
        assertEquals(WANG, name(list, 2));
        assertEquals("1", text(list, 2, R.id.textView_chat_unread_count));

        // The older chat is stuck on the server and comes first when the list is read again.
        choose(row(list, 2), R.string.dialog_label_sticked);
        until(() -> serverChat(WANG).getInt("top") == 1);
        until(() -> row(list, 2).findViewById(R.id.img_sticky).getVisibility() == View.VISIBLE);
        fragment.listLocalData(false);
        until(() -> WANG.equals(name(list, 1)));

        // Without a network a chat is not deleted; with one it leaves the list and the server's.
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        choose(row(list, 2), R.string.dialog_label_delete);
        assertEquals(host.getString(R.string.item_net_err_title), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getAdapter().getItemCount());
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.CONNECTED);
        choose(row(list, 2), R.string.dialog_label_delete);
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(1, serverChat(ZHANG).getInt("deleted"));
        assertEquals(WANG, name(list, 1));
    }

    /** The chat as the back end lists it for li. */
    private static JSONObject serverChat(String peer) throws Exception {
        JSONArray data = BackendRule.post(System.getProperty(ServerHost.PROPERTY) + "/chat/new_get_chats", "d",
                GlobalPreferences.getUserDevice(), "p", "device-secret", "e", LI).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (peer.equals(data.getJSONObject(i).getString("peer_id"))) {
                return data.getJSONObject(i);
            }
        }
        throw new AssertionError(peer);
    }

    private NetworkInfo connectivity() {
        return ((ConnectivityManager) chats.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static String name(RecyclerView list, int position) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(R.id.textView_chat_name)).getText().toString();
    }

    /** Long-presses the row and picks the menu entry. */
    private static void choose(View row, int entry) {
        assertTrue(row.performLongClick());
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        String text = row.getContext().getString(entry);
        menu.onItemSelected(menu, menu.getRecyclerView(), menu.getItems().indexOf(text), text, false);
    }
}
