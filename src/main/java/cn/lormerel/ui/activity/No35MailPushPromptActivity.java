/*
 * Shows a prompt screen built from string resources and closes itself when its button is tapped.
 * BaseActivity gets the layout from getContentViewLayoutId, and initData and setListener use the
 * views that initView looks up, so that lookup must come first.
 */
package cn.lormerel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseActivity;

public class No35MailPushPromptActivity extends BaseActivity {
    private Button mSureBt;

    private TextView mPromptTv;

    public static void action(Context context){
        Intent intent = new Intent(context, No35MailPushPromptActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getContentViewLayoutId(Bundle savedInstanceState) {
        return R.layout.activity_no_35mail_push_prompt;
    }

    @Override
    public void initView() {
        mSureBt = (Button) findViewById(R.id.bt_sure);
        mPromptTv = (TextView) findViewById(R.id.tv_prompt);
    }

    @Override
    public void initData() {
        // Html.fromHtml renders the tags, so the second string appears bold and in a larger font
        // after the first.
        mPromptTv.setText(Html.fromHtml(getString(R.string.no_35mail_push_prompt_2) + "<b><font size='32'>" + getString(R.string.no_35mail_push_prompt_3) + "</font></b>"));
    }

    @Override
    public void setListener() {
        mSureBt.setOnClickListener(v -> {
            finish();
        });
    }
}
