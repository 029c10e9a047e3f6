/*
 * Serves the two fragments of a two-tab pager and passes save requests on to them. Each fragment
 * is created along with the adapter. instantiateItem swaps in whatever instance the pager actually
 * shows, so the save methods reach the fragments that are on screen.
 */
package cn.lormerel.ui.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.lormerel.R;
import cn.lormerel.ui.fragment.MailSignAccountSettingFragment;
import cn.lormerel.ui.fragment.MailSignGlobalSettingFragment;

/**
 * The two pages of the signature settings: page 0 one signature per account, page 1 the global one.
 */
public class MailSignAdapter extends FragmentPagerAdapter {
    private final Context mContext;
    /**
     * These first instances are used only while the FragmentManager holds no fragment for the
     * page.
     */
    private MailSignAccountSettingFragment mAccountFragment = new MailSignAccountSettingFragment();
    private MailSignGlobalSettingFragment mGlobalFragment = new MailSignGlobalSettingFragment();

    public MailSignAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return position == 0 ? mAccountFragment : mGlobalFragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation, the FragmentPagerAdapter base returns the fragment restored by the
        // FragmentManager instead of calling getItem, so the field is pointed at that instance.
        Object item = super.instantiateItem(container, position);
        if (position == 0) {
            mAccountFragment = (MailSignAccountSettingFragment) item;
        } else {
            mGlobalFragment = (MailSignGlobalSettingFragment) item;
        }
        return item;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getString(position == 0 ? R.string.mail_sign_tab_account : R.string.mail_sign_tab_global);
    }

    public void saveAccountMailSignSet() {
        mAccountFragment.saveAccountMailSignSet();
    }

    /**
     * Works like the overload above, but also hands the account page a global signature string.
     */
    public void saveAccountMailSignSet(String globalSignature) {
        mAccountFragment.saveAccountMailSignSet(globalSignature);
    }

    /**
     * Returns the string that the global page's own save method gives back.
     */
    public String saveGlobalMailSignSet() {
        return mGlobalFragment.saveGlobalMailSignSet();
    }
}
