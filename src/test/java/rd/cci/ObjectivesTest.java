/*
 * Drives the objectives screen through Robolectric and checks the goal values it writes into the
 * Goals object held by AppRegistry, then checks Goals and the settings store directly. The screen
 * tests follow one path: start with or without goals, press Objectives, type into the fields, then
 * leave by OK or Back. Reopening the screen, or reading the registry, shows what was kept. A value
 * of -1 marks an unset goal throughout, and an unset goal comes back as an empty field.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cache.ConfigKey;
import app.cache.ConfigStore;
import app.cache.Preferences;
import rd.cci.db.AppRegistry;
import rd.cci.lite.R;
import rd.cci.nutrition.Goals;

/** Issue 3: energy and macronutrient objectives. */
@RunWith(RobolectricTestRunner.class)
public class ObjectivesTest {

    private static Activity openObjectives(Activity menu) {
        TestApp.click(menu, "Objectives");
        return TestApp.next(menu);
    }

    /**
     * Joins the texts of the given views with single spaces and trims the result, so an empty last
     * field drops out: 2000, 150, 250 and "" give "2000 150 250".
     */
    private static String fields(Activity objectives, int... ids) {
        StringBuilder b = new StringBuilder();
        for (int id : ids) b.append(TestApp.text(objectives, id)).append(' ');
        return b.toString().trim();
    }

    @Test
    public void gramsAreSavedOnOkAndBackAndShownAfterANewStart() {
        Activity menu = TestApp.startWithoutGoals();
        Activity objectives = openObjectives(menu);
        TestApp.type(objectives, R.id.objectivesEnergy, "2000");
        TestApp.type(objectives, R.id.objectivesProt, "150");
        TestApp.type(objectives, R.id.objectivesCarb, "250");
        TestApp.type(objectives, R.id.objectivesLip, "70");
        TestApp.click(objectives, "OK");
        TestApp.close(objectives);

        objectives = openObjectives(menu);
        assertEquals("2000 150 250 70", fields(objectives, R.id.objectivesEnergy, R.id.objectivesProt,
                R.id.objectivesCarb, R.id.objectivesLip));
        // Clearing the lipid field and leaving by Back still saves, and the cleared goal becomes
        // -1 rather than keeping 70.
        TestApp.type(objectives, R.id.objectivesLip, "");
        objectives.onBackPressed();
        TestApp.close(objectives);
        assertEquals(-1f, AppRegistry.getGoals().getLipids(), 0f);

        // Reopening from a fresh TestApp.start shows that the goals were read back from storage.
        objectives = openObjectives(TestApp.start());
        assertEquals("2000 150 250", fields(objectives, R.id.objectivesEnergy, R.id.objectivesProt,
                R.id.objectivesCarb, R.id.objectivesLip));
    }

    @Test
    public void energyPercentagesPreviewGramsAndAreSavedAsGrams() {
        Activity objectives = openObjectives(TestApp.startWithoutGoals());
        ((Spinner) objectives.findViewById(R.id.nutrientsType)).setSelection(1);
        // Position 1 of the nutrient type spinner, just selected, switches to percentages of
        // energy and hides the gram fields.
        TestApp.idle();
        assertFalse(TestApp.visible(objectives, R.id.objectivesProt));
        TestApp.type(objectives, R.id.objectivesEnergy, "1800");
        TestApp.type(objectives, R.id.objectiveProtPerc, "20");
        TestApp.type(objectives, R.id.objectiveCarbPerc, "50");
        TestApp.type(objectives, R.id.objectiveLipPerc, "30");
        // Grams use 4 kcal per gram for proteins and carbohydrates and 9 for lipids. So 20% of
        // 1800 is 360 kcal, or 90 g; 50% is 900 kcal, or 225 g; 30% is 540 kcal, or 60 g.
        assertEquals("90 225 60", fields(objectives, R.id.calculatedProt, R.id.calculatedCarb, R.id.calculatedLip));
        TestApp.click(objectives, "OK");
        Activity menu = TestApp.close(objectives);

        // On the next visit the gram fields are visible again and hold the saved grams, while the
        // percentage fields still show 20, 50 and 30.
        objectives = openObjectives(menu);
        assertTrue(TestApp.visible(objectives, R.id.objectivesProt));
        assertEquals("1800 90 225 60", fields(objectives, R.id.objectivesEnergy, R.id.objectivesProt,
                R.id.objectivesCarb, R.id.objectivesLip));
        assertEquals("20 50 30", fields(objectives, R.id.objectiveProtPerc, R.id.objectiveCarbPerc,
                R.id.objectiveLipPerc));
    }

