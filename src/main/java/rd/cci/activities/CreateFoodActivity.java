/*
 * Collects a new food's name, optional brand and four nutrient values, stores the food, and
 * returns it to the caller. Every edit to the name or brand runs refreshPresence, which asks
 * isNewEntry whether that brand and name pair is already stored, then shows either the nutrient
 * panel or a notice. The confirm button runs validateInput, which checks for empty fields and then
 * opens countdown dialog 1. The dialog's yes action parses the numbers, resolves the brand and
 * passes a FoodItem to saveFood, which stores it through insertFood and, on success, finishes with
 * the item's bundle as RESULT_OK extras. insertFood, isNameFree and isNewEntry are protected so a
 * subclass can change how an entry is stored and how it is judged new.
 */
package rd.cci.activities;

import app.dialog.Dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.graphics.BackgroundDrawable;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.FoodItem;

public class CreateFoodActivity extends Activity {

    private EditText nameInput;
    private AutoCompleteTextView brandInput;
    /**
     * Notice shown in place of editProps when isNewEntry finds the brand and name pair already
     * taken.
     */
    private TextView presentMessage;
    /**
     * Panel holding the nutrient inputs; it is visible only while the trimmed name is non-empty
     * and isNewEntry returns true.
     */
    private LinearLayout editProps;
    
    private EditText energyInput;
    private EditText protInput;
    private EditText carbInput;
    private EditText lipInput;
    
    private Button confirmButton;
    private LinearLayout mainLayout;

    // ============================================================================================
    // Private helpers
    // ============================================================================================

