/*
 * Lets the user find a food by name, choose either one weight or a minimum/maximum interval, and
 * return the chosen food with those weights to the caller as a result bundle. Typing in the name
 * field looks the food up by exact name, and picking a suggestion loads it by id; both go through
 * setFood, which stores the item in the shared food field and calls refreshViews. Each edit to a
 * weight field calls updateWeightedValues, which first copies the fields into the food through
 * saveInputs and then shows the nutrients for that weight. submit validates the weights and
 * finishes with RESULT_OK and the food's bundle. The create-food and edit-food screens come back
 * through onActivityResult, which reloads the food by id and rebuilds the suggestions.
 */
package rd.cci.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.dialog.Dialogs;
import app.graphics.BackgroundDrawable;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.FoodItem;
import rd.cci.nutrition.Goals;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.Nutrients;
import rd.cci.lite.R;

public class InsertFoodIntoMenuActivity extends Activity {

	/**
	 * Reference to this screen for the anonymous listeners below, where this means the listener
	 * itself.
	 */
	private final Activity activity = this;

    /**
     * The selected item, or null when the name field is empty or matches no food. saveInputs
     * writes the typed weights and the chosen constraint into it, and submit returns it.
     */
    protected MealItem food = null;
    /**
     * Nutrient totals of the menu so far, used with the goals to show the largest weight that
     * still fits. It stays empty unless onCreate finds a "menuTotal" bundle in the extras.
     */
    protected Nutrients menuTotal = new Nutrients();

    /**
     * Loaded from the for0g resource. updateWeightedValues replaces each "0" character in it with
     * the whole-gram weight, so a template such as "per 0 g" with a weight of 150.7 becomes "per
     * 150 g".
     */
    private String weightTemplate = "";
    
    /**
     * Stays false until the spinner's first selection event, which the listener swallows.
     */
    private boolean spinnerReady = false;
    /**
     * Set just before the code writes into nameInput, so that the text watcher skips that one
     * change instead of looking the food up by name again.
     */
    private boolean ignoreTextChange = false;

    private FoodDatabase foodDb;

    protected LinearLayout mainLayout = null;
    protected AutoCompleteTextView nameInput = null;
    protected TextView selectedName = null;
    protected TextView brandLabel = null;
    protected Spinner constraintSpinner = null;
    protected EditText weightInput = null;
    protected EditText minWeightInput = null;
    protected EditText maxWeightInput = null;

    /**
     * Holds the min and max inputs; shown instead of weightInput when the spinner is at position
     * 1.
     */
    protected LinearLayout intervalLayout = null;

    protected TextView weightTitle = null;
    protected TextView weightedEnergyView = null;
    protected TextView weightedProteinsView = null;
    protected TextView weightedCarbohydratesView = null;
    protected TextView weightedLipidsView = null;
    protected ImageButton editFoodButton = null;
    protected TextView bookmarkTitle = null;
    protected ImageButton bookmarkButton = null;
    protected Button okButton = null;
    protected Button cancelButton = null;
    protected Button newFoodButton = null;
    
    /**
     * Panel with the food's details, visible only while food is not null.
     */
    protected LinearLayout maskLayout = null;
    /**
     * Shown when a name is typed but no food matches it.
     */
    protected LinearLayout foodNotPresentLayout = null;

    protected TextView energyView = null;
    protected TextView proteinsView = null;
    protected TextView carbohydratesView = null;
    protected TextView lipidsView = null;
    /**
     * Visible only when goals are set; shows how many grams of the food still fit.
     */
    protected LinearLayout maxWeightLayout = null;
    protected TextView maxWeightValue = null;

