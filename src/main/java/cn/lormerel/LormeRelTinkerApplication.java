/*
 * Tinker entry application: it passes Tinker the flags value 7, the class name of the real
 * application delegate, the loader class name, and false for the load-verify flag.
 */
package cn.lormerel;

import com.tencent.tinker.loader.app.TinkerApplication;

public class LormeRelTinkerApplication extends TinkerApplication {
    public LormeRelTinkerApplication( ) {
        super(7, "cn.lormerel.LormeRelApplication", "com.tencent.tinker.loader.TinkerLoader", false);
    }
}
