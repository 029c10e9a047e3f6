package cn.lormerel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import cn.lormerel.LoginHelper;
import cn.lormerel.R;
import cn.lormerel.ares.account.ui.activity.AccountSelectEmailActivity;

/**
 * 选择邮箱: the first screen without an account. The tapped provider goes on to LoginActivity.
 */
public class SelectEmailActivity extends AccountSelectEmailActivity {

    public static void actionSelectEmail(Context context) {
        Intent intent = new Intent(context, SelectEmailActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Opens the screen as the only one left, e.g. after the last account was removed.
     */
    public static void actionSelectEmailByClean(Context context) {
        Intent intent = new Intent(context, SelectEmailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.tv_chat_help) {
            // No address is typed yet: the help desk hears an empty one, as from an empty login form.
            LoginHelper.loginHelper(this, "");
        } else if (!TextUtils.isEmpty(mSelectEmail)) {
            LoginActivity.actionLogin(this, mSelectEmail);
            finish();
        }
    }
}
