/*
 * Robolectric tests for the user's own foods and brands, run through the insert, create and edit
 * screens and also directly against FoodDatabase. The helpers chain together: insertScreen reaches
 * the insert screen through MenuTest's menu helpers, openCreate goes from there to the create
 * screen, and create fills that screen, confirms it and closes it. Most checks read two places:
 * the widgets of the screen left behind, and the stored rows, which foodRow and TestApp.query
 * fetch with SQL. foodDatabaseRules skips the screens and tests brand lookup, inserts, name search
 * and bookmark updates on FoodDatabase itself.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rd.cci.activities.CreateFoodActivity;
import rd.cci.activities.EditFoodActivity;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.FoodItem;

/** Issue 5: own foods and brands, edited and bookmarked in the database. */
@RunWith(RobolectricTestRunner.class)
public class FoodsTest {

    /**
     * Builds a new menu screen and then opens its insert screen, so each test that calls this
     * starts from its own chain of activities.
     */
    private static Activity insertScreen() {
        return MenuTest.openInsert(MenuTest.newMenu());
    }

    /** From the insert screen's New food button, opens the create screen for that name. */
    private static Activity openCreate(Activity insert, String name) {
        TestApp.type(insert, R.id.insertName, name);
        TestApp.click(insert, "New food");
        Activity create = TestApp.next(insert);
        assertEquals(CreateFoodActivity.class, create.getClass());
        // The name typed on the insert screen must already be in the create screen's name field
        // when it opens.
        assertEquals(name, TestApp.text(create, R.id.createName));
        return create;
    }

    /** Fills in the brand and the values, creates the food and returns to the insert screen. */
    private static void create(Activity create, String brand) {
        // The values 120, 4.5, 21 and 2 fill energy, proteins, carbohydrates and lipids, so
        // foodRow later reads "120 4.5" for energy and proteins.
        TestApp.type(create, R.id.brand, brand);
        TestApp.type(create, R.id.createEnergy, "120");
        TestApp.type(create, R.id.createProt, "4.5");
        TestApp.type(create, R.id.createCarb, "21");
        TestApp.type(create, R.id.createLip, "2");
        TestApp.click(create, "Create");
        // Create asks for confirmation first, so the dialog has to be answered with Yes before the
        // create screen is closed.
        assertEquals("Save this food?", TestApp.alert());
        TestApp.clickDialog("Yes");
        TestApp.close(create);
    }

    private static String foodRow(String name) {
        // Joins each food to its brand and uses SQLite's || operator to put the UserFood flag,
        // brand name, energy and proteins in one string, so a single assertEquals checks all four
        // values, for example "1 Acme 120 4.5".
        return TestApp.query("SELECT f.UserFood || ' ' || b.Name || ' ' || f.Energy || ' ' || f.Proteins FROM foods f"
                + " JOIN brands b ON b.ID = f.IDBrand WHERE f.Name = ?", name);
    }

