/*
 * Edits the app-wide mail signature. initData prefills the field with the stored global signature,
 * or with the built-in default when that is null or empty. saveGlobalMailSignSet stores the
 * field's text back and returns it, so the caller can also apply it to accounts.
 */
package cn.lormerel.ui.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.chat.keyboard.util.KeyboardUtils;

public class MailSignGlobalSettingFragment extends BaseFragment {

    private EditText mEditText;
    private LinearLayout mEditLayout;


    @Override
    protected int getLayoutId() {
        return R.layout.layout_item_mail_sign_global;
    }

    @Override
    public void decodeArguments() {

    }

    @Override
    public void initView(View rootView) {
        mEditText = (EditText) rootView.findViewById(R.id.et_global_mail_sign);
        mEditLayout = (LinearLayout) rootView.findViewById(R.id.layout_mail_sign);
    }

    @Override
    public void initData() {
        String globalPreferenceSign = GlobalPreferences.getMailGlobalSign();
        if (globalPreferenceSign == null || globalPreferenceSign.length() == 0) {
            globalPreferenceSign = getActivity().getString(R.string.mc_mail_compose_default_signature);
        }
        mEditText.setText(globalPreferenceSign);
        // The cursor goes to the end of the text and the field takes focus, so typing appends to
        // the signature.
        mEditText.setSelection(mEditText.getText().length());
        mEditText.requestFocus();
    }

    @Override
    public void setListener() {
        mEditLayout.setOnClickListener(v -> {
            mEditText.setSelection(mEditText.getText().length());
            KeyboardUtils.openSoftKeyboard(mEditText);
        });
        mEditText.setOnClickListener(v -> {
            KeyboardUtils.openSoftKeyboard(mEditText);
        });
    }

    /**
     * The text is saved as typed, including an empty string. An empty value makes the next
     * initData show the default again.
     */
    public String saveGlobalMailSignSet() {
        String globalSignature = mEditText.getText().toString();
        GlobalPreferences.setMailGlobalSign(globalSignature);
        return globalSignature;
    }
}
