/*
 * Assigns the test activity's button field from its inflated layout; the static and instance
 * methods perform the same lookup.
 */
package cn.lormerel.test;

import android.widget.Button;

import cn.lormerel.R;

public class TestActivity$$ToolClass {

    public void bindViews(TestActivity host) {
        host.btn = (Button) host.findViewById(R.id.btn_test);
    }

    public static void sBindViews(TestActivity host) {
        host.btn = (Button) host.findViewById(R.id.btn_test);
    }

}
