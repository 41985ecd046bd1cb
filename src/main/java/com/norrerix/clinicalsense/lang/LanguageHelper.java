package com.norrerix.clinicalsense.lang;

import android.content.Context;

import com.norrerix.clinicalsense.ClinicalSenseApp;
import com.norrerix.clinicalsense.helper.PrefsHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Static functions for getting language-related information
 *
 */
public class LanguageHelper {
    /**
     * Static function used to init the first applied language (the device's default locale language)
     */
    public static void checkInitialLanguage(){
        Context context = ClinicalSenseApp.getAppContext();
        for ( String lang : supportedLanguages ){
            if ( PrefsHelper.isLanguageEnabled(context, lang) ){
                // One language is already applied ...
                return;
            }
        }

        // No supported language enabled yet, enable the device's default language, or English when
        // the device language is not supported
        String defaultlang = Locale.getDefault().getLanguage();
        if (!Arrays.asList(supportedLanguages).contains(defaultlang))
            defaultlang = EN_CODE;
        PrefsHelper.setLanguageEnabled(context, defaultlang, true);
    }

    /**
     * Codes come back in supportedLanguages order, not the order they were enabled; the list is
     * empty when none is enabled.
     */
    public static List<String> getCurrentLanguages(){
        ArrayList<String> langs = new ArrayList<String>();
        Context context = ClinicalSenseApp.getAppContext();
        for ( String lang : supportedLanguages ){
            if ( PrefsHelper.isLanguageEnabled(context, lang) ){
                langs.add(lang);
            }
        }
        return langs;
    }

    /**
     * Returns the first enabled code in supportedLanguages order, so English wins whenever it is
     * enabled; null when nothing is enabled.
     */
    public static String getMainLanguage(){
        Context context = ClinicalSenseApp.getAppContext();
        for ( String lang : supportedLanguages ) {
            if (PrefsHelper.isLanguageEnabled(context, lang)) {
                return lang;
            }
        }
        return null;
    }

    public static boolean isDefaultLanguage(String code){
        return EN_CODE.equals(code);
    }

    public static String EN_CODE = "en";
    public static String ES_CODE = "es";
    public static String PT_CODE = "pt";
    public static String IT_CODE = "it";
    /**
     * This order sets the priority used by getMainLanguage and must match
     * R.array.supportedLanguages index by index in the selector dialog.
     */
    public static final String[] supportedLanguages = { EN_CODE, ES_CODE, PT_CODE, IT_CODE };
}
