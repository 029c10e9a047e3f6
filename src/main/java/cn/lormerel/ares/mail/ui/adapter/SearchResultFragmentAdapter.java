/*
 * Keeps four search-result mail lists as pager pages and sends each search to the page for its
 * range. The constructor creates them in SEARCH mode in a fixed order: fulltext, sender,
 * recipient, subject. That order is the page index. instantiateItem keeps the list and the four
 * fields pointing at the fragments the pager really shows, and search dispatches on the range to
 * one of those fields.
 */
package cn.lormerel.ares.mail.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import cn.lormerel.ares.mail.model.Mail;
import cn.lormerel.ares.mail.ui.fragment.MailListFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Index in this list is the page position; getItem and getCount read it, and instantiateItem
     * overwrites entries by position.
     */
    private List<MailListFragment> mFragments;
    private MailListFragment mFulltextSearchResultFragment;
    private MailListFragment mSenderSearchResultFragment;
    private MailListFragment mRecipientSearchResultFragment;
    private MailListFragment mSubjectSearchResultFragment;

    public SearchResultFragmentAdapter(FragmentManager fm) {
        super(fm);
        mFragments = new ArrayList<>();
        mFulltextSearchResultFragment = new MailListFragment();
        mFulltextSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mFulltextSearchResultFragment);
        mSenderSearchResultFragment = new MailListFragment();
        mSenderSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mSenderSearchResultFragment);
        mRecipientSearchResultFragment = new MailListFragment();
        mRecipientSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mRecipientSearchResultFragment);
        mSubjectSearchResultFragment = new MailListFragment();
        mSubjectSearchResultFragment.setMode(MailListFragment.Mode.SEARCH);
        mFragments.add(mSubjectSearchResultFragment);
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    /**
     * A pager restored after a recreate hands back its own fragments, so the fields follow them.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        MailListFragment item = (MailListFragment) super.instantiateItem(container, position);
        // Keeping the list in step means getItem and later search calls reach the instance the
        // pager displays, not the one built in the constructor.
        mFragments.set(position, item);
        switch (position) {
            case 0:
                mFulltextSearchResultFragment = item;
                break;
            case 1:
                mSenderSearchResultFragment = item;
                break;
            case 2:
                mRecipientSearchResultFragment = item;
                break;
            // Position 3 and any higher position land here, matching the subject page at index 3.
            default:
                mSubjectSearchResultFragment = item;
                break;
        }
        return item;
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }


    /**
     * Forwards the range, keyword and remote flag unchanged to just the page for that range; a
     * range outside these four cases does nothing, and a null range makes the switch throw
     * NullPointerException.
     */
    public void search(Mail.SearchRange searchRange, String keyword, boolean isRemote) {
        switch (searchRange) {
            case FULLTEXT:
                mFulltextSearchResultFragment.search(searchRange, keyword, isRemote);
                break;
            case SENDER:
                mSenderSearchResultFragment.search(searchRange, keyword, isRemote);
                break;
            case RECIPIENT:
                mRecipientSearchResultFragment.search(searchRange, keyword, isRemote);
                break;
            case SUBJECT:
                mSubjectSearchResultFragment.search(searchRange, keyword, isRemote);
                break;
        }
    }
}
