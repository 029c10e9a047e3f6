/*
 * Lazily created shared instance that wraps AccountManager and turns its Account objects into new
 * ChatAccount wrappers on every call. Nothing is cached, so repeated calls return distinct
 * objects, and each one runs ChatAccount's constructor.
 */
package cn.lormerel.ares.chat;

import android.content.Context;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;

import java.util.ArrayList;
import java.util.List;

public class ChatAccountManager {

    private Context mContext;
    private AccountManager mAccountManager;

    private static ChatAccountManager instance;

    public ChatAccountManager(Context context) {
        mContext = context;
        mAccountManager = AccountManager.getInstance(mContext);
    }

    /**
     * Not synchronized; the context from the first call is kept for all later callers.
     */
    public static ChatAccountManager getInstance(Context context){
        if(instance == null){
            instance = new ChatAccountManager(context);
        }
        return instance;
    }

    public ChatAccount getDefaultAccount(){
        Account account = mAccountManager.getDefaultAccount();
        ChatAccount chatAccount = new ChatAccount(mContext, account);
        return chatAccount;
    }

    public List<ChatAccount> getAccountList(){
        List<Account> accountList = mAccountManager.getAccounts();
        List<ChatAccount> chatAccountList = new ArrayList<>();
        for(Account account:accountList){
            ChatAccount chatAccount = new ChatAccount(mContext, account);
            chatAccountList.add(chatAccount);
        }
        return chatAccountList;
    }


    /**
     * If AccountManager returns null, this still returns a non-null ChatAccount whose getters give
     * the null fallbacks.
     */
    public ChatAccount getAccountByUuid(String accountUuid){
        Account account = mAccountManager.getAccount(accountUuid);
        ChatAccount chatAccount = new ChatAccount(mContext, account);
        return chatAccount;
    }

}
