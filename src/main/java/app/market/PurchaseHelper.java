package app.market;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Purchases go through the store's own page of the product; the app itself never counts as
 * paid.
 */
public class PurchaseHelper {
    public static void purchase(Activity activity, String productId) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + productId)));
    }
}
