/*
 * Builds the help screen as a vertical list of clickable entries gathered from numbered app
 * resources. When the view is created, getContent fills the shared helps list with image, video
 * and walkthrough entries in an order that depends on the edition. setLayout then turns each entry
 * into a block of title, thumbnail, optional link text and optional button inside the layout's
 * container. Tapping a block opens the video URL, a slideshow of the large image, or the
 * walkthrough activity, depending on the entry's runtime type. Each view of the screen is reported
 * to analytics on resume.
 */
package ch.dolphin.alarm;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.dolphin.app.Edition;
import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.model.Help;
import ch.dolphin.model.ImageHelp;
import ch.dolphin.model.VideoHelp;
import ch.dolphin.model.Walkthrough;
import ch.dolphin.model.WalkthroughHelp;
import ch.dolphin.util.TextUtils;
import ch.dolphin.widget.Button;
import ch.dolphin.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment {
	// ================================================================================
    // Member fields
    // ================================================================================
	private List<Help> helps = new ArrayList<Help>();
	private List<Walkthrough> walkthroughs = new ArrayList<Walkthrough>();

    // ================================================================================
    // lifecycle callbacks
    // ================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
		// getContent must run before setLayout, because setLayout only reads the helps list and
		// builds one block for each entry already in it.
		getContent();
		// The container is looked up on the freshly inflated view, since getView() of the fragment
		// is not set until onCreateView returns.
		setLayout((LinearLayout)view.findViewById(R.id.LinearLayoutHelpContainer));

		// Set the following flag so our menu gets displayed
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * Runs on every resume, so coming back from the slideshow, video or walkthrough records the
     * screen again.
     */
    @Override
	public void onResume() {
		super.onResume();
		
		/** Google analytics */
		GoogleAnalyticsController.getInstance().trackScreen(this.getClass().getName());
	}
    
    // ================================================================================
    // Methods
    // ================================================================================
    /**
     * Collects the help entries; the free edition lists the images first.
     */
    private void getContent() {
		// The fragment can outlive its view, so the entries of an earlier view are dropped first.
		helps.clear();
		// The free edition starts with images and the other editions start with videos;
		// walkthroughs come last in both orders.
		if(Edition.getInstance(getActivity()).isFree()) {
			getContentImage();
			getContentVideo();
			getContentWalkthrough();
		} else {
			getContentVideo();
			getContentImage();
			getContentWalkthrough();
		}
	}
	
	/**
	 * Reads images numbered from 1 and stops at the first missing help_imageN_title string, since
	 * getIdentifier returns 0 for an unknown name, so the numbering must be contiguous. For
	 * example, with titles 1, 2 and 4 only two entries are added. The thumbnail and large image
	 * ids use the same number N.
	 */
	private void getContentImage() {
		int id;
		for(int i = 1; i < 99; i++) {
			id = getResources().getIdentifier("help_image" + i + "_title", "string", getActivity().getPackageName());
			if(id == 0)
				break;
			
			ImageHelp image = new ImageHelp();
			image.setTitle(getString(id));
			image.setThumbnail(getResources().getIdentifier("help_image_thumbnail" + i, "drawable", getActivity().getPackageName()));
			image.setImageLarge(getResources().getIdentifier("help_image_large" + i, "drawable", getActivity().getPackageName()));
			
			helps.add(image);
		}
	}
	
	/**
	 * Uses the same contiguous numbering as the images, capped at 98 entries by the loop bound. A
	 * video that has a title also needs a help_videoN_videourl string, because getString is called
	 * on that lookup directly.
	 */
	private void getContentVideo() {
		int id;
		for(int i = 1; i < 99; i++) {
			id = getResources().getIdentifier("help_video" + i + "_title", "string", getActivity().getPackageName());
			if(id == 0)
				break;
			
			VideoHelp video = new VideoHelp();
			video.setTitle(getString(id));
			video.setThumbnail(getResources().getIdentifier("help_video_thumbnail" + i, "drawable", getActivity().getPackageName()));
			video.setVideoUrl(getString(getResources().getIdentifier("help_video" + i + "_videourl", "string", getActivity().getPackageName())));
			
			// The web link is optional and detected by its own id; when it is present, the
			// matching _web_url_text string must exist as well. The intent link below follows the
			// same pattern, and its value is later loaded as a class name.
			id = getResources().getIdentifier("help_video" + i + "_web_url_link", "string", getActivity().getPackageName());
			if(id > 0) {
				video.setWebUrlLink(getString(id));
				video.setWebUrlText(getString(getResources().getIdentifier("help_video" + i + "_web_url_text", "string", getActivity().getPackageName())));
			}
			
			id = getResources().getIdentifier("help_video" + i + "_intent_link", "string", getActivity().getPackageName());
			if(id > 0) {
				video.setIntentLink(getString(id));
				video.setIntentText(getString(getResources().getIdentifier("help_video" + i + "_intent_text", "string", getActivity().getPackageName())));
			}
			
			helps.add(video);
		}
	}
	
	/**
	 * Creates one entry per id in the fixed array, currently only the highlights walkthrough. A
	 * missing main title string leaves the title empty instead of stopping the entry.
	 */
	private void getContentWalkthrough() {
		String[] walkthroughIds = {
			Walkthrough.HIGHLIGHTS
		};
		
		for(String walkthroughId : walkthroughIds) {
			Walkthrough walkthrough = new Walkthrough(getActivity(), walkthroughId, true);
			
			String title = "";
			int id = getResources().getIdentifier("walkthrough_" + walkthrough.getId() + "_main_title", "string", getActivity().getPackageName());
			if(id != 0) {
				title = getString(id);
			}
			
			WalkthroughHelp walkthroughHelp = new WalkthroughHelp();
			walkthroughHelp.setTitle(title);
			walkthroughHelp.setThumbnail(getResources().getIdentifier("help_walkthrough_thumbnail_" + walkthroughId, "drawable", getActivity().getPackageName()));
			walkthroughHelp.setWalkthrough(walkthrough);

			helps.add(walkthroughHelp);
		}
	}
	
	/**
	 * Builds one clickable block (title, thumbnail, optional link and button) per help entry.
	 */
	private void setLayout(LinearLayout linearLayoutContainer) {
		// Converts 40 dp to pixels rounded to nearest: at density 2.625 this gives 105 + 0.5, cast
		// to 105 px, and at 1.5 it gives 60.5, cast to 60 px of bottom padding.
		final int padding = (int)(40 * getResources().getDisplayMetrics().density + 0.5f);
		for(final Help help : helps) {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setPadding(0, 0, 0, padding);
			// The whole block is the click target. The branch is chosen by the entry's runtime
			// type, and each branch starts its activity only when resolveActivity finds a handler,
			// so a missing viewer makes the tap do nothing instead of throwing.
			linearLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					if(help instanceof VideoHelp) {
						VideoHelp video = (VideoHelp)help;
						Intent intentVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(video.getVideoUrl()));
						if(intentVideo.resolveActivity(HelpFragment.this.getActivity().getPackageManager()) != null) {
							HelpFragment.this.startActivity(intentVideo);
						}
					} else if(help instanceof ImageHelp) {
						ImageHelp image = (ImageHelp)help;
						// The slideshow receives the title and the large drawable id as extras
						// rather than the entry itself.
						Intent intentImage = new Intent(HelpFragment.this.getActivity(), SlideshowActivity.class);
						intentImage.putExtra(SlideshowActivity.EXTRA_TITLE_ACTIVITY, image.getTitle());
						intentImage.putExtra(SlideshowActivity.EXTRA_IMAGE_RESOURCE, image.getImageLarge());
						if(intentImage.resolveActivity(HelpFragment.this.getActivity().getPackageManager()) != null) {
							HelpFragment.this.startActivity(intentImage);
						}
					} else if(help instanceof WalkthroughHelp) {
						WalkthroughHelp walkthroughHelp = (WalkthroughHelp)help;
						Intent intentWalkthrough = new Intent(HelpFragment.this.getActivity(), WalkthroughActivity.class);
						intentWalkthrough.putExtra(Walkthrough.EXTRA_WALKTHROUGH_ID, walkthroughHelp.getWalkthrough().getId());
						if(intentWalkthrough.resolveActivity(HelpFragment.this.getActivity().getPackageManager()) != null) {
							HelpFragment.this.startActivity(intentWalkthrough);
						}
					}
				}
			});
			
			// Children are added in a fixed order: title, thumbnail, then the optional web link
			// and intent button.
			TextView textViewTitle = new TextView(getActivity());
			textViewTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			textViewTitle.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
			textViewTitle.setTypeface(Typeface.BOLD);
			textViewTitle.setText(help.getTitle());
			linearLayout.addView(textViewTitle);
				
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			imageView.setAdjustViewBounds(true);
			imageView.setImageResource(help.getThumbnail());
			linearLayout.addView(imageView);
				
			// Only entries with a non-empty web link get a link line, and taps on that text go to
			// its own listener rather than the block's.
			if(!help.getWebUrlLink().isEmpty()) {
				TextView textViewWebUrl = new TextView(getActivity());
				textViewWebUrl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				textViewWebUrl.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
				textViewWebUrl.setTypeface(Typeface.NORMAL);
				textViewWebUrl.setText(help.getWebUrlText());
				textViewWebUrl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(help.getWebUrlLink()));
						if(intent.resolveActivity(HelpFragment.this.getActivity().getPackageManager()) != null) {
							HelpFragment.this.startActivity(intent);
						}
					}
				});
				TextUtils.addLinkStyle(textViewWebUrl);
				linearLayout.addView(textViewWebUrl);
			}
			
			if(!help.getIntentLink().isEmpty()) {
				try {
					// The intent link names an activity class; when Class.forName cannot load it,
					// the empty catch skips the button and the block is shown without it.
					final Class<?> targetClass = Class.forName(help.getIntentLink());
					Button buttonIntent = new Button(getActivity());
					buttonIntent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					buttonIntent.setTypeface(Typeface.NORMAL);
					buttonIntent.setText(help.getIntentText());
					buttonIntent.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(view.getContext(), targetClass);
							HelpFragment.this.startActivity(intent);
						}
					});
					linearLayout.addView(buttonIntent);
				} catch(ClassNotFoundException e) {
				}
			}

			// Blocks are appended in list order, so the order chosen in getContent is the order on
			// screen.
			linearLayoutContainer.addView(linearLayout);
		}
	}
}
