/*
 * Collects a feedback category from a spinner and free text, then hands them to a mail app as a
 * prefilled mail. Nothing is sent by the app itself; the user finishes sending in the mail app.
 */
package ch.dolphin.alarm;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import ch.dolphin.app.Edition;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.App;
import ch.dolphin.widget.EditText;

public class FeedbackFragment extends Fragment implements View.OnClickListener {

	private EditText editText;
	private Spinner spinner;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_feedback, container, false);

		view.findViewById(R.id.ButtonFeedback).setOnClickListener(this);
		spinner = (Spinner) view.findViewById(R.id.SpinnerFeedback);
		editText = (EditText) view.findViewById(R.id.EditTextFeedback);

		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}

	/*
	 * The category is set as the first line of the mail text, followed by the feedback. The mailto intent is only handled
	 * by mail apps; app name, version and edition are put in the subject line of the mail.
	 */
	@Override
	public void onClick(View view) {
		String[] elements = getResources().getStringArray(R.array.feedback_category_elements);
		// The spinner position indexes the same array, so the spinner must be filled from
		// feedback_category_elements in the same order.
		String categorySpinner = elements[spinner.getSelectedItemPosition()];
		// A blank line separates the category line from the feedback text.
		String category = getString(R.string.feedback_category_title) + ": " + categorySpinner + "\n\n";

		String feedback = editText.getEditableText().toString();

		Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
		// An empty mailto URI is used only to limit matches to mail apps; the recipient comes from
		// EXTRA_EMAIL.
		sendIntent.setData(Uri.parse("mailto:"));
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.feedback_email_to) });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT,
				String.format(getString(R.string.feedback_email_subject), getString(R.string.app_name),
						App.getVersionName(getActivity()), Edition.getInstance(getActivity()).getEditionText()));
		sendIntent.putExtra(Intent.EXTRA_TEXT, category + feedback);
		// If no app can handle the intent, the click does nothing and shows nothing to the user.
		if (sendIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			startActivity(sendIntent);
		}
	}
}