    /**
     * Copies the three weight fields and the spinner position into the food. All three weights are
     * written whatever the constraint, and a field that fails to parse (empty or not a number) is
     * stored as 0.
     */
    private synchronized void saveInputs() {
        if (this.food==null)
            return;
        
        float weight = 0.0f;
        float minWeight = 0.0f;
        float maxWeight = 0.0f;

        // Each field has its own try, so one bad field does not reset the others. An empty weight
        // gives 0, which submit then rejects.
        try {
            weight = Float.parseFloat(this.weightInput.getText().toString());
        }
        catch (Exception exc) { }

        try {
            minWeight = Float.parseFloat(this.minWeightInput.getText().toString());
        }
        catch (Exception exc) { }

        try {
            maxWeight = Float.parseFloat(this.maxWeightInput.getText().toString());
        }
        catch (Exception exc) { }

        // The constraint is the spinner position: 0 means one fixed weight and 1 means a min/max
        // interval, as read by updateWeightedValues and submit.
        this.food.setPreferredConstraint(this.constraintSpinner.getSelectedItemPosition());
        this.food.setWeight(weight);
        this.food.setMinWeight(minWeight);
        this.food.setMaxWeight(maxWeight);
    }

    /**
     * Saves the inputs first, so the food always holds what the fields show, then shows the energy
     * and macronutrients for the chosen weight.
     */
    private synchronized void updateWeightedValues() {
        if (this.food==null)
            return;

        saveInputs();

        float displayedWeight;
        // Position 0 uses the single weight. Position 1 uses the larger bound, so min 80 and max
        // 120 shows 120. Any other position returns and leaves the views as they are.
        switch (this.food.getPreferredConstraint()) {
            default:
                return;
            case 0:
                displayedWeight = this.food.getWeight();
                break;
            case 1:
                displayedWeight = Math.max(this.food.getMinWeight(),this.food.getMaxWeight());
                break;
        }

        // A negative entry such as -5 is shown and computed as 0.
        displayedWeight = Math.max(0.0f,displayedWeight);
        // The cast truncates, so 99.9 g is shown in the title as 99.
        this.weightTitle.setText(weightTemplate.replace("0",
        		Integer.toString((int)(displayedWeight))));
        // The food computes each nutrient amount for the chosen weight, and the shared number
        // format renders it.
        this.weightedEnergyView.setText(AppRegistry.numberFormat.format(
                this.food.energyFor(displayedWeight)));
        this.weightedProteinsView.setText(AppRegistry.numberFormat.format(
                this.food.proteinsFor(displayedWeight)));
        this.weightedCarbohydratesView.setText(AppRegistry.numberFormat.format(
                this.food.carbsFor(displayedWeight)));
        this.weightedLipidsView.setText(AppRegistry.numberFormat.format(
                this.food.lipidsFor(displayedWeight)));
    }
    
    /**
     * Ends the screen with no result data.
     */
    private void cancel()
    {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }
    
    /**
     * Runs on the same lock as the synchronized methods, so the save and checks do not interleave
     * with a refresh. The checks run in order and the first failure shows its dialog and focuses
     * its field. For position 0 the weight must be above 0. For position 1 the min must be above 0
     * and the max must be above the min, so min 100 and max 100 fails on the max.
     */
    private void submit()
    {
        synchronized (this)
        {
        	
          if (this.food==null)
          {
        	  	// With no food selected, confirming behaves like cancel.
        	  	cancel();
          }
          else
          {

              // Saving first makes the checks below see what is on screen.
              this.saveInputs();
              EditText errorFocusHelper = null;

              if (this.food.getPreferredConstraint()==0 &&
                      this.food.getWeight()<=0.0f)
              {
                  Dialogs.showKeyedDialogRes(this,R.string.alertAddWeight);
                  errorFocusHelper = this.weightInput;
              }
              else if (this.food.getPreferredConstraint()==1 &&
                      this.food.getMinWeight()<=0.0f)
              {
              	Dialogs.showKeyedDialogRes(this,R.string.alertAddMinWeight);
                errorFocusHelper = this.minWeightInput;
              }
              else if (this.food.getPreferredConstraint()==1 &&
                      this.food.getMaxWeight()<=this.food.getMinWeight())
              {
                  Dialogs.showKeyedDialogRes(this,R.string.alertAddMaxWeight);
                  errorFocusHelper = this.maxWeightInput;
              }

              if (errorFocusHelper!=null)
                  errorFocusHelper.requestFocus();
              else
              {
                  // The whole item, including the weights and constraint set by saveInputs, goes
                  // back to the caller as intent extras.
                  Bundle savedFoodData = this.food.toBundle();
                  Intent intent = new Intent();
                  intent.putExtras(savedFoodData);
                  this.setResult(RESULT_OK,intent);
                  this.finish();
              }
          }

        }
    }
    
