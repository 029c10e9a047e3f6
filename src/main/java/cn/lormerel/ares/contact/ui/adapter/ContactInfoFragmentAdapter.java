/*
 * Supplies the pages of a view pager about one contact email. The first page is always a
 * ContactInfoFragment. A second page is created by reflection from a class name and appended only
 * if that succeeds, so the count is one or two. Each page receives the email under CONTACT_EMAIL.
 * refreshFragments reaches the fragments the pager really shows, because instantiateItem keeps the
 * stored list in step with them.
 */
package cn.lormerel.ares.contact.ui.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.lormerel.ares.contact.ui.fragment.ContactInfoFragment;
import cn.lormerel.ares.framework.ui.fragment.RefreshableFragment;

import java.util.ArrayList;
import java.util.List;

public class ContactInfoFragmentAdapter extends FragmentPagerAdapter{
    public static final String CONTACT_EMAIL = "contact_email";
    private static final String CONTACT_MAIL_FRAGMENT_CLASS_NAME = "cn.lormerel.ares.mail.ui.fragment.ContactMailsFragment";
    private List<Fragment> mFragments = new ArrayList<>();

    public ContactInfoFragmentAdapter(FragmentManager fm, String contactEmail) {
        super(fm);

        Bundle args = new Bundle();
        args.putString(CONTACT_EMAIL,contactEmail);

        ContactInfoFragment contactInfoFragment = new ContactInfoFragment();
        contactInfoFragment.setArguments(args);
        mFragments.add(contactInfoFragment);
        // Any failure here leaves the pager with the single info page, and nothing is reported.
        // The class may be absent, may lack a public no-argument constructor, or may not be a
        // Fragment.
        try {
            Class<?> cls = Class.forName(CONTACT_MAIL_FRAGMENT_CLASS_NAME);
            Fragment contactMailFragment = (Fragment)  cls.newInstance();

            // Each fragment gets a Bundle of its own rather than sharing the first one.
            Bundle args1 = new Bundle();
            args1.putString(CONTACT_EMAIL,contactEmail);
            contactMailFragment.setArguments(args1);
            mFragments.add(contactMailFragment);
        } catch (Exception e) {
        }
    }

    public void refreshFragments(){
        for (Fragment fg : mFragments){
            // Only pages that implement RefreshableFragment are refreshed; the others are skipped.
            if (fg instanceof RefreshableFragment){
                ((RefreshableFragment)fg).refresh();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * A pager restored after a recreate hands back its own fragments, which are the ones refreshed.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        mFragments.set(position, (Fragment) item);
        return item;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

}
