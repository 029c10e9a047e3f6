/*
 * Hosts the signature settings as tabbed pages and saves according to the tab in view. The page
 * change listener keeps mCurrentPosition matched to the selected tab. On the account tab,
 * saveMailSign saves the per-account signatures. Otherwise it saves the global signature, applies
 * that same text to every account, and then closes the activity.
 */
package cn.lormerel.ui.fragment;

import android.support.v4.view.ViewPager;
import android.view.View;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.util.DensityUtil;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;
import cn.lormerel.ui.adapter.MailSignAdapter;

import com.astuetz.PagerSlidingTabStrip;

public class MailSignSettingFragment extends BaseFragment {

    private PagerSlidingTabStrip mPagerSlidingTabStrip;
    private ViewPager mMailSignViewPager;
    private MailSignAdapter mMailSignAdapter;
    /**
     * Index of the selected page. It starts at 0, the account tab, so saving without switching
     * tabs takes the per-account path.
     */
    private int mCurrentPosition = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_mail_sign;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View rootView) {
        mPagerSlidingTabStrip = rootView.findViewById(R.id.tabs);
        mMailSignViewPager = rootView.findViewById(R.id.vp_mail_sign);
    }

    @Override
    public void initData() {
        mMailSignAdapter = new MailSignAdapter(getActivity(), getFragmentManager());
        mMailSignViewPager.setAdapter(mMailSignAdapter);
        // The pager gets its adapter before the tab strip is bound to it, so the strip can read
        // the pages it builds tabs from.
        mPagerSlidingTabStrip.setViewPager(mMailSignViewPager);
        mPagerSlidingTabStrip.setIndicatorColor(getActivity().getResources().getColor(R.color.lock_right_line));
        mPagerSlidingTabStrip.setIndicatorHeight(DensityUtil.dip2px(getActivity(), 2));
    }

    @Override
    public void setListener() {
        // The listener goes on the strip, not the pager, because the strip takes over the pager's
        // page listener and forwards the events.
        mPagerSlidingTabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageSelected(int index) {
                mCurrentPosition = index;
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }


    public void saveMailSign() {
        if (mCurrentPosition == 0) {//account
            mMailSignAdapter.saveAccountMailSignSet();
        } else {//global
            String globalSignature = mMailSignAdapter.saveGlobalMailSignSet();
            mMailSignAdapter.saveAccountMailSignSet(globalSignature);
        }
        getActivity().finish();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides any keyboard left open by the signature editors once the view is destroyed.
        KeyboardUtils.closeSoftKeyboard(getActivity());
    }

}