    /**
     * Moves focus to the first field of the current constraint: the weight for position 0, the min
     * for position 1. Any other position leaves focus where it is.
     */
    private void focusWeightField()
    {
        EditText editText = null;

        switch (this.constraintSpinner.getSelectedItemPosition())
        {
            case 0:
                editText = this.weightInput;
                break;
            case 1:
                editText = this.minWeightInput;
                break;
            default:
                return;
        }

        editText.requestFocus();
    }

    /**
     * Chooses one of three states. An empty name hides everything. A name with no matching food
     * shows only the not-present panel. A selected food shows the details panel with brand,
     * values, max weight and bookmark state.
     */
    protected synchronized void refreshViews() {
        Goals currentGoal = AppRegistry.getGoals();
        
        if (this.nameInput.getText().toString().equals("")){
        	this.brandLabel.setVisibility(View.GONE);
        	this.maskLayout.setVisibility(View.GONE);
        	this.foodNotPresentLayout.setVisibility(View.GONE);
        }
        else {
        	if ((this.food)==null){	
	            this.brandLabel.setVisibility(View.GONE);
	            this.maskLayout.setVisibility(View.GONE);
	            this.foodNotPresentLayout.setVisibility(View.VISIBLE);
        	}
	        else {
	            this.maskLayout.setVisibility(View.VISIBLE);
	            this.foodNotPresentLayout.setVisibility(View.GONE);

	            // The brand is hidden for a negative brand id or a missing or empty name. The null
	            // check comes before equals so that equals is never called on null.
	            if ((this.food.getBrandId()<0) || 
	            	(this.food.getBrandName()==null) || 
	            	(this.food.getBrandName().equals("")))
	                this.brandLabel.setVisibility(View.GONE);
	            else {
	                String brandName = this.food.getBrandName();
	
	                this.brandLabel.setText(brandName.toUpperCase());
	                this.brandLabel.setVisibility(View.VISIBLE);
	            }
	
	            this.selectedName.setText(this.food.getName());
	
	            // Reads the spinner directly rather than the food's stored constraint; any
	            // position other than 1 shows the single weight field.
	            if (this.constraintSpinner.getSelectedItemPosition()!=1) {
	                this.weightInput.setVisibility(View.VISIBLE);
	                this.intervalLayout.setVisibility(View.GONE);
	            }
	            else {
	                this.weightInput.setVisibility(View.GONE);
	                this.intervalLayout.setVisibility(View.VISIBLE);
	            }
	
	            this.energyView.setText(AppRegistry.numberFormat.format(this.food.getEnergy()));
	            this.proteinsView.setText(AppRegistry.numberFormat.format(this.food.getProteins()));
	            this.carbohydratesView.setText(AppRegistry.numberFormat.format(this.food.getCarbohydrates()));
	            this.lipidsView.setText(AppRegistry.numberFormat.format(this.food.getLipids()));
	
	            if (!currentGoal.hasGoals()){
	                this.maxWeightLayout.setVisibility(View.GONE);
	            }
	            else{
	                this.maxWeightLayout.setVisibility(View.VISIBLE);
	                // The remaining grams are floored, so 123.9 is shown as 123.
	                this.maxWeightValue.setText(Integer.toString((int)Math.floor(
	                		this.food.maxGramsFor(currentGoal,this.menuTotal))));
	            }
       
	            // This also runs saveInputs, so each refresh writes the current field text into
	            // the food.
	            this.updateWeightedValues();

	            if (this.food.isBookmarked()) {
	                this.bookmarkTitle.setText(R.string.removeFromBookmarks);
	                this.bookmarkButton.setImageResource(R.drawable.but_bookmark_active);
	            }
	            else {
	                this.bookmarkTitle.setText(R.string.addToBookmarks);
	                this.bookmarkButton.setImageResource(R.drawable.but_bookmark);
	            }
	        }
        }
    }

