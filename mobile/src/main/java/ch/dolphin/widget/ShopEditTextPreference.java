package ch.dolphin.widget;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * This class extends the edit text preference for settings that come with a shop package. The
 * settings screen shows it only while that package is enabled.
 * 
 */
public class ShopEditTextPreference extends EditTextPreference {
    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public ShopEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public ShopEditTextPreference(Context context) {
        super(context);
    }
}
