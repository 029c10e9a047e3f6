/*
 * Abstract navigation point that lets framework code open app screens and build notification
 * intents through a shared instance, not through the concrete classes. A subclass is registered
 * with setInstance and fetched anywhere with getInstance. getInstance returns null until
 * setInstance has run, so registration must happen before any caller uses it. Both accessors are
 * synchronized on the class, so a value set on one thread is seen by the others.
 */
package cn.lormerel.ares.framework.action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.lormerel.ares.framework.listener.ClientCallBack;

public abstract class BaseActionManager {
    /**
     * 0xFB48 is 64328, which fits in the lower 16 bits that the support library's FragmentActivity
     * requires for request codes.
     */
    public static final int SEND_MAIL_REQUEST_CODE = 0xFB48;

    public abstract void actionGesturePasswordCheckActivity(Context context);

    public abstract void actionSelectEmailActivity(Context context);

    public abstract void actionLoginActivity(Activity activity, String account);

    public abstract void actionForwardActivity(Context context);

    public abstract void actionSelectEmailByClean(Context context);

    public abstract Intent actionNotifyMainForIntent(Context context, String accountUuid, char accountType, String folderName);

    public abstract Intent actionNotifyMainForIntent(Context context, String accountUuid, char accountType);

    public abstract void actionMain(Context context, int flag);

    public abstract void actionMainByPrompt(Context context, boolean animationType);

    public abstract void actionGroupConversationList(Context context);

    public abstract void actionMailTo(Activity activity, String[] toHeader, String[] ccHeader, String[] bccHeader, String subject, String body, String fromHeade, String[] attachments);

    public abstract Intent actionNotifyToWebViewActivityForIntent(Context context, String URL, String rigthText);

    public abstract void addMailSuccess(Activity activity, String account, String foldername);

    public abstract void showSimpleBackForResult(Activity activity, int resultCode, String title);

    public abstract void createChatting(Activity activity, String emailAddress, String[] emailAddresses, ClientCallBack clientCallBack);

    public abstract void gotoAdvertisePage(Activity activity);

    /**
     * A single static reference for the whole process; a later setInstance call replaces the
     * earlier one.
     */
    protected static BaseActionManager mBaseActionManager;


    public static synchronized BaseActionManager getInstance() {
        return mBaseActionManager;
    }

    /**
     * Returns its argument, so registration and first use can be written as one expression.
     */
    public static synchronized BaseActionManager setInstance(BaseActionManager actionManager) {
        mBaseActionManager = actionManager;
        return actionManager;
    }

}
