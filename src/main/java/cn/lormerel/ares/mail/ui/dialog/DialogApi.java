/*
 * Builds MaterialDialog instances from string resource ids, using the context given to
 * getInstance. getProgressDialog yields a spinner dialog with a message. getDialog assembles a
 * dialog with a title, a message and two buttons, leaving out any part whose id is NULL_RES.
 */
package cn.lormerel.ares.mail.ui.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

public class DialogApi {

    public final static String TAG = DialogApi.class.getSimpleName();

    private Context mContext;

    /**
     * Sentinel passed in place of a resource id to leave that part of the dialog out.
     */
    public static final int NULL_RES = -1;

    /**
     * Creates a fresh instance on every call, so each caller's dialogs are built on the context it
     * passed.
     */
    public static synchronized DialogApi getInstance(Context context) {
        DialogApi api = new DialogApi(context);
        return api;
    }

    private DialogApi(Context context) {
        mContext = context;
    }

    public MaterialDialog getProgressDialog(int contentId) {
        return getProgressDialog(contentId, false);
    }

    public MaterialDialog getProgressDialog(int contentId, boolean cancelable) {
        // progress(true, 0) makes the progress indeterminate, a spinner with no maximum.
        MaterialDialog dialog = new MaterialDialog.Builder(mContext)
                .content(contentId)
                .progress(true, 0).build();
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public MaterialDialog getDialog(int titleId, int contentId,
                                    int positiveStrId, MaterialDialog.SingleButtonCallback positiveAction,
                                    int negativeStrId, MaterialDialog.SingleButtonCallback negativeAction,
                                    boolean cancelable) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(mContext);
        if (titleId != NULL_RES) {
            builder.title(titleId);
        }
        if (contentId != NULL_RES) {
            builder.content(contentId);
        }

        // The positive callback is attached only when a label id is given, so a callback passed
        // with NULL_RES text is ignored; the negative button below follows the same rule.
        if (positiveStrId != NULL_RES) {
            builder.positiveText(positiveStrId);
            builder.onPositive(positiveAction);
        }

        if (negativeStrId != NULL_RES) {
            builder.negativeText(negativeStrId);
            // 0xffff0000 is opaque red in ARGB.
            builder.negativeColor(0xffff0000);
            builder.onNegative(negativeAction);
        }

        MaterialDialog dialog = builder.build();
        dialog.setCancelable(cancelable);
        return dialog;
    }
}
