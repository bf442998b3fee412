package ch.dolphin.util;

import android.graphics.Paint;
import android.widget.TextView;

/**
 * This class styles texts.
 * 
 */
public class TextUtils {
	/**
	 * Underlines the whole text of the view, so it reads as a link.
	 */
	public static void addLinkStyle(TextView textView) {
		textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}
}
