/*
 * Offers three buttons, each of which starts another screen with startActivityForResult: a new
 * food menu (request code 1), the list of saved menus (2) or the nutrition objectives (3). The
 * class does not override onActivityResult, so no result from those screens is acted on here.
 * onCreate initialises the registry and the ads and sets a background drawable on the main layout,
 * and onDestroy releases that drawable again.
 */
package rd.cci.activities;

import app.graphics.BackgroundDrawable;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.lite.R;

public class MainMenuActivity extends Activity {

    private LinearLayout mainLayout;

    /**
     * New menu button.
     */
    private Button newMenuButton;

    /**
     * Load menu button.
     */
    private Button loadMenuButton;

    /**
     * Objectives button.
     */
    private Button objectivesButton;

    /**
     * Opens the new menu activity.
     */
    private void openNewMenu() {
        // start FoodMenu for a new menu
        Intent intent = new Intent(MainMenuActivity.this, FoodMenuActivity.class);
        // No extras are attached, whereas the saved-menu list opens the same screen with an "id"
        // long extra naming the menu to load.
        startActivityForResult(intent, 1);
    }

    /**
     * Opens the load menu activity.
     */
    private void openLoadMenu() {
        Intent intent = new Intent(MainMenuActivity.this, LoadFoodMenuActivity.class);
        // Request code 2 opens the screen listing saved menus to load, rename or delete.
        startActivityForResult(intent, 2);
    }

    /**
     * Opens the objectives menu activity.
     */
    private void openObjectives() {
        Intent intent = new Intent(MainMenuActivity.this, ObjectivesActivity.class);
        // Request code 3; the objectives screen saves its values when it is destroyed, not when it
        // returns a result.
        startActivityForResult(intent, 3);
    }

    /**
     * The views are looked up right after setContentView, so the layout must contain all four ids
     * or the later calls on them fail.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainmenu);
        mainLayout = (LinearLayout)findViewById(R.id.main);
        newMenuButton = (Button)findViewById(R.id.mainNewMenuBut);
        loadMenuButton = (Button)findViewById(R.id.mainLoadMenuBut);
        objectivesButton = (Button)findViewById(R.id.mainObjectivesBut);

        // initialise the registry and the ads
        AppRegistry.init(this);
        // Ads are set up after the registry is initialised, in the same order the other screens
        // use.
        AdBannerHelper.setupAds(this);

        // set background
        mainLayout.setBackgroundDrawable(
                new BackgroundDrawable(this, mainLayout, R.drawable.bg));

        // set actions
        newMenuButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openNewMenu();
            }
        });
        loadMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLoadMenu();
            }
        });
        objectivesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                openObjectives();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and pairs with the BackgroundDrawable created for mainLayout
        // in onCreate.
        BackgroundDrawable.release(mainLayout);
    }
}
