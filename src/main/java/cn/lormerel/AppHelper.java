/*
 * Static shortcuts for creating and finding accounts and for opening screens. The forward and web
 * view helpers put a forward type or URL into a Bundle and open the matching fragment through
 * DispalyFragmentActivity.showSimpleBack. The contact helper starts ContactInfoActivity directly.
 * Attachment forwarding passes its mail objects through a static holder instead of the Bundle.
 */
package cn.lormerel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.model.ChatMessage;
import cn.lormerel.ares.contact.ui.activity.ContactInfoActivity;
import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.model.MailAccount;
import cn.lormerel.ares.mail.model.MailAttachment;
import cn.lormerel.ares.mail.model.MailFolder;
import cn.lormerel.ui.activity.DispalyFragmentActivity;
import cn.lormerel.ui.activity.DisplayFragmentEnum;
import cn.lormerel.ui.fragment.ForwardFragment;
import cn.lormerel.ui.fragment.WebViewFragment;

import java.util.ArrayList;

public class AppHelper {

    public static Account createNewAccount(Context mContext, String emailAddress, String nickName, String passWord) {

        AccountManager accountManager = AccountManager.getInstance(mContext);

        Account newAccount = new Account(mContext, emailAddress);

        newAccount.setPassword(passWord);
        newAccount.setNickName(nickName);

        // The account is registered with AccountManager before being returned to the caller.
        accountManager.addAccount(newAccount);

        return newAccount;
    }

    /**
     * Despite the name this returns an Account, not a boolean: the default one only when it exists
     * and is not hidden, else null.
     */
    public static Account isHaveDefalutAccount(Context context) {
        Account defaultAccount = AccountManager.getInstance(context).getDefaultAccount();
        if (null != defaultAccount && !defaultAccount.isHideAccount()) {
            return defaultAccount;
        }

        return null;
    }

    public static void actionContactInfoActivity(Context context, String emailAddress1) {
        Intent intent = new Intent(context, ContactInfoActivity.class);
        intent.putExtra("contact_email", emailAddress1);
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void actionForwardMsg(Context context, ChatMessage forwardMessage) {
        Bundle arg = new Bundle();
        // Each overload pairs its forward type with its own payload key: forward_chat_message for
        // one message, forward_chat_message_list for a list.
        arg.putSerializable("forward_type", ForwardFragment.ForwardType.Chat_Message);
        arg.putSerializable("forward_chat_message", forwardMessage);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD, arg);
    }

    public static void actionForwardMsg(Context context, ArrayList<ChatMessage> forwardMessages) {
        Bundle arg = new Bundle();
        arg.putSerializable("forward_type", ForwardFragment.ForwardType.Chat_Message_List);
        // The parameter is an ArrayList so the list can be stored with putSerializable.
        arg.putSerializable("forward_chat_message_list", forwardMessages);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD, arg);
    }

    public static void actionForwardAttachment(Context context, MailAccount mailAccount, MailFolder mailFolder, Mail sharedMail,
                                               MailAttachment mailAttachment) {
        MailAttachmentForwardHelper.MailAttachmentForwardArg mailAttachmentForwardArg = new MailAttachmentForwardHelper.MailAttachmentForwardArg();
        mailAttachmentForwardArg.mailAccount = mailAccount;
        mailAttachmentForwardArg.mailFolder = mailFolder;
        mailAttachmentForwardArg.mail = sharedMail;
        mailAttachmentForwardArg.mailAttachment = mailAttachment;
        // The holder must be filled before the screen opens, since the Bundle carries only the
        // forward type.
        MailAttachmentForwardHelper.setForwardArg(mailAttachmentForwardArg);
        Bundle arg = new Bundle();
        arg.putSerializable("forward_type", ForwardFragment.ForwardType.Mail_Attachment);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.FORWARD, arg);
    }

    public static void actionWebViewFragment(Context context, String url) {
        Bundle arg = new Bundle();
        // The URL travels under the WebViewFragment.URL key.
        arg.putString(WebViewFragment.URL, url);
        DispalyFragmentActivity.showSimpleBack(context, DisplayFragmentEnum.WEBVIEW, arg);
    }
}
