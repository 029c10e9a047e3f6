/*
 * Acts as a container screen that places a FrequentContactFragment in Show mode into its frame
 * layout and adds no behaviour of its own. The child receives its mode through the "work_mode"
 * argument.
 */
package cn.lormerel.ares.contact.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.lormerel.ares.contact.R;

public class ContactsFragment extends Fragment {

    private View mContentView;
    private FrequentContactFragment mFrequentContactFragment;
    private FrameLayout mContainerFrameLayout;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ContactsFragment(){}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.fragment_contacts,container,false);
        // A new child instance is created each time this view is built; replace removes whatever
        // fragment the container held before.
        mFrequentContactFragment = new FrequentContactFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("work_mode", FrequentContactFragment.WorkMode.Show);
        mFrequentContactFragment.setArguments(bundle);

        mContainerFrameLayout = (FrameLayout) mContentView.findViewById(R.id.frequent_important_contact_container_fl);
        // commit() is asynchronous, so the child is attached on a later pass and not yet when this
        // method returns.
        getChildFragmentManager().beginTransaction().replace(R.id.frequent_important_contact_container_fl,mFrequentContactFragment).commit();


        return mContentView;
    }
}