    @Test
    public void newMenuShowsTheObjectivesSetAndWhatRemains() {
        Activity menu = TestApp.startWithoutGoals();
        TestApp.click(menu, "New menu");
        // Without goals, the objectives block of the new menu screen stays hidden.
        assertFalse(TestApp.visible(TestApp.next(menu), R.id.menuObjectives));

        AppRegistry.getGoals().setValues(2000, 150, -1, -1);
        TestApp.click(menu, "New menu");
        Activity foodMenu = TestApp.next(menu);
        assertTrue(TestApp.visible(foodMenu, R.id.menuObjectives));
        // Unset goals print as a dash, and with an empty menu what remains equals the objectives.
        assertEquals("2000 150 - -", fields(foodMenu, R.id.menuObjEnergy, R.id.menuObjProt, R.id.menuObjCarb,
                R.id.menuObjLip));
        assertEquals("2000 150 - -", fields(foodMenu, R.id.menuRemEnergy, R.id.menuRemProt, R.id.menuRemCarb,
                R.id.menuRemLip));
    }

    @Test
    public void goalsRules() {
        TestApp.start();
        Goals goals = AppRegistry.getGoals();
        // With the same factors, 30% of 2000 kcal over 4 is 150 g, 50% over 4 is 250 g, and 20%
        // over 9 is 44.44 g; the lipid share is kept as 0.2. The registry reflects the change made
        // through this reference.
        goals.setFromEnergy(2000, 0.3f, 0.5f, 0.2f);
        assertEquals(150f, goals.getProteins(), 0.01f);
        assertEquals(250f, goals.getCarbs(), 0.01f);
        assertEquals(44.44f, goals.getLipids(), 0.01f);
        assertEquals(0.2f, goals.getLipidPercent(), 0.0001f);
        assertEquals(150f, AppRegistry.getGoals().getProteins(), 0.01f);

        // Zero energy is kept as 0, but the grams and percentages derived from it become -1, and
        // hasGoals still counts the energy of 0 as a goal.
        goals.setFromEnergy(0, 0.3f, 0.5f, 0.2f);
        assertEquals(0f, goals.getEnergy(), 0f);
        assertEquals(-1f, goals.getProteins(), 0f);
        assertEquals(-1f, goals.getProteinPercent(), 0f);
        assertTrue(goals.hasGoals());

        // Negative inputs turn into -1 while 0 stays a valid goal, and proteinGrams on unset
        // energy gives -1. hasGoals turns false only once all four goals are -1.
        goals.setValues(-5, -0.5f, 0, -1);
        assertEquals(-1f, goals.getEnergy(), 0f);
        assertEquals(-1f, goals.getProteins(), 0f);
        assertEquals(0f, goals.getCarbs(), 0f);
        assertEquals(-1f, Goals.proteinGrams(-1, 0.2f), 0f);
        goals.setValues(-1, -1, -1, -1);
        assertFalse(AppRegistry.getGoals().hasGoals());
    }

    @Test
    public void settingsStoreRules() {
        // putKey writes only a missing key and returns the key either way, so the second put
        // leaves 5.
        ConfigStore store = new ConfigStore(RuntimeEnvironment.getApplication());
        Preferences file = store.getFile("Global");
        assertEquals(5, file.putKey("count", 5).getLong());
        assertEquals(5, file.putKey("count", 9).getLong());
        file.getKey("name").setValue("Monday");

        // A second store on the same application finds the file under a padded, lower-case name,
        // so file names are trimmed and matched without regard to case; putKey with 0 then returns
        // the stored 5.
        Preferences reread = new ConfigStore(RuntimeEnvironment.getApplication()).getFile(" global ");
        assertEquals(5, reread.putKey("count", 0L).getLong());
        assertEquals("Monday", reread.getKey("name").toString());

        ConfigKey key = reread.getKey("odd");
        // The conversions asserted here are these: the text "false" reads as true and "0" as
        // false. "1.5" gives 0 as a long but 1.5 as a double. 4294967297 is 2^32 + 1, and getInt
        // keeps its low 32 bits, giving 1.
        key.setValue("false");
        assertTrue(key.getBoolean());
        key.setValue("0");
        assertFalse(key.getBoolean());
        key.setValue("1.5");
        assertEquals(0, key.getLong());
        assertEquals(1.5, key.getDouble(), 0);
        key.setValue("4294967297");
        assertEquals(1, key.getInt());
    }
}
