package cn.lormerel.ares.framework.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;

import cn.lormerel.ares.framework.preferences.GlobalPreferences;

import java.util.Locale;

/**
 * In-app language: the language chosen in the settings (or the system one for AUTO) is applied to
 * the resources of the application and of each activity.
 */
public class MultiLanguageUtil {

    /**
     * The choices of the language setting; the value is what GlobalPreferences stores.
     */
    public enum Language {
        AUTO(0), CHINESE(1), ENGLISH(2);

        private final int value;

        Language(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The language of a stored value; AUTO for an unknown value.
         */
        public static Language parse(int value) {
            for (Language language : values()) {
                if (language.value == value) {
                    return language;
                }
            }
            return AUTO;
        }
    }

    public static Locale getSysLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        return Resources.getSystem().getConfiguration().locale;
    }

    /**
     * The locale of the language setting; for AUTO the system language saved at start-up.
     */
    private static Locale getSelectedLocale() {
        switch (Language.parse(GlobalPreferences.getLanguage())) {
            case CHINESE:
                return Locale.CHINESE;
            case ENGLISH:
                return Locale.ENGLISH;
            default:
                String auto = GlobalPreferences.getLanguageAuto();
                return StringUtils.isEmpty(auto) ? getSysLocale() : new Locale(auto);
        }
    }

    public static void setConfiguration(Context context) {
        setConfiguration(context, getSelectedLocale());
    }

    /**
     * Applies {@code locale} to the resources of the application. An activity's resources are left
     * alone: the system shares them with later screens made with the same configuration (see
     * attachBaseContext), which would then keep this locale whatever the setting says.
     */
    public static void setConfiguration(Context context, Locale locale) {
        Context appContext = context.getApplicationContext();
        updateResources((appContext != null ? appContext : context).getResources(), locale);
    }

    @SuppressWarnings("deprecation")
    private static void updateResources(Resources resources, Locale locale) {
        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            configuration.setLocales(new LocaleList(locale));
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, dm);
    }

    /**
     * The base context an activity should use so its resources follow the language setting.
     */
    public static Context attachBaseContext(Context context) {
        Locale locale = getSelectedLocale();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            configuration.setLocales(new LocaleList(locale));
            return context.createConfigurationContext(configuration);
        }
        setConfiguration(context, locale);
        return context;
    }

    /**
     * Whether the language in use is that of {@code locale}.
     */
    public static boolean isSwitchLanguage(Locale locale) {
        return getSelectedLocale().getLanguage().equals(locale.getLanguage());
    }

    /**
     * The language sent to the server: "zh_CN" for Chinese, otherwise "en_US".
     */
    public static String getLanguageParam() {
        return Locale.CHINESE.getLanguage().equals(getSelectedLocale().getLanguage()) ? "zh_CN" : "en_US";
    }
}
