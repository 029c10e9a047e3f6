/*
 * Processes the server's list of emails for the user and matches it against the local accounts
 * from AccountManager. A local account whose email is not found in the reply's "emails" array goes
 * to addEmail as a new ChatAccount. A listed account takes the "status" of each matching entry as
 * its auth status. Failures are only logged and notify nobody.
 */
package cn.lormerel.ares.chat.core;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;
import cn.lormerel.ares.chat.ChatAccount;
import cn.lormerel.ares.framework.log.MLog;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONObject;

class ChatController$44 extends StringCallback {
    final ChatController chatController;

    ChatController$44(ChatController chatController) {
        this.chatController = chatController;
    }

    public void onError(Call call, Exception e, int i) {
        MLog.e("LogCollector", ">>>finish get email list failed .>>> " + e);
    }

    private static boolean containsEmail(JSONArray emailArray, String email) {
        for (int j = 0; j < emailArray.length(); j++) {
            JSONObject emailObject = emailArray.optJSONObject(j);
            if (emailObject != null && email.equals(emailObject.optString("email"))) {
                return true;
            }
        }
        return false;
    }

    public void onResponse(String response, int i) {
        MLog.i("LogCollector", ">>>finish get email list success .>>> ");
        try {
            JSONObject object = new JSONObject(response);
            if (object.optInt("result") == 1) {
                JSONArray emailArray = object.optJSONArray("emails");
                if (emailArray != null) {
                    List<Account> accountList = AccountManager.getInstance(ChatController.mContext).getAccounts();
                    if (accountList != null && accountList.size() > 0) {
                        for (Account account : accountList) {
                            int index = 0;
                            // An empty array sends every local account to addEmail.
                            if (emailArray == null || emailArray.length() <= 0) {
                                this.chatController.addEmail(new ChatAccount(ChatController.mContext, account));
                                            } else if (!containsEmail(emailArray, account.getEmail())) {
                                this.chatController.addEmail(new ChatAccount(ChatController.mContext, account));
                            } else {
                                while (index < emailArray.length()) {
                                    JSONObject emailObject = emailArray.getJSONObject(index);
                                    String email = emailObject.optString("email");
                                    if (email != null) {
                                        // If several entries carry the same email, the last one's
                                        // status is the one kept.
                                        if (account.getEmail().equals(email)) {
                                            account.setAccountAuthStatus(emailObject.optInt("status"));
                                        }
                                    }
                                    index ++;
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            MLog.i("LogCollector", ">>>finish get email list failed.>>> " + response);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
}
