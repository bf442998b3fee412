/*
 * Lets the user try a regular expression against a message. Both text fields call checkRegexMatch
 * on every edit, which compiles the regex case-insensitively, searches the message and shows one
 * of three images: unknown, active or inactive. The current state is kept as an integer tag on the
 * image view, so the image is replaced only when the state changes. A button opens a web page
 * named in a string resource, and the toolbar's up arrow closes the screen.
 */
package ch.dolphin.alarm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlaygroundRegexActivity extends DolphinActivity {

	/**
	 * Slots in editTexts: index 0 holds the message field and index 1 the regex field.
	 */
	private static final int EDIT_TEXT_MESSAGE = 0;
	private static final int EDIT_TEXT_REGEX   = 1;

	private EditText[] editTexts = new EditText[2];
	private ImageView imageView;

	/**
	 * Values kept in the image view's tag by checkRegexMatch; UNKNOWN marks a regex that failed to
	 * compile.
	 */
	private static final int STATUS_UNKNOWN  = -1;
	private static final int STATUS_INACTIV  =  0;
	private static final int STATUS_ACTIV    =  1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_playground_regex);

		this.editTexts[EDIT_TEXT_MESSAGE] = (EditText)findViewById(R.id.EditTextPlaygroundRegexMessage);
		this.editTexts[EDIT_TEXT_MESSAGE].addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkRegexMatch();
			}
			@Override
			public void afterTextChanged(Editable s) {}
		});

		findViewById(R.id.ButtonPlaygroundRegex)
			.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.playground_regex_weburl_regex_link)));
					// The view intent is started only when some installed app can handle it, so
					// the click does nothing rather than throwing when no browser is present.
					if (intent.resolveActivity(getPackageManager()) != null) {
						startActivity(intent);
					}
				}
			});

		this.editTexts[EDIT_TEXT_REGEX]   = (EditText)findViewById(R.id.EditTextPlaygroundRegexRegex);
		this.editTexts[EDIT_TEXT_REGEX].addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					checkRegexMatch();
				}
				@Override
				public void afterTextChanged(Editable s) {}
			});

		this.imageView = (ImageView)findViewById(R.id.ImageViewPlaygroundRegex);

		// Runs once after both fields and the image view are looked up, because checkRegexMatch
		// reads all three; this sets the image for the text the fields start with.
		checkRegexMatch();

		setActionBar();
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				status = true;
			break;

			default:
				status = super.onOptionsItemSelected(item);
			break;
		}

		return status;
	}

	private void setActionBar() {
		Toolbar toolbar = (Toolbar)findViewById(R.id.ToolbarDefault);
		toolbar.setTitle(R.string.playground_regex_actionbar_title);
		setSupportActionBar(toolbar);
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * A compile failure shows an error on the regex field, tags the image UNKNOWN and stops.
	 * Otherwise find() looks for the pattern anywhere in the message, ignoring case, so regex "ab"
	 * matches "xAbc" and the state becomes ACTIV.
	 */
	private void checkRegexMatch() {
		Pattern pattern;

		try {
			pattern = Pattern.compile(this.editTexts[EDIT_TEXT_REGEX].getEditableText().toString(), Pattern.CASE_INSENSITIVE);
			this.editTexts[EDIT_TEXT_REGEX].setError(null);
		} catch (Exception exception) {
			this.editTexts[EDIT_TEXT_REGEX].setError(getString(R.string.playground_regex_regex_error));
			this.imageView.setTag(STATUS_UNKNOWN);
			this.imageView.setImageResource(R.drawable.ic_logo_playground_regex_unknown);
			return;
		}

		Matcher matcher         = pattern.matcher(this.editTexts[EDIT_TEXT_MESSAGE].getEditableText().toString());
		// The tag must already hold a number when onCreate first calls this, because it is parsed
		// with Integer.valueOf.
		int     currentStatus   = Integer.valueOf(this.imageView.getTag().toString());
		boolean matchFound      = matcher.find();

		// Coming from UNKNOWN, neither inequality blocks, so a valid regex always moves to ACTIV
		// or INACTIV. When the result equals the current state, no branch runs and the image is
		// left alone.
		if ((matchFound == true)&&(currentStatus != STATUS_ACTIV)) {
			this.imageView.setTag(STATUS_ACTIV);
			this.imageView.setImageResource(R.drawable.ic_logo_playground_regex_active);
		} else if ((matchFound == false)&&(currentStatus != STATUS_INACTIV)) {
			this.imageView.setTag(STATUS_INACTIV);
			this.imageView.setImageResource(R.drawable.ic_logo_playground_regex_inactive);
		}
	}
}
