/*
 * Shows a test layout, fills its button field through a static helper in the same package that it
 * finds by reflection at runtime, and then attaches a click listener that prints a marker line to
 * standard output.
 */
package cn.lormerel.test;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import cn.lormerel.R;

import java.lang.reflect.Method;

public class TestActivity extends AppCompatActivity {

    /**
     * Package-private so the helper class in the same package can assign it; it stays null until
     * sBindView succeeds.
     */
    Button btn;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        // Must follow setContentView because the helper looks the button up in the inflated
        // layout; if the reflective call fails, the trace is printed and btn stays null, so the
        // next line throws.
        sBindView(this);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("------- zzzzzz --------");
            }
        });
    }

    private void bindView(Object host) {

        try {
            Class<?> clz = Class.forName("cn.lormerel.test.TestActivity$$ToolClass");
            Object instance = clz.newInstance();
            Method methods = clz.getDeclaredMethod("bindViews", host.getClass());
            methods.invoke(instance, host);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sBindView(Object host) {
        try {
            Class<?> clz = Class.forName("cn.lormerel.test.TestActivity$$ToolClass");
            Method methods = clz.getDeclaredMethod("sBindViews", host.getClass());
            // A null receiver is accepted because the invoked method is static.
            methods.invoke(null, host);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
