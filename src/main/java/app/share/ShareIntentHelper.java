package app.share;

import android.app.Activity;
import android.content.Intent;

public class ShareIntentHelper {
    /** Lets the user pick an app that sends text, with the given subject. */
    public static void share(Activity activity, String chooserTitle, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
