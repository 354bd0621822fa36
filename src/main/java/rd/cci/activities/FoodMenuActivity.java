package rd.cci.activities;

import app.dialog.Dialogs;
import app.dialog.InputListener;

import app.graphics.BackgroundDrawable;
import app.share.ShareIntentHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import rd.cci.adapters.FoodMenuAdapter;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.db.DatabaseWriteTask;
import rd.cci.db.FoodUpdate;
import rd.cci.db.MenuOptimizerTask;
import rd.cci.db.SavedMenuList;
import rd.cci.nutrition.Goals;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;
import rd.cci.nutrition.Nutrients;
import rd.cci.lite.R;

/** An activity to view the foods in a particular menu. */
public class FoodMenuActivity extends Activity {

	/** The root layout */
	private LinearLayout rootLayout;

	/** Layout displayed when the menu is empty */
	private LinearLayout emptyMessageLayout;

	/** The food list view */
	private ListView foodListView;

	/** The TextView displaying the final results */
	private TextView energyTotalText;

	/** The TextView displaying the final results */
	private TextView proteinTotalText;

	/** The TextView displaying the final results */
	private TextView carbTotalText;

	/** The TextView displaying the final results */
	private TextView lipidTotalText;

	/** Nutrient objectives layout */
	private LinearLayout objectivesLayout;

	/** Energy objective value */
	private TextView objEnergyText;

	/** Protein objective value */
	private TextView objProteinText;

	/** Carbohydrate objective value */
	private TextView objCarbText;

	/** Lipid objective value */
	private TextView objLipidText;

	/** Energy remaining value */
	private TextView remEnergyText;

	/** Protein remaining value */
	private TextView remProteinText;

	/** Carbohydrate remaining value */
	private TextView remCarbText;

	/** Lipid remaining value */
	private TextView remLipidText;

	/** The layout that is displayed when entering the menu management mode */
	private LinearLayout totalBlock;

	/** The layout that is displayed when entering the order management mode */
	private LinearLayout sortBlock;

	/** The add food button */
	private ImageButton addButton;

	/** The done button, which allow to exit the order management mode */
	private ImageButton doneButton;

	/** The button for moving a food item up in the list */
	private ImageButton upButton;

	/** The button for moving a food item down in the list */
	private ImageButton downButton;

	/** The button used to clear the menu */
	private Button clearButton;

	/** The button used to exit the menu */
	private Button exitButton;

	/** Current UI state (saved on orientation change) */
	private MenuState state;

	/** Reference to the activity */
	private final Activity activity = this;

	/** Removes all the foods from the menu. */
	private synchronized void clearFoods() {
		// Clearing an already empty menu does not mark it as modified.
		if (state.foods.size() > 0)
			state.dirty = true;

		state.foods.clear();
		state.adapter.notifyDataSetChanged();
		refreshView();
	}

	/**
	 * Substitutes a food in the current menu.
	 * 
	 * @param position
	 *            the position in the menu where the new food is to be inserted
	 * @param food
	 *            the new food
	 */
	private synchronized void replaceFood(int position, MealItem food) {
		// Positions outside the list are ignored and leave the menu unchanged.
		if (position < 0 || position >= state.foods.size())
			return;

		state.dirty = true;
		state.foods.replaceAt(position, food);
		state.adapter.notifyDataSetChanged();
		refreshView();
	}

	/**
	 * Adds the specified food at the end of the current menu.
	 * 
	 * @param food
	 *            food to add
	 */
	private synchronized void addFood(MealItem food) {
		state.dirty = true;
		state.foods.addItem(food);
		state.adapter.notifyDataSetChanged();
		// After adding, the list scrolls to the new last row. The count check avoids selecting -1.
		if (foodListView.getCount() > 0)
			foodListView.setSelection(foodListView.getCount() - 1);

		refreshView();
	}