    /**
     * Builds the autocomplete adapter over a food search, ordered with bookmarked foods first and
     * then by name. The first query has no filter. The ID column is aliased as _id because
     * CursorAdapter needs a column of that name. bindView reads column 1 for the name, 2 for the
     * bookmark flag and 3 for the brand.
     */
    private void loadSuggestions() 
    {
         final String[] columns = new String[] { 
                "foods.ID as _id", 
                "foods.Name",
                "foods.Bookmark",
                "brands.Name AS Brand" };

         CursorAdapter adapter = new CursorAdapter(this,this.foodDb.searchFoods(null,columns,"foods.Bookmark DESC, foods.Name")) {

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                LinearLayout linearLayout = (LinearLayout)view;

                ImageView bookmark = (ImageView)linearLayout.findViewById(R.id.bookmark);

                TextView name = (TextView)linearLayout.findViewById(R.id.name);

                TextView brand = (TextView)linearLayout.findViewById(R.id.brand);

                // INVISIBLE keeps the icon's space in the row, unlike the GONE used for the brand.
                if (cursor.getInt(2)>0)
                    bookmark.setVisibility(View.VISIBLE);
                else
                    bookmark.setVisibility(View.INVISIBLE);

                // isNull is checked first, so equals is never called on a null brand.
                if ((cursor.isNull(3)) || (cursor.getString(3).equals("")))
                    brand.setVisibility(View.GONE);
                else
                {
                    brand.setText(cursor.getString(3).toUpperCase());
                    brand.setVisibility(View.VISIBLE);
                }

                name.setText(cursor.getString(1));
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
                 return View.inflate(context,R.layout.autocomplete_item,null);
             }

             // The text put into the name field when a suggestion is picked is the food's name.
             @Override
             public CharSequence convertToString(Cursor cursor) {
                 if (cursor==null)
                     return "";
                 else
                     return cursor.getString(1);
             }
         };

         // Runs a new search with the typed text each time the autocomplete filters; no text
         // becomes a null filter.
         adapter.setFilterQueryProvider(new FilterQueryProvider() {
             @Override
             public Cursor runQuery(CharSequence charSequence) {
                 String filter = null;

                 if (charSequence!=null)
                     filter = charSequence.toString();

                 return (foodDb.searchFoods(filter,columns,"foods.Bookmark DESC, foods.Name"));
             }
         });

