/*
 * Reuses CreateFoodActivity's form to change a stored food. The "id" extra is read and the food is
 * loaded before the superclass builds the screen, so the presence check the superclass runs
 * already knows the original. The fields are then filled from that food, and the title and confirm
 * text are changed. Saving goes through the overridden insertFood, which copies the form's values
 * onto the loaded food and updates it, while isNewEntry lets the original brand and name pass.
 */
package rd.cci.activities;

import android.os.Bundle;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.FoodItem;

/**
 * Activity for editing a {@link rd.cci.nutrition.FoodItem} already in database.<br/>
 * See superclass for further details.
 *
 */
public class EditFoodActivity extends CreateFoodActivity {

    private EditText nameInput;
    private AutoCompleteTextView brandInput;
    private EditText energyInput;
    private EditText protInput;
    private EditText carbInput;
    private EditText lipInput;

    private Button confirmButton;

    TextView titleView;

    /**
     * The stored food being edited; it stays null when no "id" extra was given, and then every
     * save returns -1.
     */
    private FoodItem food;

    // ============================================================================================
    // Derived members
    // ============================================================================================

    @Override
    protected synchronized long insertFood(FoodItem newFood) {
        // With no loaded food nothing is updated, and -1 makes saveFood show its error.
        if (food == null)
            return -1;
        else {
            // The new item takes the stored id, so the bundle returned to the caller refers to the
            // updated row.
            newFood.setId(food.getId());

            food.setName(newFood.getName());
            food.setBrandId(newFood.getBrandId());
            food.setEnergy(newFood.getEnergy());
            food.setProteins(newFood.getProteins());
            food.setCarbohydrates(newFood.getCarbohydrates());
            food.setLipids(newFood.getLipids());

            // saveFood needs updateFood's result to be non-negative to count the edit as
            // successful.
            return AppRegistry.getFoodDatabase().updateFood(food);
        }
    }

    /**
     * Follows the same rules as the superclass, with one addition: if the found brand id equals
     * the original's and the name matches it ignoring case, the pair is accepted. For example,
     * editing "Bread" under its own brand and typing "bread" keeps the panel shown.
     */
    @Override
    protected boolean isNewEntry(String brand, String name) {
        name = name.trim();
        brand = brand.trim();
        if (name.equals(""))
            return false;

        long brandId = -1;
        if (!brand.equals("")) {

            // look for given brand in database (can be found or not)
            brandId = FoodDatabase.findBrandId(brand);

            // if brand is not found -> this will be a new entry
            if (brandId < 0)
                return true;

        }

        // keeping brand and name of the originating food is allowed
        if ((food != null) && (brandId == food.getBrandId()) &&
                name.equalsIgnoreCase(food.getName()))
            return true;

        return super.isNameFree(brandId, name);
    }

    // ============================================================================================
    // Superclass override and interface implementations
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // find database element to edit
        Bundle b = this.getIntent().getExtras();

        // This must run before super.onCreate, whose refreshPresence calls the overridden
        // isNewEntry, and that method reads food.
        if ((b != null) && b.containsKey("id")) {
            long id = b.getLong("id");
            food = AppRegistry.getFoodDatabase().getFoodById(id);
        }

        super.onCreate(savedInstanceState);

        // get all views
        titleView = (TextView) findViewById(R.id.title);

        // After super.onCreate has set the layout, the views are looked up again by the same ids
        // into this class's own fields.
        confirmButton = (Button) findViewById(R.id.createConfirmBut);
        nameInput = (EditText) findViewById(R.id.createName);
        brandInput = (AutoCompleteTextView) findViewById(R.id.brand);
        energyInput = (EditText) findViewById(R.id.createEnergy);
        protInput = (EditText) findViewById(R.id.createProt);
        carbInput = (EditText) findViewById(R.id.createCarb);
        lipInput = (EditText) findViewById(R.id.createLip);

        // init view texts
        titleView.setText(getResources().getString(R.string.editFood));
        if (food != null) {
            nameInput.setText(food.getName());
            brandInput.setText(food.getBrandName());

            // Energy is shown as a whole number rounded down, so 52.9 becomes "52"; the other
            // values use the shared number format.
            energyInput.setText(String.valueOf((int) Math.floor(food.getEnergy())));
            protInput.setText(AppRegistry.numberFormat.format(food.getProteins()));
            carbInput.setText(AppRegistry.numberFormat.format(food.getCarbohydrates()));
            lipInput.setText(AppRegistry.numberFormat.format(food.getLipids()));
        }
        confirmButton.setText(getResources().getString(R.string.edit));
    }

}
