/*
 * Checks saving, loading, renaming and removing menus, both through the screens and through
 * SavedMenuList and FoodDatabase. It also checks the one-time import of menus kept in the settings
 * store by the previous version. Menus are stored in the menu and menuFood tables, and menuFoods
 * reads a menu's rows back with SQL so they can be compared as text. mondayMenu builds on MenuTest
 * to create and save a menu, waiting for the Saving dialog before the database is read; loadScreen
 * and rename drive the Load menu screen.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.cache.ConfigStore;
import app.cache.Preferences;
import app.dialog.CountdownDialog;
import app.dialog.Dialogs;
import rd.cci.activities.FoodMenuActivity;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.db.SavedMenuList;
import rd.cci.lite.R;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

/** Issue 6: saved menus, and the menus of the previous version. */
@RunWith(RobolectricTestRunner.class)
public class SavedMenusTest {

    /** Waits until the Saving dialog has shown and closed again. */
    private static void waitForSaving() {
        // Reads of the database must wait until the Saving progress dialog has shown and closed,
        // which this condition detects.
        TestApp.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof ProgressDialog && !dialog.isShowing();
        });
        assertEquals("Saving…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    /** A new menu with a fixed weight and an interval, saved as Monday. */
    private static Activity mondayMenu() {
        Activity foodMenu = MenuTest.newMenu();
        MenuTest.addFood(foodMenu, "Banana", "150");
        MenuTest.addFood(foodMenu, "Chicken breast, cooked", "50", "120");
        // Menu item 2 saves, and a blank name is refused with an alert before the real name is
        // typed.
        shadowOf(foodMenu).clickMenuItem(2);
        TestApp.typeDialog(" ");
        TestApp.clickDialog("OK");
        assertEquals("Insert the menu name", TestApp.alert());
        TestApp.typeDialog("Monday");
        TestApp.clickDialog("OK");
        waitForSaving();
        return foodMenu;
    }

    private static String menuFoods(String menu) {
        // Each food prints as name, constraint kind, weight, minimum and maximum, joined by "; "
        // in insertion order. An exact weight shows kind 0 with bounds of 0; an interval shows
        // kind 1 with its weight at the minimum.
        return TestApp.query("SELECT group_concat(f.Name || ' ' || mf.WeightConstraint || ' ' || mf.Weight || ' '"
                + " || mf.MinWeight || ' ' || mf.MaxWeight, '; ') FROM menuFood mf JOIN foods f ON f.ID = mf.IDFood"
                + " JOIN menu m ON m.ID = mf.IDMenu WHERE m.Name = ? ORDER BY mf.ID", menu);
    }

    private static void rename(Activity load, String menu, String name) {
        TestApp.longClick(load, menu);
        TestApp.clickDialog("Rename");
        TestApp.typeDialog(name);
        TestApp.clickDialog("OK");
    }

    private static Activity loadScreen() {
        Activity menu = TestApp.start();
        TestApp.click(menu, "Load menu");
        return TestApp.next(menu);
    }

    @Test
    public void saveANewMenuThenSaveItAgainUnderItsId() {
        Activity foodMenu = mondayMenu();
        assertEquals("Banana 0 150 0 0; Chicken breast, cooked 1 50 50 120", menuFoods("Monday"));
        // The menu's ID is kept so the second save can be checked to update the same row rather
        // than add one.
        String id = TestApp.query("SELECT ID FROM menu");

        TestApp.click(foodMenu, "Banana");
        Activity edit = TestApp.next(foodMenu);
        TestApp.type(edit, R.id.insertWeight, "200");
        TestApp.click(edit, "Edit");
        TestApp.close(edit);
        // Saving again after the banana is edited to 200 g asks for no name and rewrites the foods
        // under the same ID.
        shadowOf(foodMenu).clickMenuItem(2);
        waitForSaving();
        assertEquals("Banana 0 200 0 0; Chicken breast, cooked 1 50 50 120", menuFoods("Monday"));
        assertEquals(id, TestApp.query("SELECT group_concat(ID) FROM menu"));
        foodMenu.onBackPressed();
        assertTrue(foodMenu.isFinishing());

        // This version keeps one saved menu, so saving another new menu, by item 2 or 3, offers
        // the full version instead.
        Activity other = MenuTest.newMenu();
        shadowOf(other).clickMenuItem(2);
        assertEquals("The lite version saves one menu only\nBuy the full version?", TestApp.alert());
        TestApp.clickDialog("Cancel");
        shadowOf(other).clickMenuItem(3);
        assertEquals("The lite version saves one menu only\nBuy the full version?", TestApp.alert());
    }

    @Test
    public void loadRenameAndRemoveSavedMenus() {
        Activity load = loadScreen();
        assertTrue(TestApp.visible(load, R.id.noSavedFoodMsg));
        mondayMenu();
        // A second menu inserted straight into the database must appear in the list as well.
        FoodDatabase.insertMenu("Sunday", false);

        load = TestApp.rotate(loadScreen());
        ListView list = load.findViewById(R.id.loadMenuList);
        assertEquals("rows belong to the rotated screen", load, list.getAdapter().getView(0, null, list).getContext());
        assertFalse(TestApp.visible(load, R.id.noSavedFoodMsg));
        TestApp.click(load, "Monday");
        Activity foodMenu = TestApp.next(load);
        assertEquals(FoodMenuActivity.class, foodMenu.getClass());
        // Rows print weight, name and energy: 150 g of banana gives 133.5 kcal and 50 g of chicken
        // gives 82.5, with the interval row loaded at its minimum.
        assertEquals("150 Banana 133.5;50 Chicken breast, cooked 82.5;", MenuTest.rows(foodMenu));
        foodMenu.onBackPressed();
        assertTrue(foodMenu.isFinishing());

        // Renaming refuses an empty name, accepts the same name without creating a duplicate, and
        // refuses a name already used by another menu.
        rename(load, "Monday", "");
        assertEquals("Insert the menu name", TestApp.alert());
        TestApp.clickDialog("OK");
        rename(load, "Monday", "Monday");
        assertEquals("Monday", TestApp.query("SELECT group_concat(Name) FROM menu WHERE Name = 'Monday'"));
        rename(load, "Monday", "Sunday");
        assertEquals("A menu with this name already exists", TestApp.alert());
        TestApp.clickDialog("OK");
        rename(load, "Monday", "Tuesday");
        assertEquals("Sunday,Tuesday", TestApp.query("SELECT group_concat(Name) FROM (SELECT Name FROM menu ORDER BY Name)"));
        assertTrue(TestApp.find(load.getWindow().getDecorView(), "Tuesday") != null);

        TestApp.longClick(load, "Tuesday");
        TestApp.clickDialog("Remove");
        // Removal asks for confirmation by name, then deletes the menu's menuFood rows as well and
        // drops the entry from the list.
        assertEquals("Delete the menu Tuesday?", TestApp.alert());
        TestApp.clickDialog("Yes");
        assertEquals("Sunday", TestApp.query("SELECT group_concat(Name) FROM menu"));
        assertEquals("0", TestApp.query("SELECT count(*) FROM menuFood"));
        assertNull(TestApp.find(load.getWindow().getDecorView(), "Tuesday"));

        // The countdown dialog keeps its Yes button disabled, labelled with the seconds left and
        // starting at 3.
        CountdownDialog countdown = Dialogs.createCountdownDialog(load, "Sure?", "Yes", "No", null, null, 3);
        countdown.show();
        TestApp.idle();
        assertFalse("Yes waits the seconds given", TestApp.find(countdown.getWindow().getDecorView(), "Yes (3)").isEnabled());
        TestApp.click(countdown.getWindow().getDecorView(), "No");
    }

    @Test
    public void menusOfThePreviousVersionAreImportedOnTheFirstStart() {
        // Builds the previous version's layout in the settings store. A savedMenuList file holds
        // count, id_n and name_n. Each menu has a savedMenu_<id> file with per-food keys and an
        // optional optimized flag.
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        Preferences list = store.getFile("savedMenuList");
        list.getKey("count").setValue(2);
        list.getKey("id_0").setValue(7);
        list.getKey("name_0").setValue("Old Monday");
        list.getKey("id_1").setValue(8);
        list.getKey("name_1").setValue("Old Sunday");
        Preferences monday = store.getFile("savedMenu_7");
        monday.getKey("count").setValue(2);
        monday.getKey("name_0").setValue("Banana");
        monday.getKey("weight_0").setValue(150.0);
        monday.getKey("name_1").setValue("Dragon fruit");
        monday.getKey("weight_1").setValue(80.0);
        Preferences sunday = store.getFile("savedMenu_8");
        sunday.getKey("count").setValue(1);
        sunday.getKey("name_0").setValue("Apple");
        sunday.getKey("weightConstraint_0").setValue(1);
        sunday.getKey("minWeight_0").setValue(50.0);
        sunday.getKey("maxWeight_0").setValue(200.0);
        sunday.getKey("optimized").setValue(1);

        Activity load = loadScreen();
        assertTrue(TestApp.find(load.getWindow().getDecorView(), "Old Sunday") != null);
        TestApp.click(load, "Old Monday");
        // Only the banana row comes through for Old Monday; the Dragon fruit entry is not carried
        // over.
        assertEquals("150 Banana 133.5;", MenuTest.rows(TestApp.next(load)));
        // Interval keys become constraint kind 1 with weight 0 and the bounds 50 and 200, and the
        // optimized flag becomes 1 in the menu table.
        assertEquals("Apple 1 0 50 200", menuFoods("Old Sunday"));
        assertEquals("1", TestApp.query("SELECT Optimized FROM menu WHERE Name = 'Old Sunday'"));
        // After the import no keys remain under the three old files, so a later start finds
        // nothing to import again.
        assertFalse(new ConfigStore(RuntimeEnvironment.getApplication()).getDatabase().rawQuery(
                "SELECT * FROM keys JOIN files ON files.ID = keys.FileID WHERE files.Name IN"
                + " ('savedMenuList', 'savedMenu_7', 'savedMenu_8')", null).moveToFirst());
    }

    @Test
    public void savedMenuListAndMenuRoundTripRules() {
        TestApp.start();
        SavedMenuList menus = AppRegistry.savedMenus();
        // save trims the name and returns a non-negative ID, or a negative value for a duplicate;
        // indexOfName and contains match trimmed names regardless of case.
        long monday = menus.save(" Monday ", true);
        assertTrue(monday >= 0);
        assertTrue(menus.save("Monday", false) < 0);
        long sunday = menus.save("Sunday", false);
        menus.commit();
        assertEquals(1, menus.indexOfName(" sunday "));
        assertTrue(menus.contains("MONDAY"));
        assertFalse(menus.contains("Tuesday"));
        // renameMenu returns false when the new name belongs to another menu.
        assertFalse(FoodDatabase.renameMenu(sunday, "Monday"));
        assertTrue(FoodDatabase.renameMenu(sunday, "Tuesday"));

        MealPlan plan = new MealPlan();
        MealItem banana = FoodDatabase.getMealItemByName(-1, "Banana");
        banana.setPreferredConstraint(1);
        banana.setMinWeight(50);
        banana.setMaxWeight(120);
        banana.setWeight(80);
        plan.addItem(banana);
        plan.setOptimized(true);
        // Saving twice under one ID still loads a single food, so each save replaces the menu's
        // rows. Weight, bounds, constraint kind and the optimized flag all survive the round trip.
        plan.saveToDatabase(monday);
        plan.saveToDatabase(monday);
        MealPlan loaded = menus.load(monday);
        assertEquals(1, loaded.size());
        assertTrue(loaded.isOptimized());
        assertEquals(80f, loaded.get(0).getWeight(), 0f);
        assertEquals(120f, loaded.get(0).getMaxWeight(), 0f);
        assertEquals(1, loaded.get(0).getPreferredConstraint());

        // removeMenu returns the removed entry and deletes its foods. Once the other menu is
        // deleted through FoodDatabase directly, removeMenu returns null and the list keeps its
        // entry.
        assertEquals("Monday", menus.removeMenu(0).getName());
        assertEquals("0", TestApp.query("SELECT count(*) FROM menuFood"));
        assertEquals(1, menus.size());
        FoodDatabase.deleteMenu(sunday);
        assertNull(menus.removeMenu(0));
        assertEquals(1, menus.size());
    }
}
