/*
 * Implements the BaseActionManager navigation hooks by forwarding each call to a static launcher
 * on the matching activity or helper, so framework code can open screens without referring to UI
 * classes directly. The single instance is created lazily and registered with
 * BaseActionManager.setInstance on the first getInstance call, which init triggers. Some hooks
 * first look up an Account by uuid and choose the destination from its OA or mail-user flag.
 * createChatting adapts the caller's ClientCallBack onto the chat helper's callback and opens the
 * conversation when creation succeeds.
 */
package cn.lormerel.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountConstants;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.chat.ChatHelper;
import cn.lormerel.ares.chat.callback.CreateChattingCallback;
import cn.lormerel.ares.chat.core.ChatController;
import cn.lormerel.ares.chat.model.Conversation;
import cn.lormerel.ares.framework.action.BaseActionManager;
import cn.lormerel.ares.framework.listener.ClientCallBack;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.activity.MailComposeActivity;
import cn.lormerel.ares.mail.ui.activity.ServerSettingActivity;
import cn.lormerel.ui.activity.AdvertiseActivity;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.activity.GesturePasswordCheckActivity;
import cn.lormerel.ui.activity.LoginActivity;
import cn.lormerel.ui.activity.MainActivity;
import cn.lormerel.ui.activity.SelectEmailActivity;
import cn.lormerel.ui.fragment.WebViewFragment;

public class ActionManager extends BaseActionManager {
    /**
     * Stays null until the first getInstance call.
     */
    private static ActionManager mActionManager = null;

    /**
     * Creates and registers the singleton up front; calling it again has no further effect.
     */
    public static void init() {
        getInstance();
    }

    /**
     * Synchronized so concurrent first calls create and register only one instance; later calls
     * return the stored one.
     */
    public static synchronized ActionManager getInstance() {
        if (mActionManager == null) {
            mActionManager = new ActionManager();
            // Registering here makes the base class hand out this subclass, so framework callers
            // reach the overrides below.
            BaseActionManager.setInstance(mActionManager);
        }
        return mActionManager;
    }

    @Override
    public void actionMainByPrompt(Context context, boolean defaultAccount) {
        MainActivity.actionMainByPrompt(context, defaultAccount);
    }

    @Override
    public void actionMain(Context context, int mainTab) {
        MainActivity.actionMain(context, mainTab);
    }

    @Override
    public Intent actionNotifyMainForIntent(Context context, String uuid, char mainTab) {
        return MainActivity.actionNotifyMainForIntent(context, uuid, mainTab);
    }

    @Override
    public Intent actionNotifyMainForIntent(Context context, String uuid, char mainTab, String folderName) {
        return MainActivity.actionNotifyMainForIntent(context, uuid, mainTab, folderName);
    }

    @Override
    public void actionForwardActivity(Context context) {

    }


    @Override
    public void createChatting(final Activity activity, String uuid, String[] resultPickedEmails, final ClientCallBack clientCallBack) {
        // The controller and the account are resolved before the request starts, and the chat
        // account is built from the looked-up Account.
        final ChatController controller = ChatController.getInstance(activity);
        Account account = AccountManager.getInstance(activity).getAccount(uuid);
        final ChatAccount chatAccount = new ChatAccount(activity, account);
        // Each chat-callback event is forwarded to the ClientCallBack, which may be null and is
        // then skipped.
        ChatHelper.createChatting(chatAccount, controller, resultPickedEmails, new CreateChattingCallback() {
            @Override
            public void createChattingStart() {
                if (clientCallBack != null){
                    clientCallBack.onStart();
                }
            }

            @Override
            public void createChattingSuccess(Conversation conversation) {
                if (clientCallBack != null){
                    clientCallBack.onSuccess();
                }
                // Runs after onSuccess, so the caller is notified before the chat screen is
                // started.
                ChatHelper.actionChatingActivity(activity,conversation);
            }

            @Override
            public void createChattingFailed() {
                if (clientCallBack != null){
                    clientCallBack.onFailed();
                }
            }
        });
    }

    @Override
    public void actionMailTo(Activity context, String[] to, String[] ccs, String[] bcc,
                             String subject, String body, String uri, String[] attachments) {
        // Always composes a NORMAL mail; the two -1 values and the trailing null are fixed for
        // this entry point.
        MailComposeActivity.actionStart(context, -1, Mail.Type.NORMAL, to, ccs, bcc, subject, body, uri, attachments,
                -1, null);
    }

    @Override
    public void actionGesturePasswordCheckActivity(Context context) {
        GesturePasswordCheckActivity.actionGesturePasswordCheckActivity(context, "ACTION_CHECK_GESTURE_PASSWORD");

    }

    @Override
    public void actionLoginActivity(Activity context, String checkEmail) {
        LoginActivity.actionLogin(context, checkEmail);
    }

    @Override
    public Intent actionNotifyToWebViewActivityForIntent(Context context, String uuid, String url) {
        // The URL is stored in a bundle under WebViewFragment.URL, which only the web view branch
        // below uses.
        Bundle bundle=new Bundle();
        bundle.putString(WebViewFragment.URL,url);
        Account account=AccountManager.getInstance(context).getAccount(uuid);
        boolean isOAUser=account.isOAUser();

        // OA accounts get a web view intent; any other account gets the main-screen intent for tab
        // 'w'.
        return isOAUser?DispalyFragmentActivity.actionNotifyWebviewForIntent(context, DisplayFragmentEnum.WEBVIEW,bundle):
                actionNotifyMainForIntent(context, uuid, 'w');
    }

    @Override
    public void actionSelectEmailActivity(Context context) {
        SelectEmailActivity.actionSelectEmail(context);
    }

    @Override
    public void showSimpleBackForResult(Activity context, int requestCode, String uuid) {
        Account account=AccountManager.getInstance(context).getAccount(uuid);
        // Mail users open server settings for a result with requestCode; other accounts go to
        // login with the OA suffix and their email.
        if (account.isMailUser()){
            ServerSettingActivity.showSimpleBackForResult(context, requestCode, account.getUuid(), false);
        }else{
            LoginActivity.actionLogin(context,AccountConstants.SUFFIX_OA,account.getEmail());
        }
    }

    @Override
    public void actionSelectEmailByClean(Context context){
        SelectEmailActivity.actionSelectEmailByClean(context);
    }

    @Override
    public void actionGroupConversationList(Context context) {
        ChatHelper.actionConversationGroupList(context);
    }

    @Override
    public void addMailSuccess(Activity activity,String uuid,String response) {
        ChatController controller = ChatController.getInstance(activity);
        // Passes the server response for the added mail, with its uuid, to the chat controller.
        controller.addMailSuccess(uuid,response);
    }

    @Override
    public void gotoAdvertisePage(Activity activity) {
        AdvertiseActivity.gotoAdvertisePage(activity);
    }
}
