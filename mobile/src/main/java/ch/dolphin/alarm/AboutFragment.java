/*
 * Inflates the about layout, fills its version line from the manifest version name and the edition
 * text, and reports the screen to analytics on every resume.
 */
package ch.dolphin.alarm;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ch.dolphin.app.Edition;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.App;
import ch.dolphin.widget.TextView;

/**
 * About screen: the app name with its version name and edition.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		TextView textViewVersion = (TextView) view.findViewById(R.id.TextViewAboutVersion);
		// The about_version format takes two arguments: the version name, empty if the package
		// cannot be read, then the edition text.
		textViewVersion.setText(getString(R.string.about_version, App.getVersionName(getActivity()),
				Edition.getInstance(getActivity()).getEditionText()));

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The screen is tracked under the class's full name.
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}
}
