/*
 * Shows the installed version name and starts a manual upgrade check when the check row is tapped.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.TextView;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.SystemTool;
import cn.lormerel.ares.upgrade.UpgradeManager;

/**
 * 关于: the app's name and installed version, and a check for a newer one.
 */
public class AboutFragment extends BaseFragment {
    private TextView mVersionView;
    private TextView mCheckUpgradeView;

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
        mCheckUpgradeView = (TextView) view.findViewById(R.id.tv_about_check_upgrade);
    }

    @Override
    public void initData() {
        // The version name read through SystemTool fills the placeholder of the about_version
        // string.
        mVersionView.setText(getString(R.string.about_version, SystemTool.getAppVersionName(mActivity)));
    }

    @Override
    public void setListener() {
        mCheckUpgradeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_about_check_upgrade) {
            // Any other clicked view is ignored here, and the check itself is left to
            // UpgradeManager.
            UpgradeManager.getInstance().manualCheck();
        }
    }
}
