/*
 * Runs chat jobs end to end between two accounts of one device, li and wang, with uploads going to
 * the back end's object storage and messages going through the broker. Setup brings both accounts
 * online, grants the device and account permissions the screens check, and registers a controller
 * callback that collects each message arriving for wang into the shared arrived list. Each test
 * opens a ChattingActivity with openAs, drives its views with clicks, touches or activity results,
 * then checks what arrived, what the back end holds and which activity was started. Waiting
 * alternates advancing the paused main looper with real sleeps, so work done on other threads can
 * report back.
 */
package cn.lormerel.ares.chat.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.chat.callback.ChatControllerCallBack;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.db.ChatLocalStore;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.model.chatenum.ChatTypeEnum;
import cn.lormerel.ares.chat.ui.fragment.ChattingListFragment;
import cn.lormerel.ares.chat.ui.view.ChatVoiceRecorderView;
import cn.lormerel.ares.chat.ui.view.ChattingView;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowImage;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoice;
import cn.lormerel.ares.chat.ui.view.chatrow.ChatRowVoicePlayClickListener;
import cn.lormerel.ares.framework.http.ServerHost;
import cn.lormerel.ares.framework.view.webview.WebViewContainerView;
import cn.lormerel.chat.keyboard.view.ChatInputMenuBar;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.DispalyFragmentActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Chat media jobs between two accounts of this device, li and wang, on the back-end
 * replacement (with its object storage) and the broker.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaJobsTest {

    /**
     * JUnit builds a new test object for each test, so each test gets its own rule instance; its
     * state() is read to check stored objects and the messages sent to an address.
     */
    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Opens accounts and chat screens against the back end; it is stopped after each test.
     */
    private MqttChatJobs chats;
    private Application app;
    /**
     * li's underlying account, whose permission flags are set in setup and, for the log test,
     * again in that test.
     */
    private Account sender;
    private ChatAccount li;
    private ChatAccount wang;
    /**
     * Copy-on-write, so a test can stream and iterate over it while the callback goes on adding
     * messages.
     */
    private final List<ChatMessage> arrived = new CopyOnWriteArrayList<>();

    @Before
    public void twoAccountsOnline() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As the user allows them when the app asks.
        // A row that shows its sending progress asks for frames without end: frames come only when a test lets time pass.
        ShadowChoreographer.setPaused(true);
        // Reports external storage as mounted, which file picking and the log test use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Grants these permissions to the application up front.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chats = new MqttChatJobs(backend);
        li = chats.account(MqttChatJobs.LI);
        wang = chats.account(MqttChatJobs.WANG);
        sender = li.getBaseAccount();
        // Turns on the account-level flags for sending pictures and files, both of which the tests
        // below send.
        for (String permission : new String[] {"permission_image", "permission_file"}) {
            sender.setPermission(permission, 1);
        }
        // Collects arrivals for wang only, so any message li gets back does not count towards the
        // sizes the tests wait for.
        ChatController.getInstance(app).addCallback(new ChatControllerCallBack() {
            @Override
            public void chatMessageArrived(ChatAccount account, ChatMessage chatMessage) {
                if (account.getEmail().equals(wang.getEmail())) {
                    arrived.add(chatMessage);
                }
            }
        });
    }

    /**
     * Takes both accounts off the broker so no connection outlives the test.
     */
    @After
    public void offline() throws Exception {
        chats.stop();
    }

    /**
     * Picks three photos through the "+" menu entry with id "2"; two exist and are sent as images,
     * while the missing one only raises an error toast.
     */
    @Test
    public void picturesFromTheAlbumAreCompressedUploadedAndSent() throws Exception {
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, "wang@example.com");
        tapExtendMenu(chatting, "2");
        Intent pick = shadowOf(chatting).getNextStartedActivity();
        assertEquals("cn.lormerel.photopicker.PhotoPickActivity", pick.getComponent().getClassName());

        // Two small blank PNGs are written to the cache folder; only the second is marked
        // full-size.
        Photo small = new Photo(picture("a.png", 40, 30).getPath(), 1L, "image/png");
        Photo full = new Photo(picture("b.png", 50, 20).getPath(), 2L, "image/png");
        full.setFullImage(true);
        // a picture deleted since it was listed: not sent
        Photo gone = new Photo(new File(app.getCacheDir(), "gone.png").getPath(), 3L, "image/png");
        // The missing picture sits between the two real ones, so sending has to go on past the
        // failure.
        ArrayList<Photo> photos = new ArrayList<>(List.of(small, gone, full));
        // Hands the selection back as if the photo picker had finished, under the extra name the
        // chat screen reads.
        shadowOf(chatting).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("SELECTED_PHOTOS", photos));
        // Two arrivals for the two real pictures; the toast may come after them, so it is waited
        // for on its own.
        waitFor(() -> arrived.size() >= 2);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(app.getString(R.string.image_error), ShadowToast.getTextOfLatestToast());
        // Two distinct message ids, so each picture was sent once and nothing was sent twice.
        assertEquals(2, arrived.stream().map(ChatMessage::getMsgId).distinct().count());
        for (ChatMessage message : arrived) {
            assertEquals(ChatMessageTypeEnum.IMAGE, message.getMessageType());
            // Each attachment's object key must resolve to an object stored under the
            // "mailchatoss/" prefix.
            assertNotNull(backend.state().object("mailchatoss/" + message.getAttachment().getAttachmentOSSObjectKey()));
        }
        // the full-size picture goes as it is, the other one as a new JPEG
        assertTrue(arrived.stream().anyMatch(m -> m.getAttachment().getAttachmentLength() == new File(full.getPath()).length()));
    }

    /**
     * Covers a press too short to send, then a held press that uploads and sends a voice message,
     * then playback on wang's side through the speaker and, after the long-press menu choice, the
     * earpiece.
     */
    @Test
    public void aVoiceHeldAndReleasedIsUploadedSentAndPlayedAtTheOtherEnd() throws Exception {
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, "wang@example.com");
        ChatVoiceRecorderView recorder = chatting.findViewById(R.id.voice_recorder);
        // Switches the input bar from text to voice so the hold-to-talk button is shown.
        chatting.findViewById(cn.lormerel.chat.keyboard.R.id.btn_voice_or_text).performClick();
        View button = chatting.findViewById(cn.lormerel.chat.keyboard.R.id.btn_view_voice_record);
        assertEquals(View.VISIBLE, button.getVisibility());

        // too short: released at once, nothing is sent
        press(button, MotionEvent.ACTION_DOWN);
        press(button, MotionEvent.ACTION_UP);
        // the hint is shown once a frame has let the recorder's messages through
        waitFor(() -> recorder.findViewById(R.id.layout_view_tooshort).getVisibility() == View.VISIBLE);

        // The recorder chooses its output path on press, so the content can only be written after
        // ACTION_DOWN.
        press(button, MotionEvent.ACTION_DOWN);
        // the microphone's recording, as the recorder writes it
        Files.write(new File(recorder.getVoiceFilePath()).toPath(), "#!AMR\nvoice".getBytes());
        // The press is held about 1100 ms of wall time; waitFor also moves the looper clock 20 ms
        // per round, so the recorder measures at least one second.
        long held = System.currentTimeMillis() + 1100;
        waitFor(() -> System.currentTimeMillis() > held);
        // Releasing after more than a second stops the recording, uploads it and sends it.
        press(button, MotionEvent.ACTION_UP);
        waitFor(() -> !arrived.isEmpty());

        assertEquals(1, arrived.size());
        ChatMessage voice = arrived.get(0);
        assertEquals(ChatMessageTypeEnum.SOUND, voice.getMessageType());
        // The 1100 ms hold gives a duration of at least one second.
        assertTrue(voice.getAttachment().getMediaSecond() >= 1);

        // wang opens the chat: the voice came inline with the message and plays at a tap
        ChatLocalStore wangStore = ChatLocalStore.getInstance(wang, app);
        // The voice is fetched into wang's local store on arrival, so the test waits for the file
        // rather than tapping to download.
        String attachmentId = voice.getAttachment().getAttachmentId();
        waitFor(() -> downloaded(wangStore, attachmentId));
        String played = attachment(wangStore, attachmentId).getAttachmentLocalPath();
        assertEquals("#!AMR\nvoice", new String(Files.readAllBytes(new File(played).toPath())));
        // Registers the downloaded file as media lasting 1000 ms with no preparation delay, so
        // playback starts at once and finishes after one second of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // wang becomes the default account before wang's chat is opened.
        AccountManager.getInstance(app).setDefaultAccount(AccountManager.getInstance(app).getAccountByEmail("wang@example.com"));
        ChattingActivity wangsChat = chats.openAs(MqttChatJobs.WANG, "li@example.com");
        ListView list = ((ChattingView) wangsChat.findViewById(R.id.message_list)).getListView();
        // Rows are rebuilt on each poll, so the bubble is looked up again before the click.
        waitFor(() -> bubbleOf(list, ChatRowVoice.class) != null);
        bubbleOf(list, ChatRowVoice.class).performClick();

        // Playback state is static on the click listener, so it can be checked without holding the
        // listener.
        assertTrue(ChatRowVoicePlayClickListener.isPlaying);
        assertEquals(voice.getMsgId(), ChatRowVoicePlayClickListener.playMsgId);
        // Playing the voice marks its attachment as read in wang's store.
        waitFor(() -> attachment(wangStore, attachmentId).getMediaReaded());
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With no choice made yet, the voice plays through the speakerphone.
        assertTrue(audio.isSpeakerphoneOn());

        // The voice's long-press menu switches it to the earpiece, for this and later plays
        ChattingView chat = wangsChat.findViewById(R.id.message_list);
        // Finds the adapter position of the first voice message, which the long-press menu needs.
        int row = 0;
        while (chat.getMessageAdapter().getItem(row).getMessageType() != ChatMessageTypeEnum.SOUND) {
            row++;
        }
        // Chooses the earpiece entry in that row's long-press menu; the choice is stored on wang's
        // account.
        MqttChatJobs.choose(chat, row, R.string.dialog_label_earphone);
        assertFalse(AccountManager.getInstance(app).getAccountByEmail("wang@example.com").isSoundPlayWithSpeakerphoneOn());
        // the one-second clip ends, then plays again
        waitFor(() -> !ChatRowVoicePlayClickListener.isPlaying);
        bubbleOf(list, ChatRowVoice.class).performClick();
        assertTrue(ChatRowVoicePlayClickListener.isPlaying);
        // Playing through the earpiece puts audio in call mode with the speakerphone off.
        assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
    }

    /** A microphone that cannot be prepared (its folder cannot be written) is told as a failed recording, not as a recording. */
    @Test
    @Config(shadows = UnpreparableRecorder.class)
    public void aVoiceTheRecorderCannotPrepareIsToldAsFailed() throws Exception {
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, "wang@example.com");
        ChatVoiceRecorderView recorder = chatting.findViewById(R.id.voice_recorder);
        chatting.findViewById(cn.lormerel.chat.keyboard.R.id.btn_voice_or_text).performClick();
        View button = chatting.findViewById(cn.lormerel.chat.keyboard.R.id.btn_view_voice_record);
        press(button, MotionEvent.ACTION_DOWN);
        assertEquals(app.getString(R.string.recoding_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(recorder.isRecording());
        assertEquals(View.INVISIBLE, recorder.getVisibility());
    }

    /**
     * Shadows MediaRecorder for one test only, through that test's Config annotation.
     */
    @Implements(MediaRecorder.class)
    public static class UnpreparableRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void prepare() {
            // Throws a checked IOException from a method that declares none, using raise.
            ChatMediaJobsTest.<RuntimeException>raise(new IOException("the voice folder cannot be written"));
        }
    }

    /**
     * Because T is erased, the cast does nothing at run time and any Throwable is rethrown as it
     * is, while the compiler, with T set to RuntimeException, asks for no throws clause.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void raise(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Checks that the dictation panel starts listening when it opens, takes its language from the
     * popup and can be stopped and restarted.
     */
    @Test
    public void theDictationPanelListensInTheChosenLanguageAndStops() throws Exception {
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, "wang@example.com");
        ChatInputMenuBar bar = chatting.findViewById(R.id.keyboardView);
        bar.findViewById(R.id.btn_voice2word).performClick();
        // Tapping the voice-to-word button opens that function panel in the input bar.
        assertEquals(ChatInputMenuBar.FUNC_TYPE_VOICE2WORD, bar.getCurrentFuncKey());
        View panel = bar.getFuncView(ChatInputMenuBar.FUNC_TYPE_VOICE2WORD);
        View stop = panel.findViewById(R.id.stop_record_btn);
        // listening is asked for at once (the speech stand-in never starts, so no text comes)
        assertEquals(View.VISIBLE, stop.getVisibility());

        // Opening the language popup stops listening, so the stop button hides.
        panel.findViewById(R.id.language_btn).performClick();
        assertEquals(View.GONE, stop.getVisibility());
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.cantonese_btn).performClick();
        assertEquals(app.getString(R.string.cantonese), ((TextView) panel.findViewById(R.id.language_btn)).getText().toString());
        // Reads the recognizer's parameter map through private fields: the fragment's
        // voice-to-word manager, then its recognizer, then mParams.
        Map<?, ?> params = (Map<?, ?>) field(field(field(fragment(chatting), "mVoice2WordManager"), "mRecognizer"), "mParams");
        assertEquals("zh_cn", params.get("language"));
        assertEquals("cantonese", params.get("accent"));

        // Starting again brings the stop button back, and stopping swaps the two buttons once
        // more.
        panel.findViewById(R.id.start_record_btn).performClick();
        assertEquals(View.VISIBLE, stop.getVisibility());
        stop.performClick();
        assertEquals(View.GONE, stop.getVisibility());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.start_record_btn).getVisibility());
    }

    /**
     * Reads a private field declared on the owner's runtime class itself; getDeclaredField does
     * not search superclasses, so a field declared higher up throws NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sends a picture and a text file from li through the controller without any screen, then
     * checks two taps in wang's chat.
     */
    @Test
    public void anArrivedPictureOpensInTheBrowserAndTheAvatarOpensTheContact() throws Exception {
        ChatController controller = ChatController.getInstance(app);
        File report = new File(app.getCacheDir(), "report.txt");
        Files.write(report.toPath(), "quarterly report".getBytes());
        // The file type is chosen by identity with report; the other file goes as an image.
        for (File file : new File[] {picture("c.png", 30, 30), report}) {
            ChatMessageTypeEnum type = file == report ? ChatMessageTypeEnum.FILE : ChatMessageTypeEnum.IMAGE;
            controller.saveMessageToDbAndSend(li, ChatHelper.createAttachmentSendMessage("wang@example.com", li.getEmail(),
                    ChatHelper.createAttachment(file, file.getPath(), type)));
        }
        waitFor(() -> arrived.size() >= 2);
        ChatMessage image = arrived.stream().filter(m -> m.getMessageType() == ChatMessageTypeEnum.IMAGE).findFirst().get();
        ChatLocalStore wangStore = ChatLocalStore.getInstance(wang, app);
        // the picture comes down on arrival
        waitFor(() -> downloaded(wangStore, image.getAttachment().getAttachmentId()));

        AccountManager.getInstance(app).setDefaultAccount(AccountManager.getInstance(app).getAccountByEmail("wang@example.com"));
        // Opening wang's chat after the download means the picture row is built from a local file.
        ChattingActivity wangsChat = chats.openAs(MqttChatJobs.WANG, "li@example.com");
        ListView list = ((ChattingView) wangsChat.findViewById(R.id.message_list)).getListView();
        waitFor(() -> bubbleOf(list, ChatRowImage.class) != null);

        // Tapping the picture's bubble starts the image browser from the chat activity.
        bubbleOf(list, ChatRowImage.class).performClick();
        assertEquals(ImageBrowserActivity.class.getName(), shadowOf(wangsChat).getNextStartedActivity().getComponent().getClassName());


        // the sender's avatar opens the contact
        rowOf(list, ChatRowImage.class).findViewById(R.id.chatting_item_head).performClick();
        // The contact screen's start is read from the application, and any extra whose value
        // equals li's address passes, whatever its key.
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals("li@example.com", contact.getExtras().keySet().stream().map(k -> String.valueOf(contact.getExtras().get(k)))
                .filter("li@example.com"::equals).findFirst().orElse(null));
    }

    /**
     * Sends two text files to wang and checks that a tap downloads one, the next tap opens it, and
     * a reopened chat still finds the download.
     */
    @Test
    public void anArrivedFileIsDownloadedAtATapAndOpensAtTheNext() throws Exception {
        // Each file holds its own name as content, so the opened file can be matched to its row.
        for (String name : new String[] {"minutes.txt", "budget.txt"}) {
            File file = new File(app.getCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            ChatController.getInstance(app).saveMessageToDbAndSend(li, ChatHelper.createAttachmentSendMessage("wang@example.com",
                    li.getEmail(), ChatHelper.createAttachment(file, file.getPath(), ChatMessageTypeEnum.FILE)));
        }
        waitFor(() -> arrived.size() >= 2);
        AccountManager.getInstance(app).setDefaultAccount(AccountManager.getInstance(app).getAccountByEmail("wang@example.com"));
        ListView list = ((ChattingView) chats.openAs(MqttChatJobs.WANG, "li@example.com")
                .findViewById(R.id.message_list)).getListView();
        waitFor(() -> fileRow(list, "minutes.txt") != null);
        View row = fileRow(list, "minutes.txt");
        TextView status = row.findViewById(R.id.textView_chatting_file_status);
        // Before any tap, the row shows the file as not downloaded.
        assertEquals(app.getString(R.string.chatting_file_no_download), status.getText().toString());

        // the first tap downloads the file (the row follows the download), the next one opens it
        row.findViewById(R.id.relativelayout_bubble).performClick();
        waitFor(() -> app.getString(R.string.chatting_file_download_or_upload_success).equals(status.getText().toString()));
        // Once downloaded, the same bubble opens a preview instead of downloading again.
        row.findViewById(R.id.relativelayout_bubble).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals("cn.lormerel.ui.activity.TbsPreviewActivity", preview.getComponent().getClassName());
        // The preview gets the absolute path of the downloaded copy, whose bytes must equal the
        // sent content.
        assertEquals("minutes.txt", new String(Files.readAllBytes(new File(preview.getStringExtra("extra_file_absolute_path")).toPath())));

        // the chat opened again finds the download
        ListView again = ((ChattingView) chats.openAs(MqttChatJobs.WANG, "li@example.com")
                .findViewById(R.id.message_list)).getListView();
        waitFor(() -> fileRow(again, "minutes.txt") != null);
        fileRow(again, "minutes.txt").findViewById(R.id.relativelayout_bubble).performClick();
        assertEquals("minutes.txt", shadowOf(app).getNextStartedActivity().getStringExtra("extra_file_name"));
    }

    @Test
    public void aLinkInAnArrivedTextOpensTheWebPage() throws Exception {
        // The link points at the back end's host, read from the ServerHost system property, so the
        // page address is reachable in the test.
        String link = System.getProperty(ServerHost.PROPERTY) + "/agenda";
        for (String text : new String[] {"hello", "the agenda: " + link}) {
            ChatMessage message = ChatHelper.createTextSendMessage("wang@example.com", li.getEmail(), text, null);
            message.setChatType(ChatTypeEnum.CHAT_SINGLE);
            ChatController.getInstance(app).saveMessageToDbAndSend(li, message);
        }
        waitFor(() -> arrived.size() >= 2);
        AccountManager.getInstance(app).setDefaultAccount(AccountManager.getInstance(app).getAccountByEmail("wang@example.com"));
        ListView list = ((ChattingView) chats.openAs(MqttChatJobs.WANG, "li@example.com")
                .findViewById(R.id.message_list)).getListView();
        // Both texts must be in the adapter before rows are searched for links.
        waitFor(() -> list.getAdapter().getCount() >= 2);
        ClickableSpan[] links = new ClickableSpan[0];
        TextView text = null;
        // Stops at the first row whose text holds a clickable span; the plain "hello" row has
        // none.
        for (int i = 0; i < list.getAdapter().getCount() && links.length == 0; i++) {
            text = list.getAdapter().getView(i, null, list).findViewById(R.id.txt_view_chatting_content);
            // Rows without a text content view keep the previous, empty span array.
            links = text == null ? links : ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        }
        assertEquals(1, links.length);

        // as the text view's movement method does when the link is tapped
        links[0].onClick(text);
        // Builds the page activity from the intent the span started, so its web view loads the
        // address.
        DispalyFragmentActivity page = Robolectric.buildActivity(DispalyFragmentActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebViewContainerView web = page.findViewById(cn.lormerel.R.id.webView);
        assertEquals(link, shadowOf(web.getMyWebView()).getLastLoadedUrl());
    }

    /**
     * Sends the app's logs to a help desk address through the "+" menu entry with id "4".
     */
    @Test
    public void logsGoToTheHelpDeskAsFiles() throws Exception {
        // This test also needs the external-permission flag, which setup does not set.
        sender.setPermission("permission_external", 1);
        // the log Mars wrote today
        File xlog = cn.lormerel.ares.framework.log.XlogApi.generateXlog(app);
        // Creates the log's folder and writes non-empty content at the path the log API gives for
        // today.
        xlog.getParentFile().mkdirs();
        Files.write(xlog.toPath(), "xlog".getBytes());
        String helpDesk = "helpdesk@support.example";
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, helpDesk);
        tapExtendMenu(chatting, "4");
        // Waits until a message to the help desk mentions the log file's name.
        waitFor(() -> backend.state().messagesTo(helpDesk).stream().anyMatch(e -> e.toString().contains(xlog.getName())));

        // the logcat dump is empty here (the host has no logcat) and the object storage takes no empty file
        assertEquals(1, backend.state().messagesTo(helpDesk).stream().filter(e -> e.toString().contains("\"url\"")).count());
    }

    /**
     * Picks three files from device storage; the empty one is refused with a toast and the other
     * two are uploaded and sent.
     */
    @Test
    public void filesPickedFromTheDeviceAreUploadedAndSent() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Files.write(new File(storage, "notes.txt").toPath(), "meeting notes".getBytes());
        Files.write(new File(storage, "plan.txt").toPath(), "project plan".getBytes());
        // A zero-length file, which the picker refuses.
        Files.write(new File(storage, "empty.txt").toPath(), new byte[0]);
        ChattingActivity chatting = chats.openAs(MqttChatJobs.LI, "wang@example.com");
        tapExtendMenu(chatting, "3");
        Intent pick = shadowOf(chatting).getNextStartedActivity();
        // "/sdcard" is the device's name of its storage, which is another folder here
        Bundle args = pick.getBundleExtra(DispalyFragmentWithBackBtnActivity.BUNDLE_KEY_ARGS);
        ((cn.lormerel.filepicker.model.FilePickerParam) args.getSerializable("filePickerParam")).root = storage;
        // The picker activity is built from the very intent the chat started, so its result can be
        // handed back for that request.
        DispalyFragmentWithBackBtnActivity picker = Robolectric.buildActivity(DispalyFragmentWithBackBtnActivity.class, pick).setup().get();
        ListView files = picker.findViewById(R.id.listview_file);
        // Lets the picker list the storage folder before its rows are searched.
        runMain();
        // Clicks the files by name in this order, so the empty file's toast is the latest one when
        // checked.
        for (String name : new String[] {"empty.txt", "notes.txt", "plan.txt"}) {
            for (int i = 0; i < files.getAdapter().getCount(); i++) {
                if (name.equals(((FileListItem) files.getAdapter().getItem(i)).getFilename())) {
                    files.performItemClick(null, i, i);
                }
            }
        }
        // an empty file is refused
        assertEquals(app.getString(R.string.message_compose_attachment_size_zero), ShadowToast.getTextOfLatestToast());
        // Confirming sets the picker's result, which is then delivered to the chat as the answer
        // to pick.
        picker.findViewById(R.id.textView_sure).performClick();
        // The result intent carries the two accepted files, from which two messages are sent.
        shadowOf(chatting).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        waitFor(() -> arrived.size() >= 2);

        assertEquals(2, arrived.stream().map(ChatMessage::getMsgId).distinct().count());
        for (ChatMessage message : arrived) {
            assertEquals(ChatMessageTypeEnum.FILE, message.getMessageType());
            assertNotNull(backend.state().object("mailchatoss/" + message.getAttachment().getAttachmentOSSObjectKey()));
        }
    }

    /** The row of the file with that name, as the list shows it when scrolled to. */
    private static View fileRow(ListView list, String name) {
        // Drains the main looper first so the adapter reflects any pending changes.
        runMain();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, not one recycled by the
            // list.
            View view = list.getAdapter().getView(i, null, list);
            TextView fileName = view.findViewById(R.id.textView_chatting_file_name);
            if (fileName != null && name.equals(fileName.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /**
     * Counts as downloaded only when the stored attachment has a local path and that path is an
     * existing regular file.
     */
    private static boolean downloaded(ChatLocalStore store, String attachmentId) {
        ChatAttachmentMsg attachment = attachment(store, attachmentId);
        return attachment != null && attachment.getAttachmentLocalPath() != null
                && new File(attachment.getAttachmentLocalPath()).isFile();
    }

    /**
     * Wraps the store's failure in an AssertionError so the lookup can be used inside
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static ChatAttachmentMsg attachment(ChatLocalStore store, String attachmentId) {
        try {
            return store.getChatAttachmentById(attachmentId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The bubble of the first row of that kind in the chat list, as the list shows it when scrolled to. */
    private static View bubbleOf(ListView list, Class<?> row) {
        View view = rowOf(list, row);
        return view == null ? null : view.findViewById(R.id.relativelayout_bubble);
    }

    /**
     * Returns the first row whose view is an instance of the given row class, or null if none is.
     */
    private static View rowOf(ListView list, Class<?> row) {
        // Advances the looper 20 ms first so pending list updates land before rows are built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View view = list.getAdapter().getView(i, null, list);
            if (row.isInstance(view)) {
                return view;
            }
        }
        return null;
    }

    private static void press(View button, int action) {
        // Down time and event time are both now, at point (5, 5) with no meta state; the looper is
        // drained after so the button's handlers run.
        button.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 5, 5, 0));
        runMain();
    }

    /**
     * A blank RGB PNG of the given size in the cache folder.
     */
    private File picture(String name, int width, int height) throws Exception {
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * The chat screen's first fragment is taken as its chatting list.
     */
    private static ChattingListFragment fragment(ChattingActivity chatting) {
        return (ChattingListFragment) chatting.getSupportFragmentManager().getFragments().get(0);
    }

    /** Taps the entry of the "+" menu with that id. */
    private static void tapExtendMenu(ChattingActivity chatting, String id) {
        // Entries of the "+" grid are matched by the string id of their expand bean, not by
        // position.
        GridView menu = chatting.findViewById(R.id.gv_apps);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (id.equals(((cn.lormerel.ares.chat.model.ChatViewExpandBean) menu.getAdapter().getItem(i)).getId())) {
                menu.performItemClick(null, i, i);
                runMain();
                return;
            }
        }
        // Fails the test when no entry has that id.
        throw new AssertionError("no menu entry " + id);
    }

    /**
     * Runs only what is already due on the main looper, without moving its clock.
     */
    static void runMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where Paho and the controller report, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 15 seconds of wall time with a "timed out" failure.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // the looper's clock follows the time that passes
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The real sleep gives background threads time to finish before the next check.
            Thread.sleep(20);
        }
    }
}