    /**
     * This must be called whenever input on EditTexts changes. It verifies whether the food being
     * created is a new entry or is already present in database.<br/>
     * Then either text property panel (new entry) or present notice (existing entry) are shown.
     *
     */
    private void refreshPresence() {
        // Locks on the activity itself, the same monitor held by the synchronized validateInput,
        // saveFood and insertFood.
        synchronized (this) {
            String name = nameInput.getText().toString().trim();
            String brand = brandInput.getText().toString().trim();
            
            // A blank name hides both views, so neither the panel nor the notice shows until a
            // name is typed.
            if (name.equals("")) {
                presentMessage.setVisibility(View.GONE);
                editProps.setVisibility(View.GONE);
                return;
            }
            
            // For example, with name "Bread" and a blank brand, isNewEntry looks up brand id -1;
            // if no food named Bread is found under it, the panel shows.
            if (isNewEntry(brand, name)) {
                presentMessage.setVisibility(View.GONE);
                editProps.setVisibility(View.VISIBLE);
            }
            else {
                presentMessage.setVisibility(View.VISIBLE);
                editProps.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fields are checked in order name, energy, proteins, carbs, lipids, and only the first empty
     * one is reported. Only emptiness is checked here; text that does not parse is reported when
     * the dialog is confirmed. Passing opens dialog 1.
     */
    private synchronized void validateInput() {
        String text = nameInput.getText().toString();
        // -1 means no error; any other value is a string resource id, which is positive, and is
        // passed to the keyed dialog.
        int errorId = -1;

        // need a name
        if (text.equals(""))
            errorId = R.string.alertInsertName;
        // need energy input
        else {
            text = energyInput.getText().toString();
            if (text.equals(""))
                errorId = R.string.alertInsertEnergy;
            // need proteins input
            else {
                text = protInput.getText().toString();
                if (text.equals(""))
                    errorId = R.string.alertInsertProt;
                // need carbs input
                else {
                    text = carbInput.getText().toString();
                    if (text.equals(""))
                        errorId = R.string.alertInsertCarb;
                    // need lipids input
                    else {
                        text = lipInput.getText().toString();
                        if (text.equals(""))
                            errorId = R.string.alertInsertLip;
                    }
                }
            }
        }

        // if no error occurred go on with save operation
        if (errorId < 0)
            showDialog(1);

        // otherwise show alert message
        else
            Dialogs.showKeyedDialogRes(this, errorId);
    }

    /**
     * Any non-negative result from insertFood counts as success; a negative one leaves the
     * activity open with an error dialog.
     */
    private synchronized void saveFood(FoodItem food) {
        long result = insertFood(food);

        // if operation completed successfully lets return the new food object
        if (result >= 0)
            returnFood(food);

        // otherwise show an alert
        else
            Dialogs.showKeyedDialogRes(this, R.string.errorCreatingFood);
    }

    /**
     * The initial cursor lists brands with a null filter, and each typed constraint reruns
     * searchBrands with that text. Column 1 of the cursor is the brand name, used both for the row
     * text and for the string placed into the field when a suggestion is picked.
     */
    private void setupBrandSuggestions() {
        // prepare an adapter for brand autocomplete suggestions
        CursorAdapter brandsAdapter = new CursorAdapter(this, AppRegistry.getFoodDatabase().searchBrands(null, null, null)) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                LinearLayout mainView = (LinearLayout) view;
                ImageView bookmark  = (ImageView) mainView.findViewById(R.id.bookmark);
                TextView nameTV     = (TextView) mainView.findViewById(R.id.name);
                TextView brandTV    = (TextView) mainView.findViewById(R.id.brand);

                // hide bookmark and brand views
                bookmark.setVisibility(View.GONE);
                brandTV.setVisibility(View.GONE);
                // Only the name view stays visible, and it is filled with the brand name from
                // column 1.
                nameTV.setText(cursor.getString(1));
            }

            @Override
            public CharSequence convertToString(Cursor cur) {
                // A null cursor yields an empty string instead of failing.
                if (cur == null)
                    return "";
                return cur.getString(1);
            }

            @Override
            public View newView(Context context, Cursor cur, ViewGroup group) {
                return View.inflate(context, R.layout.autocomplete_item, null);
            }
        };
        brandsAdapter.setFilterQueryProvider(new FilterQueryProvider() {
            @Override
            public Cursor runQuery(CharSequence constraint) {
                // A null constraint is passed on as null, not as the text "null".
                return AppRegistry.getFoodDatabase().searchBrands(constraint == null ? null : constraint.toString(), null, null);
            }

        });
        brandInput.setAdapter(brandsAdapter);
    }

    /**
     * Hands the food back as the result extras and closes, so the caller receives the keys that
     * FoodItem.toBundle writes.
     */
    private void returnFood(FoodItem food) {
        Bundle data = food.toBundle();
        Intent intent = new Intent();

        intent.putExtras(data);
        setResult(RESULT_OK, intent);

        finish();
    }

    // ============================================================================================
    // Derived members
    // ============================================================================================
    protected synchronized long insertFood(FoodItem food) {
        // saveFood treats a negative return as failure; EditFoodActivity overrides this method to
        // update an existing row instead.
        return AppRegistry.getFoodDatabase().insertFood(food);
    }

    /**
     * A blank name is never free. Otherwise the name is free only if getFoodByName finds nothing
     * under this brand id; isNewEntry passes -1 when no brand was typed.
     */
    protected boolean isNameFree(long brandId, String name) {
        name = name.trim();
        if (name.equals(""))
            return false;

        // look for given name in database (can be found or not)
        FoodItem item = AppRegistry.getFoodDatabase().getFoodByName(brandId, name);

        // name is free if no food was found
        return (item == null);
    }

    /**
     * A blank name gives false. A non-blank brand that findBrandId can't find means the pair can't
     * exist yet, so the result is true at once; for example, an absent brand "Acme" gives true
     * with no name lookup. Otherwise the name is checked under the found brand id.
     */
    protected boolean isNewEntry(String brand, String name) {
        brand = brand.trim();
        name = name.trim();
        if (name.equals(""))
            return false;
        long brandId = -1;
        if (!brand.equals("")) {
            brandId = FoodDatabase.findBrandId(brand);
            if (brandId < 0)
                return true;
        }

        return isNameFree(brandId, name);
    }
    
    // ============================================================================================
    // SuperClass override and interface implementations
    // ============================================================================================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_food);
        
        // These lookups must come before everything below, which reads these fields.
        mainLayout = (LinearLayout) findViewById(R.id.main);
        nameInput = (EditText) findViewById(R.id.createName);
        brandInput = (AutoCompleteTextView) findViewById(R.id.brand);
        presentMessage = (TextView) findViewById(R.id.yetPresentMsg);
        editProps = (LinearLayout) findViewById(R.id.createEditProps);
        energyInput = (EditText) findViewById(R.id.createEnergy);
        protInput = (EditText) findViewById(R.id.createProt);
        carbInput = (EditText) findViewById(R.id.createCarb);
        lipInput = (EditText) findViewById(R.id.createLip);
        confirmButton = (Button) findViewById(R.id.createConfirmBut);
        
        // Must run before setupBrandSuggestions, which queries AppRegistry.getFoodDatabase().
        AppRegistry.init(this);
        
        // setup ads
        AdBannerHelper.setupAds(this);
        
        // take parameters passed by the caller
        Bundle b = this.getIntent().getExtras();
        
        // Optional "name" and "brand" extras prefill the fields. The text watchers are added only
        // later, so refreshPresence is called explicitly at the end.
        if (b != null) {
            if (b.containsKey("name"))
                nameInput.setText(b.getString("name"));
            if (b.containsKey("brand"))
                brandInput.setText(b.getString("brand"));
   
        }
        mainLayout.setBackgroundDrawable(new BackgroundDrawable(this, mainLayout, R.drawable.bg));
        setupBrandSuggestions();
        
        // Each change to the name reruns the presence check; only onTextChanged does any work.
        nameInput.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        refreshPresence();
                    }   
                });
        // Brand changes rerun the check as well, because a name may be taken under one brand and
        // free under another.
        brandInput.addTextChangedListener(
                new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable s) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        refreshPresence();
                    }                        
                });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput();
            }
        });
        
        // Applies the presence state to any prefilled values; when a name was prefilled, focus
        // moves on to the energy field.
        refreshPresence();
        if (!nameInput.getText().toString().equals(""))
            energyInput.requestFocus();
    }

    /**
     * Dialogs.recreateDialog gets the first chance at every id. Only when it returns null is id 1
     * built here; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // check first if id matches a dialog of Dialogs
        Dialog dialog = Dialogs.recreateDialog(this, id);
        if (dialog != null)
            return dialog;

        switch (id) {
            case 1:
                // Countdown confirmation: the yes listener parses and saves, and the no action is
                // null.
                dialog = Dialogs.createCountdownDialog(this,
                        getResources().getString(R.string.confirmCreateFood), 
                        getResources().getString(R.string.yes),
                        getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is trimmed like the brand, as the presence check reads it.
                        String name = nameInput.getText().toString().trim();
                        String brandName = brandInput.getText().toString().trim();

                        // A value that fails to parse, e.g. "1,5", is reported and nothing is
                        // saved.
                        float energy = 0;
                        try {
                            energy = Float.parseFloat(energyInput.getText().toString());
                        } catch(Exception ex) { Dialogs.showKeyedDialogRes(CreateFoodActivity.this, R.string.alertInsertEnergy); return; }
                        float prot = 0;
                        try {
                            prot = Float.parseFloat(protInput.getText().toString());
                        } catch(Exception ex) { Dialogs.showKeyedDialogRes(CreateFoodActivity.this, R.string.alertInsertProt); return; }
                        float carb = 0;
                        try {
                            carb = Float.parseFloat(carbInput.getText().toString());
                        } catch(Exception ex) { Dialogs.showKeyedDialogRes(CreateFoodActivity.this, R.string.alertInsertCarb); return; }
                        float lip = 0;
                        try {
                            lip = Float.parseFloat(lipInput.getText().toString());
                        } catch(Exception ex) { Dialogs.showKeyedDialogRes(CreateFoodActivity.this, R.string.alertInsertLip); return; }

                        FoodItem food = Food.named(name);

                        food.setName(name);
                        long brandId = FoodDatabase.findOrCreateBrand(brandName, true);
                        food.setBrandId(brandId);
                        food.setEnergy(energy);
                        food.setProteins(prot);
                        food.setCarbohydrates(carb);
                        food.setLipids(lip);

                        // saveFood stores the food through insertFood, which a subclass may turn
                        // into an update.
                        saveFood(food);
                    }
                }, null);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        if (Dialogs.prepareDialog(this, id, dialog))
            return;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the background set in onCreate, and the brand suggestions' cursor.
        BackgroundDrawable.release(mainLayout);
        ((CursorAdapter) brandInput.getAdapter()).changeCursor(null);
    }
    
}