	/** Updates the screen with the lastest information about the menu. */
	private synchronized void refreshView() {
		// An empty menu keeps these zero totals, so the fields show 0 rather than stale values.
		Nutrients total = new Nutrients();

		// Show empty message
		if (state.foods.size() == 0) {
			emptyMessageLayout.setVisibility(View.VISIBLE);
			foodListView.setVisibility(View.GONE);
		} else {
			emptyMessageLayout.setVisibility(View.GONE);
			foodListView.setVisibility(View.VISIBLE);
			total = getMenuTotals();
		}

		// Nutrients results
		energyTotalText.setText(AppRegistry.numberFormat.format(total.energy));
		proteinTotalText.setText(AppRegistry.numberFormat.format(total.proteins));
		carbTotalText.setText(AppRegistry.numberFormat.format(total.carbohydrates));
		lipidTotalText.setText(AppRegistry.numberFormat.format(total.lipids));

		Goals goals = AppRegistry.getGoals();
		if (!goals.hasGoals())
			objectivesLayout.setVisibility(View.GONE);
		else {
			objectivesLayout.setVisibility(View.VISIBLE);

			// Is it within the objectives?
			float deltaEnergy = goals.getEnergy() - total.energy;
			float deltaProtein = goals.getProteins() - total.proteins;
			float deltaCarbs = goals.getCarbs() - total.carbohydrates;
			float deltaLipids = goals.getLipids() - total.lipids;

			objEnergyText.setText(goals.getEnergy() < 0 ? "-" : AppRegistry
					.numberFormat.format(goals.getEnergy()));
			objProteinText.setText(goals.getProteins() < 0 ? "-" : AppRegistry
					.numberFormat.format(goals.getProteins()));
			objCarbText.setText(goals.getCarbs() < 0 ? "-" : AppRegistry
					.numberFormat.format(goals.getCarbs()));
			objLipidText.setText(goals.getLipids() < 0 ? "-" : AppRegistry
					.numberFormat.format(goals.getLipids()));
			remEnergyText.setText(goals.getEnergy() < 0 ? "-" : AppRegistry
					.numberFormat.format(deltaEnergy));
			remProteinText.setText(goals.getProteins() < 0 ? "-" : AppRegistry
					.numberFormat.format(deltaProtein));
			remCarbText.setText(goals.getCarbs() < 0 ? "-" : AppRegistry.numberFormat
					.format(deltaCarbs));
			remLipidText.setText(goals.getLipids() < 0 ? "-" : AppRegistry
					.numberFormat.format(deltaLipids));

			remEnergyText
					.setTextColor(goals.getEnergy() < 0 || deltaEnergy >= 0 ? Color.BLACK
							: getResources().getColor(R.color.overflow));
			remProteinText
					.setTextColor(goals.getProteins() < 0 || deltaProtein >= 0 ? Color.BLACK
							: getResources().getColor(R.color.overflow));
			remCarbText
					.setTextColor(goals.getCarbs() < 0 || deltaCarbs >= 0 ? Color.BLACK
							: getResources().getColor(R.color.overflow));
			remLipidText
					.setTextColor(goals.getLipids() < 0 || deltaLipids >= 0 ? Color.BLACK
							: getResources().getColor(R.color.overflow));
		}

		// Summary vs. Sort blocks if mode is changing
		if (state.mode != 1) {
			totalBlock.setVisibility(View.VISIBLE);
			sortBlock.setVisibility(View.GONE);
			addButton.setVisibility(View.VISIBLE);
		} else {
			totalBlock.setVisibility(View.GONE);
			sortBlock.setVisibility(View.VISIBLE);
			addButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Removes a food from the current menu.
	 * 
	 * @param position
	 *            the position of the food
	 */
	private synchronized void removeFood(int position) {
		if (position < 0 || position >= state.foods.size())
			return;

		state.dirty = true;
		state.foods.removeAt(position);
		state.adapter.notifyDataSetChanged();
		refreshView();
	}

	/**
	 * Sets the weight of the specified food to its minimum weight when its
	 * preferred constraint is 1.
	 * 
	 * @param food
	 *            the food that was added by the user
	 */
	private synchronized void normalizeFood(MealItem food) {
		if (food.getPreferredConstraint() == 1)
			food.setWeight(food.getMinWeight());
	}

	/**
	 * Computes the totals for all the foods in the menu.
	 * 
	 * @return an object containing the totals for each
	 */
	private synchronized Nutrients getMenuTotals() {
		return getTotalsExcluding(-1);
	}

	private Nutrients getTotalsExcluding(int foodToExclude) {
		// This takes the same monitor as the synchronized methods. Java monitors are reentrant, so
		// calling this from getMenuTotals does not block.
		synchronized (FoodMenuActivity.this) {
			Nutrients total = new Nutrients();
			for (int n = 0; n < state.foods.size(); n++) {
				// Passing -1 excludes nothing, because n is never negative.
				if (n == foodToExclude)
					continue;

				MealItem food = state.foods.get(n);
				total.energy += food.energyForWeight();
				total.proteins += food.proteinsForWeight();
				total.carbohydrates += food.carbsForWeight();
				total.lipids += food.lipidsForWeight();
			}

			return total;
		}
	}

	/** Loads the current menu. */
	private void loadMenu() {
		synchronized (FoodMenuActivity.this) {
			if (state.menuId < 0)
				return;

			// Load menu
			clearFoods();
			MealPlan load = AppRegistry.savedMenus().load(state.menuId);
			for (int n = 0; n < load.size(); n++)
				addFood(load.get(n));

			state.foods.setOptimized(load.isOptimized());
			refreshView();
			// This reset must come after the addFood calls, since each of them marks the menu
			// dirty; without it a freshly loaded menu would ask to be saved on exit.
			state.dirty = false;
		}
	}

	/**
	 * Opens the interface for editing the nutrients of the food at the
	 * specified position. Once the food has been edited, an activity result is
	 * received and the food is stored in the menu.
	 * 
	 * @param position
	 *            the position of the food to edit
	 */
	private void editFood(int position) {
		// The position is kept in the retained state because the edited food comes back later, in
		// onActivityResult under request code 2, possibly after a rotation.
		state.editPosition = position;
		MealItem food = state.foods.get(position);

		Intent intent = new Intent(activity, EditFoodIntoMenuActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBundle("food", food.toBundle());
		// The editor receives the totals of every other food, so it can show the menu with the
		// edited food's new values. For example, foods of 100, 200 and 300 kcal, editing position
		// 1, send 400 kcal.
		bundle.putBundle("menuTotal", getTotalsExcluding(position).toBundle());
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, 2);
	}

	/** Saves the current menu. */
	private synchronized void saveMenu() {
		// A menu without a database id cannot be written. onSaveClicked routes such menus through
		// the name prompt first.
		if (state.menuId < 0)
			return;

		// Save
		state.saveTask = new DatabaseWriteTask();
		state.saveTask.attach(this);
		// Progress is shown with dialog 4, which cannot be cancelled.
		state.saveTask.setProgress(true, 4);
		state.saveTask.execute(new FoodUpdate[] { new FoodUpdate(state.foods,
				state.menuId) });
	}

	/**
	 * Opens the InsertFoodIntoMenuActivity interface to add a food to the
	 * current menu. Once the UI terminates, an activity result is received and
	 * the food eventually inserted into the menu.
	 */
	private void openAddFood() {
		// The lite build allows at most 3 foods. The message is stored before showDialog(9)
		// because that dialog is built from state.pendingMessage; it is removed first so that it
		// is built again with the current message.
		if (state.foods.size() >= 3) {
			state.pendingMessage = getResources().getString(
					R.string.liteLimit3FoodsMsg);
			removeDialog(9);
			showDialog(9);
		} else {
			Intent intent = new Intent(activity,
					InsertFoodIntoMenuActivity.class);
			Bundle bundle = new Bundle();
			bundle.putBundle("menuTotal", getMenuTotals().toBundle());
			intent.putExtras(bundle);
			activity.startActivityForResult(intent, 1);
		}
	}

	/** Confirms and clear the whole menu. */
	private void confirmClear() {
		showDialog(6);
	}

	/** Handler for the Save option. */
	private void onSaveClicked() {
		// If this menu hasn't been saved, get a name
		if (state.menuId < 0) {
			// A menu that was never saved can be saved only while no other saved menu exists.
			if (AppRegistry.savedMenus().size() >= 1) {
				// Lite restrictions
				state.pendingMessage = getResources().getString(
						R.string.liteLimit1SavedMenuMsg);
				removeDialog(9);
				showDialog(9);
			} else {
				promptSaveAs();
			}
		} else
			saveMenu();
	}

	/**
	 * Starts the phase asking for the name of the menu, in order to rename it
	 * or to save a menu that was not yet saved.
	 */
	private void promptSaveAs() {
		if (AppRegistry.savedMenus().size() >= 1) {
			// Lite restrictions
			state.pendingMessage = getResources().getString(
					R.string.liteLimit1SavedMenuMsg);
			removeDialog(9);
			showDialog(9);
		} else {
			// Built anew, since the dialog that asks again may still be closing.
			removeDialog(1);
			showDialog(1);
		}
	}

	/**
	 * Displays a message implying that this feature is available in the Full
	 * version of the application.
	 */
	private synchronized boolean showFullVersionOnly() {
		state.pendingMessage = getResources().getString(R.string.fullOnly);
		removeDialog(9);
		showDialog(9);
		return false;
	}

	/** Displays the menu to let the user sort all the items. */
	private void sortMenu() {
		// Sorting needs at least two foods. Otherwise an alert is shown and the mode stays
		// unchanged.
		if (state.foods.size() < 2) {
			Dialogs.showKeyedDialogRes(this, R.string.alertSort);
			return;
		}

		setMode(1);
	}

	/** Displays the menu from which to select a format for sharing the menu. */
	private void shareMenu() {
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.dialog_share_mode, null);

		final Spinner spinner = (Spinner) layout.findViewById(R.id.mode);
		final TextView titleView = (TextView) layout.findViewById(R.id.title);
		final TextView descriptionView = (TextView) layout
				.findViewById(R.id.description);

		final ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.shareModes,
						android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Spinner positions follow the order of R.array.shareModes: 0 is the simple
				// format, 1 is the table format.
				switch (position) {
				case 0:
					titleView.setText(getString(R.string.idealFor) + ": "
							+ getString(R.string.sms));
					descriptionView.setText(R.string.shareModeSimpleInfo);
					break;
				case 1:
					titleView.setText(getString(R.string.idealFor) + ": "
							+ getString(R.string.email));
					descriptionView.setText(R.string.shareModeTableInfo);
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Listener for the "ok" button.
		DialogInterface.OnClickListener okReturnListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The spinner position selects the text format produced for sharing.
				String share = state.foods.format(
						activity,
						spinner.getSelectedItemPosition());
				String sharedWith = getString(R.string.sharedWith)
						+ " "
						+ getString(R.string.app_name)
						+ "\n";

				ShareIntentHelper.share(
						activity,
						getString(R.string.shareMenu),
						getString(R.string.menu),
						share
								+ "\n\n"
								+ sharedWith
								+ "https://play.google.com/store/apps/details?id=rd.cci.full");
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, okReturnListener)
				.setNegativeButton(R.string.cancel, null);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/** Terminates the current activity. */
	private void exitMenu() {
		// With unsaved changes, dialog 8 asks first. Its yes button closes the screen without
		// saving.
		if (state.dirty)
			showDialog(8);
		else
			finish();
	}

	/**
	 * Sets the specified application mode. This method is normally called when
	 * the user requests to move to a different mode using the UI.
	 * 
	 * @param mode
	 *            the new mode (0 for the normal view, 1 for sorting)
	 */
	protected synchronized void setMode(int mode) {
		// Entering a non-zero mode first passes through mode 0, which clears the selection and
		// refreshes before the requested mode is stored.
		if (mode != 0)
			setMode(0);

		// Update the items
		state.mode = mode;
		// Every mode change drops the selection. A caller that wants a selected row, as the Move
		// context item does, must select it after calling setMode.
		state.adapter.selectPosition(-1);
		refreshView();
	}

	/**
	 * Called when the optimization callback is fired.
	 * 
	 * @param succeeded
	 *            true if the optimization terminated successfully
	 */
	public void onOptimizationDone(boolean succeeded) {
		// Whatever the outcome, the task reference is cleared and the menu counts as modified.
		state.dirty = true;
		state.adapter.notifyDataSetChanged();
		refreshView();
		state.optimizeTask = null;
		if (succeeded)
			state.foods.setOptimized(true);
	}

	/**
	 * Sets the dirty parameter, which signals whether the menu was modified
	 * from the last time it was saved.
	 * 
	 * @param dirty
	 *            the new value for the parameter
	 */
	public void setDirty(boolean dirty) {
		state.dirty = dirty;
	}

	/**
	 * Called by the save task: the Saving dialog (4) closes once the menu is
	 * written, and a written menu has no unsaved changes.
	 * 
	 * @param saving
	 *            true while the task writes the menu
	 */
	public void setSaving(boolean saving) {
		if (saving)
			showDialog(4);
		else {
			dismissDialog(4);
			state.saveTask = null;
			setDirty(false);
		}
	}

	/**
	 * Called by the optimizer task: the Optimizing dialog (7) shows while it
	 * runs and closes when it is done.
	 * 
	 * @param optimizing
	 *            true while the task runs
	 */
	public void setOptimizing(boolean optimizing) {
		if (optimizing)
			showDialog(7);
		else {
			dismissDialog(7);
			onOptimizationDone(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent returnData) {
		super.onActivityResult(requestCode, resultCode, returnData);
		Bundle bundle = null;

		switch (requestCode) {
		// Request codes: 1 is a food added by InsertFoodIntoMenuActivity, 2 is a food edited at
		// state.editPosition, and 3 is the optimizer result.
		case 1:
			if (resultCode == RESULT_OK) {
				bundle = returnData.getExtras();
				MealItem food = MealItem.fromBundle(bundle);
				// Foods whose preferred constraint is 1 enter the menu at their minimum weight.
				normalizeFood(food);
				addFood(food);
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				bundle = returnData.getExtras();
				MealItem food = MealItem.fromBundle(bundle);
				normalizeFood(food);
				replaceFood(state.editPosition, food);
			}
			break;
		case 3:
			bundle = returnData.getExtras();
			MealPlan optimal = new MealPlan(bundle.getBundle("optimalMenu"));
			// Optimal foods are matched to menu foods by index, so the two lists must have the
			// same length.
			if (optimal.size() != state.foods.size())
				// Something wrong here
				return;

			// Substitute the optimal foods to the ones in the menu
			for (int n = 0; n < state.foods.size(); n++) {
				MealItem food = state.foods.get(n);
				MealItem opt = optimal.get(n);

				if (resultCode == RESULT_OK)
					// Results rounded down
					food.setWeight((float) Math.floor(opt.getWeight()));
				else
					food.setWeight(opt.getWeight());
				food.setPreferredConstraint(opt.getPreferredConstraint());
				food.setMinWeight(opt.getMinWeight());
				food.setMaxWeight(opt.getMaxWeight());

				// Replacing the item with itself marks the menu dirty and refreshes the view for
				// each food.
				replaceFood(n, state.foods.get(n));
			}
			break;
		}

		// Eventually update the list
		state.adapter.notifyDataSetChanged();
		refreshView();
	}

	@Override
	public void onBackPressed() {
		// In sort mode, Back returns to normal mode instead of leaving the screen.
		if (state.mode != 1)
			exitMenu();
		else
			// Back from order management mode to default mode
			setMode(0);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == R.id.menuFoodEdit)
			editFood(info.position);
		else if (item.getItemId() == R.id.menuFoodMove) {
			setMode(1);
			state.adapter.selectPosition(info.position);
		} else if (item.getItemId() == R.id.menuFoodRemove)
			removeFood(info.position);
		else
			return super.onContextItemSelected(item);

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.foodmenu);

		// Find the controllers
		rootLayout = (LinearLayout) findViewById(R.id.main);
		emptyMessageLayout = (LinearLayout) findViewById(R.id.menuNoFoodMsg);
		foodListView = (ListView) findViewById(R.id.menuList);
		energyTotalText = (TextView) findViewById(R.id.menu_total_energy);
		proteinTotalText = (TextView) findViewById(R.id.menu_total_prot);
		carbTotalText = (TextView) findViewById(R.id.menu_total_carb);
		lipidTotalText = (TextView) findViewById(R.id.menu_total_lip);
		objectivesLayout = (LinearLayout) findViewById(R.id.menuObjectives);
		objEnergyText = (TextView) findViewById(R.id.menuObjEnergy);
		objProteinText = (TextView) findViewById(R.id.menuObjProt);
		objCarbText = (TextView) findViewById(R.id.menuObjCarb);
		objLipidText = (TextView) findViewById(R.id.menuObjLip);
		remEnergyText = (TextView) findViewById(R.id.menuRemEnergy);
		remProteinText = (TextView) findViewById(R.id.menuRemProt);
		remCarbText = (TextView) findViewById(R.id.menuRemCarb);
		remLipidText = (TextView) findViewById(R.id.menuRemLip);
		totalBlock = (LinearLayout) findViewById(R.id.totalBlock);
		sortBlock = (LinearLayout) findViewById(R.id.sortBlock);
		addButton = (ImageButton) findViewById(R.id.add);
		doneButton = (ImageButton) findViewById(R.id.done);
		upButton = (ImageButton) findViewById(R.id.up);
		downButton = (ImageButton) findViewById(R.id.down);
		clearButton = (Button) findViewById(R.id.menuClearBut);
		exitButton = (Button) findViewById(R.id.menuExitBut);

		AppRegistry.init(this);
		AdBannerHelper.setupAds(this);

		// If state hasn't been saved, create it
		state = (MenuState) getLastNonConfigurationInstance();
		if (state == null) {
			state = new MenuState();

			// Create the adapter and read the menu ID passed as an extra
			// parameter
			state.adapter = new FoodMenuAdapter(this, state.foods);
			Bundle extras = getIntent().getExtras();

			// When the id is missing or negative, menuId stays -1 and the screen edits a new,
			// unsaved menu.
			if (extras != null && extras.containsKey("id")
					&& extras.getLong("id") >= 0) {
				state.menuId = extras.getLong("id");
				state.menuName = AppRegistry.getFoodDatabase()
						.getMenuName(state.menuId);
			}

			// Load menu
			loadMenu();
		} else {
			// A retained state gets an adapter of its own, so rows inflate with this activity;
			// the selected row stays selected.
			MealItem selected = state.adapter.getSelectedFood();
			state.adapter = new FoodMenuAdapter(this, state.foods);
			state.adapter.selectPosition(state.foods.indexOf(selected));
		}

		// Layout
		rootLayout
				.setBackgroundDrawable(new BackgroundDrawable(this, rootLayout,
						R.drawable.bg));

		// List item clicked
		foodListView.setAdapter(state.adapter);
		foodListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A tap edits the food in normal mode and only selects the row in sort
						// mode.
						if (state.mode != 1)
							editFood(position);
						else
							state.adapter.selectPosition(position);
					}
				});

