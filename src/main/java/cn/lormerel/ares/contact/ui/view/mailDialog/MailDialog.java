/*
 * Wraps a platform AlertDialog built through Builder. show and dismiss are forwarded to the
 * wrapped dialog, so callers handle the returned object like any other dialog.
 */
package cn.lormerel.ares.contact.ui.view.mailDialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The app's confirmation dialog: a title, a message and up to two buttons, set up through
 * {@link Builder}.
 */
public class MailDialog extends Dialog {

    /**
     * The dialog that actually appears. Dialog methods not overridden here act on the outer
     * Dialog, not on this one.
     */
    private final AlertDialog mAlertDialog;

    private MailDialog(Context context, AlertDialog alertDialog) {
        super(context);
        mAlertDialog = alertDialog;
    }

    @Override
    public void show() {
        mAlertDialog.show();
    }

    @Override
    public void dismiss() {
        mAlertDialog.dismiss();
    }

    /**
     * Each setter returns the Builder so calls can be chained. Nothing appears until create() and
     * then show() are called.
     */
    public static class Builder {
        private final Context mContext;
        private final AlertDialog.Builder mBuilder;

        public Builder(Context context) {
            mContext = context;
            mBuilder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(int resId) {
            mBuilder.setTitle(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            mBuilder.setNeutralButton(text, listener);
            return this;
        }

        /**
         * Each call builds a new AlertDialog from the settings made so far and wraps it.
         */
        public MailDialog create() {
            return new MailDialog(mContext, mBuilder.create());
        }
    }
}
