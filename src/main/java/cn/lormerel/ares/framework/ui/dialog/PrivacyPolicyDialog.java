/*
 * Consent dialog that shows the privacy notice with a tappable agreement title, hosted by
 * BaseDialogFragment through the width, outside-touch and layout hooks. bindView wires both
 * buttons and builds the text. The negative button only dismisses. The positive button dismisses
 * and then runs the listener given to setPositiveAction, so that listener must be set before the
 * user taps.
 */
package cn.lormerel.ares.framework.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import cn.lormerel.ares.framework.R;

import javax.validation.constraints.NotNull;

public class PrivacyPolicyDialog extends BaseDialogFragment {

    TextView mContentTv;

    private View.OnClickListener mPositiveListener;

    /**
     * Address stored in each agreement span created below.
     */
    final String WEB_PAGE_USER_AGREEMENT = "http://www.company-host.example/xieyi.html";

    @Override
    protected int getWidth(DisplayMetrics dm) {
        // Takes 85% of the screen width, truncated: a 1080 px wide display gives 918 px.
        return (int) (dm.widthPixels * 0.85f);
    }

    @Override
    protected Boolean getCancelOutside() {
        // False, so a touch outside the dialog does not dismiss it and the user must pick a
        // button.
        return false;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.dialog_privacy_policy;
    }

    @Override
    protected void bindView(View view) {
        view.findViewById(R.id.negative_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.positive_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before invoking the listener, so the listener runs while the dialog is
                // already closing.
                dismiss();
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(v);
                }
            }
        });

        mContentTv = view.findViewById(R.id.content_tv);
        setContentText();
    }

    /**
     * Returns this so the call can be chained after construction, before the dialog is shown.
     */
    public PrivacyPolicyDialog setPositiveAction(View.OnClickListener listener) {
        mPositiveListener = listener;
        return this;
    }

    private void setContentText(){
        if (mContentTv != null) {
            // Without LinkMovementMethod the TextView does not route taps to a ClickableSpan, so
            // the agreement title would not react.
            mContentTv.setMovementMethod(LinkMovementMethod.getInstance());
            mContentTv.setText("请你务必审慎阅读、充分理解“示例用户使用协议及隐私条款”各条款，你可在“设置”中查看、变更、个人信息并管理你的授权。你可阅读");

            SpannableString spUserAgreement = new SpannableString("《示例用户使用协议及隐私条款》");
            // The span covers the whole bracketed title, from 0 to its length; INCLUSIVE_EXCLUSIVE
            // extends it only to text inserted at its start.
            spUserAgreement.setSpan(new MClickableSpan(getContext(), WEB_PAGE_USER_AGREEMENT, "用户使用协议及隐私条款"), 0, spUserAgreement.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            // The text is assembled with append in three pieces so that only the middle piece
            // carries the span.
            mContentTv.append(spUserAgreement);

            mContentTv.append("了解详细信息。如你同意，请点击“同意”开始接受我们的服务。");
        }
    }

    /**
     * Draws the agreement title as a link-styled span and keeps the context, url and title passed
     * to it.
     */
    class MClickableSpan extends ClickableSpan {
        private final Context context;
        @NotNull
        private String url;
        @NotNull
        private String title;

        @Override
        public void updateDrawState(@NotNull TextPaint ds) {
            // Blue text with no underline, replacing ClickableSpan's default link look.
            ds.setColor(getResources().getColor(R.color.txt_blue));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(@NotNull View widget) {
            if (widget instanceof TextView) {
                TextView tv = (TextView) widget;
                // A transparent highlight colour hides the flash the TextView shows when a span is
                // tapped.
                tv.setHighlightColor(Color.TRANSPARENT);
            }
        }

        public MClickableSpan(@NotNull Context context, @NotNull String url, @NotNull String title) {
            this.context = context;
            this.url = url;
            this.title = title;
        }
    }
}
