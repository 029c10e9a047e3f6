/*
 * Shows a static page of formatted text. initView loads a link string and five description strings
 * from resources and renders each as HTML into its TextView. It also makes the link view open an
 * in-app web page when tapped. The page takes no arguments, loads no data and registers nothing
 * beyond that one click handler.
 */
package cn.lormerel.ares.chat.ui.fragment;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.chat.ChatManager;
import cn.lormerel.ares.chat.R;
import cn.lormerel.ares.framework.base.BaseFragment;

/**
 * Windows版本即将到来页面
 */
public class WindowsClientCommingFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_windows_client_comming;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View view) {
        // Each view is looked up and filled once here, and none is kept in a field, since nothing
        // updates them later.
        TextView tv_lormerel_url = (TextView) view.findViewById(R.id.tv_lormerel_url);

        TextView mTipsWindowsClientCommingDes0 = (TextView) view.findViewById(R.id.tips_windows_client_comming_des0);
        TextView mTipsWindowsClientCommingDes1 = (TextView) view.findViewById(R.id.tips_windows_client_comming_des1);
        TextView mTipsWindowsClientCommingDes2 = (TextView) view.findViewById(R.id.tips_windows_client_comming_des2);
        TextView mTipsWindowsClientCommingDes3 = (TextView) view.findViewById(R.id.tips_windows_client_comming_des3);
        TextView mTipsWindowsClientCommingDes4 = (TextView) view.findViewById(R.id.tips_windows_client_comming_des4);

        // Html.fromHtml lets each string resource carry markup such as bold or colored text,
        // rather than showing the tags literally.
        tv_lormerel_url.setText(Html.fromHtml(getString(R.string.lormerel_url)));
        mTipsWindowsClientCommingDes0.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des0)));
        mTipsWindowsClientCommingDes1.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des1)));
        mTipsWindowsClientCommingDes2.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des2)));
        mTipsWindowsClientCommingDes3.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des3)));
        mTipsWindowsClientCommingDes4.setText(Html.fromHtml(getString(R.string.tips_windows_client_comming_des4)));

        tv_lormerel_url.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link target is fixed here rather than taken from the displayed lormerel_url
                // string, so changing that string does not change where a tap goes.
                ChatManager.getInstance().showWebViewActivity("www.client-portal.example");
            }
        });
    }

    /**
     * Left empty because the page has no data to load; all content comes from resources in
     * initView.
     */
    @Override
    public void initData() {

    }

    @Override
    public void setListener() {

    }

}
