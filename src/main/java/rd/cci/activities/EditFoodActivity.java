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

    /**
     * Same views as the superclass fields, looked up again because those fields are private there.
     */
    private EditText nameInput2;
    private AutoCompleteTextView brandInput2;
    private EditText energyInput2;
    private EditText protInput2;
    private EditText carbInput2;
    private EditText lipInput2;

    private Button confirmButton2;

    TextView titleView;

    /**
     * Stays null when no "id" extra is given; insertFood then returns -1.
     */
    private FoodItem food;

    // ============================================================================================
    // Derived members
    // ============================================================================================

    @Override
    protected synchronized long insertFood(FoodItem newFood) {
        // -1 makes saveFood show the creation error.
        if (food == null)
            return -1;
        else {
            // The edited row's id is copied so the bundle returned by returnFood carries it; the
            // values are then copied into the loaded food, which is what gets updated.
            newFood.setId(food.getId());

            food.setName(newFood.getName());
            food.setBrandId(newFood.getBrandId());
            food.setEnergy(newFood.getEnergy());
            food.setProteins(newFood.getProteins());
            food.setCarbohydrates(newFood.getCarbohydrates());
            food.setLipids(newFood.getLipids());

            return AppRegistry.getFoodDatabase().updateFood(food);
        }
    }

    /**
     * Keeping the original brand id and name (compared ignoring case) counts as allowed, so
     * editing without renaming is not reported as already present.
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

        // The food is loaded before super.onCreate because that call runs refreshPresence, which
        // reads food through isNewEntry.
        if ((b != null) && b.containsKey("id")) {
            long id = b.getLong("id");
            food = AppRegistry.getFoodDatabase().getFoodById(id);
        }

        super.onCreate(savedInstanceState);

        // get all views
        titleView = (TextView) findViewById(R.id.title);

        confirmButton2 = (Button) findViewById(R.id.createConfirmBut);
        nameInput2 = (EditText) findViewById(R.id.createName);
        brandInput2 = (AutoCompleteTextView) findViewById(R.id.brand);
        energyInput2 = (EditText) findViewById(R.id.createEnergy);
        protInput2 = (EditText) findViewById(R.id.createProt);
        carbInput2 = (EditText) findViewById(R.id.createCarb);
        lipInput2 = (EditText) findViewById(R.id.createLip);

        // init view texts
        titleView.setText(getResources().getString(R.string.editFood));
        if (food != null) {
            // These setText calls fire the superclass watchers, so presence is refreshed with the
            // loaded values.
            nameInput2.setText(food.getName());
            brandInput2.setText(food.getBrandName());

            // Energy is floored to an integer, e.g. 99.7 shows "99"; the other values use
            // numberFormat.
            energyInput2.setText(String.valueOf((int) Math.floor(food.getEnergy())));
            protInput2.setText(AppRegistry.numberFormat.format(food.getProteins()));
            carbInput2.setText(AppRegistry.numberFormat.format(food.getCarbohydrates()));
            lipInput2.setText(AppRegistry.numberFormat.format(food.getLipids()));
        }
        confirmButton2.setText(getResources().getString(R.string.edit));
    }

}
