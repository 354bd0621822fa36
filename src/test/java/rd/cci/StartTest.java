/*
 * Robolectric tests that start the app from its launcher screen and follow it to the main menu.
 * They use TestApp to launch screens, pump the UI thread until a screen finishes itself, open the
 * screen it started, and read the app database. The first test requires that no foods database
 * exists before launch.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import rd.cci.activities.FoodMenuActivity;
import rd.cci.activities.LoadFoodMenuActivity;
import rd.cci.activities.MainActivity;
import rd.cci.activities.MainMenuActivity;
import rd.cci.activities.ObjectivesActivity;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;

/** Issue 2: the app starts from its launcher and opens its main menu. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Counts every ProgressDialog shown so far in the test, including ones already dismissed, so
     * it tallies dialogs across several starts.
     */
    private static long progressDialogs() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
    }

    @Test
    public void firstStartCopiesAndUpgradesTheDatabaseAndASecondStartKeepsIt() {
        assertFalse(RuntimeEnvironment.getApplication().getDatabasePath("foods").exists());
        Activity main = TestApp.launch();
        assertEquals(MainActivity.class, main.getClass());
        // The launcher screen shows its loading text straight after setup, before the background
        // work ends.
        assertTrue(TestApp.describe(main.getWindow().getDecorView()).contains("Loading"));
        TestApp.waitFor(main::isFinishing);

        // The first dialog shown is the progress dialog, and it is closed by the time the screen
        // has finished.
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        assertTrue(progress instanceof ProgressDialog);
        assertFalse(progress.isShowing());
        assertEquals(MainMenuActivity.class, TestApp.next(main).getClass());

        // After the first start the database is at version 5, with 45 unbranded, unbookmarked
        // foods and the four upgrade tables, plus four indexes on userDay.
        assertEquals("5", TestApp.query("PRAGMA user_version"));
        assertEquals("45", TestApp.query("SELECT count(*) FROM foods WHERE Bookmark IS NULL AND IDBrand IS NULL"));
        assertEquals("4", TestApp.query("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name IN ('brands', 'menu', 'menuFood', 'userDay')"));
        assertEquals("4", TestApp.query("SELECT count(*) FROM sqlite_master WHERE type = 'index' AND tbl_name = 'userDay'"));

        FoodDatabase.insertMenu("Kept", false);
        // The total stays at one progress dialog, so the second start shows none, and the menu
        // inserted earlier survives.
        TestApp.start();
        assertEquals(1, progressDialogs());
        assertEquals("Kept", TestApp.query("SELECT Name FROM menu"));
    }

    @Test
    public void aRotationWhileLoadingStillOpensTheMainMenu() throws InterruptedException {
        List<Runnable> loading = new ArrayList<>();
        // Queued tasks are held in the list rather than run, so the screen can be rotated while
        // loading is still pending.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        Activity rotated = TestApp.rotate(TestApp.launch());
        // The held load runs on a real thread, and join waits until its posted UI steps are
        // queued.
        Thread upgrade = new Thread(loading.get(0));
        upgrade.start();
        upgrade.join();
        // The screen is detached after the upgrade posted its progress dialog steps.
        AppRegistry.getFoodDatabase().setActivity(null);
        TestApp.waitFor(rotated::isFinishing);
        assertEquals(MainMenuActivity.class, TestApp.next(rotated).getClass());
    }

    @Test
    public void mainMenuButtonsOpenTheirScreensWithTheAdBanner() {
        Activity menu = TestApp.start();
        // The ads container's first child is the banner view.
        assertTrue(((LinearLayout) menu.findViewById(R.id.ads)).getChildAt(0) instanceof AdView);

        TestApp.click(menu, "New menu");
        Activity foodMenu = TestApp.next(menu);
        assertEquals(FoodMenuActivity.class, foodMenu.getClass());
        // A new menu has no foods, so the empty message shows in place of the list.
        assertTrue(TestApp.visible(foodMenu, R.id.menuNoFoodMsg));
        assertFalse(TestApp.visible(foodMenu, R.id.menuList));

        TestApp.click(menu, "Load menu");
        assertEquals(LoadFoodMenuActivity.class, TestApp.next(menu).getClass());
        TestApp.click(menu, "Objectives");
        assertEquals(ObjectivesActivity.class, TestApp.next(menu).getClass());
    }
}
