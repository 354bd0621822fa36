package rd.cci.activities;

import android.os.Bundle;

import rd.cci.lite.R;
import rd.cci.nutrition.MealItem;

/**
 * Activity for editing a {@link rd.cci.nutrition.MealItem} of a {@link rd.cci.nutrition.MealPlan}.<br/>
 * See superclass for further details.
 *
 */
public class EditFoodIntoMenuActivity extends InsertFoodIntoMenuActivity {

    // ============================================================================================
    // Superclass override and interface implementations
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass sets up the views used below, such as okButton and the weight inputs.
        super.onCreate(savedInstanceState);
        Bundle b = this.getIntent().getExtras();

        MealItem food = null;
        // The item comes from the nested "food" bundle; an unreadable bundle leaves food null and
        // the fields untouched.
        if ((b != null) && b.containsKey("food")) {
            MealItem item = MealItem.fromBundle(b.getBundle("food"));

            if (item != null)
                food = item;
        }

        // set button text
        okButton.setText(R.string.edit);

        // if food is specified override it to gui
        if (food != null) {
            // setFood gets its own item rebuilt from the bundle, separate from the one used to
            // fill the fields below.
            setFood(MealItem.fromBundle(b.getBundle("food")), true);

            // set constraint spinner
            if (food.getPreferredConstraint() >= 0)
                constraintSpinner.setSelection(food.getPreferredConstraint());

            // set input texts
            weightInput.setText(Integer.toString(Math.round(food.getWeight())));
            // Weights are rounded to the nearest integer, e.g. 12.5 shows "13".
            minWeightInput.setText(Integer.toString(Math.round(food.getMinWeight())));
            maxWeightInput.setText(Integer.toString(Math.round(food.getMaxWeight())));

            refreshViews();
        }

        weightInput.requestFocus();
    }

}
