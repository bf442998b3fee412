/*
 * Shows a swipeable walkthrough whose pages come entirely from string and drawable resources named
 * after the walkthrough id in the launching intent, then hands off to an optional target intent.
 * onCreate counts the consecutive title resources, builds the pager, the dot indicator and the
 * Skip, Next and Done buttons, and returns early if there are no pages. Each page change refreshes
 * both the dots and the buttons. Every way out (Skip, Done, Up, Back, or having no pages) goes
 * through finishActivity, which launches the target only if some activity can handle it.
 */
package ch.dolphin.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ch.dolphin.atur.R;
import ch.dolphin.base.analytics.GoogleAnalyticsController;
import ch.dolphin.model.Walkthrough;

/**
 * The WalkthroughActivity to show a walkthrough.
 */
public class WalkthroughActivity extends DolphinActivity implements View.OnClickListener {
    /**
     * Extra name of the intent to start after the walkthrough
     */
    public static final String EXTRA_INTENT_TARGET = "ExtraIntentTarget";
    /**
     * int for amount of pages in walkthrough
     */
    private int countPages = 0;
    /**
     * View Pager with fragments to show the walkthrough
     */
    private ViewPager viewPager;
    /**
     * Linear Layout for page indicator
     */
    private LinearLayout linearLayoutPageIndicator;
    /**
     * Intent to start when the walkthrough is left
     */
    private Intent intentTarget;
    /**
     * Buttons for navigation
     */
    private Button buttonSkip, buttonNext, buttonDone;
    /**
     * Walkthrough information
     */
    private Walkthrough walkthrough;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The walkthrough id must be set before counting, because every resource name below is
        // built from it.
        setWalkthroughId();
        setCountPages();


