/*
 * Reads the app's language code from the app_language string resource on each query and compares
 * it with the known codes. DEFAULT is English, so isDefault and isEnglish always give the same
 * answer. Any other code makes all three checks false.
 */
package ch.dolphin.app;

import android.content.Context;

import ch.dolphin.atur.R;

/**
 * Managed the selected language of the app.
 */

public class Language {

    public static final String ENGLISH = "en";
    public static final String DEFAULT = ENGLISH;
    public static final String GERMAN = "de";

    private Context context;

    public Language(Context context) {
        this.context = context;
    }

    public boolean isGerman() {
        return GERMAN.equals(getLanguage());
    }

    public boolean isEnglish() {
        return ENGLISH.equals(getLanguage());
    }

    public boolean isDefault() {
        return ENGLISH.equals(getLanguage());
    }

    public String getLanguage() {
        return context.getString(R.string.app_language);
    }

}
