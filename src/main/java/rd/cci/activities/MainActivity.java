package rd.cci.activities;

import app.dialog.CountdownDialog;
import app.dialog.Dialogs;
import app.market.PurchaseHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;

/**
 * Loading screen: shown until the registry is ready, then it opens the main menu and closes
 * itself.
 */
public class MainActivity extends Activity
{
    /**
     * Activity state for keeping its internal data.
     */
    private static class MainState
    {
        /** The loading screen shown now, which a rotation replaces. */
        MainActivity activity = null;
    }

    /**
     * State of the activity.
     */
    private MainState state = null;

    /**
     * Creates a dialog asking for buy the full app.
     * @param activity Activity for which the dialog will be shown.
     * @param title Dialog title.
     * @return Dialog.
     */
    public static final CountdownDialog createBuyDialog(
            final Activity activity, String title)
    {
        // The message is the title, a newline, then the buy request; only the buy button has a
        // listener.
        return Dialogs.createCountdownDialog(
                activity,
                title + "\n" + activity.getResources().getString(
                        R.string.buyRequest),
                activity.getResources().getString(R.string.buy),
                activity.getResources().getString(R.string.cancel),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Starts the purchase of the full version under the product id
                        // "rd.cci.full".
                        PurchaseHelper.purchase(activity, "rd.cci.full");
                    }
                }, null);
    }

    public final void openMainMenu()
    {
        // open MainMenu
        Intent intent = new Intent(MainActivity.this, MainMenuActivity.class);
        startActivity(intent);
    }

    /** Called when the activity is first created. */
    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);

        // check if the activity is being loaded from an existing data (e.g. a
        // rotation of the screen started the activity again)
        state = (MainState) getLastNonConfigurationInstance();
        // A retained state means loading has already been started, so init is not run again after
        // a rotation.
        if (state == null) { // initialise local data
            state = new MainState();
            final MainState loading = state;

            // load data
            AppRegistry.init(this, new AppRegistry.ReadyListener()
            {
                public void onReady()
                {
                    // open MainMenu from the loading screen shown now, not the one that started
                    // loading
                    loading.activity.openMainMenu();
                    // Finishing here means going back from the main menu does not return to the
                    // loading screen.
                    loading.activity.finish(); // close this activity as it is no more needed
                }
            });
        }
        state.activity = this;

        // indicate that this activity is the active one for progress dialogs
        if (AppRegistry.getFoodDatabase() != null)
            AppRegistry.getFoodDatabase().setActivity(this);
    }

    /**
     * Creates database-related dialogs.
     */
    @Override
    protected final Dialog onCreateDialog(int id)
    {
        // Progress dialogs come from the database object, which exists only once the registry has
        // created it.
        if (AppRegistry.getFoodDatabase() != null) {
            ProgressDialog dialog = AppRegistry.getFoodDatabase().createDialog(this, id);
            if (dialog != null)
                return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected final void onDestroy()
    {
        // clean from activity-related variables
        FoodDatabase db = AppRegistry.getFoodDatabase();
        // Detaches this activity so the database stops showing its progress dialogs here.
        if (db != null)
            db.setActivity(null);
        super.onDestroy();
    }

    /**
     * Changes the dialog appearance before displaying it (store data in the
     * dialog to close it later).
     */
    @Override
    protected final void onPrepareDialog(int id, Dialog dialog)
    {
        FoodDatabase db = AppRegistry.getFoodDatabase();
        if (db != null) {
            // Dialogs the database recognises are prepared there; all others fall through to the
            // default handling.
            if (db.attachDialog(id, (ProgressDialog) dialog))
                return;
        }
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public final Object onRetainNonConfigurationInstance()
    {
        // Its presence marks that loading was already started, and the new screen takes its place
        // in it.
        return state;
    }
}
