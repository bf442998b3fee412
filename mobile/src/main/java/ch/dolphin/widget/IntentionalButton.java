/*
 * Turns a layout into a press-and-hold control: touching it starts a 750 ms decelerating animation
 * of the progress bar towards 100, and the action counts only if the press lasts until the
 * animation ends. Releasing early reports a failure to the listener and resets the bar. Reaching
 * the end reports success, resets the bar and disables the button. The button state decides
 * whether the layout is visible and listens for touches, and the type picks the icon, progress
 * drawables, label and disabled colours.
 */
package ch.dolphin.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ch.dolphin.atur.R;

/**
 * This class extends a view with an intentional button which needs to be pressed for a specific time to confirm an action.
 * 
 */
public class IntentionalButton implements View.OnTouchListener, Animator.AnimatorListener {
	private static final int ANIMATION_DURATION_IN_MS = 750;
	private static final int PROGRESSBAR_MAX = 100;
	private static final int PROGRESSBAR_MIN = 0;
	
	/**
	 * ENABLED listens for touches with the bar shown; DISABLED stays visible without the bar, in
	 * disabled colours, ignoring touches; INACTIVE only stops listening; HIDE makes the layout
	 * invisible and stops listening.
	 */
	public enum ButtonState {
		ENABLED, DISABLED, INACTIVE, HIDE
	}
	
	public enum Type {
		CANCEL, CONFIRMATION
	}
	
	/**
	 * Non-null only while a press animation runs; cancelProgressBarAnimation clears it.
	 */
	private ObjectAnimator animateProgressBar;
	
	private ImageView imageView;
	
	private android.widget.TextView textViewCustom;
	private android.widget.TextView textViewAddOn;

	private RelativeLayout relativeLayout;
	private ProgressBar progressBar;
	
	private Context context;
	
	/**
	 * Starts as null, so the constructor's first setButtonState(ENABLED) passes the change check
	 * and runs enableButton.
	 */
	private ButtonState buttonState;	
	private Type type;
	
	private OnIntentionalButtonListener onIntentionalButtonListener;

	public IntentionalButton(final RelativeLayout relativeLayout, final ProgressBar progressBar, ImageView imageView, 
			android.widget.TextView textViewCustom, android.widget.TextView textViewAddOn, Type type) {
		this.imageView = imageView;
		this.textViewCustom = textViewCustom;
		this.textViewAddOn = textViewAddOn;
		this.type = type;
		this.relativeLayout = relativeLayout;
		this.progressBar = progressBar;
		this.context = relativeLayout.getContext();
		
		setButtonState(ButtonState.ENABLED);
		setType();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Down, up and cancel are consumed so the layout keeps receiving the rest of the gesture;
		// other actions, such as moves, return false.
		boolean handled = true;
		
		switch (event.getAction()) 
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Progress is read before cancelProgressBarAnimation resets it; a release at, say, 60
			// reports a failed press, then the bar drops back to 0.
			if (progressBar.getProgress() < PROGRESSBAR_MAX && onIntentionalButtonListener != null)
				onIntentionalButtonListener.onPressTimeFailed(relativeLayout);
			
			cancelProgressBarAnimation();
			break;		
		case MotionEvent.ACTION_DOWN:
			if (onIntentionalButtonListener != null)
				onIntentionalButtonListener.onPressStart(relativeLayout);
							
			startProgressBarAnimation();
			break;
		default:
			handled = false;
		}
		
