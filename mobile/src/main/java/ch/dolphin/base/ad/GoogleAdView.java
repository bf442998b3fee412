/*
 * Wraps one AdMob smart-banner AdView for a screen. load creates a new view, registers a listener
 * that shows it on success and hides it on failure, and requests an ad, adding test devices when
 * test is set. getView returns null until load has run and again after stop or onDestroy. The host
 * forwards its resume, pause and destroy callbacks to this class.
 */
package ch.dolphin.base.ad;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Class that integrates Google Ad into the app.
 *
 */

public class GoogleAdView {

    private String adId;
    private boolean test = false;

    private AdView adView;

    private Context context;

    public GoogleAdView(Context context, String adId, boolean test) {
        this.context = context;
        this.adId = adId;
        this.test = test;
    }

    /**
     * Each call replaces the view, so the host should fetch it from getView after load and add it
     * to its layout.
     */
    public void load() {

        /*
         * create ad view and register ad listener
         */
        this.adView = new AdView(context);
        adView.setAdUnitId(adId);

        adView.setAdSize(AdSize.SMART_BANNER);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Visibility follows the latest load result, and GONE on failure removes the
                // banner's space from the layout.
                adView.setVisibility(View.VISIBLE);
            };

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);
            };
        });

        AdRequest.Builder builder = new AdRequest.Builder();
        if(test) {
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            builder.addTestDevice("A701436AFCE4D8A4CF81F77104F5B2C4");
        }
        adView.loadAd(builder.build());
    }

    public void stop() {
        // The null check turns repeated calls, or a call before load, into a no-op.
        if(adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    public AdView getView() {
        return adView;
    }

    /*
     * Lifecycle Functions
     */
    public void onResume() {
        if(adView != null) adView.resume();
    }

    public void onPause() {
        if(adView != null) adView.pause();
    }

    public void onDestroy() {
        stop();
    }
}
