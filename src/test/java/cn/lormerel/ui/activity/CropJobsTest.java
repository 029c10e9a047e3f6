/*
 * Walks through changing the avatar on the account settings page. The album entry of the avatar
 * menu starts the photo picker, and the picked file is looked up in the media store. It is then
 * sent to the device's crop activity as a 240 by 240 square, and the cropped file is uploaded
 * until a save toast shows and the account's avatar path begins with avatar/. Setup registers a
 * fake media store and a gallery crop activity on the shadow package manager, then makes one
 * server-backed account the default.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.photopicker.PhotoPick;
import cn.lormerel.photopicker.PhotoPickActivity;
import cn.lormerel.photopicker.PickerJobsTest;
import cn.lormerel.photopicker.entity.Photo;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.fragment.AccountSettingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** Crop: a picture picked for the account's avatar goes through the system's crop and is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class CropJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    private Account li;

    /** The device's media store, which lists the picture the photo picker offered (as row 7). */
    public static class MediaStoreProvider extends PickerJobsTest.MediaStoreProvider {
        /**
         * Answers every query with one row holding 7, whatever the selection, so the picked file
         * always maps to media id 7 and the crop intent's data ends in /7.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7});
            return cursor;
        }
    }

    @Before
    public void oneAccountAndAGallery() throws Exception {
        // Registered under the media store's authority so the app's content lookups reach the
        // provider above.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // the device's gallery, which crops pictures
        ComponentName gallery = new ComponentName("com.android.gallery3d", "com.android.gallery3d.filtershow.crop.CropActivity");
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addCategory(Intent.CATEGORY_DEFAULT);
        crop.addDataType("image/*");
        // Adding the activity and then its filter (CROP action, default category, any image type)
        // gives the shadow package manager a match for the crop intent the page sends.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(gallery);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(gallery, crop);
        LoginJobsTest.forgetManagers();
        app = RuntimeEnvironment.getApplication();
        // The account is created through the backend for the authorized device, then made the
        // default so the page and the upload use it.
        li = AccountJobsTest.account(backend, backend.authorizeDevice("device-secret"), "li@corp.example");
        AccountManager.getInstance(app).setDefaultAccount(li);
    }

    @Test
    public void aPickedPictureIsCroppedSquareAndBecomesTheAvatar() throws Exception {
        Bundle args = new Bundle();
        args.putString(AccountSettingFragment.EXTRA_ACCOUNT_UUID, li.getUuid());
        DispalyFragmentActivity page = AccountJobsTest.page(DisplayFragmentEnum.ACCOUNT_SETTING, args);
        page.findViewById(R.id.layout_setting_user_avatar).performClick();
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        String fromAlbum = app.getString(R.string.account_setting_avatar_img);
        // Position 1 with the album label selects the second menu item, the one that opens the
        // photo picker.
        menu.onItemSelected(menu, new View(page), 1, fromAlbum, false);

        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PhotoPickActivity.class.getName(), picker.intent.getComponent().getClassName());
        File picture = File.createTempFile("photo", ".jpg");
        Files.write(picture.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x01});
        // The picker's result carries the picked photos as an ArrayList under the picker's extra,
        // here one JPEG at the temp file's path.
        Intent picked = new Intent().putExtra(PhotoPick.PICK_PHOTO_EXTRA_PHOTOS,
                new ArrayList<>(Collections.singletonList(new Photo(picture.getPath(), 0, "image/jpeg"))));
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, picked);

        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals("content://media/external/images/media/7", crop.intent.getData().toString());
        assertEquals(240, crop.intent.getIntExtra("outputX", 0));
        assertEquals(240, crop.intent.getIntExtra("outputY", 0));
        // the crop writes its square where the app asked it to
        File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        Files.write(cropped.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0x02});
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());

        String saved = app.getString(R.string.save_success);
        // The upload completes later, so the main looper is idled until the success toast is the
        // latest one.
        BackendRule.idleMainUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertTrue(li.getAvatar().startsWith("avatar/"));
    }
}
