/*
 * Full-screen viewer for a single image: the Intent supplies the toolbar title and a drawable
 * resource id, which is decoded into a zoomable view. Tapping the image area, pressing back, or
 * pressing up all close it the same way, without an exit animation. The screen is kept on while it
 * is shown.
 */
package ch.dolphin.alarm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.widget.ZoomImageView;

public class SlideshowActivity extends DolphinActivity implements View.OnClickListener
{
	/**
	 * Intent extra keys: title text, and the drawable resource id to display.
	 */
	public static final String EXTRA_TITLE_ACTIVITY = "ExtraTitleActivity";
	public static final String EXTRA_IMAGE_RESOURCE = "ExtraImageResource";

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without an Intent there is nothing to show, so the activity closes before any layout is
		// set.
		if (getIntent() == null)
		{
			finishActivity();
		}
		else
		{
			setContentView(R.layout.activity_slideshow);

			findViewById(R.id.FrameLayoutSlideshow).setOnClickListener(this);

			setActionBar();
			setImage();

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case android.R.id.home:
			{
				finishActivity();

				result = true;
			} break;

			default:
			{
				result = super.onOptionsItemSelected(item);
			} break;
		}

		return result;
	}

	private void setActionBar()
	{
		Toolbar toolbar = (Toolbar)findViewById(R.id.ToolbarDefault);
		toolbar.setTitle(getIntent().getStringExtra(EXTRA_TITLE_ACTIVITY));
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void setImage()
	{
		ZoomImageView zoomImageView = (ZoomImageView)findViewById(R.id.ImageViewSlideshow);
		// The image extra is required; a missing extra yields resource id 0.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), getIntent().getIntExtra(EXTRA_IMAGE_RESOURCE, 0));
		zoomImageView.setImageBitmap(bitmap);
	}

	private void finishActivity()
	{
		finish();
		// Called right after finish so the activity closes without the default exit transition.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onBackPressed()
	{
		finishActivity();
	}

	@Override
	public void onClick(View view)
	{
		finishActivity();
	}
}