        // With no pages, finishActivity runs before setIntentTarget, so intentTarget is still null
        // and the activity only finishes.
        if (countPages == 0) {
            finishActivity();
        } else {

            setIntentTarget();

            setContentView(R.layout.activity_walkthrough);

            linearLayoutPageIndicator = (LinearLayout) findViewById(R.id.LinearLayoutWalkthroughPageIndicator);

            // The adapter reads countPages, so the count must already be final when the adapter is
            // created here.
            PagerAdapter adapter = new WalkthroughPagerAdapter(getSupportFragmentManager());
            viewPager = (ViewPager) findViewById(R.id.WalkthroughViewPager);
            viewPager.setAdapter(adapter);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Both swipes and the Next button end up here, so the dots and buttons stay in
                    // step with the current page however it changed.
                    updatePageIndicator();
                    updateNavigation();

                }
            });


            buttonSkip = (Button) findViewById(R.id.ButtonWalkthroughSkip);
            buttonSkip.setOnClickListener(this);

            buttonNext = (Button) findViewById(R.id.ButtonWalkthroughNext);
            buttonNext.setOnClickListener(this);

            buttonDone = (Button) findViewById(R.id.ButtonWalkthroughDone);
            buttonDone.setOnClickListener(this);

            // The indicator and navigation steps read viewPager and the buttons, so they must come
            // after the pager and all three buttons are assigned.
            setActionBar();
            setPageIndicator();
            updateNavigation();
            // Runs as soon as the pages are built, whether or not the user later reaches the last
            // page.
            walkthrough.setCompleted();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // send tracker event
        GoogleAnalyticsController.getInstance().trackScreen(getClass().getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;


        switch (item.getItemId()) {
            // The toolbar's Up arrow leaves the same way Back does, including starting the target
            // intent.
            case android.R.id.home:
                finishActivity();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Sets the walkthrough for the object
     */
    private void setWalkthroughId() {
        // get extra id from intent
        Intent intent = getIntent();
        if (intent != null) {
            String walkthroughId = intent.getStringExtra(Walkthrough.EXTRA_WALKTHROUGH_ID);

            if (walkthroughId == null) {
                walkthroughId = "";
            }

            // A missing extra becomes the empty id, so resource names are still built; they then
            // take the form "walkthrough__title1".
            walkthrough = new Walkthrough(this, walkthroughId, true);
        }
    }

    /**
     * Counts the amount of pages the walkthrough have
     */
    private void setCountPages() {
        // search string resources
        for (int i = 1; i < 99; i++) {
            // Titles are numbered from 1 and counting stops at the first gap. For example, if
            // title1, title2 and title3 exist but title4 does not, countPages is 3 and any title5
            // is ignored. At most 98 pages are counted.
            int resourceId = this.getResources().getIdentifier("walkthrough_" + this.walkthrough.getId() + "_title" + i, "string", this.getPackageName());

            if (resourceId != 0) {
                this.countPages++;
            } else {
                break;
            }
        }
    }

    /**
     * Sets the intent to start when the walkthrough is left
     */
    private void setIntentTarget() {
        Intent intent = getIntent();
        if (intent != null) {
            // May stay null; finishActivity then only closes this screen.
            intentTarget = intent.getParcelableExtra(EXTRA_INTENT_TARGET);
        }
    }

    /**
     * Sets the toolbar and the title
     */
    private void setActionBar() {
        String title = "";


        // An absent main-title resource leaves the toolbar title empty.
        int resourceId = this.getResources().getIdentifier("walkthrough_" + this.walkthrough.getId() + "_main_title", "string", this.getPackageName());
        if (resourceId != 0) {
            title = this.getString(resourceId);
        }


        Toolbar toolbar = (Toolbar) findViewById(R.id.ToolbarDefault);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Creates the page indicator based on the walkthrough pages
     */
    private void setPageIndicator() {
        // create indicator
        for (int i = 0; i < countPages; i++) {
            // margin of 2dp converted to pixels
            int dpAsPixels = (int) (2 * getResources().getDisplayMetrics().density + 0.5f);
            // Each dot uses a 2dp margin rounded to the nearest pixel. At density 2.0 that is
            // (int)(4 + 0.5) = 4 px; at density 1.5 it is (int)(3 + 0.5) = 3 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);

            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            // The dot at the pager's current item gets the active drawable. Dots are added in page
            // order, so child index i belongs to page i.
            imageView.setImageResource(viewPager.getCurrentItem() == i ? R.drawable.page_indicator_activ : R.drawable.page_indicator_inactiv);
            linearLayoutPageIndicator.addView(imageView);
        }
    }

    /**
     * Updates the page indicator if the page changed
     */
    private void updatePageIndicator() {
        // This assumes the layout holds only the ImageViews that setPageIndicator added, one per
        // page, in the same order.
        int childCount = linearLayoutPageIndicator.getChildCount();

        for (int i = 0; i < childCount; i++) {
            ImageView imageView = (ImageView) linearLayoutPageIndicator.getChildAt(i);
            imageView.setImageResource(viewPager.getCurrentItem() == i ? R.drawable.page_indicator_activ : R.drawable.page_indicator_inactiv);
        }
    }

    /**
     * Updates the button navigation so that if it is the last page the done button is shown
     */
    private void updateNavigation() {
        // For example, with 3 pages, pages 0 and 1 show Skip and Next, and page 2 shows only Done.
        // A single-page walkthrough shows Done at once.
        if (viewPager.getCurrentItem() + 1 < countPages) {
            buttonSkip.setVisibility(View.VISIBLE);
            buttonNext.setVisibility(View.VISIBLE);
            buttonDone.setVisibility(View.GONE);
        } else {
            buttonSkip.setVisibility(View.GONE);
            buttonNext.setVisibility(View.GONE);
            buttonDone.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // finish and go to the target activity
        finishActivity();
    }

    /**
     * Finish the activity and start the target activity, if activity exists
     */
    private void finishActivity() {
        // start next activity if exists
        if (intentTarget != null && intentTarget.resolveActivity(getPackageManager()) != null) {
            // The resolveActivity check keeps startActivity from being given an intent that no
            // installed activity can handle.
            startActivity(intentTarget);
        }

        // This activity finishes even when the target is started, so returning from the target
        // does not come back to the walkthrough.
        this.finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ButtonWalkthroughSkip:
            case R.id.ButtonWalkthroughDone:
                finishActivity();
                break;
            case R.id.ButtonWalkthroughNext:
                // Next is hidden on the last page, so this never moves past the final position.
                // The resulting page change calls the listener, which updates the dots and
                // buttons.
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                break;
        }
    }

    /**
     * The pager adapter to load the walkthrough fragments
     */
    private class WalkthroughPagerAdapter extends FragmentStatePagerAdapter {

        public WalkthroughPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String text = "";

            // The body text is optional; when its resource is missing, the fragment gets an empty
            // string.
            int resourceId = getResources().getIdentifier("walkthrough_" + walkthrough.getId() + "_text" + (position + 1), "string", getPackageName());
            if (resourceId != 0) {
                text = getString(resourceId);
            }


            WalkthroughFragment walkthroughFragment = new WalkthroughFragment();
            // The title resource exists for every position below countPages, because setCountPages
            // counted exactly these consecutive names.
            walkthroughFragment.setTitle(getString(getResources().getIdentifier("walkthrough_" + walkthrough.getId() + "_title" + (position + 1), "string", getPackageName())));
            walkthroughFragment.setText(text);
            // The drawable name joins the id and page number without a separator, for example
            // "walkthrough_x1" for page 1. A missing drawable yields id 0.
            walkthroughFragment.setImage(getResources().getIdentifier("walkthrough_" + walkthrough.getId() + (position + 1), "drawable", getPackageName()));
            return walkthroughFragment;
        }

        @Override
        public int getCount() {
            // Fixed for the activity's lifetime, because countPages is only computed once, in
            // onCreate.
            return countPages;
        }
    }
}
