/*
 * Lets the user pick a destination mail folder and hands its id back to the launching activity as
 * an activity result. actionSelectFolder starts the screen with the id of a folder to leave out.
 * onCreate reads that id, wires the list and toolbar, resolves the default account's mail account
 * and then loads folders asynchronously. The loaded list is pushed into the adapter on the UI
 * thread. Tapping a row returns RESULT_OK with the folder id, while the toolbar's navigation
 * button finishes with no result.
 */
package cn.lormerel.ares.mail.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.mail.MailManager;
import cn.lormerel.ares.mail.R;
import cn.lormerel.ares.mail.core.MailUpdateCallback;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ares.mail.ui.adapter.SelectFolderAdapter;

import com.umeng.analytics.MobclickAgent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SelectFolderActivity extends BaseSwipeBackActivity {

    /**
     * Intent extra key for the long id of the folder being moved from; onCreate reads it with a
     * default of -1.
     */
    public static final String EXTRA_ARG_KEY_ORIGIN_FOLDER = "origin_folder";

    /**
     * Result extra key holding the chosen folder's id, taken from MailFolder.getId().
     */
    public static final String EXTRA_KEY_SELECTED_FOLDER = "selected_folder";

    private Toolbar toolbar;
    private ListView folderListView;
    private SelectFolderAdapter folderAdapter;

    private AccountManager accountManager;
    private MailManager mailManager;
    private MailAccount mailAccount;
    /**
     * Folder id that filterFolder drops from a list; -1 when the launching intent carried no
     * origin extra.
     */
    private long originFolderId;

    /**
     * Folder types that filterFolder removes. The set is static, so it is filled once per class
     * load and shared by every instance.
     */
    private static Set<MailFolder.Type> sExcludeFolderType = new HashSet<>();

    static {
        sExcludeFolderType.add(MailFolder.Type.SENT);
        sExcludeFolderType.add(MailFolder.Type.DRAFT);
        sExcludeFolderType.add(MailFolder.Type.OUTBOX);
    }

    /**
     * The caller receives the chosen id under EXTRA_KEY_SELECTED_FOLDER in its onActivityResult,
     * tagged with the same requestCode.
     */
    public static void actionSelectFolder(Activity activity, int requestCode, long originFolderId) {
        Intent intent = new Intent(activity, SelectFolderActivity.class);
        intent.putExtra(EXTRA_ARG_KEY_ORIGIN_FOLDER, originFolderId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);
        setSwipeBack();
        originFolderId = getIntent().getLongExtra(EXTRA_ARG_KEY_ORIGIN_FOLDER, -1);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        folderListView = (ListView) findViewById(R.id.folder_lv);

        // Finishing without calling setResult leaves Android's default RESULT_CANCELED, so the
        // caller can tell that nothing was picked.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        folderAdapter = new SelectFolderAdapter(this);
        folderListView.setAdapter(folderAdapter);

        folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast assumes the adapter holds MailFolder items at each list position.
                MailFolder mailFolder = (MailFolder) folderAdapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_KEY_SELECTED_FOLDER, mailFolder.getId());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        accountManager = AccountManager.getInstance(this);
        mailManager = MailManager.getInstance(this);
        // Resolves the mail account for the current default account; loadFolder queries folders
        // for this account.
        mailAccount = mailManager.getAccount(accountManager.getDefaultAccount());

        // Runs last so that the adapter and mailAccount already exist when the callback delivers
        // data.
        loadFolder();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Analytics session tracking; the onPause and onResume calls must stay paired.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Removes, in place, the origin folder and any folder whose type is in sExcludeFolderType, so
     * the list must be mutable. After a removal i is decremented, so the element that shifted into
     * slot i is still checked. Example: [A(origin), B(SENT), C] removes A, re-checks index 0 and
     * finds B, removes it, then keeps C.
     */
    public void filterFolder(List<MailFolder> folders) {
        for (int i = 0; i < folders.size(); i++) {
            MailFolder mailFolder = folders.get(i);
            if (mailFolder.getId() == originFolderId || sExcludeFolderType.contains(mailFolder.getType())) {
                folders.remove(i);
                i--;
            }
        }
    }

    private void loadFolder() {
        // The callback can arrive off the main thread, so each branch posts its view work through
        // runOnUiThread.
        mailManager.loadFolders(mailAccount, false, new MailUpdateCallback<List<MailFolder>>() {
            @Override
            public void onSuccess(final List<MailFolder> data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the adapter contents with the list exactly as received.
                        folderAdapter.setDatas(data);
                    }
                });
            }

            @Override
            public void onFailure(String error, final String message) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the human-readable message is shown; the error argument is ignored.
                        Toast.makeText(SelectFolderActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Incremental updates and refreshes are ignored; only the first success or failure
            // affects the screen.
            @Override
            public void onUpdate(int pageSize) {

            }

            @Override
            public void onRefresh(List<MailFolder> data) {

            }
        });
    }
}
