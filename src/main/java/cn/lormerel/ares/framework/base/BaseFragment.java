package cn.lormerel.ares.framework.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Template fragment: inflates getLayoutId(), then runs decodeArguments, initView, initData and
 * setListener in that order, the way BaseActivity runs its init hooks.
 */
public abstract class BaseFragment extends Fragment implements IFragment, View.OnClickListener {

    /**
     * The activity this fragment is attached to; set in onAttach, so it is ready before any hook.
     */
    public Activity mActivity;
    protected Context mContext;
    /**
     * Reflects only the first entry of the latest permission result, as in BaseActivity.
     */
    protected boolean isShowMyPermissionsDialog = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        mContext = context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        decodeArguments();
        initView(view);
        initData();
        setListener();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0) {
            isShowMyPermissionsDialog = grantResults[0] != android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
    }

    protected abstract int getLayoutId();

    /**
     * Default list setup: a vertical linear layout.
     */
    public void setRecycleView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    }

    /**
     * Back key hook for the hosting activity: true means the fragment consumed it.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
