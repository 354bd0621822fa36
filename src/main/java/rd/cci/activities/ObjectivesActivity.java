/*
 * Lets the user edit the nutrition goals held by AppRegistry.getGoals(): an energy value plus
 * protein, carbohydrate and lipid amounts, given either in grams or as energy percentages
 * depending on the spinner position (0 for grams, 1 for percentages). onCreate fills every input
 * from the stored goals, showing a negative stored value as an empty field, and then attaches
 * listeners so that changes to the energy, to any percentage or to the spinner call updateFields.
 * updateFields switches which inputs are visible and, in percentage mode, previews the resulting
 * grams. The values are written back only in onDestroy through saveObjectives, so any destruction
 * of the activity, including the OK button calling finish, stores them.
 */
package rd.cci.activities;

import app.graphics.BackgroundDrawable;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.lite.R;
import rd.cci.nutrition.Goals;

/**
 * Activity for setting the nutritional objectives.
 */
public class ObjectivesActivity extends Activity {

    /**
     * Root layout that receives the background drawable, which is released again in onDestroy.
     */
    private LinearLayout mainLayout;

    /**
     * Energy input.
     */
    private EditText energyInput;

    /**
     * Input to select which nutrients to specify: either grams or energy
     * percentages.
     */
    private Spinner nutrientsSpinner;

    /**
     * Protein input (only used in grams).
     */
    private EditText protInput;

    /**
     * Carbohydrate input (only used in grams).
     */
    private EditText carbInput;

    /**
     * Lipid input (only used in grams).
     */
    private EditText lipInput;

    /**
     * Layout containing fields to set the protein energy percentage.
     */
    private LinearLayout protPercLayout;

    /**
     * Layout containing fields to set the carbohydrate energy percentage.
     */
    private LinearLayout carbPercLayout;

    /**
     * Layout containing fields to set the lipid energy percentage.
     */
    private LinearLayout lipPercLayout;

    /**
     * Protein energy percentage input (only used in energy percentage).
     */
    private EditText protPercInput;

    /**
     * Carbohydrate energy percentage input (only used in energy percentage).
     */
    private EditText carbPercInput;

    /**
     * Lipid energy percentage input (only used in energy percentage).
     */
    private EditText lipPercInput;

    /**
     * Calculated protein grams, given the energy and protein energy percentage
     * (only used in energy percentage).
     */
    private TextView calcProt;

    /**
     * Calculated carbohydrate grams, given the energy and carbohydrate energy
     * percentage (only used in energy percentage).
     */
    private TextView calcCarb;

    /**
     * Calculated lipid grams, given the energy and lipid energy percentage
     * (only used in energy percentage).
     */
    private TextView calcLip;

    /**
     * Ok button button.
     */
    private Button okButton;

