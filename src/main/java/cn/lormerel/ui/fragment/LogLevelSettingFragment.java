/*
 * Lets the user pick one of three log levels with radio buttons, then applies the choice to the
 * logger, stores it in global preferences and closes the activity. initData reads the stored level
 * into mCurrent and passes it to switchRadio. switchRadio checks the matching radio, records
 * mSelected and tells the host listener whether the choice differs from the stored one.
 * setFragmentListener must be called before initData, because switchRadio calls the listener on
 * every selection.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.RadioButton;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.log.XlogApi;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import com.umeng.analytics.MobclickAgent;

public class LogLevelSettingFragment extends BaseFragment {

    protected RadioButton mNormalModeRadio;
    protected RadioButton mDetailedModeRadio;
    protected RadioButton mMinimalModeRadio;

    private FragmentListener mFragmentListener;

    /**
     * mCurrent is the level loaded from preferences and mSelected is the pending choice. Both
     * start at 2, the value that maps to the normal radio.
     */
    private int mCurrent = 2;
    private int mSelected = 2;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_log_level;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View rootView) {
        mNormalModeRadio = (RadioButton) rootView.findViewById(R.id.radio_normal_mode);
        mDetailedModeRadio = (RadioButton) rootView.findViewById(R.id.radio_detailed_mode);
        mMinimalModeRadio = (RadioButton) rootView.findViewById(R.id.radio_minimal_mode);
    }

    @Override
    public void initData() {
        mCurrent = GlobalPreferences.getLogLevel();
        switchRadio(mCurrent);
    }

    @Override
    public void setListener() {
        mNormalModeRadio.setOnClickListener(v -> switchRadio(2));
        mDetailedModeRadio.setOnClickListener(v -> switchRadio(0));
        mMinimalModeRadio.setOnClickListener(v -> switchRadio(4));
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        mFragmentListener = fragmentListener;
    }

    /**
     * The logger gets mSelected before it is persisted. mCurrent is left as is because the
     * activity finishes right after.
     */
    public void save() {
        MobclickAgent.onEvent(getActivity(), "log_level_save");
        XlogApi.setXlogLevel(mSelected);
        GlobalPreferences.setLogLevel(mSelected);
        getActivity().finish();
    }

    /**
     * Any value other than 0, 2 or 4 falls to the normal radio and 2, so a stored level of 7 shows
     * normal mode with 2 selected. The first flag to setRightBtnTitle is true only when the choice
     * differs from the stored level. For example, stored 2 and tapping the detailed radio (0)
     * passes true, and tapping normal again passes false.
     */
    private void switchRadio(int logLevel) {
        switch (logLevel) {
            case 0:
                mDetailedModeRadio.setChecked(true);
                mSelected = 0;
                break;
            case 2:
                mNormalModeRadio.setChecked(true);
                mSelected = 2;
                break;
            case 4:
                mMinimalModeRadio.setChecked(true);
                mSelected = 4;
                break;
            default:
                mNormalModeRadio.setChecked(true);
                mSelected = 2;
                break;
        }
        if (mSelected != mCurrent) {
            mFragmentListener.setRightBtnTitle(true, true, getString(R.string.image_save));
        } else {
            mFragmentListener.setRightBtnTitle(false, true, getString(R.string.image_save));
        }
    }
}
