/*
 * Checks how a menu is shared. Menu item 8 opens a dialog whose mode spinner chooses plain text or
 * a table, and OK starts a chooser wrapping an ACTION_SEND intent with the formatted menu.
 * formatModes calls MealPlan.format directly: the second argument picks the mode, and a non-null
 * context adds the table header and the total row.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

/** Issue 7: sharing a menu as plain text or as a table. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /** Stores a food named name under the brand Acme. */
    private static void acmeFood(String name) {
        Food food = Food.named(name);
        // findOrCreateBrand supplies the brand's ID so the food is listed with a brand prefix, and
        // insertFood must return a positive ID.
        food.setBrandId(FoodDatabase.findOrCreateBrand("Acme", true));
        food.setEnergy(120);
        assertTrue(AppRegistry.getFoodDatabase().insertFood(food) > 0);
    }

    @Test
    public void shareTheMenuAsSimpleTextOrAsATable() {
        Activity foodMenu = MenuTest.newMenu();
        acmeFood("Quinoa bowl");
        MenuTest.addFood(foodMenu, "Banana", "150");
        MenuTest.addFood(foodMenu, "Quinoa bowl", "200");

        shadowOf(foodMenu).clickMenuItem(8);
        TestApp.idle();
        assertTrue(TestApp.describe(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Ideal for: SMS"));
        TestApp.clickDialog("OK");
        Intent chooser = shadowOf(foodMenu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Menu", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Plain text lists each food as its name and weight in grams, with the brand upper-cased
        // before a branded name, followed by a footer.
        assertEquals("Banana (150.0 g)\nACME, Quinoa bowl (200.0 g)\n\n\nShared with Nutrition Lite\n"
                + "https://play.google.com/store/apps/details?id=rd.cci.full", send.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(foodMenu).clickMenuItem(8);
        // Spinner position 1 in this dialog selects the table mode.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.mode)).setSelection(1);
        TestApp.idle();
        String shown = TestApp.describe(dialog.getWindow().getDecorView());
        assertTrue(shown.contains("Ideal for: e-mail"));
        assertTrue(shown.contains("A table with weights, energy and macronutrients"));
        TestApp.clickDialog("OK");
        send = shadowOf(foodMenu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(
                "Weight g                            Food    kcal     Pro     Car     Lip  \n"));
    }

    @Test
    public void formatModes() {
        Activity menu = TestApp.start();
        acmeFood("Quinoa bowl with a very long name indeed");
        MealPlan plan = new MealPlan();
        MealItem banana = FoodDatabase.getMealItemByName(-1, "Banana");
        banana.setWeight(100);
        plan.addItem(banana);
        MealItem quinoa = FoodDatabase.getMealItemByName(-2, "Quinoa bowl with a very long name indeed");
        quinoa.setWeight(50);
        plan.addItem(quinoa);

        // Without a context, the plain list has no footer and the table has no header or total.
        // Each table row gives the weight, the name, then the kcal and grams for that weight,
        // followed by a rule of 74 dashes.
        assertEquals("Banana (100.0 g)\nACME, Quinoa bowl with a very long name indeed (50.0 g)\n", plan.format(null, 0));
        String dashes = "-".repeat(74) + "\n";
        // Banana at 100 g shows 89.0 kcal, and the branded food at 120 kcal per 100 g shows 60.0
        // for 50 g. The name column has a fixed width, so the long name is cut after "very", and
        // the brand keeps its case here.
        assertEquals("   100.0                          Banana    89.0     1.1    22.8     0.3  \n" + dashes
                + "    50.0  Acme, Quinoa bowl with a very     60.0     0.0     0.0     0.0  \n" + dashes,
                plan.format(null, 1));
        String table = plan.format(menu, 1);
        assertTrue(table.startsWith("Weight g                            Food    kcal     Pro     Car     Lip  \n" + dashes
                + "   100.0  "));
        // The total sums the rows, 89.0 + 60.0 = 149.0, and the plain mode adds no total even with
        // a context.
        assertTrue(table.endsWith(dashes + "   Total" + " ".repeat(35) + "149.0     1.1    22.8     0.3  "));
        assertFalse(plan.format(menu, 0).contains("Total"));
    }
}