    @Test
    public void createAFoodUnderABrandAndFindItAgain() {
        Activity insert = insertScreen();
        create(openCreate(insert, "Quinoa bowl"), "Acme");
        // A food created on this screen has UserFood 1, and its brand is stored with the case it
        // was typed in.
        assertEquals("1 Acme 120 4.5", foodRow("Quinoa bowl"));
        assertEquals("Quinoa bowl", TestApp.text(insert, R.id.name));
        // The insert screen shows the brand in capitals, while the brands table keeps "Acme".
        assertEquals("ACME", TestApp.text(insert, R.id.brand));
        assertEquals("120", TestApp.text(insert, R.id.insertEnergy));

        Activity create = openCreate(insert, "Quinoa salad");
        AutoCompleteTextView brand = create.findViewById(R.id.brand);
        brand.requestFocus();
        brand.setText("ac");
        // Autocomplete filtering does not finish at once, so the test waits until the single
        // stored brand is offered for "ac". That brand is "Acme", so the match ignores case.
        TestApp.waitFor(() -> brand.getAdapter().getCount() == 1);
        assertEquals("Acme", ((CursorAdapter) brand.getAdapter()).convertToString((Cursor) brand.getAdapter().getItem(0)));
        // Typing "acme" links the new food to the existing brand: the row still shows "Acme", and
        // the brands table keeps one row.
        create(create, "acme");
        assertEquals("1 Acme 120 4.5", foodRow("Quinoa salad"));
        assertEquals("1", TestApp.query("SELECT count(*) FROM brands"));

        AutoCompleteTextView name = insert.findViewById(R.id.insertName);
        CursorAdapter suggestions = (CursorAdapter) name.getAdapter();
        // Runs the suggestion query directly and installs its cursor, so getView can build row 0
        // for "quinoa" without waiting for the filter.
        suggestions.changeCursor(suggestions.runQueryOnBackgroundThread("quinoa"));
        View row = suggestions.getView(0, null, null);
        assertEquals("ACME", ((TextView) row.findViewById(R.id.brand)).getText().toString());
        assertEquals("Quinoa bowl", ((TextView) row.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void wrongInputOnTheCreateScreenStoresNothing() {
        Activity create = openCreate(insertScreen(), "Quinoa bowl");
        // With the name cleared, Create stops at the first check.
        TestApp.type(create, R.id.createName, "");
        TestApp.click(create, "Create");
        assertEquals("Insert a name", TestApp.alert());
        TestApp.clickDialog("OK");
        TestApp.type(create, R.id.createName, "Quinoa bowl");
        String[] alerts = { "Insert the energy", "Insert the proteins", "Insert the carbohydrates", "Insert the lipids" };
        int[] fields = { R.id.createEnergy, R.id.createProt, R.id.createCarb, R.id.createLip };
        // The missing values are reported in field order. After each alert that field is set to
        // "1", so the next click moves on to the next check.
        for (int i = 0; i < fields.length; i++) {
            TestApp.click(create, "Create");
            assertEquals(alerts[i], TestApp.alert());
            TestApp.clickDialog("OK");
            TestApp.type(create, fields[i], "1");
        }
        // Still 45 foods, the number the database starts with, so no alert stored anything.
        // foodDatabaseRules also expects new ids above 45.
        assertEquals("45", TestApp.query("SELECT count(*) FROM foods"));
        assertFalse(create.isFinishing());

        // "banana" matches the stored brandless Banana although the case differs. Giving it the
        // brand Acme makes the name and brand pair new, and the duplicate message goes away.
        TestApp.type(create, R.id.createName, "banana");
        assertTrue(TestApp.visible(create, R.id.yetPresentMsg));
        assertFalse(TestApp.visible(create, R.id.createEditProps));
        TestApp.type(create, R.id.brand, "Acme");
        assertFalse(TestApp.visible(create, R.id.yetPresentMsg));
    }

    @Test
    public void editAStoredFoodFromTheInsertScreen() {
        Activity insert = insertScreen();
        TestApp.type(insert, R.id.insertName, "Banana");
        insert.findViewById(R.id.editFood).performClick();
        Activity edit = TestApp.next(insert);
        assertEquals(EditFoodActivity.class, edit.getClass());
        assertEquals("Edit food", TestApp.text(edit, R.id.title));
        // Banana has no brand, so the empty brand field leaves two spaces between the name and the
        // energy.
        assertEquals("Banana  89 1.1 22.8 0.3", TestApp.text(edit, R.id.createName) + " " + TestApp.text(edit, R.id.brand)
                + " " + TestApp.text(edit, R.id.createEnergy) + " " + TestApp.text(edit, R.id.createProt)
                + " " + TestApp.text(edit, R.id.createCarb) + " " + TestApp.text(edit, R.id.createLip));
        // The food's own name does not count as a duplicate, but the name of another stored food,
        // Apple, does.
        assertFalse(TestApp.visible(edit, R.id.yetPresentMsg));
        TestApp.type(edit, R.id.createName, "Apple");
        assertTrue(TestApp.visible(edit, R.id.yetPresentMsg));
        TestApp.type(edit, R.id.createName, "Banana");
        TestApp.type(edit, R.id.createEnergy, "95");
        TestApp.click(edit, "Edit");
        TestApp.clickDialog("Yes");
        TestApp.close(edit);
        // After the edit, energy reads 95 and UserFood reads 1 for this food that came with the
        // database.
        assertEquals("95 1", TestApp.query("SELECT Energy || ' ' || UserFood FROM foods WHERE Name = 'Banana'"));
        // After the edit screen closes, the insert screen shows the new energy.
        assertEquals("95", TestApp.text(insert, R.id.insertEnergy));
    }

    @Test
    public void bookmarkToggledOnTheInsertScreenComesFirstInTheSuggestions() {
        Activity insert = insertScreen();
        TestApp.type(insert, R.id.insertName, "Orange");
        ImageButton bookmark = insert.findViewById(R.id.bookmark);
        bookmark.performClick();
        // Lets pending UI work run before the title, icon and stored flag are checked.
        TestApp.idle();
        assertEquals("Remove from bookmarks", TestApp.text(insert, R.id.bookmarkTitle));
        assertEquals(R.drawable.but_bookmark_active, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        assertEquals("1", TestApp.query("SELECT Bookmark FROM foods WHERE Name = 'Orange'"));

        CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) insert.findViewById(R.id.insertName)).getAdapter();
        // Banana also contains "an", so Orange coming first in column 1 shows that bookmarked
        // foods are listed ahead of the others. The cursor is closed here because no adapter takes
        // it over.
        Cursor found = suggestions.runQueryOnBackgroundThread("an");
        found.moveToFirst();
        assertEquals("Orange", found.getString(1));
        found.close();

        bookmark.performClick();
        TestApp.idle();
        assertEquals("Add to bookmarks", TestApp.text(insert, R.id.bookmarkTitle));
        assertEquals(R.drawable.but_bookmark, shadowOf(bookmark.getDrawable()).getCreatedFromResId());
        // Removing the bookmark leaves the column NULL, not 0.
        assertNull(TestApp.query("SELECT Bookmark FROM foods WHERE Name = 'Orange'"));
    }

    @Test
    public void foodDatabaseRules() {
        TestApp.start();
        FoodDatabase db = AppRegistry.getFoodDatabase();
        // With create false, an unknown brand returns -1 and adds no row.
        assertEquals(-1, FoodDatabase.findOrCreateBrand("Acme", false));
        long acme = FoodDatabase.findOrCreateBrand("Acme", true);
        assertTrue(acme >= 0);
        // The brand lookup ignores case: "ACME" returns the id that "Acme" got.
        assertEquals(acme, FoodDatabase.findOrCreateBrand("ACME", true));

        Food blank = Food.named(" ");
        // A name that is only a space is rejected with -1, and so is "banana" without a brand,
        // because the brandless Banana already exists.
        assertEquals(-1, db.insertFood(blank));
        Food banana = Food.named("banana");
        assertEquals(-1, db.insertFood(banana));
        banana.setBrandId(acme);
        long id = db.insertFood(banana);
        assertTrue(id > 45);
        // Once it has the Acme brand the food is accepted with an id above the 45 starting rows,
        // and inserting the same name and brand a second time fails.
        assertEquals(-1, db.insertFood(banana));

        assertEquals(id, db.getFoodByName(acme, "Banana").getId());
        // Brand -1 finds the brandless Banana. Brand -2 also finds a Banana, whichever brand it
        // has.
        assertEquals(-1, db.getFoodByName(-1, "Banana").getBrandId());
        assertTrue(db.getFoodByName(-2, "Banana") != null);
        assertNull(db.getFoodByName(-1, "Quinoa bowl"));
        Food quinoa = Food.named("Quinoa bowl");
        quinoa.setBrandId(acme);
        // quinoa was never inserted, yet updateFood returns a positive count, and the lookups that
        // follow find it by name under brand -2 but not under brand -7.
        assertTrue(db.updateFood(quinoa) > 0);
        assertEquals("Quinoa bowl", db.getFoodByName(-2, "Quinoa bowl").getName());
        assertNull(db.getFoodByName(-7, "Quinoa bowl"));

        FoodItem kiwi = db.getFoodByName(-1, "Kiwi");
        kiwi.setEnergy(500);
        kiwi.setBookmarked(true);
        assertEquals(kiwi.getId(), db.updateFoodBookmark(kiwi));
        // updateFoodBookmark returns the food's id and writes only the bookmark: the row keeps
        // energy 61 although the object was set to 500.
        assertEquals("61 1", TestApp.query("SELECT Energy || ' ' || Bookmark FROM foods WHERE Name = 'Kiwi'"));
    }
}
