/*
 * Drives the app's pickers and viewers under Robolectric against a stub media store and the local
 * back end. setUp registers a content provider under the MediaStore authority, and it answers
 * every query with the same three picture rows that the photo picker lists. The picker is opened
 * from a TbsPreviewActivity acting as its caller, and the captured intent is replayed into a real
 * PhotoPickActivity. The document preview downloads bytes that the back-end state serves. Results
 * that arrive on the main looper are awaited with BackendRule.idleMainUntil before each assertion.
 */
package cn.lormerel.photopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.model.ChatAttachmentMsg;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.chat.model.chatenum.ChatMessageTypeEnum;
import cn.lormerel.ares.chat.ui.activity.ImageBrowserActivity;
import cn.lormerel.ares.framework.constant.KeyConstants;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.ares.framework.util.PicUtils;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.activity.TbsPreviewActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Pickers and viewers: photo picker, document preview, image browser, camera. */
@RunWith(RobolectricTestRunner.class)
public class PickerJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Set in setUp from Robolectric's application. Used to build intents and to read the
     * activities that the application context started.
     */
    private Application app;

    /** The device's media store: two pictures in the camera folder and one in downloads. */
    public static class MediaStoreProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Reports a successful creation so that Robolectric's setupContentProvider can attach
            // the provider.
            return true;
        }

        /**
         * Ignores the URI, selection and sort order, so every query gets the same three rows. Each
         * row's six values are placed by position, and MatrixCursor.addRow throws when a row's
         * length differs from the projection's. The test expects c.gif, the first row, at grid
         * position 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{3, "/sdcard/DCIM/c.gif", "cam", "Camera", 300L, "image/gif"});
            cursor.addRow(new Object[]{2, "/sdcard/DCIM/b.jpg", "cam", "Camera", 200L, "image/jpeg"});
            cursor.addRow(new Object[]{1, "/sdcard/Download/a.png", "dl", "Download", 100L, "image/png"});
            return cursor;
        }

        /**
         * Type lookups and writes are not exercised here: they return null or 0 and store nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Binding the stub to MediaStore.AUTHORITY means the queries the app sends to MediaStore
        // URIs are answered by MediaStoreProvider.query.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * Opens the picker the way the app does. A preview activity is built with a file path extra,
     * unlike the empty preview in the document test that finishes during setup. trigerPhotoPicker
     * records the start on it, and the next started intent is driven through a full lifecycle. The
     * limit goes in as the third argument and, as the tests show, caps how many pictures can be
     * chosen.
     */
    private PhotoPickActivity picker(int limit) {
        TbsPreviewActivity host = Robolectric.buildActivity(TbsPreviewActivity.class,
                new Intent(app, TbsPreviewActivity.class).putExtra(KeyConstants.EXTRA_FILE_ABSOLUTE_PATH, "/none.txt")).setup().get();
        PhotoPick.trigerPhotoPicker(host, 9, limit);
        return Robolectric.buildActivity(PhotoPickActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    @Test
    public void photoPickerShowsAllPicturesAndKeepsToItsLimit() throws Exception {
        PhotoPickActivity picker = picker(1);
        GridView grid = picker.findViewById(R.id.img_gv);
        // The grid fills only after the media query's result reaches the main looper, so the test
        // waits for all three stub rows.
        BackendRule.idleMainUntil(() -> grid.getCount() == 3);
        assertEquals(3, grid.getCount());

        // getView with a null convertView builds a fresh cell for position 0. Clicking its
        // checkbox wrapper selects c.gif and uses up the limit of 1.
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.checkbox_wrapper_rl).performClick();
        // Trying b.jpg as a second pick shows the limit hint toast, formatted here with 1.
        grid.getAdapter().getView(1, null, grid).findViewById(R.id.checkbox_wrapper_rl).performClick();
        // one over the limit is refused
        assertEquals(String.format(picker.getString(R.string.photo_pick_limit_hint), 1), ShadowToast.getTextOfLatestToast());
        // Send finishes the picker with a result intent that carries the chosen photos under
        // PICK_PHOTO_EXTRA_PHOTOS.
        picker.findViewById(R.id.send_tv).performClick();

        // The cast holds because the extra comes back as an ArrayList of Photo. Only c.gif
        // survived the limit, and isGif is true for it.
        ArrayList<Photo> chosen = (ArrayList<Photo>) shadowOf(picker).getResultIntent().getSerializableExtra(PhotoPick.PICK_PHOTO_EXTRA_PHOTOS);
        assertEquals(1, chosen.size());
        assertEquals("/sdcard/DCIM/c.gif", chosen.get(0).getPath());
        assertTrue(chosen.get(0).isGif());
    }

    @Test
    public void documentPreviewDownloadsTheFileAndClosesWithNothingToShow() throws Exception {
        // The bytes are stored under docs/report.pdf, and the preview fetches them through the
        // lormerel.server address that BackendRule set before this test.
        backend.state().putObject("docs/report.pdf", "%PDF-1.4 report".getBytes(StandardCharsets.UTF_8));
        TbsPreviewActivity preview = Robolectric.buildActivity(TbsPreviewActivity.class, new Intent(app, TbsPreviewActivity.class)
                .putExtra(KeyConstants.EXTRA_FILE_DOWNLOAD_URL, System.getProperty("lormerel.server") + "/docs/report.pdf")
                .putExtra(KeyConstants.EXTRA_FILE_NAME, "report.pdf")).setup().get();
        TextView title = preview.findViewById(R.id.textView_toolbar_title);
        // The title shows the file name extra only after the download step has run on the main
        // looper.
        BackendRule.idleMainUntil(() -> "report.pdf".equals(title.getText().toString()));
        assertEquals("report.pdf", title.getText().toString());
        // the host's X5 SDK has no document reader here: the page says it cannot show the file
        BackendRule.idleMainUntil(() -> preview.findViewById(R.id.empty_ll).getVisibility() == android.view.View.VISIBLE);
        assertEquals(android.view.View.VISIBLE, preview.findViewById(R.id.empty_ll).getVisibility());

        // neither a path nor an address: nothing to preview
        TbsPreviewActivity empty = Robolectric.buildActivity(TbsPreviewActivity.class, new Intent(app, TbsPreviewActivity.class)).setup().get();
        // isFinishing is already true right after setup, so the finish happens within the
        // create-to-resume steps.
        assertTrue(empty.isFinishing());
    }

    @Test
    public void imageBrowserPagesThroughTheChatPicturesOnly() throws Exception {
        List<ChatMessage> messages = new ArrayList<>();
        // i1 and i2 become image messages and t1 a text message. All three carry an attachment
        // with a local path, so only the message type tells them apart.
        for (String id : Arrays.asList("i1", "t1", "i2")) {
            ChatMessage message = new ChatMessage();
            ChatAttachmentMsg attachment = new ChatAttachmentMsg();
            attachment.setAttachmentId(id);
            attachment.setAttachmentLocalPath("/sdcard/" + id + ".jpg");
            message.setAttachment(attachment);
            // a text message's attachment is no picture
            message.setMessageType(id.startsWith("i") ? ChatMessageTypeEnum.IMAGE : ChatMessageTypeEnum.TEXT);
            messages.add(message);
        }
        // Asks to show i2's attachment. The browser is started from the application context, so
        // its intent is read from the application's shadow.
        ChatHelper.displayImages(app, "uuid", messages, messages.get(2).getAttachment());

        Intent browse = shadowOf(app).getNextStartedActivity();
        ImageBrowserActivity browser = Robolectric.buildActivity(ImageBrowserActivity.class, browse).setup().get();
        // After t1 is dropped, i1 and i2 remain and i2 is the second of them, which gives 2/2.
        assertEquals("2/2", ((TextView) browser.findViewById(R.id.tv_image_index)).getText().toString());
    }

    @Test
    public void cameraWritesToAFileTheAppRemembers() throws Exception {
        PhotoPickActivity picker = picker(6);
        // The picker's first fragment is the caller that PicUtils.actionTakePhoto starts the
        // camera through, so the started intent lands on the picker's shadow.
        Fragment fragment = picker.getSupportFragmentManager().getFragments().get(0);
        PicUtils.actionTakePhoto(fragment, "cam@example.com", 5);

        Intent camera = shadowOf(picker).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The path the app keeps for the capture must be the file the camera was told to write:
        // the EXTRA_OUTPUT URI's last segment equals that file's name.
        String target = PicUtils.getCameraTargetFilePath(app);
        assertTrue(target.endsWith(".jpg"));
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(new File(target).getName(), output.getLastPathSegment());
    }
}
