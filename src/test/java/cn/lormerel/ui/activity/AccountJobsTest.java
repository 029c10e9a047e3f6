/*
 * Exercises the account pages in Settings with two accounts that exist both on the back end and in
 * the local account manager. setUp authorizes the device to get the server user id, binds li and
 * wang to that user, adds both locally and makes li the default. Tests open pages through
 * DispalyFragmentActivity.showSimpleBack, replay the started intent into a full lifecycle, then
 * click rows, buttons and dialog actions. Server-side effects such as the profile name and mailbox
 * bindings are read from the back-end state after waiting on the main looper, where the replies
 * arrive.
 */
package cn.lormerel.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import cn.lormerel.R;
import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.stub.server.BackendRule;
import cn.lormerel.ui.fragment.AccountSettingFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The accounts in Settings: the list, adding one, the profile's nickname and removing accounts. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    private Application app;
    /**
     * The AccountManager instance fetched after LoginJobsTest.forgetManagers has run. Tests assert
     * on its default account and shown accounts.
     */
    private AccountManager accounts;
    /**
     * li is added first and made the default. wang is added second and becomes the default once li
     * is removed.
     */
    private Account li;
    private Account wang;

    @Before
    public void twoAccounts() throws Exception {
        LoginJobsTest.forgetManagers();
        app = RuntimeEnvironment.getApplication();
        accounts = AccountManager.getInstance(app);
        // Returns the server user id that both mailbox bindings below are made for. It also stores
        // the device credentials the app's later server calls use.
        String userId = backend.authorizeDevice("device-secret");
        li = account(backend, userId, "li@corp.example");
        wang = account(backend, userId, "wang@corp.example");
        // Only li is made the default. account() never changes the default, so this line decides
        // which account the tests delete first.
        accounts.setDefaultAccount(li);
    }

    /** An account the user added earlier: bound on the server to the user and kept by the account manager. */
    static Account account(BackendRule backend, String userId, String email) {
        // The binding is made on the server first, so an unbind from the app has something to
        // remove and isBound can turn false.
        backend.state().bindMailbox(userId, email);
        Account account = new Account(RuntimeEnvironment.getApplication(), email);
        account.setPassword("pw");
        AccountManager.getInstance(RuntimeEnvironment.getApplication()).addAccount(account);
        return account;
    }

    /** The list shows both accounts; a row opens its settings, "add" the provider list. */
    @Test
    public void theAccountListOpensAnAccountAndAddsOne() {
        DispalyFragmentActivity page = page(DisplayFragmentEnum.SETTING_ACCOUNT_LIST, new Bundle());
        ListView list = page.findViewById(R.id.message_switch_account);
        assertEquals(2, list.getAdapter().getCount());
        // Clicks position 1 with id 1, which is wang's row because wang was added second.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent settings = shadowOf(page).getNextStartedActivity();
        // The settings intent names the ACCOUNT_SETTING page and carries wang's UUID inside its
        // args bundle, not as a top-level extra.
        assertEquals(DisplayFragmentEnum.ACCOUNT_SETTING.getValue(), settings.getIntExtra(DispalyFragmentActivity.BUNDLE_KEY_PAGE, -1));
        assertEquals(wang.getUuid(), settings.getBundleExtra(DispalyFragmentActivity.BUNDLE_KEY_ARGS)
                .getString(AccountSettingFragment.EXTRA_ACCOUNT_UUID));

        page.findViewById(R.id.mine_add_account).performClick();
        // The add button starts its activity from the application context, so the intent is read
        // from the application's shadow rather than the page's.
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(SelectEmailActivity.class.getName(), add.getComponent().getClassName());
    }

    /** An empty nickname is refused; a new one is saved on the server. */
    @Test
    public void theNicknameIsSavedOnTheServer() throws Exception {
        DispalyFragmentActivity page = accountPage(li);
        page.findViewById(R.id.layout_setting_user_name).performClick();
        EdittextActivity edit = Robolectric.buildActivity(EdittextActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.editText)).setText("  ");
        // Text made only of spaces is refused as empty, so the blank check works on trimmed text.
        edit.findViewById(R.id.textView_sure).performClick();
        assertEquals(app.getString(R.string.nickname_can_not_be_empty), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.editText)).setText("Li Lei");
        edit.findViewById(R.id.textView_sure).performClick();
        String saved = app.getString(R.string.save_success);
        // The success toast appears only once the server's reply reaches the main looper.
        // profileName then reads the name the server stored for li's address.
        BackendRule.idleMainUntil(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(saved, ShadowToast.getTextOfLatestToast());
        assertEquals("Li Lei", backend.state().profileName(li.getEmail()));
    }

    /** Removing the default account unbinds it and makes the other one default; removing the last opens the provider list. */
    @Test
    public void removingAccountsUnbindsThemAndEndsAtTheProviderList() throws Exception {
        DispalyFragmentActivity page = accountPage(li);
        // The negative button cancels the first delete, so both accounts are still shown.
        page.findViewById(R.id.tv_account_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(2, accounts.getShowAccounts().size());

        page.findViewById(R.id.tv_account_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Once li is removed, wang is the only account left and becomes the default at once. The
        // server unbind finishes later, hence the wait below.
        assertEquals(wang.getUuid(), accounts.getDefaultAccount().getUuid());
        BackendRule.idleMainUntil(() -> !backend.state().isBound(li.getEmail()));
        assertFalse(backend.state().isBound(li.getEmail()));

        DispalyFragmentActivity last = accountPage(wang);
        last.findViewById(R.id.tv_account_del).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Removing the last account leaves none shown and starts SelectEmailActivity from the
        // application context.
        assertEquals(0, accounts.getShowAccounts().size());
        assertEquals(SelectEmailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        BackendRule.idleMainUntil(() -> !backend.state().isBound(wang.getEmail()));
    }

    /** A refused password puts a banner on the chat tab; its button opens the account's server settings. */
    @Test
    public void aRefusedPasswordLeadsFromTheChatTabToTheServerSettings() throws Exception {
        // Status 1 together with authenticated set to false on the default account is the state
        // the chat tab shows its banner for.
        li.setAccountAuthStatus(1);
        li.setAuthenticated(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.main_tab_bar);
        // The tab bar's children follow the account's tab order string, so the index of 'm' in
        // that string is the Messages tab's button.
        tabs.getChildAt(li.getMainTabMenuShowOrder().indexOf('m')).performClick();
        View chats = main.getSupportFragmentManager().findFragmentByTag("m").getView();
        BackendRule.idleMainUntil(() -> chats.findViewById(R.id.textView_oa_pwd_error).isShown());
        // The banner text is chat_pwd_error formatted with li's address.
        assertEquals(app.getString(R.string.chat_pwd_error, li.getEmail()),
                ((TextView) chats.findViewById(R.id.textView_oa_pwd_error)).getText().toString());

        chats.findViewById(R.id.btn_relogin).performClick();
        // The relogin button starts the server settings for a result, so the intent comes from
        // getNextStartedActivityForResult, and it carries li's UUID.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ServerSettingActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(li.getUuid(), settings.getStringExtra(ServerSettingActivity.EXTRA_ARG_KEY_SETTING_ACCOUNT_UUID));
    }

    private DispalyFragmentActivity accountPage(Account account) {
        // The same args that a list row puts in its intent: the account's UUID under
        // EXTRA_ACCOUNT_UUID.
        Bundle args = new Bundle();
        args.putString(AccountSettingFragment.EXTRA_ACCOUNT_UUID, account.getUuid());
        return page(DisplayFragmentEnum.ACCOUNT_SETTING, args);
    }

    /** The page as DispalyFragmentActivity.showSimpleBack opens it. */
    static DispalyFragmentActivity page(DisplayFragmentEnum page, Bundle args) {
        // showSimpleBack is given the application context, so the started intent is taken from the
        // application's shadow and replayed.
        DispalyFragmentActivity.showSimpleBack(RuntimeEnvironment.getApplication(), page, args);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(DispalyFragmentActivity.class, intent).setup().get();
    }
}
