package ch.dolphin.widget;

import android.content.Context;
import android.util.AttributeSet;

import ch.dolphin.util.Font;

/**
 * This class extends the checkbox and offers additional options.
 * 
 */
public class CheckBox extends android.widget.CheckBox {
    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public CheckBox(Context context) {
        super(context);

        // The font helper runs after the base constructor, once the view exists.
        Font.setTypeface(this, null, 0);
    }

    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The helper gets the same attributes the base class was built with.
        Font.setTypeface(this, attrs, 0);
    }

    /**
     * Extends the constructor with the parameter context, attributes, and style definition.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     * @param defStyle the style attributes
     */
    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The style argument is passed on unchanged, so the font follows the same style the base
        // class applied.
        Font.setTypeface(this, attrs, defStyle);
    }

    /**
     * Extends the object with an own typeface.
     *
     * @param style the typeface style
     */
    public void setTypeface(int style) {
        // This int-only method is a new overload, not an override; calls passing a Typeface still
        // go to the base methods and skip the helper.
        Font.setTypeface(this, style);
    }
}
