package ch.dolphin.util;

import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This class sets the app's typeface on text views. The app ships no font files, so the typeface
 * is the system default one in the wanted style.
 * 
 */
public class Font {
	/**
	 * Called after the view's constructor, which has already applied the attributes and the default
	 * style (android:textStyle, text appearance). The style they gave is kept, so a bold view stays
	 * bold.
	 *
	 * @param textView the view
	 * @param attrs the view attributes, may be null
	 * @param defStyle the style attribute the view was built with, 0 for none
	 */
	public static void setTypeface(TextView textView, AttributeSet attrs, int defStyle) {
		Typeface typeface = textView.getTypeface();

		setTypeface(textView, typeface == null ? Typeface.NORMAL : typeface.getStyle());
	}

	/**
	 * @param textView the view
	 * @param style the typeface style, e.g. Typeface.BOLD
	 */
	public static void setTypeface(TextView textView, int style) {
		textView.setTypeface(Typeface.create(Typeface.DEFAULT, style));
	}
}
