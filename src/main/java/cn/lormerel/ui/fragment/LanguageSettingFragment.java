/*
 * Language setting screen with three radio buttons: automatic, English and Chinese. mCurrent holds
 * the stored language and mSelected the user's choice. Every switchRadio call tells the
 * FragmentListener whether the two differ. save stores the choice, applies the matching locale and
 * restarts MainActivity in a new, cleared task so every screen is rebuilt in the new language.
 */
package cn.lormerel.ui.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import cn.lormerel.R;
import cn.lormerel.ares.framework.base.BaseFragment;
import cn.lormerel.ares.framework.listener.FragmentListener;
import cn.lormerel.ares.framework.preferences.GlobalPreferences;
import cn.lormerel.ares.framework.util.MultiLanguageUtil;
import cn.lormerel.ares.framework.util.MultiLanguageUtil.Language;
import cn.lormerel.ui.activity.MainActivity;

import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class LanguageSettingFragment extends BaseFragment {

    protected RadioButton mAutoRadio;
    protected RadioButton mEnglishRadio;
    protected RadioButton mChineseRadio;
    private FragmentListener mFragmentListener;
    /**
     * Both start as AUTO and are replaced from the stored preference in initData.
     */
    private Language mCurrent = Language.AUTO;
    private Language mSelected = Language.AUTO;


    @Override
    protected int getLayoutId() {
        return R.layout.fragment_setting_language;
    }

    @Override
    public void decodeArguments() {
    }

    @Override
    public void initView(View view) {
        this.mAutoRadio = (RadioButton) view.findViewById(R.id.radio_auto);
        this.mEnglishRadio = (RadioButton) view.findViewById(R.id.radio_english);
        this.mChineseRadio = (RadioButton) view.findViewById(R.id.radio_chinese);
    }

    @Override
    public void initData() {
        // The stored value is parsed and shown through switchRadio, which also sets mSelected to
        // match it.
        mCurrent = Language.parse(GlobalPreferences.getLanguage());
        switchRadio(mCurrent);
    }

    @Override
    public void setListener() {
        mAutoRadio.setOnClickListener(v -> switchRadio(Language.AUTO));
        mEnglishRadio.setOnClickListener(v -> switchRadio(Language.ENGLISH));
        mChineseRadio.setOnClickListener(v -> switchRadio(Language.CHINESE));
    }

    public void setFragmentListener(FragmentListener fragmentListener) {
        this.mFragmentListener = fragmentListener;
    }

    public void save() {
        MobclickAgent.onEvent(getActivity(), "language_save");
        // The preference is written before the locale is applied, so the restarted activities read
        // the new value.
        GlobalPreferences.setLanguage(mSelected.getValue());
        switch (mSelected) {
            case AUTO:
                // AUTO, and any value not listed, use the locale named by
                // GlobalPreferences.getLanguageAuto() rather than a fixed one.
                MultiLanguageUtil.setConfiguration(getActivity(), new Locale(GlobalPreferences.getLanguageAuto()));
                // NEW_TASK with CLEAR_TASK removes every existing activity, so none stays in the
                // old language.
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case ENGLISH:
                MultiLanguageUtil.setConfiguration(getActivity(), Locale.ENGLISH);
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            case CHINESE:
                MultiLanguageUtil.setConfiguration(getActivity(), Locale.CHINESE);
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
            default:
                MultiLanguageUtil.setConfiguration(getActivity(), new Locale(GlobalPreferences.getLanguageAuto()));
                MainActivity.actionMain(getActivity(), Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                break;
        }
    }

    /**
     * Checks the radio for the language and records it as the selection; any value other than
     * ENGLISH or CHINESE becomes AUTO.
     */
    private void switchRadio(Language language) {
        switch (language) {
            case AUTO:
                mAutoRadio.setChecked(true);
                mSelected = Language.AUTO;
                break;
            case ENGLISH:
                mEnglishRadio.setChecked(true);
                mSelected = Language.ENGLISH;
                break;
            case CHINESE:
                mChineseRadio.setChecked(true);
                mSelected = Language.CHINESE;
                break;
            default:
                mAutoRadio.setChecked(true);
                mSelected = Language.AUTO;
                break;
        }
        // mFragmentListener must be set before initData or any click, because it is used here with
        // no null check. Example: stored ENGLISH, user taps Chinese gives true as the first
        // argument, and tapping English again gives false.
        if (mSelected != mCurrent) {
            mFragmentListener.setRightBtnTitle(true, true, getString(R.string.image_save));
        } else {
            mFragmentListener.setRightBtnTitle(false, true, getString(R.string.image_save));
        }
    }

}
