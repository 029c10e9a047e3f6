/*
 * Checks that the conversation list fragment shows a conversation that was saved straight into the
 * local chat store. The test resets the process-wide statics it depends on and signs in a default
 * account. It saves one conversation for that account, then attaches the fragment to a plain
 * activity. It then pumps the main looper until the adapter holds two items, which it takes to be
 * the search header and the conversation. Finally it lays the list out by hand and reads the name
 * and preview from the conversation row.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatAccountManager;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.core.mqtt.MqttManager;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.db.preferences.FreshProcess;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The conversation list shows, under its search header, a conversation kept in the local chat store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationListFragmentTest {

    /**
     * Runs after each test and names the chat controller and MQTT manager statics again, so
     * instances created during this test do not reach later tests.
     */
    @After
    public void forget() throws Exception {
        FreshProcess.forget(ChatController.class, "sInstance", MqttManager.class, "instance");
    }

    @Test
    public void showsConversationFromLocalStore() throws Exception {
        // Before the test, the preferences, both account managers, the chat controller and the
        // MQTT manager are named, so every singleton the fragment uses is built from this test's
        // application.
        FreshProcess.forget(GlobalPreferences.class, "sGlobalPreferences", AccountManager.class, "instance",
                ChatAccountManager.class, "instance", ChatController.class, "sInstance", MqttManager.class, "instance");
        Application app = RuntimeEnvironment.getApplication();
        // Global preferences are initialised before any account is created or added.
        GlobalPreferences.init(app);
        Account account = new Account(app, "li@example.com");
        account.setAccountAuthStatus(1);
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);

        // The peer address becomes the conversation name, and the preview text is set explicitly
        // so the row can be checked against it.
        Conversation conversation = ChatHelper.creataConversationBean("wang@example.org");
        conversation.setLastMsgContent("see you at ten");
        conversation.setLastMsgSendTime(System.currentTimeMillis());
        // The conversation is saved in the chat store of this same account, the one made default
        // above.
        ChatLocalStore.getInstance(new ChatAccount(app, account), app).saveOrUpdateChatConversation(conversation);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConversationListFragment fragment = new ConversationListFragment();
        // commitNow attaches the fragment at once, so getView is usable on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recycleview);
        // The store is read on the controller's executor; the result is posted to the main thread.
        long end = System.currentTimeMillis() + 15000;
        // Two items are the header plus one conversation. Each round idles the main looper so
        // posted results are delivered, and then sleeps 20 ms. The test fails after 15 s.
        while (list.getAdapter().getItemCount() != 2) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // The list is measured and laid out at 480 by 800 by hand, so the layout manager creates
        // child views for the rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 1 is the row after the header at 0, the saved conversation.
        View row = list.getLayoutManager().findViewByPosition(1);
        assertEquals("wang@example.org", ((TextView) row.findViewById(R.id.textView_chat_name)).getText().toString());
        assertEquals("see you at ten", ((TextView) row.findViewById(R.id.textView_chat_preview)).getText().toString());
    }
}
