/*
 * Shows the start screen: four tiles, a news tile and, when the shop allows it, a banner ad. Tile
 * taps arrive in onClick, which uses each tile's numeric tag either to continue into MainActivity
 * through nextActivity or to open an external page. The ad view is created in onCreate whatever
 * the shop reports, because onResume, onPause and onDestroy forward to it unconditionally. The
 * news tile is rebuilt on every resume, and its listener reads the news field set at that time.
 */
package ch.dolphin.alarm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ch.dolphin.api.push.parse.PushIntent;
import ch.dolphin.app.Language;
import ch.dolphin.atur.R;
import ch.dolphin.base.ad.GoogleAdView;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.base.util.Device;
import ch.dolphin.base.util.User;
import ch.dolphin.model.Category;
import ch.dolphin.model.News;
import ch.dolphin.model.NewsController;
import ch.dolphin.model.Walkthrough;
import ch.dolphin.shop.Parcel;
import ch.dolphin.widget.TextView;

public class IntroActivity extends DolphinActivity implements View.OnClickListener {
	// ================================================================================
	// Member fields
	// ================================================================================
	private News news;
	private GoogleAdView googleAdView;
	
	// ================================================================================
	// lifecycle callbacks
	// ================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_intro);
		setTileCubes();

		/** Google ad */
		googleAdView = new GoogleAdView(this, getString(R.string.api_code_google_ad), false);
		// The ad is loaded and placed in the layout only when the shop reports ads as showing;
		// otherwise the view exists but stays detached.
		if (Parcel.getInstance(this).isAdShowing()) {
			googleAdView.load();
			LinearLayout linearLayoutAd = (LinearLayout) findViewById(R.id.LinearLayoutIntroAd);
			linearLayoutAd.addView(googleAdView.getView());
		}
		
