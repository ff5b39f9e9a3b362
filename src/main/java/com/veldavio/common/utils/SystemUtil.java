/*
 * Reads the JVM default locale on every call, with nothing cached, so results follow a locale
 * change made while the app runs.
 */
package com.veldavio.common.utils;

import java.util.Locale;

/**
 * The phone's language settings.
 */
public class SystemUtil {

    /**
     * The language code of the default locale, e.g. "zh" or "en".
     */
    public static String getLan() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The default locale as language_COUNTRY, e.g. "zh_CN" (only the language when no country is
     * set).
     */
    public static String getLocale() {
        return Locale.getDefault().toString();
    }
}
