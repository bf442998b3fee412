/*
 * Shows toast text in a custom inflated layout. The constructor inflates the view and keeps its
 * text view, and both setText overloads write into that view rather than into the standard toast
 * text.
 */
package ch.dolphin.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import ch.dolphin.atur.R;

/**
 * This class is a custom toast designed specifically for Atur.
 * 
 */
public class AturToast extends Toast {
	private Activity activity;
	
	private TextView textView;
	
	@SuppressLint("InflateParams")
	public AturToast(Activity activity) {
		super(activity);
		
		this.activity = activity;

        LayoutInflater inflater = activity.getLayoutInflater();
	    // The activity's toast container, looked up by ID, is passed as parent; findViewById
	    // returns null when the current layout lacks it.
	    View layout = inflater.inflate(R.layout.atur_toast, (ViewGroup) activity.findViewById(R.id.LinearLayoutToast));

        textView = (TextView) layout.findViewById(R.id.TextViewToast);
	    setView(layout);
	}
	
	@Override
	public void setText(int resId) {
		setText(activity.getString(resId));
	}
	
	@Override
	public void setText(CharSequence text) {
		textView.setText(text);
	}
}