		return handled;
	}
	
	private void startProgressBarAnimation() {		
		// With a single target value the animator starts from the bar's current progress, which is
		// 0 after any reset.
		animateProgressBar = ObjectAnimator.ofInt(progressBar, "progress", PROGRESSBAR_MAX);
		animateProgressBar.setDuration(ANIMATION_DURATION_IN_MS);
		animateProgressBar.setInterpolator(new DecelerateInterpolator());
		animateProgressBar.addListener(this);
		animateProgressBar.start();		
	}
	
	private void cancelProgressBarAnimation() {
		if (animateProgressBar != null) {
			// Listeners are removed before cancel, which would otherwise call onAnimationEnd and
			// report the press as reached while re-entering this method.
			animateProgressBar.removeAllListeners();
			animateProgressBar.cancel();
			animateProgressBar = null;
		}
		 
		// Full progress means the hold succeeded, so the button is disabled; a bar short of 100
		// only resets.
		if (progressBar.getProgress() >= PROGRESSBAR_MAX)
			setButtonState(ButtonState.DISABLED);
		
		progressBar.setProgress(PROGRESSBAR_MIN);
	}
	
	private void enableButton() {
		relativeLayout.setVisibility(View.VISIBLE);
		relativeLayout.setOnTouchListener(this);
		
		progressBar.setProgress(PROGRESSBAR_MIN);
		progressBar.setVisibility(View.VISIBLE);
		
		textViewAddOn.setTextColor(context.getResources().getColor(R.color.app_text_light));
		textViewCustom.setTextColor(context.getResources().getColor(R.color.app_text_light));
	}
	
	private void disableButton() {
		relativeLayout.setVisibility(View.VISIBLE);
		relativeLayout.setOnTouchListener(null);
		
		// buttonState is already DISABLED here, so the setButtonState call inside
		// cancelProgressBarAnimation changes nothing.
		cancelProgressBarAnimation();
		progressBar.setProgress(PROGRESSBAR_MIN);
		progressBar.setVisibility(View.GONE);

		textViewAddOn.setTextColor(context.getResources().getColor((type == Type.CANCEL) ? R.color.cancel_disabled : R.color.confirmation_disabled));
		textViewCustom.setTextColor(context.getResources().getColor((type != Type.CANCEL) ? R.color.confirmation_disabled : R.color.cancel_disabled));
	}
	
	private void inactiveButton() {
		relativeLayout.setOnTouchListener(null);
	}
	
	private void hideButton() {
		relativeLayout.setVisibility(View.INVISIBLE);
		
		inactiveButton();
	}
	
	public ButtonState getButtonState() {
		return buttonState;
	}
	
	public void setButtonState(ButtonState buttonState) {
		if (this.buttonState != buttonState) {
			// Assigned before the switch so that nested calls from the state handlers see the new
			// state and stop at the check above.
			this.buttonState = buttonState;
			
			switch(buttonState) {
			case ENABLED:
				enableButton();
				break;
			case DISABLED:
				disableButton();
				break;
			case INACTIVE:
				inactiveButton();
				break;
			case HIDE:
				hideButton();
				break;
			}
		}
	}
	
	public void setCustomText(String text) {
		textViewCustom.setText(text);
	}
	
	private void setType() {
		imageView.setImageResource((type == Type.CANCEL) ? R.drawable.ic_element_confirmation_type0 : R.drawable.ic_element_confirmation_type1);
		progressBar.setProgressDrawable((type == Type.CANCEL) ? context.getResources().getDrawable(R.drawable.progressbar_progress_clip_cancel) : context.getResources().getDrawable(R.drawable.progressbar_progress_clip_confirmation));
		textViewAddOn.setText((type == Type.CANCEL) ? context.getString(R.string.alarm_center_cancel) : context.getString(R.string.alarm_center_confirmation));
		
		Drawable drawable;
		
		if (type == Type.CANCEL)
			drawable = context.getResources().getDrawable(R.drawable.progress_cancel_bg);
		else
			drawable = context.getResources().getDrawable(R.drawable.progress_confirmation_bg);
			
		// setBackground exists only from Jelly Bean on; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			progressBar.setBackgroundDrawable(drawable);
		else
			progressBar.setBackground(drawable);
	}
	
	@Override
	public void onAnimationStart(Animator animation) {
		
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Only runs on natural completion, since cancellation removes this listener first.
		if (onIntentionalButtonListener != null)
			onIntentionalButtonListener.onPressTimeReached(relativeLayout);
		
		cancelProgressBarAnimation();
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
		
	}
	
	public void setOnIntentionalButtonListener(OnIntentionalButtonListener listener ) {
		onIntentionalButtonListener = listener;
	}

	public interface OnIntentionalButtonListener {
		void onPressStart(RelativeLayout relativeLayout);
		void onPressTimeFailed(RelativeLayout relativeLayout);
		void onPressTimeReached(RelativeLayout relativeLayout);
	}
}
