/*
 * Drives FilePickerActivity end to end over a temporary folder, tapping entries as a user would.
 * The activity is started with a multi-select FilePickerParam limited to the pdf extension. Only
 * folders and matching files are listed, with the extension matched regardless of case, and
 * tapping a folder opens it. Picks made in different folders are kept together. The sure button
 * finishes with RESULT_OK and the chosen absolute paths in the order tapped.
 */
package cn.lormerel.ares.framework.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import cn.lormerel.ares.framework.R;
import cn.lormerel.ares.framework.ui.fragment.FilePickerFragment;
import cn.lormerel.filepicker.model.FileListItem;
import cn.lormerel.filepicker.model.FilePickerConfigs;
import cn.lormerel.filepicker.model.FilePickerParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Picking files: browse a folder filtered by extension, pick files in two folders, return their paths. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FilePickerActivityTest {
    /**
     * A fresh folder for each test, removed afterwards, so the listing holds only the files made
     * here.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the given number of zero bytes. Size matters because a zero-length file is refused
     * when tapped.
     */
    private static File write(File file, int bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * Joins the adapter's file names with single spaces, in adapter order, so a whole listing,
     * order included, compares as one string.
     */
    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            sb.append(((FileListItem) list.getAdapter().getItem(i)).getFilename()).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Clicks the row whose name matches exactly, then idles the main looper so posted work, such
     * as opening a folder, runs before the next step. Throws if no row has that name.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((FileListItem) list.getAdapter().getItem(i)).getFilename())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void picksFilesOfTheWantedTypeAcrossFoldersAndReturnsTheirPaths() throws IOException {
        File root = folder.getRoot();
        File pdf = write(new File(root, "a.pdf"), 3);
        write(new File(root, "b.txt"), 3);
        write(new File(root, "empty.pdf"), 0);
        File docs = folder.newFolder("docs");
        File inner = write(new File(docs, "c.PDF"), 5);

        FilePickerParam param = new FilePickerParam();
        param.root = root;
        param.extensions = new String[]{"pdf"};
        param.selection_mode = FilePickerConfigs.MULTI_MODE;
        Bundle args = new Bundle();
        args.putSerializable(FilePickerFragment.ARG_FILE_PICKER_PARAM, param);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePickerActivity.class)
                .putExtra(FilePickerActivity.BUNDLE_KEY_ARGS, args);
        // Storage read is granted up front, so the activity can list the folder without waiting on
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.listview_file);
        // b.txt is filtered out by extension, and the docs folder is listed ahead of the files.
        assertEquals("docs a.pdf empty.pdf", names(list));

        tap(list, "a.pdf");
        tap(list, "empty.pdf");    // empty files are refused
        tap(list, "docs");
        // Inside docs the list starts with the ... entry. c.PDF matches pdf despite its upper-case
        // extension.
        assertEquals("... c.PDF", names(list));
        tap(list, "c.PDF");

        activity.findViewById(R.id.sure_tv).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // empty.pdf was refused, so only the two picked files come back, in the order they were
        // tapped.
        assertArrayEquals(new String[]{pdf.getAbsolutePath(), inner.getAbsolutePath()},
                shadowOf(activity).getResultIntent().getStringArrayExtra(FilePickerFragment.REQUEST_CODE_FILE_PICKER));
    }
}
