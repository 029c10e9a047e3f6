package cn.lormerel.ares.mail.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.lormerel.ares.framework.base.BaseSwipeBackActivity;
import cn.lormerel.ares.mail.R;

/**
 * Guide page for an account without a mailbox: tells the user how to get mail ability for it.
 */
public class NoMailGuideActivity extends BaseSwipeBackActivity {

    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_mail_guide);
        setSwipeBack();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
