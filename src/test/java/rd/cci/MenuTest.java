/*
 * Robolectric tests for the menu screen and its insert and edit screens, plus direct checks of
 * MealPlan, MealItem and Goals. The static helpers are shared: newMenu and openInsert open the
 * screens (FoodsTest uses them as well), addFood adds one food through the insert screen, and rows
 * and totals turn the menu list and total fields into strings, so one assertEquals compares a
 * whole menu. The screen tests check the weights, energy values, objectives left and alerts shown.
 * The last two tests check the optimized flag, weight limits and the bundle copy without any
 * screen.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rd.cci.activities.EditFoodIntoMenuActivity;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.Goals;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;
import rd.cci.nutrition.Nutrients;

/** Issue 4: the menu screen with its insert and edit screens. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    static Activity newMenu() {
        // Starts the app without objectives and returns the screen that the New menu button opens.
        Activity menu = TestApp.startWithoutGoals();
        TestApp.click(menu, "New menu");
        return TestApp.next(menu);
    }

    static Activity openInsert(Activity foodMenu) {
        foodMenu.findViewById(R.id.add).performClick();
        return TestApp.next(foodMenu);
    }

    /** Adds a food at a fixed weight, or with an interval when max is given. */
    static void addFood(Activity foodMenu, String name, String weight, String... max) {
        Activity insert = openInsert(foodMenu);
        TestApp.type(insert, R.id.insertName, name);
        // With no max, the food gets a fixed weight. Otherwise spinner position 1 is selected and
        // weight and max[0] go into the min and max fields.
        if (max.length == 0)
            TestApp.type(insert, R.id.insertWeight, weight);
        else {
            ((Spinner) insert.findViewById(R.id.weightConstraint)).setSelection(1);
            TestApp.type(insert, R.id.minWeight, weight);
            TestApp.type(insert, R.id.maxWeight, max[0]);
        }
        TestApp.click(insert, "OK");
        TestApp.close(insert);
    }

    /** Each row of the menu: weight, name and its energy. */
    static String rows(Activity foodMenu) {
        ListView list = foodMenu.findViewById(R.id.menuList);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built with a null convertView, and its weight, name and energy are
            // joined as "weight name energy;", for example "150 Banana 133.5;".
            android.view.View row = list.getAdapter().getView(i, null, list);
            b.append(((TextView) row.findViewById(R.id.menu_item_weight)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.menu_item_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.menu_item_energy)).getText()).append(';');
        }
        return b.toString();
    }

    static String totals(Activity foodMenu) {
        // Energy, proteins, carbohydrates and lipids, separated by spaces.
        return TestApp.text(foodMenu, R.id.menu_total_energy) + " " + TestApp.text(foodMenu, R.id.menu_total_prot)
                + " " + TestApp.text(foodMenu, R.id.menu_total_carb) + " " + TestApp.text(foodMenu, R.id.menu_total_lip);
    }

    @Test
    public void addFoodsFromSuggestionsWithTheirWeightsAgainstTheObjectives() {
        Activity foodMenu = newMenu();
        // Objectives of 500 energy and 15 proteins. The -1 for carbohydrates and lipids counts as
        // no objective, as the 999 result in maxGramsForTheObjectivesLeftAndBundleRoundTrip shows.
        AppRegistry.getGoals().setValues(500, 15, -1, -1);
        Activity insert = openInsert(foodMenu);
        AutoCompleteTextView name = insert.findViewById(R.id.insertName);
        name.requestFocus();
        name.setText("an");
        // "an" gives five suggestions, and the first one is Banana.
        TestApp.waitFor(() -> name.getAdapter().getCount() == 5);
        name.showDropDown();
        TestApp.idle();
        name.setListSelection(0);
        name.performCompletion();
        TestApp.idle();
        assertEquals("Banana", TestApp.text(insert, R.id.name));
        assertEquals("89 1.1 22.8 0.3", TestApp.text(insert, R.id.insertEnergy) + " " + TestApp.text(insert, R.id.insertProteins)
                + " " + TestApp.text(insert, R.id.insertCarbohydrates) + " " + TestApp.text(insert, R.id.insertLipids));
        // The energy objective sets the limit: 500 / 89 × 100 = 561.8, shown as 561. Proteins
        // would allow 15 / 1.1 × 100 = 1363.
        assertEquals("561", TestApp.text(insert, R.id.insertMaxWeightValue));
        TestApp.type(insert, R.id.insertWeight, "150");
        assertEquals("For 150 g", TestApp.text(insert, R.id.weightPropsTitle));
        // 150 g × 89 / 100 = 133.5.
        assertEquals("133.5", TestApp.text(insert, R.id.insertWeightedEnergy));
        TestApp.click(insert, "OK");
        TestApp.close(insert);
        assertEquals("150 Banana 133.5;", rows(foodMenu));

        insert = openInsert(foodMenu);
        TestApp.type(insert, R.id.insertName, "Chicken breast, cooked");
        // Chicken has 165 energy and 31 proteins per 100 g, and 15 − 1.65 = 13.35 proteins are
        // left. 13.35 / 31 × 100 = 43.06, shown as 43, below the 222 g that the energy left would
        // allow.
        assertEquals("43", TestApp.text(insert, R.id.insertMaxWeightValue));
        TestApp.click(insert, "Cancel");
        TestApp.close(insert);
        addFood(foodMenu, "Chicken breast, cooked", "50", "120");
        // With an interval the row shows the minimum weight: 50 g × 1.65 = 82.5.
        assertEquals("150 Banana 133.5;50 Chicken breast, cooked 82.5;", rows(foodMenu));
        // 133.5 + 82.5 = 216 energy and 1.65 + 15.5 = 17.15 proteins. Carbohydrates come only from
        // Banana (22.8 × 1.5 = 34.2), and lipids are 0.45 + 1.8 = 2.25.
        assertEquals("216 17.15 34.2 2.25", totals(foodMenu));
        assertEquals("284", TestApp.text(foodMenu, R.id.menuRemEnergy));
        TextView proteinsLeft = foodMenu.findViewById(R.id.menuRemProt);
        // 15 − 17.15 = −2.15 proteins left, shown in the overflow color.
        assertEquals("-2.15", proteinsLeft.getText().toString());
        assertEquals(foodMenu.getResources().getColor(R.color.overflow), proteinsLeft.getCurrentTextColor());
    }

    @Test
    public void wrongInputOnTheInsertScreenAlertsAndStays() {
        Activity insert = openInsert(newMenu());
        TestApp.type(insert, R.id.insertName, "Banana");
        TestApp.click(insert, "OK");
        assertEquals("Insert a weight", TestApp.alert());
        TestApp.clickDialog("OK");
        // A weight of 0 gets the same alert as an empty weight.
        TestApp.type(insert, R.id.insertWeight, "0");
        TestApp.click(insert, "OK");
        assertEquals("Insert a weight", TestApp.alert());
        TestApp.clickDialog("OK");

        ((Spinner) insert.findViewById(R.id.weightConstraint)).setSelection(1);
        TestApp.type(insert, R.id.maxWeight, "100");
        TestApp.click(insert, "OK");
        assertEquals("Insert a minimum weight", TestApp.alert());
        TestApp.clickDialog("OK");
        TestApp.type(insert, R.id.minWeight, "100");
        TestApp.click(insert, "OK");
        // A minimum equal to the maximum (100) is rejected, so the maximum must be strictly above
        // it.
        assertEquals("Insert a maximum weight above the minimum", TestApp.alert());
        assertFalse(insert.isFinishing());

        TestApp.type(insert, R.id.insertName, "Quinoa bowl");
        // An unknown name shows the not-found message and the New food button, and hides
        // insertMask.
        assertTrue(TestApp.visible(insert, R.id.foodNotPresent));
        assertTrue(TestApp.visible(insert, R.id.insertNewBut));
        assertFalse(TestApp.visible(insert, R.id.insertMask));
    }

    @Test
    public void liteLimitsKeepThreeFoodsAndOffersTheFullVersion() {
        Activity foodMenu = newMenu();
        addFood(foodMenu, "Apple", "100");
        addFood(foodMenu, "Banana", "100");
        addFood(foodMenu, "Kiwi", "100");
        foodMenu.findViewById(R.id.add).performClick();
        // With three foods in the menu, adding a fourth is refused.
        assertEquals("The lite version holds three foods per menu only\nBuy the full version?", TestApp.alert());
        TestApp.clickDialog("Buy");
        Intent store = shadowOf(foodMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Buy opens the store page of the full version's product id.
        assertEquals("market://details?id=rd.cci.full", store.getDataString());

        foodMenu.findViewById(R.id.add).performClick();
        TestApp.clickDialog("Cancel");
        // Cancel starts nothing, and the menu keeps its three foods.
        assertNull(shadowOf(foodMenu).getNextStartedActivity());
        assertEquals(3, ((ListView) foodMenu.findViewById(R.id.menuList)).getCount());

        shadowOf(foodMenu).clickMenuItem(5);
        assertEquals("Available in the full version only\nBuy the full version?", TestApp.alert());
    }

    @Test
    public void editAnItemChangesItsRowAndTheTotals() {
        Activity foodMenu = newMenu();
        addFood(foodMenu, "Banana", "150");
        TestApp.click(foodMenu, "Banana");
        Activity edit = TestApp.next(foodMenu);
        assertEquals(EditFoodIntoMenuActivity.class, edit.getClass());
        assertEquals("Banana", TestApp.text(edit, R.id.name));
        assertEquals("150", TestApp.text(edit, R.id.insertWeight));
        TestApp.type(edit, R.id.insertWeight, "200");
        TestApp.click(edit, "Edit");
        TestApp.close(edit);
        // 200 g × 89 / 100 = 178.
        assertEquals("200 Banana 178;", rows(foodMenu));
        assertEquals("178", TestApp.text(foodMenu, R.id.menu_total_energy));
    }

    @Test
    public void removeSortAndClearTheMenu() {
        Activity foodMenu = newMenu();
        // With no foods, options item 6 gives an alert instead of starting sorting.
        shadowOf(foodMenu).clickMenuItem(6);
        assertEquals("Sorting needs at least two foods", TestApp.alert());
        TestApp.clickDialog("OK");
        addFood(foodMenu, "Apple", "100");
        addFood(foodMenu, "Banana", "100");
        addFood(foodMenu, "Kiwi", "100");
        TestApp.longClick(foodMenu, "Apple");
        TestApp.clickDialog("Remove");
        assertEquals("100 Banana 89;100 Kiwi 61;", rows(foodMenu));

        shadowOf(foodMenu).clickMenuItem(6);
        // Sorting mode shows the sort buttons and hides the add button.
        assertTrue(TestApp.visible(foodMenu, R.id.sortBlock));
        assertFalse(TestApp.visible(foodMenu, R.id.add));
        foodMenu.findViewById(R.id.up).performClick();
        assertEquals("Select a food to move", TestApp.alert());
        TestApp.clickDialog("OK");
        TestApp.click(foodMenu, "Kiwi");
        // Rotation recreates the activity. Kiwi stays selected, so up still moves it, and the rows
        // must be built with the new activity's context.
        foodMenu = TestApp.rotate(foodMenu);
        ListView list = foodMenu.findViewById(R.id.menuList);
        assertEquals("rows belong to the rotated screen", foodMenu, list.getAdapter().getView(0, null, list).getContext());
        foodMenu.findViewById(R.id.up).performClick();
        assertEquals("100 Kiwi 61;100 Banana 89;", rows(foodMenu));
        foodMenu.findViewById(R.id.down).performClick();
        assertEquals("100 Banana 89;100 Kiwi 61;", rows(foodMenu));
        // Back pressed during sorting only leaves sorting mode and does not finish the screen.
        foodMenu.onBackPressed();
        assertTrue(TestApp.visible(foodMenu, R.id.add));
        assertFalse(foodMenu.isFinishing());

        TestApp.click(foodMenu, "Clear all");
        assertEquals("Remove all the foods from the menu?", TestApp.alert());
        TestApp.clickDialog("Yes");
        assertTrue(TestApp.visible(foodMenu, R.id.menuNoFoodMsg));
        TestApp.click(foodMenu, "Exit");
        // The menu was never saved, so Exit asks for confirmation first, and Yes finishes the
        // screen.
        assertEquals("The menu is not saved. Exit anyway?", TestApp.alert());
        TestApp.clickDialog("Yes");
        assertTrue(foodMenu.isFinishing());
    }

    @Test
    public void mealPlanListOperationsAndTheOptimizedFlag() {
        TestApp.start();
        MealPlan plan = new MealPlan();
        MealItem apple = FoodDatabase.getMealItemByName(-1, "Apple");
        MealItem banana = FoodDatabase.getMealItemByName(-1, "Banana");
        MealItem kiwi = FoodDatabase.getMealItemByName(-1, "Kiwi");
        plan.addItem(banana);
        plan.addItem(kiwi);
        plan.setOptimized(true);
        // Changing a fixed weight keeps the plan optimized, but changing a minimum weight clears
        // the flag.
        banana.setWeight(80);
        assertTrue(plan.isOptimized());
        banana.setMinWeight(10);
        assertFalse(plan.isOptimized());

        plan.setOptimized(true);
        plan.insertAt(0, apple);
        // Inserting, removing and replacing items each clear the flag.
        assertFalse(plan.isOptimized());
        plan.setOptimized(true);
        assertEquals(apple, plan.removeAt(0));
        assertFalse(plan.isOptimized());
        plan.setOptimized(true);
        apple.setEnergy(60);
        // Once removed, apple no longer clears the plan's flag.
        assertTrue("a removed item no longer changes the plan", plan.isOptimized());
        plan.replaceAt(1, apple);
        assertEquals(apple, plan.get(1));
        assertFalse(plan.isOptimized());
        MealPlan loaded = new MealPlan();
        long menuId = FoodDatabase.insertMenu("Saved", true);
        // Saves the plan under a new menu row and reads it back. The loaded items then clear the
        // loaded plan's flag.
        plan.saveToDatabase(menuId);
        loaded.loadFromDatabase(menuId);
        loaded.setOptimized(true);
        loaded.get(0).setMinWeight(5);
        assertFalse("a loaded item changes its plan", loaded.isOptimized());
        plan.clear();
        assertTrue(plan.isEmpty());
    }

    @Test
    public void maxGramsForTheObjectivesLeftAndBundleRoundTrip() {
        TestApp.start();
        Goals goals = AppRegistry.getGoals();
        goals.setValues(2000, -1, 100, -1);
        MealItem banana = FoodDatabase.getMealItemByName(-1, "Banana");
        Nutrients eaten = new Nutrients();
        eaten.energy = 1911;
        // 2000 − 1911 = 89 energy left, and Banana has 89 per 100 g, so the limit is 100 g.
        // Carbohydrates would allow 438 g.
        assertEquals(100f, banana.maxGramsFor(goals, eaten), 0.01f);
        eaten.energy = 0;
        eaten.carbohydrates = 100;
        // The 100 g carbohydrate objective is already used up, so no Banana fits.
        assertEquals(0f, banana.maxGramsFor(goals, eaten), 0f);
        goals.setValues(-1, -1, -1, -1);
        // With every objective at -1, the limit is 999 g.
        assertEquals(999f, banana.maxGramsFor(goals, eaten), 0f);

        banana.setPreferredConstraint(1);
        banana.setWeight(-5);
        banana.setMinWeight(50);
        banana.setMaxWeight(120);
        MealItem back = MealItem.fromBundle(banana.toBundle());
        assertEquals("Banana", back.getName());
        assertEquals(banana.getId(), back.getId());
        assertEquals(89f, back.getEnergy(), 0f);
        // The weight was set to -5 but reads back as 0 after the bundle round trip, while the
        // interval and the preferred constraint come back unchanged.
        assertEquals(0f, back.getWeight(), 0f);
        assertEquals(50f, back.getMinWeight(), 0f);
        assertEquals(120f, back.getMaxWeight(), 0f);
        assertEquals(1, back.getPreferredConstraint());
    }
}
