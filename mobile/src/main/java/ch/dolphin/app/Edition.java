/*
 * Reports whether the build is the FREE or PRO edition by reading the app_edition string resource.
 * The singleton keeps the last Context passed to getInstance, and each query reads the resource
 * through that Context. Any resource value other than "pro" counts as free.
 */
package ch.dolphin.app;

import android.content.Context;

import ch.dolphin.atur.R;

/**
 * Helper class to manage which edition is activated: FREE or PRO.
 *
 * It's build as a singleton.
 */

public class Edition {

    public static final String FREE = "free";
    public static final String PRO = "pro";

    private static Context context;

    private static Edition edition;

    private Edition() {

    }

    public static synchronized Edition getInstance(Context context) {
        // The context is replaced on each call, so queries use whichever context was passed most
        // recently.
        Edition.context = context;

        if(edition == null) {
            edition = new Edition();
        }

        return edition;
    }

    public boolean isFree() {
        return FREE.equals(getEdition());
    }

    public boolean isPro() {
        return PRO.equals(getEdition());
    }

    public String getEdition() {
        // equals is case-sensitive, so for example a resource value of "PRO" does not match and
        // yields FREE.
        if(PRO.equals(context.getString(R.string.app_edition))) {
            return PRO;
        } else {
            return FREE;
        }
    }

    public String getEditionText() {
        // Yields "FREE" or "PRO" for display.
        return getEdition().toUpperCase();
    }

}