		// Populate the food list context menu
		registerForContextMenu(foodListView);
		foodListView
				.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					@Override
					public void onCreateContextMenu(ContextMenu menu,
							View view, ContextMenu.ContextMenuInfo info) {
						// The context menu is offered only in normal mode.
						if (state.mode == 0)
							getMenuInflater().inflate(R.menu.menu_food, menu);
					}
				});

		// Add a new food on button click
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAddFood();
			}
		});

		// Move up an item
		upButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MealItem selectedFood = state.adapter.getSelectedFood();
				if (selectedFood == null) {
					// Nothing selected
					showDialog(5);
					return;
				}

				// Move the item up
				int index = state.foods.indexOf(selectedFood);
				// A negative index means the selected food is no longer in the list, so nothing
				// moves.
				if (index < 0)
					return;

				// The top item cannot move up. The move is a swap done with two replaceAt calls,
				// and the list selection follows the item.
				if (index > 0) {
					MealItem upperFood = state.foods.get(index - 1);
					state.foods.replaceAt(index, upperFood);
					state.foods.replaceAt(index - 1, selectedFood);
					foodListView.setSelection(index - 1);
					state.adapter.notifyDataSetChanged();
					state.dirty = true;
				}
			}
		});

		// Move down an item
		downButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MealItem selectedFood = state.adapter.getSelectedFood();
				if (selectedFood == null) {
					// Nothing selected
					showDialog(5);
					return;
				}

				// Move the item down
				int index = state.foods.indexOf(selectedFood);
				if (index < 0)
					return;

				// The last item cannot move down.
				if (index < state.foods.size() - 1) {
					MealItem lowerFood = state.foods.get(index + 1);
					state.foods.replaceAt(index, lowerFood);
					state.foods.replaceAt(index + 1, selectedFood);
					foodListView.setSelection(index + 1);
					state.adapter.notifyDataSetChanged();
					state.dirty = true;
				}
			}
		});

		// Exit the order mode on button click
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMode(0);
			}
		});

		// Clear all button
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmClear();
			}
		});

		// Exit button
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitMenu();
			}
		});

		// Reattach the tasks
		if (state.saveTask != null)
			state.saveTask.attach(this);
		if (state.optimizeTask != null)
			state.optimizeTask.attach(this);

		// Update the view
		refreshView();
	}

	// Building the dialogs
	@Override
	protected Dialog onCreateDialog(int id) {
		// A dialog returned by Dialogs.recreateDialog takes precedence over the ones built below.
		Dialog dialog = Dialogs.recreateDialog(this, id);
		if (dialog != null)
			return dialog;

		switch (id) {
		case 1:
			// Insert the name of the menu
			dialog = Dialogs.createInputDialog(this, null, getResources()
					.getString(R.string.insertMenuName), state.menuName,
					getResources().getString(R.string.ok), getResources()
							.getString(R.string.cancel), new InputListener() {
						@Override
						public void onInput(DialogInterface dialog, int which,
								String input) {
							// Input is trimmed. An empty name asks again, and an existing name
							// shows dialog 2, whose OK also asks again.
							String menuName = input.trim();
							SavedMenuList menus = AppRegistry.savedMenus();
							if (menuName.equals(""))
								promptSaveAs();
							else if (menus.contains(menuName))
								showDialog(2);
							else {
								// A negative id from save means the menu was not created. Dialog 3
								// reports it, and menuId stays negative, so the next Save prompts
								// for a name again.
								state.menuId = menus.save(menuName, state.foods.isOptimized());
								if (state.menuId < 0)
									showDialog(3);
								else {
									state.menuName = menuName;
									// The new entry is committed before the foods are written
									// under its id.
									menus.commit();
									saveMenu();
								}
							}
						}
					}, null);
			break;
		case 2:
			dialog = Dialogs.createOkDialog(this,
					getResources().getString(R.string.existingMenuName),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							promptSaveAs();
						}
					});
			break;
		case 3:
			dialog = Dialogs.createOkDialog(this, getResources().getString(
					R.string.errorSavingFoodMenu));
			break;
		case 6:
			// Clear the food menu
			dialog = Dialogs.createCountdownDialog(this,
					getResources().getString(R.string.confirmClear),
					getResources().getString(R.string.yes),
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							clearFoods();
						}
					}, null);

			break;
		case 5:
			dialog = Dialogs.createOkDialog(this,
					R.string.alertSelectToSort);
			break;
		case 7:
			// Optimizing menu
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.optimizing));
			((ProgressDialog) dialog).setCancelable(true);
			((ProgressDialog) dialog)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling the optimizing dialog also cancels the running optimizer
							// task, if any.
							if (state.optimizeTask != null)
								state.optimizeTask.cancel(true);
						}
					});
			break;
		case 8:
			// Unsaved changes alert
			dialog = Dialogs.createCountdownDialog(this,
					getResources().getString(R.string.notSavedAlert),
					getResources().getString(R.string.yes),
					getResources().getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							activity.finish();
						}
					}, null);
			break;
		case 4:
			// Saving menu
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getString(
					R.string.saving));
			((ProgressDialog) dialog).setCancelable(false);
			break;
		case 9:
			// Lite application message
			dialog = MainActivity.createBuyDialog(this, state.pendingMessage);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Tasks are detached rather than cancelled, so they can keep running while the activity is
		// recreated.
		if (state.saveTask != null)
			state.saveTask.attach(null);

		if (state.optimizeTask != null)
			state.optimizeTask.attach(null);

		// The background drawable is released together with the root layout.
		BackgroundDrawable.release(rootLayout);
	}

	// Handles the select item event from the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			openAddFood();
			return true;
		case 2:
			onSaveClicked();
			return true;
		case 3:
			promptSaveAs();
			return true;
		case 7:
			// Exit sort mode
			setMode(0);
			return true;
		case 5:
			// The optimize item only shows the full-version message.
			showFullVersionOnly();
			return true;
		case 4:
			confirmClear();
			return true;
		case 6:
			sortMenu();
			return true;
		case 8:
			shareMenu();
			return true;
		}

		return false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		Dialogs.prepareDialog(this, id, dialog);
	}

	// Creates the menu items
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The options menu is rebuilt on each display from the current mode. Its item ids must
		// match the cases in onOptionsItemSelected.
		menu.clear();

		switch (state.mode) {
		case 0:
			menu.add(Menu.NONE, 1, 0, R.string.add);
			menu.add(Menu.NONE, 6, 0, R.string.sortMenu);
			menu.add(Menu.NONE, 5, 0, R.string.optimizeMenu);
			menu.add(Menu.NONE, 2, 0, R.string.save);
			menu.add(Menu.NONE, 3, 0, R.string.saveAs);
			menu.add(Menu.NONE, 8, 0, R.string.shareMenu);
			menu.add(Menu.NONE, 4, 0, R.string.clearAll);
			break;
		case 1:
			menu.add(Menu.NONE, 7, 0, R.string.done);
			break;
		}

		return true;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The whole state object survives the configuration change and is picked up again in
		// onCreate.
		return state;
	}

	/**
	 * Simple class to hold the current state of the activity (e.g., on
	 * orientation change).
	 */
	private static class MenuState {
		/**
		 * The ID of the menu to display (or negative to add a menu that is
		 * still not present in the database)
		 */
		public long menuId = -1;

		/** The name of the menu to display */
		public String menuName = "";

		/** True if the menu contains changes that were not yet saved */
		public boolean dirty = false;

		/** The list adapter */
		public FoodMenuAdapter adapter = null;

		/**
		 * The list of foods in the current menu. This data structure is only
		 * utilized by the adapter, used by this class to hold the data.
		 */
		public final MealPlan foods = new MealPlan();

		/**
		 * Temporarily holds the position of the item that is being edited when
		 * the foods list must be updated.
		 */
		public int editPosition = 0;

		/** The current mode of the application */
		public int mode = 0;

		/** Task for saving the menu */
		public DatabaseWriteTask saveTask = null;

		/** Task for optimizing the menu */
		public MenuOptimizerTask optimizeTask = null;

		/** Message shown in the lite version dialog */
		public String pendingMessage = "";
	};
}