        // The adapter being replaced closes its cursor.
        if (this.nameInput.getAdapter() != null)
            ((CursorAdapter)this.nameInput.getAdapter()).changeCursor(null);
        this.nameInput.setAdapter(adapter);
    }
    
    /**
     * Stores the item and refreshes the views. When clearInput is true and the item is not null,
     * the food's name is written into the field with the skip flag set, and the caret is moved to
     * its end. A null item never changes the field.
     */
    protected synchronized void setFood(MealItem food, boolean clearInput)
    {
        this.food = food;

        if ((clearInput) && (food!=null)) {
            this.ignoreTextChange = true;
            this.nameInput.setText(food.getName());
            this.nameInput.setSelection(this.nameInput.getText().length());
        }

        this.refreshViews();
    }
    
    /**
     * Request 1 comes from the new-food button and request 2 from the edit button. A result other
     * than OK changes nothing. On OK, the food is taken from the extras, then the screen
     * refreshes, focus moves to the weight field, and the suggestions are rebuilt so a new or
     * renamed food can be found.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
         switch (requestCode)
         {
             case 1:
             case 2:

                 if (resultCode==RESULT_OK)
                 {
                     Bundle foodBundle = intent.getExtras();

                     if (foodBundle!=null)
                     {
                         FoodItem result = Food.fromBundle(foodBundle);

                         if (result!=null)
                         {
                             // The food is reloaded from the database by the returned id, and its
                             // name is written with the skip flag so the watcher does not look it
                             // up by name.
                             this.food = FoodDatabase.getMealItemById(result.getId());
                             this.ignoreTextChange = true;
                             this.nameInput.setText(result.getName());
                         }
                     }

                     this.refreshViews();

                     if (this.food!=null)
                         this.weightInput.requestFocus();

                     this.loadSuggestions();
                 }

                break;

         }
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.insert);

        // The food database is read from the registry before any view needs it.
        this.foodDb = AppRegistry.getFoodDatabase();

        this.weightTemplate = getResources().getString(R.string.for0g);

        this.mainLayout = (LinearLayout)this.findViewById(R.id.main);
        this.nameInput = (AutoCompleteTextView)this.findViewById(R.id.insertName);
        this.selectedName = (TextView)this.findViewById(R.id.name);
        this.brandLabel = (TextView)this.findViewById(R.id.brand);
        this.constraintSpinner = (Spinner)this.findViewById(R.id.weightConstraint);
        this.weightInput = (EditText)this.findViewById(R.id.insertWeight);
        this.minWeightInput = (EditText)this.findViewById(R.id.minWeight);
        this.maxWeightInput = (EditText)this.findViewById(R.id.maxWeight);

        this.intervalLayout = (LinearLayout)this.findViewById(R.id.interval);

        this.energyView = (TextView)this.findViewById(R.id.insertEnergy);
        this.proteinsView = (TextView)this.findViewById(R.id.insertProteins);
        this.carbohydratesView = (TextView)this.findViewById(R.id.insertCarbohydrates);
        this.lipidsView = (TextView)this.findViewById(R.id.insertLipids);

        this.weightTitle = (TextView)this.findViewById(R.id.weightPropsTitle);
        this.weightedEnergyView = (TextView)this.findViewById(R.id.insertWeightedEnergy);
        this.weightedProteinsView = (TextView)this.findViewById(R.id.insertWeightedProteins);
        this.weightedCarbohydratesView = (TextView)this.findViewById(R.id.insertWeightedCarbohydrates);
        this.weightedLipidsView = (TextView)this.findViewById(R.id.insertWeightedLipids);
        this.editFoodButton = (ImageButton)this.findViewById(R.id.editFood);
        this.bookmarkTitle = (TextView)this.findViewById(R.id.bookmarkTitle);
        this.bookmarkButton = (ImageButton)this.findViewById(R.id.bookmark);
        this.okButton = (Button)this.findViewById(R.id.insertOKBut);
        this.cancelButton = (Button)this.findViewById(R.id.insertCancelBut);
        this.newFoodButton = (Button)this.findViewById(R.id.insertNewBut);

        this.maskLayout = (LinearLayout)this.findViewById(R.id.insertMask);
        this.foodNotPresentLayout = (LinearLayout)this.findViewById(R.id.foodNotPresent);

        this.maxWeightLayout = (LinearLayout)findViewById(R.id.insertMaxWeight);
        this.maxWeightValue = (TextView)this.findViewById(R.id.insertMaxWeightValue);

        AppRegistry.init(this);
        AdBannerHelper.setupAds(this);
        
        this.maskLayout.setVisibility(View.GONE);
        this.foodNotPresentLayout.setVisibility(View.GONE);

        // Without a "menuTotal" extra, menuTotal keeps its empty initial value.
        Bundle activityParams = this.getIntent().getExtras();

        if ((activityParams!=null) && (activityParams.containsKey("menuTotal")))
            this.menuTotal = new Nutrients(activityParams.getBundle("menuTotal"));

        this.mainLayout.setBackgroundDrawable(new BackgroundDrawable(this,this.mainLayout, R.drawable.bg));

        this.brandLabel.setVisibility(View.GONE);

        // The spinner items come from the optimizeConstraintType array; their positions are the
        // constraint values 0 and 1 used throughout.
        ArrayAdapter<String> constraintAdapter = new ArrayAdapter<String> (this, R.layout.spinner_item, getResources().getStringArray(R.array.optimizeConstraintType));

    	constraintAdapter.setDropDownViewResource(R.layout.spinner_item);
        this.constraintSpinner.setAdapter(constraintAdapter);
        
        // On each edit of the name, the trimmed text is matched against food names. Empty text
        // clears the food, otherwise the match (possibly null) becomes the food.
        this.nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This consumes the flag set by a programmatic setText, so only that one change is
                // skipped.
                if (ignoreTextChange)
                {
                    ignoreTextChange = false;
                    return;
                }
    
                String search = nameInput.getText().toString().trim();
    
                if (search.equals(""))
                {
                	setFood(null,false);
                }
                else {
                    MealItem found = FoodDatabase.getMealItemByName(-2L, search);
    
                    setFood(found,false);
                }

                refreshViews();
            }
    
            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.nameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // The row id is the _id column, that is foods.ID, so the food is loaded by id and
                // its name is written back into the field.
                CursorAdapter cursorAdapter = (CursorAdapter)nameInput.getAdapter();

                setFood (FoodDatabase.getMealItemById(cursorAdapter.getItemId(position)),true);

                weightInput.requestFocus();
            }
        });

        // Each change to a weight field recomputes the weighted values immediately.
        this.weightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWeightedValues();
            }
    
            @Override
            public void afterTextChanged(Editable s) { }
        });
        
        
        
        this.weightInput.setOnEditorActionListener (new TextView.OnEditorActionListener(){

			@Override
			public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
			    // Identifier of the action. This will be either the identifier you supplied,
			    // or EditorInfo.IME_NULL if being called due to the enter key being pressed.
			    if (actionId == EditorInfo.IME_ACTION_DONE) {
			    	// The keyboard's Done action confirms the screen, like the OK button.
			    	submit();
			        return true;
			    }
			    // Return true if you have consumed the action, else false.
			    return false;	
			}
        	
        });
        
        this.weightInput.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down of Enter submits, so one press submits once; other keys pass
				// through.
				if ((keyCode == KeyEvent.KEYCODE_ENTER) &&
				        (event.getAction() == KeyEvent.ACTION_DOWN))
				{
					submit();
				return true;
				}
				return false;
			}
		});
               
        this.minWeightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWeightedValues();
            }
    
            @Override
            public void afterTextChanged(Editable s) { }
        });

        this.maxWeightInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateWeightedValues();
            }
    
            @Override
            public void afterTextChanged(Editable s) { }
        });
        
        // A Spinner reports its initial selection once after its adapter is set. That first event
        // is swallowed. Later ones switch between the single-weight and interval fields and focus
        // the right one.
        this.constraintSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // the first selection event is skipped
                if (spinnerReady)
                {
                	refreshViews();
                	focusWeightField();
                }
                else
                	spinnerReady = true;
            }
    
            @Override
            public void onNothingSelected(AdapterView<?> adapter) { }
        });

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	submit();

            }
        });

        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
               
        this.editFoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing is offered only for a selected food with a non-negative id, which is
                // passed as "id" under request code 2.
                if ((food!=null) && (food.getId()>=0))
                {
                    Bundle foodBundle = new Bundle();
                    foodBundle.putLong("id",food.getId());

                    Intent intent = new Intent(InsertFoodIntoMenuActivity.this, EditFoodActivity.class);

                    intent.putExtras(foodBundle);

                    activity.startActivityForResult(intent,2);
                }
            }
        });

        this.bookmarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (food==null)
                    return;
                
                // Flips the bookmark flag, writes it to the database, and refreshes to update the
                // label and icon.
                food.setBookmarked(!food.isBookmarked());
                foodDb.updateFoodBookmark(food);            
                refreshViews();
            }
        });

        this.newFoodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed text is passed as "name" to the create-food screen, under request code
                // 1.
                Intent intent = new Intent(activity, CreateFoodActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("name",nameInput.getText().toString());
                intent.putExtras(bundle);
                activity.startActivityForResult(intent,1);
            }
        });
                
        // The suggestions are built last, after all listeners are attached.
        this.loadSuggestions();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Dialogs rebuilds the dialogs it keys by id; any other id goes to the base class.
    	Dialog dialogResult = Dialogs.recreateDialog(this,id);
    	if (dialogResult!=null)
    		return dialogResult;
    	else
    		return super.onCreateDialog(id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the background drawable set in onCreate.
        BackgroundDrawable.release(this.mainLayout);
        // The suggestions' cursor is closed with the screen.
        ((CursorAdapter)this.nameInput.getAdapter()).changeCursor(null);
    }
   
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// Dialogs.prepareDialog returns true when it has prepared the dialog itself; otherwise the
    	// base class does it.
    	if (Dialogs.prepareDialog(this,id,dialog))
    		return;
    	else
    		super.onPrepareDialog(id, dialog);
    }    

}
