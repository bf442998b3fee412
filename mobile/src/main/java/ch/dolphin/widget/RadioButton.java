package ch.dolphin.widget;

import android.content.Context;
import android.util.AttributeSet;

import ch.dolphin.util.Font;

/**
 * This class extends the radio button and offers additional options.
 * 
 */
public class RadioButton extends android.widget.RadioButton {
    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public RadioButton(Context context) {
        super(context);

        Font.setTypeface(this, null, 0);
    }

    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public RadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        Font.setTypeface(this, attrs, 0);
    }

    /**
     * Extends the constructor with the parameter context, attributes, and style definition.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     * @param defStyle the style attributes
     */
    public RadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Font.setTypeface(this, attrs, defStyle);
    }

    /**
     * Extends the object with an own typeface.
     *
     * @param style the typeface style
     */
    public void setTypeface(int style) {
        Font.setTypeface(this, style);
    }
}
