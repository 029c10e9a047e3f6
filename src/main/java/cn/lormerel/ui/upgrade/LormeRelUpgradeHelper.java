/*
 * Gives the upgrade manager the application context and a way to start activities through the main
 * activity.
 */
package cn.lormerel.ui.upgrade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cn.lormerel.LormeRelApplication;
import cn.lormerel.ares.upgrade.UpgradeManager;
import cn.lormerel.ui.activity.MainActivity;

public class LormeRelUpgradeHelper implements UpgradeManager.UpgradeHelper {
    @Override
    public void forceStartActivity(Class<?> clz, Bundle bundle) {
        // Does nothing when no main activity instance exists; otherwise the start runs on that
        // activity's UI thread.
        if(MainActivity.sInstance != null){
            MainActivity.sInstance.runOnUiThread(() -> {
                Intent intent = new Intent(MainActivity.sInstance, clz);
                intent.putExtras(bundle);
                MainActivity.sInstance.startActivity(intent);
            });
        }
    }

    @Override
    public Context getAppContext() {
        return LormeRelApplication.getInstance();
    }
}
