package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.SystemTool;

/**
 * 关于: the app's name and installed version.
 */
public class AboutFragment extends BaseFragment {
    private TextView mVersionView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    public void decodeArguments() {
    }

    @Override
    public void initView(View view) {
        mVersionView = (TextView) view.findViewById(R.id.tv_about_version);
    }

    @Override
    public void initData() {
        mVersionView.setText(getString(R.string.about_version, SystemTool.getAppVersionName(mActivity)));
    }

    @Override
    public void setListener() {
    }
}
