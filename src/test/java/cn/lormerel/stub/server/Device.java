package cn.lormerel.stub.server;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import cn.lormerel.ares.account.Account;
import cn.lormerel.ares.account.AccountManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** For job tests: what the device and its user have done before a job starts. */
public final class Device {

    private Device() {
    }

    /** The installed package is signed, as a device's is (the package name's bytes stand for a certificate). */
    public static void signed(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(app.getPackageName().getBytes(StandardCharsets.UTF_8))};
    }

    /** The installed package is signed, as a device's is, and the address is the default account. */
    public static Account signedWithDefaultAccount(Application app, String email) {
        signed(app);
        Account account = new Account(app, email);
        account.setPassword("pw");
        AccountManager.getInstance(app).addAccount(account);
        AccountManager.getInstance(app).setDefaultAccount(account);
        return account;
    }

    /** Every extra of the intent as text, arrays item by item. */
    public static String extrasText(Intent intent) {
        StringBuilder text = new StringBuilder();
        for (String key : intent.getExtras().keySet()) {
            Object value = intent.getExtras().get(key);
            text.append(key).append('=').append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value)).append(';');
        }
        return text.toString();
    }
}