		/* This flag keeps the screen on. */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		/** Google analytics */
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());

		googleAdView.onResume();

		// Rebuilt on each resume, so the tile reflects the latest news whenever the screen comes
		// back to the front.
		setTileNews();
	}

	@Override
	protected void onPause() {
		super.onPause();

		googleAdView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		googleAdView.onDestroy();
	}

	// ================================================================================
	// Methods
	// ================================================================================
	/**
	 * Shows the latest news tile, or hides it when no news can be loaded.
	 */
	private void setTileNews() {
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.LinearLayoutIntroTileNews);
		try {
			// Any exception from loading hides the tile and returns before the listener is set, so
			// news is only read by a listener created after a successful load.
			news = NewsController.getInstance(this).getLatestNews();
		} catch (Exception e) {
			linearLayout.setVisibility(View.GONE);
			return;
		}

		TextView textViewTitle = (TextView) findViewById(R.id.TextViewIntroTileNewsTitle);
		textViewTitle.setText(news.getTitle());

		TextView textViewText = (TextView) findViewById(R.id.TextViewIntroTileNewsText);
		textViewText.setText(news.getText());

		linearLayout.setVisibility(View.VISIBLE);

		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent;
				// A URI that PushIntent recognises as a tag opens the matching in-app screen. The
				// intro tag is excluded and falls through to the generic view intent like any
				// other URI, and the result is started only if something resolves it.
				if (!PushIntent.TAG_INTRO.equals(news.getUri()) &&
						PushIntent.isTagAvailable(news.getUri())) {
					intent = PushIntent.getIntent(view.getContext(), news.getUri());
				} else {
					intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse(news.getUri()));
				}
				if (intent.resolveActivity(getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * Sizes the four tiles; in landscape the container gets side margins depending on the device type.
	 */
	private void setTileCubes() {
		// Tiles get a minimum height of half the usable width. In portrait, a 1080 px wide screen
		// gives 540 px. In landscape on a smartphone, 1920 px loses 320 px on each side, leaving
		// 1280 px and a tile height of 640 px.
		int orientation = getResources().getConfiguration().orientation;
		int width = getResources().getDisplayMetrics().widthPixels;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// Side margin of the tile container
			int sideMargin = 0;
			// A device type not listed here keeps a margin of 0, so the full width is used.
			switch (Device.getType(this)) {
				case SMARTPHONE:
					sideMargin = width / 6;
					break;
				case TABLET_7INCH:
					sideMargin = width / 5;
					break;
				case TABLET_10INCH:
					sideMargin = width / 4;
					break;
				case TV:
					sideMargin = width / 4;
					break;
			}

			View linearLayoutContainer = findViewById(R.id.LinearLayoutIntroContainer);
			// The cast requires the container's parent to be a FrameLayout. The params are changed
			// in place, which takes effect because this runs in onCreate before the first layout
			// pass.
			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) linearLayoutContainer.getLayoutParams();
			layoutParams.setMargins(sideMargin, 0, sideMargin, 0);
			width -= sideMargin * 2;
		}

		int[] ids = {
				R.id.LinearLayoutIntroTileTopLeft,
				R.id.LinearLayoutIntroTileTopRight,
				R.id.LinearLayoutIntroTileBottomLeft,
				R.id.LinearLayoutIntroTileBottomRight
		};
		LinearLayout linearLayout;
		// Every tile shares this activity as its click listener, and onClick tells the tiles apart
		// by the view's tag.
		for (int id : ids) {
			linearLayout = (LinearLayout) findViewById(id);
			linearLayout.setOnClickListener(this);
			linearLayout.setMinimumHeight(width / 2);
		}
	}

	/**
	 * Continues into MainActivity, passing through the highlights walkthrough first when it is not
	 * completed, then finishes this screen so back does not return to it.
	 */
	private void nextActivity() {
		Intent intent = new Intent(this, MainActivity.class);

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// On the first pass the main screen opens on the device category; the stored flag is then
		// cleared so later passes open it without the extra.
		boolean tutorialShowTargetDevice = sharedPreferences.getBoolean(getString(R.string.intro_target_device_key), true);
		if (tutorialShowTargetDevice) {
			intent.putExtra(Category.EXTRA_CATEGORY, Category.DEVICES);

			/** Set the key to false */
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(getString(R.string.intro_target_device_key), false);
			editor.apply();
		}

		Walkthrough walkthrough = new Walkthrough(this, Walkthrough.HIGHLIGHTS, true);
		
		if(!walkthrough.isCompleted()) {
			Intent intentWalkthrough = new Intent(this, WalkthroughActivity.class);
			intentWalkthrough.putExtra(Walkthrough.EXTRA_WALKTHROUGH_ID, walkthrough.getId());
			// The prepared main screen intent is handed to the walkthrough as an extra instead of
			// being started here.
			intentWalkthrough.putExtra(WalkthroughActivity.EXTRA_INTENT_TARGET, intent);
			startActivity(intentWalkthrough);
		} else {
			startActivity(intent);
		}
		finish();
	}

	// ================================================================================
	// Interface View.OnClickListener
	// ================================================================================
	@Override
	public void onClick(View view) {
		// Each tile must carry a numeric tag from the layout, since Integer.valueOf throws on any
		// other text. Tags 0 to 3 map to the cases below.
		int tileId = Integer.valueOf(view.getTag().toString());

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		Language language = new Language(this);

		switch (tileId) {
			// Tile 0 returns early because nextActivity starts its own intent and finishes this
			// activity, leaving the view intent built above unused.
			case 0:
				nextActivity();
				return;

			case 1:
				intent.setData(Uri.parse("market://search?q=pub:Example Publisher"));
				break;

			case 2:
				// German gets the German page and every other language gets the default one; both
				// append a p query parameter built by encoding the user parameters from User.
				switch (language.getLanguage()) {
					case Language.GERMAN:
						intent.setData(Uri.parse("http://www.messaging.example" + "/?p=" + User.convertParametersToUrlBase64(User.getFewParamaters(this))));
						break;

					default:
						intent.setData(Uri.parse("http://info.messaging.example/en/product" + "/?p=" + User.convertParametersToUrlBase64(User.getFewParamaters(this))));
						break;
				}
				break;

			case 3:
				switch (language.getLanguage()) {
					case Language.GERMAN:
						intent.setData(Uri.parse("http://www.safety.example/loesungen" + "/?p=" + User.convertParametersToUrlBase64(User.getFewParamaters(this))));
						break;

					default:
						intent.setData(Uri.parse("http://www.safety.example/en/product-home" + "/?p=" + User.convertParametersToUrlBase64(User.getFewParamaters(this))));
						break;
				}
				break;
		}

		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivity(intent);
		}
	}

}
