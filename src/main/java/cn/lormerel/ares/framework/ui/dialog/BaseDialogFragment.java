package cn.lormerel.ares.framework.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Template dialog: inflates getLayoutRes(), lets the subclass bind it, and sizes the window to
 * getWidth() when shown; getCancelOutside() says whether a touch outside closes it.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    protected abstract int getLayoutRes();

    protected abstract void bindView(View view);

    /**
     * Window width in px; the default wraps the content.
     */
    protected int getWidth(DisplayMetrics dm) {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    protected Boolean getCancelOutside() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(getCancelOutside());
        }
        View view = inflater.inflate(getLayoutRes(), container, false);
        bindView(view);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            dialog.getWindow().setLayout(getWidth(dm), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}
