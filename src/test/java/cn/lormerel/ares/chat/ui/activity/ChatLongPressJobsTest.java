/*
 * Robolectric test of the long-press menu in li's chat with wang, after wang's one message arrived
 * through MqttChatJobs. It sends two texts from the input bar, waiting for each to arrive before
 * the next, so the rows are wang's message, "thanks" and "wrong chat" in that order. It then
 * copies, quotes, recalls and deletes by row index through MqttChatJobs.choose, checking the
 * clipboard, the quote id of the arrived message, the recall in wang's store and the rows and
 * store on li's side.
 */
package cn.lormerel.ares.chat.ui.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.ui.adapter.ChattingViewAdapter;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.stub.server.BackendRule;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static cn.lormerel.ares.chat.ui.activity.ChatJobs.until;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.LI;
import static cn.lormerel.ares.chat.ui.activity.MqttChatJobs.WANG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Long-press actions on the messages of a chat, and the preview of a quoted message. */
@RunWith(RobolectricTestRunner.class)
public class ChatLongPressJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private MqttChatJobs chats;

    @Before
    public void wangWrote() throws Exception {
        chats = new MqttChatJobs(backend);
        chats.send(WANG, LI, "the report is ready");
    }

    @After
    public void offline() throws Exception {
        chats.stop();
    }

    @Test
    public void copyQuoteRecallAndDeleteFromTheMessageMenu() throws Exception {
        ChattingActivity chatting = chats.open(WANG);
        ChattingView view = chatting.findViewById(R.id.message_list);
        ChattingViewAdapter rows = view.getMessageAdapter();
        until(() -> rows.getCount() == 1);
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        for (String text : new String[] {"thanks", "wrong chat"}) {
            int arrived = chats.arrived.size();
            bar.getEtChat().setText(text);
            bar.findViewById(R.id.btn_send).performClick();
            // Waiting for each arrival keeps the send order, so "thanks" is row 1 and "wrong chat"
            // row 2.
            chats.arrivedAfter(arrived);
        }
        until(() -> rows.getCount() == 3);

        MqttChatJobs.choose(view, 1, R.string.dialog_label_copy);
        ClipboardManager clipboard = (ClipboardManager) chatting.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("thanks", clipboard.getText().toString());

        // A quote goes with the next text and opens in its preview.
        ChatMessage report = rows.getItem(0);
        MqttChatJobs.choose(view, 0, R.string.dialog_label_quote);
        bar.getEtChat().setText("which one?");
        int before = chats.arrived.size();
        bar.findViewById(R.id.btn_send).performClick();
        // The arrived message carries the message id of the quoted row.
        assertEquals(report.getMsgId(), chats.arrivedAfter(before).getQuote());
        until(() -> rows.getCount() == 4);
        // Row 3 is the message that quoted, and its quote text opens QuotePreviewActivity.
        MqttChatJobs.row(view, 3).findViewById(R.id.quote_tv).performClick();
        assertEquals(QuotePreviewActivity.class.getName(), shadowOf(chatting).getNextStartedActivity().getComponent().getClassName());

        // Without a network nothing is recalled; with one, the other side sees the recall.
        ChatMessage wrong = rows.getItem(2);
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        MqttChatJobs.choose(view, 2, R.string.dialog_label_get_back);
        // Without a network the recall is refused with a dialog, which is dismissed before
        // retrying.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(connectivity()).setConnectionStatus(NetworkInfo.State.CONNECTED);
        MqttChatJobs.choose(view, 2, R.string.dialog_label_get_back);
        // The recall reached wang's side when wang's copy of the message has type REPEAL.
        until(() -> chats.store(WANG).getChatMessageByMsgId(wrong.getMsgId()).getMessageType() == ChatMessageTypeEnum.REPEAL);
        // Your own row says so at once, with Re-edit.
        View recalled = MqttChatJobs.row(view, 2);
        assertEquals(chatting.getString(R.string.repeal_msg, chatting.getString(R.string.you)),
                ((TextView) recalled.findViewById(R.id.textView_group_notification)).getText().toString());
        assertEquals(View.VISIBLE, recalled.findViewById(R.id.re_edit_tv).getVisibility());

        // The id is saved before the delete, since the rows shift once it is gone.
        String thanks = rows.getItem(1).getMsgId();
        MqttChatJobs.choose(view, 1, R.string.dialog_label_delete);
        // The row count drops to 3 and li's store no longer lists the message among the latest 20
        // of the chat with wang.
        until(() -> rows.getCount() == 3 && chats.store(LI).listLocalChatMessage(WANG, 20, Long.MAX_VALUE).stream()
                .noneMatch(message -> message.getMsgId().equals(thanks)));
    }

    /**
     * The active NetworkInfo whose state decides whether the recall goes through.
     */
    private NetworkInfo connectivity() {
        return ((ConnectivityManager) chats.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
