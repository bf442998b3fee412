package ch.dolphin.widget;

import android.content.Context;
import android.util.AttributeSet;

import ch.dolphin.util.Font;

/**
 * This class extends the text view and offers additional options.
 * 
 */
public class TextView extends android.widget.TextView {
    /**
     * Extends the constructor with the parameter context.
     *
     * @param context the application and system information
     */
    public TextView(Context context) {
        super(context);

        Font.setTypeface(this, null, 0);
    }

    /**
     * Extends the constructor with the parameter context and attributes.
     *
     * @param context the application and system information
     * @param attrs the view attributes
     */
    public TextView(Context context, AttributeSet attrs) {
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
    public TextView(Context context, AttributeSet attrs, int defStyle) {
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
