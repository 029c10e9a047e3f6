/*
 * Declares a support-library Fragment base that makes each subclass implement a no-argument
 * refresh().
 */
package cn.lormerel.ares.framework.ui.fragment;

import android.support.v4.app.Fragment;

public abstract class RefreshableFragment extends Fragment {

    public abstract void refresh();

}
