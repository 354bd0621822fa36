/*
 * Checks menu optimization from end to end. It builds a two-food MealPlan and opens
 * OptimizeMenuActivity with the plan as a bundle. It then sets each food's weight constraint
 * through its dialog, runs the optimizer and reads the results screen. Later tests skip the
 * screens and call checkStatus, getProblem and Simplex.solve directly, on the plan and on small
 * hand-made problems. As used here, the Simplex status is 0 while still working, 2 for an optimum,
 * 1 for infeasible and 3 for unbounded.
 */
package rd.cci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import lp.simplex.Simplex;
import lp.simplex.Tableau;
import rd.cci.activities.OptimizationResultsActivity;
import rd.cci.activities.OptimizeMenuActivity;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

/** Issue 8: optimizing a menu, tried as the full edition's menu screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class OptimizeTest {

    /** Food A (250 kcal, 10 g proteins) and food B (100 kcal, 20 g proteins), with the given goals. */
    private static MealPlan foodsAandB(float energy, float proteins) {
        // Starts the app before changing goals, and sets only energy and proteins, leaving
        // carbohydrates and lipids at -1 so that only two goal rows enter the problem.
        TestApp.start();
        AppRegistry.getGoals().setValues(energy, proteins, -1, -1);
        MealPlan plan = new MealPlan();
        for (String name : new String[] { "Food A", "Food B" }) {
            Food food = Food.named(name);
            // Food A gets 250 kcal and 10 g proteins, food B 100 kcal and 20 g. Per gram that is
            // 2.5 kcal and 0.1 g for A, and 1.0 kcal and 0.2 g for B, as the tableau checks below
            // confirm.
            food.setEnergy(name.endsWith("A") ? 250 : 100);
            food.setProteins(name.endsWith("A") ? 10 : 20);
            AppRegistry.getFoodDatabase().insertFood(food);
            plan.addItem(FoodDatabase.getMealItemByName(-1, name));
        }
        return plan;
    }

    private static Activity optimizeScreen(MealPlan plan) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OptimizeMenuActivity.class);
        intent.putExtra("menu", plan.toBundle());
        return TestApp.open(intent);
    }

    private static Button setButton(Activity screen, int row) {
        // Each row of the foods table holds the constraint button as its second child.
        return (Button) ((TableRow) ((TableLayout) screen.findViewById(R.id.foods)).getChildAt(row)).getChildAt(1);
    }

    private static ColorFilter tint(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /** The tint of a button's background, as the button's theme layers it. */
    private static ColorFilter tint(Button button) {
        // The button background is a LayerDrawable whose first layer carries the tint, so the
        // colour filter is read from that layer.
        return ((LayerDrawable) button.getBackground()).getDrawable(0).getColorFilter();
    }

    /** Sets a row's constraint in its dialog: an exact weight, or an interval when max is given. */
    private static void constrain(Activity screen, int row, String weight, String... max) {
        setButton(screen, row).performClick();
        TestApp.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no maximum, the dialog's default exact mode takes the weight; otherwise spinner
        // position 1 switches to an interval and both bounds are typed.
        if (max.length == 0)
            TestApp.typeDialog(weight);
        else {
            ((Spinner) dialog.findViewById(R.id.type)).setSelection(1);
            TestApp.idle();
            ((EditText) dialog.findViewById(R.id.minWeight)).setText(weight);
            ((EditText) dialog.findViewById(R.id.maxWeight)).setText(max[0]);
        }
        TestApp.clickDialog("OK");
    }

    @Test
    public void optimizeAMenuAndAcceptOrLeaveTheResults() {
        Activity screen = optimizeScreen(foodsAandB(2000, 150));
        assertEquals("Set", setButton(screen, 0).getText().toString());
        // An unset row is tinted red, and a set row turns green.
        assertEquals(tint(0xFFFF8888), tint(setButton(screen, 1)));
        constrain(screen, 0, "100");
        constrain(screen, 1, "50", "2000");
        assertEquals("100 g", setButton(screen, 0).getText().toString());
        assertEquals("between 50 and 2000 g", setButton(screen, 1).getText().toString());
        assertEquals(tint(0xFF88FF88), tint(setButton(screen, 1)));

        TestApp.click(screen, "Optimize");
        // The test waits until the screen has started its next activity, then rotates the results
        // screen to check that it survives recreation.
        TestApp.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Activity results = TestApp.rotate(TestApp.next(screen));
        assertEquals(OptimizationResultsActivity.class, results.getClass());
        ListView list = results.findViewById(R.id.menuList);
        assertEquals("rows belong to the rotated screen", results, list.getAdapter().getView(0, null, list).getContext());
        assertEquals("Food B", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.menu_item_name)).getText().toString());
        assertEquals("700", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.menu_item_weight)).getText().toString());
        // A is fixed at 100 g, giving 250 kcal and 10 g proteins. B must supply the other 140 g
        // proteins at 0.2 g per gram, so 700 g and 700 kcal. The totals are 950 kcal and 150 g,
        // and against goals of 2000 and 150 the remainder is 1050 and 0.
        assertEquals("950 150 2000 150 1050 0", TestApp.text(results, R.id.menu_total_energy) + " "
                + TestApp.text(results, R.id.menu_total_prot) + " " + TestApp.text(results, R.id.menuObjEnergy) + " "
                + TestApp.text(results, R.id.menuObjProt) + " " + TestApp.text(results, R.id.menuRemEnergy) + " "
                + TestApp.text(results, R.id.menuRemProt));
        // Accepting finishes the optimize screen with RESULT_OK and returns the optimal plan under
        // optimalMenu.
        TestApp.click(results, "Accept");
        TestApp.close(results);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        MealPlan optimal = new MealPlan(shadowOf(screen).getResultIntent().getBundleExtra("optimalMenu"));
        assertEquals(100f, optimal.get(0).getWeight(), 0.01f);
        assertEquals(700f, optimal.get(1).getWeight(), 0.01f);

        Activity again = optimizeScreen(foodsAandB(2000, 150));
        constrain(again, 0, "100");
        // Back instead gives RESULT_CANCELED, yet the result still carries the plan as edited,
        // with both foods and the 100 g just set.
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        MealPlan back = new MealPlan(shadowOf(again).getResultIntent().getBundleExtra("optimalMenu"));
        assertEquals(100f, back.get(0).getWeight(), 0f);
        assertEquals(2, back.size());
    }

    @Test
    public void wrongInputOnTheOptimizeScreen() {
        // Goals of 200 kcal and 150 g mean that food A's fixed 100 g, at 250 kcal, exceeds the
        // energy goal once all rows are valid.
        Activity screen = optimizeScreen(foodsAandB(200, 150));
        // Each wrong entry raises an alert and leaves the row unset: a zero weight, an empty
        // maximum, and a maximum below the minimum.
        constrain(screen, 0, "0");
        assertEquals("Insert a weight", TestApp.alert());
        constrain(screen, 1, "50", "");
        assertEquals("Insert a minimum and a maximum weight", TestApp.alert());
        constrain(screen, 1, "50", "40");
        assertEquals("The maximum weight is below the minimum", TestApp.alert());
        TestApp.click(screen, "Optimize");
        assertEquals("Insert all the values before optimizing", TestApp.alert());
        constrain(screen, 0, "100");
        constrain(screen, 1, "50", "2000");
        TestApp.click(screen, "Optimize");
        // After this failed check no results screen is started.
        assertEquals("The minimum weights already exceed the objectives", TestApp.alert());
        assertNull(shadowOf(screen).peekNextStartedActivity());
        // Equal bounds are stored as an exact weight, and the button text says so.
        constrain(screen, 1, "100", "100");
        assertEquals("equal bounds are an exact weight", "100 g", setButton(screen, 1).getText().toString());
    }

    @Test
    public void checkStatusCodesAndTheProblemBuilt() {
        MealPlan plan = foodsAandB(2000, 150);
        MealItem a = plan.get(0);
        MealItem b = plan.get(1);
        // The status codes asserted here are: 3 for an empty plan, and 1 while weights are unset
        // or interval bounds are equal. 4 means every food has an exact weight, 0 means the plan
        // can be optimized, and 2 means fixed weights already exceed the goals (1000 g of A is
        // 2500 kcal against 2000). getProblem returns null while the status is 1.
        assertEquals(3, new MealPlan().checkStatus());
        assertEquals(1, plan.checkStatus());
        assertNull(plan.getProblem());
        a.setWeight(100);
        b.setWeight(300);
        assertEquals(4, plan.checkStatus());
        b.setPreferredConstraint(1);
        b.setMinWeight(50);
        b.setMaxWeight(50);
        assertEquals(1, plan.checkStatus());
        b.setMaxWeight(2000);
        assertEquals(0, plan.checkStatus());
        a.setWeight(1000);
        assertEquals(2, plan.checkStatus());
        a.setWeight(100);

        // The objective holds one coefficient per food, 255 for A and 110 for B, while the rows
        // hold per-gram nutrients: 2.5 kcal for A and 0.2 g proteins for B.
        Simplex problem = plan.getProblem();
        assertEquals(255, problem.getObjective()[0].doubleValue(), 1e-4);
        assertEquals(110, problem.getObjective()[1].doubleValue(), 1e-4);
        problem.solve();
        Tableau table = problem.getTableau();
        // The rows are the energy goal, the protein goal, A's fixed weight with right-hand side
        // 100, and B's interval as two rows. The minimum is written with a negated right-hand
        // side, -50, and the maximum is 2000.
        assertEquals("2 goals, a fixed weight and an interval", 5, table.getRowCount());
        assertEquals(2.5, table.getMatrix()[0][0].doubleValue(), 1e-6);
        assertEquals(0.2, table.getMatrix()[1][1].doubleValue(), 1e-6);
        assertEquals(100, table.getRhsValues()[2].doubleValue(), 0);
        assertEquals(-50, table.getRhsValues()[3].doubleValue(), 0);
        assertEquals(2000, table.getRhsValues()[4].doubleValue(), 0);
        // The loop in solve finishes the run, and B's value of 700 matches the results screen.
        assertEquals(2, solve(problem));
        assertEquals(700, table.getBasicValue(1).doubleValue(), 1e-3);

        // With only the energy goal set, one goal row drops out, leaving four, and B fills the
        // rest of the energy: (2000 - 250) / 1.0 = 1750 g.
        AppRegistry.getGoals().setValues(2000, -1, -1, -1);
        problem = plan.getProblem();
        problem.solve();
        assertEquals(4, problem.getTableau().getRowCount());
        assertEquals(2, solve(problem));
        assertEquals(1750, problem.getTableau().getBasicValue(1).doubleValue(), 1e-3);

        // waitForOptimizer must return before the result is read; the plan reports optimized
        // exactly when B's weight moved away from 300.
        plan.optimize();
        plan.waitForOptimizer();
        assertEquals("optimized only when the solved weights were written", b.getWeight() != 300,
                plan.isOptimized());
    }

    /**
     * Calls solve while the status is 0, at most 100 times so a problem that never settles cannot
     * hang the test, and returns the final status.
     */
    private static int solve(Simplex problem) {
        for (int steps = 0; problem.getStatus() == 0 && steps < 100; steps++)
            problem.solve();
        return problem.getStatus();
    }

    /** A problem with the given objective, each row {kind, right-hand side, coefficients...}. */
    private static Simplex problem(double[] objective, double[]... rows) {
        // allocate takes the column count, then the row count, before the objective and rows are
        // filled. Row kinds are 0 for at most, 1 for at least and 2 for equality, as the problems
        // below show.
        Simplex problem = new Simplex();
        problem.allocate(objective.length, rows.length);
        for (int i = 0; i < objective.length; i++)
            problem.getObjective()[i].set(objective[i]);
        for (int row = 0; row < rows.length; row++) {
            problem.setRowKind(row, (int) rows[row][0]);
            problem.setRhs(row, rows[row][1]);
            for (int i = 0; i < objective.length; i++)
                problem.setCoefficient(row, i, rows[row][2 + i]);
        }
        return problem;
    }

    private static String solution(Simplex problem) {
        // getBasicValue(i) is read as the value of variable i in the solution.
        return problem.getTableau().getBasicValue(0).doubleValue() + " " + problem.getTableau().getBasicValue(1).doubleValue();
    }

    @Test
    public void simplexOnSmallProblems() {
        // Maximize 3x + 2y with x + y <= 4 and x + 3y <= 6: the corner (4, 0) gives 12, above (3,
        // 1) at 11.
        Simplex lessOrEqual = problem(new double[] { 3, 2 }, new double[] { 0, 4, 1, 1 }, new double[] { 0, 6, 1, 3 });
        assertEquals(2, solve(lessOrEqual));
        assertEquals("4.0 0.0", solution(lessOrEqual));

        // Maximize 2x + y with x + y <= 4 and y >= 1: y stays at its floor, giving (3, 1) and a
        // value of 7.
        Simplex greaterOrEqual = problem(new double[] { 2, 1 }, new double[] { 0, 4, 1, 1 }, new double[] { 1, 1, 0, 1 });
        assertEquals(2, solve(greaterOrEqual));
        assertEquals("3.0 1.0", solution(greaterOrEqual));

        // With x + 2y = 4, x <= 3 and objective x + y, the optimum is x = 3, y = 0.5, for a value
        // of 3.5.
        Simplex equality = problem(new double[] { 1, 1 }, new double[] { 2, 4, 1, 2 }, new double[] { 0, 3, 1, 0 });
        assertEquals(2, solve(equality));
        assertEquals("3.0 0.5", solution(equality));
        // x <= 10 and y = 5 with objective x: the equality row involves only y, which still ends
        // at 5.
        Simplex equalityOnItsOwnColumn = problem(new double[] { 1, 0 }, new double[] { 0, 10, 1, 0 }, new double[] { 2, 5, 0, 1 });
        assertEquals(2, solve(equalityOnItsOwnColumn));
        assertEquals("10.0 5.0", solution(equalityOnItsOwnColumn));

        // x <= 1 together with x >= 2 has no solution, giving status 1; maximizing x with only x
        // >= 1 is unbounded, giving status 3.
        assertEquals("infeasible", 1, solve(problem(new double[] { 1, 1 }, new double[] { 0, 1, 1, 0 },
                new double[] { 1, 2, 1, 0 })));
        assertEquals("unbounded", 3, solve(problem(new double[] { 1 }, new double[] { 1, 1, 1 })));
    }
}