    /**
     * Parses the inputs of the mode the spinner shows now and writes them to the shared Goals
     * object; the hidden mode's inputs are ignored.
     */
    private void saveObjectives() {
        Goals goals = AppRegistry.getGoals();
        float energy, prot, carb, lip;
        // Only positions 0 and 1 are handled, so any other position saves nothing.
        switch (nutrientsSpinner.getSelectedItemPosition()) {
            case 0: // grams
                // -1 marks a value as not set: it stays when the field is empty or
                // Float.parseFloat throws, for example on "12a" or a lone ".".
                energy = -1;
                if (!energyInput.getText().toString().equals("")) {
                    try {
                        energy = Float.parseFloat(energyInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                // Same empty-or-unparsable-gives-minus-one rule for the protein grams.
                prot = -1;
                if (!protInput.getText().toString().equals("")) {
                    try {
                        prot = Float.parseFloat(protInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                carb = -1;
                if (!carbInput.getText().toString().equals("")) {
                    try {
                        carb = Float.parseFloat(carbInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                lip = -1;
                if (!lipInput.getText().toString().equals("")) {
                    try {
                        lip = Float.parseFloat(lipInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                // In gram mode the four parsed numbers, with -1 for any blank field, are passed
                // unchanged.
                goals.setValues(energy, prot, carb, lip);
                break;
            case 1: // energy percentage
                // Energy is parsed exactly as in gram mode; only the three nutrient fields come
                // from the percentage inputs.
                energy = -1;
                if (!energyInput.getText().toString().equals("")) {
                    try {
                        energy = Float.parseFloat(energyInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                // The percentage typed by the user, such as 30 for thirty percent, is kept here
                // before scaling.
                prot = -1;
                if (!protPercInput.getText().toString().equals("")) {
                    try {
                        prot = Float.parseFloat(protPercInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                carb = -1;
                if (!carbPercInput.getText().toString().equals("")) {
                    try {
                        carb = Float.parseFloat(carbPercInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                lip = -1;
                if (!lipPercInput.getText().toString().equals("")) {
                    try {
                        lip = Float.parseFloat(lipPercInput.getText().toString());
                    } catch (Exception e) {
                        // nothing
                    }
                }
                // Percentages are turned into fractions, e.g. "30" gives 0.3; a blank percentage
                // is -1 and arrives as -0.01, still negative.
                goals.setFromEnergy(energy, prot / 100, carb / 100, lip / 100);
                break;
        }
    }

    /**
     * Called from onCreate and from every listener; it both swaps which inputs are visible and, in
     * percentage mode, refreshes the computed gram labels.
     */
    private void updateFields() {
        // Position 0 means grams, so only the plain gram inputs are shown.
        if (nutrientsSpinner.getSelectedItemPosition() == 0) {
            protInput.setVisibility(View.VISIBLE);
            carbInput.setVisibility(View.VISIBLE);
            lipInput.setVisibility(View.VISIBLE);
            protPercLayout.setVisibility(View.GONE);
            carbPercLayout.setVisibility(View.GONE);
            lipPercLayout.setVisibility(View.GONE);
        } else {
            // Switching to percentages only hides the gram inputs; their text is kept and
            // reappears when switching back.
            protInput.setVisibility(View.GONE);
            carbInput.setVisibility(View.GONE);
            lipInput.setVisibility(View.GONE);
            protPercLayout.setVisibility(View.VISIBLE);
            carbPercLayout.setVisibility(View.VISIBLE);
            lipPercLayout.setVisibility(View.VISIBLE);

            // calculate values in grams
            float energy = -1;
            // Parsed with the same rules as saveObjectives, so the preview matches what would be
            // saved.
            if (!energyInput.getText().toString().equals("")) {
                try {
                    energy = Float.parseFloat(energyInput.getText().toString());
                } catch (Exception e) {
                    // nothing
                }
            }
            // Percentages may have decimals, as saveObjectives reads them.
            float protPerc = -1;
            // A blank or unparsable percentage stays -1 and reaches Goals as -0.01.
            if (!protPercInput.getText().toString().equals("")) {
                try {
                    protPerc = Float.parseFloat(protPercInput.getText().toString());
                } catch (Exception e) {
                    // nothing
                }
            }
            float carbPerc = -1;
            if (!carbPercInput.getText().toString().equals("")) {
                try {
                    carbPerc = Float.parseFloat(carbPercInput.getText().toString());
                } catch (Exception e) {
                    // nothing
                }
            }
            float lipPerc = -1;
            if (!lipPercInput.getText().toString().equals("")) {
                try {
                    lipPerc = Float.parseFloat(lipPercInput.getText().toString());
                } catch (Exception e) {
                    // nothing
                }
            }

            // Each percentage is divided by 100f before the call, e.g. 25 becomes 0.25, matching
            // the fractions saveObjectives passes to setFromEnergy.
            float protGr = Goals.proteinGrams(energy, protPerc / 100f);
            float carbGr = Goals.carbGrams(energy, carbPerc / 100f);
            float lipGr = Goals.lipidGrams(energy, lipPerc / 100f);

            // A negative result is shown as empty text rather than a number, so a missing energy
            // or percentage leaves the label blank.
            calcProt.setText(protGr >= 0 ? AppRegistry.numberFormat.format(protGr) : "");
            calcCarb.setText(carbGr >= 0 ? AppRegistry.numberFormat.format(carbGr) : "");
            calcLip.setText(lipGr >= 0 ? AppRegistry.numberFormat.format(lipGr) : "");
        }
    }

    /**
     * The order is views, then registry and ads, then the stored values, then the listeners, and
     * finally one updateFields call to set the initial visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.objectives);
        mainLayout = (LinearLayout)findViewById(R.id.main);
        energyInput = (EditText)findViewById(R.id.objectivesEnergy);
        nutrientsSpinner = (Spinner)findViewById(R.id.nutrientsType);
        protInput = (EditText)findViewById(R.id.objectivesProt);
        carbInput = (EditText)findViewById(R.id.objectivesCarb);
        lipInput = (EditText)findViewById(R.id.objectivesLip);
        protPercLayout = (LinearLayout)findViewById(R.id.protPercBlock);
        carbPercLayout = (LinearLayout)findViewById(R.id.carbPercBlock);
        lipPercLayout = (LinearLayout)findViewById(R.id.lipPercBlock);
        protPercInput = (EditText)findViewById(R.id.objectiveProtPerc);
        carbPercInput = (EditText)findViewById(R.id.objectiveCarbPerc);
        lipPercInput = (EditText)findViewById(R.id.objectiveLipPerc);
        calcProt = (TextView)findViewById(R.id.calculatedProt);
        calcCarb = (TextView)findViewById(R.id.calculatedCarb);
        calcLip = (TextView)findViewById(R.id.calculatedLip);
        okButton = (Button)findViewById(R.id.objectivesOkBut);

        // initialise the registry and the ads
        AppRegistry.init(this);
        // The registry is initialised first, and getGoals below depends on it.
        AdBannerHelper.setupAds(this);

        // set background
        mainLayout.setBackgroundDrawable(new BackgroundDrawable(this, mainLayout, R.drawable.bg));

        // selector of the way nutrients are specified
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.nutrientsType, R.layout.spinner_item);
        // The same item layout is used for the closed spinner and its drop-down rows; the entries
        // come from the nutrientsType array, whose order has to match positions 0 and 1 used
        // above.
        adapter.setDropDownViewResource(R.layout.spinner_item);
        nutrientsSpinner.setAdapter(adapter);

        // input texts
        final Goals goals = AppRegistry.getGoals();
        // The fields are filled before the text watchers are attached, so setting the text here
        // does not call updateFields; negative stored values appear as empty fields, which
        // saveObjectives reads back as -1.
        energyInput.setText(goals.getEnergy() < 0 ? "" : AppRegistry.numberFormat.format(goals
                                .getEnergy()));
        protInput.setText(goals.getProteins() < 0 ? "" : AppRegistry.numberFormat.format(goals
                              .getProteins()));
        carbInput.setText(goals.getCarbs() < 0 ? "" : AppRegistry.numberFormat.format(goals
                              .getCarbs()));
        lipInput.setText(goals.getLipids() < 0 ? "" : AppRegistry.numberFormat.format(goals
                             .getLipids()));
        // Stored percentages are fractions shown with up to two decimals, e.g. 0.125 gives 12.5.
        protPercInput.setText(goals.getProteinPercent() < 0 ? "" : AppRegistry.numberFormat.format(100 * goals.getProteinPercent()));
        // Same rule as for protein: the stored fraction is multiplied by 100 for display, and a
        // negative value leaves the field empty.
        carbPercInput.setText(goals.getCarbPercent() < 0 ? "" : AppRegistry.numberFormat.format(100 * goals.getCarbPercent()));
        lipPercInput.setText(goals.getLipidPercent() < 0 ? "" : AppRegistry.numberFormat.format(100 * goals.getLipidPercent()));

        // text change listener for energy
        energyInput.addTextChangedListener(new TextWatcher() {
            // Only onTextChanged does any work; the other two callbacks are required by
            // TextWatcher and left empty.
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Energy changes the computed grams, so the preview is refreshed on every edit.
                updateFields();
            }
        });

        // text change listener for protein percentage
        protPercInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Each keystroke in a percentage field recomputes all three gram labels, not only
                // the protein one.
                updateFields();
            }
        });

        // text change listener for carbohydrate percentage
        carbPercInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The carbohydrate watcher calls the same full refresh as the protein one.
                updateFields();
            }
        });

        // text change listener for lipid percentage
        lipPercInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The gram inputs get no watcher, since they do not feed the preview.
                updateFields();
            }
        });

        // listener for percent type selection
        nutrientsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Runs when the user picks a mode and updates which inputs are visible.
            public void onItemSelected(AdapterView<?> parent, View selectedView,
                                       int position, long id) {
                updateFields();
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // nothing
            }
        });

        // listener for ok button
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Finishing leads to onDestroy, which saves the values; there is no separate save
                // step here.
                finish();
            }
        });

        // update field visibility
        updateFields();
    }

    @Override
    protected void onDestroy() {
        // Saving comes first, while the input views are still available to read.
        saveObjectives();
        BackgroundDrawable.release(mainLayout);
        super.onDestroy();
    }
}
