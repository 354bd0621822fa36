package rd.cci.db;

import android.app.Activity;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import rd.cci.lite.R;

public final class AdBannerHelper
{
	/**
	 * Setup the ads on a given activity.
	 * Ads are setup only if an element with identifier R.id.ads is found.
	 * 
	 * @param activity the activity on which ads should be displayed
	 */
	public static void setupAds (Activity activity)
	{
		// Screens whose layout has no R.id.ads container get no banner, and nothing else is
		// changed.
		LinearLayout adsLayout = (LinearLayout) activity.findViewById(R.id.ads);
		if (adsLayout == null)
			return;

		// Create the adView
		AdView adView = new AdView(activity, AdSize.a, "YOUR_ADMOB_PUBLISHER_ID");
		// Use background from resources
		adsLayout.setBackgroundResource(R.drawable.spot_rep);

        //Set the size of the parent (50 dip)
        adsLayout.setMinimumHeight((int)Math.ceil(activity.getResources().getDisplayMetrics().density * 50.0F));
        adsLayout.setGravity(Gravity.CENTER);
		// Index 0 puts the ad before any children already in the container.
		adsLayout.addView(adView, 0);

		// Initiate a generic request to load it with an ad
		AdRequest adRequest = new AdRequest();
        adRequest.a(AdRequest.a);
		adView.loadAd(adRequest);
	}
}
