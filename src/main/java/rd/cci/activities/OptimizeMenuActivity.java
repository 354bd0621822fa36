/*
 * Lets the user give each item of a meal plan either an exact weight or a minimum and maximum
 * weight, runs the plan's optimizer, and returns a plan to the caller. onCreate takes a retained
 * MenuState or builds one from the "menu" extra, then adds one table row with a FoodButton per
 * item. Each button opens a dialog that writes a constraint into its item and refreshes that row.
 * The optimize button builds optimalMenu from the edited plan and starts it; a CancelableThread
 * polls until it stops, then opens OptimizationResultsActivity with request code 1. RESULT_OK from
 * that screen returns the optimized plan with RESULT_OK, while back returns the edited plan with
 * RESULT_CANCELED.
 */
package rd.cci.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.dialog.Dialogs;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.lite.R;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

public class OptimizeMenuActivity extends Activity {
	/**
	 * Inner listeners use this field where this would refer to the listener itself.
	 */
	final Context context = this;
	private TableLayout foodTable = null;
	private Button optimizeButton = null;
	
	/**
	 * Element i edits plan entry i; the array is built in onCreate with one button per plan entry.
	 */
	private FoodButton[] foodButtons = null;
	private MenuState state = null;
	/**
	 * Decides in returnResult whether the optimized plan or the edited plan is sent back.
	 */
	private boolean optimalRequested = false; 
	
	private static class MenuState
	{
		public MealPlan menu = new MealPlan();
		public MealPlan optimalMenu = null;
	}

	/**
	 * Constraint 0 needs a positive weight. Constraint 1 needs a positive minimum and a maximum
	 * strictly above it, so min 100 with max 100 is false. Any other constraint value is false.
	 */
	private boolean isConstrained(int index)
	{
		MealItem mealItem = state.menu.get(index);
		return mealItem.getPreferredConstraint() == 0 && mealItem.getWeight() > 0.0
				|| mealItem.getPreferredConstraint() == 1 && mealItem.getMinWeight() > 0.0
					&& mealItem.getMaxWeight() > mealItem.getMinWeight();	
	}

	/** Starts the optimization and waits for it in a background thread while a progress dialog is shown
	 * @return false if the optimization reported an error.
	 */
	private synchronized boolean startOptimization()
	{
		String errorString = null;
		// The optimizer runs on a new MealPlan built from state.menu and stored as optimalMenu, so
		// each press replaces the previous result.
		state.optimalMenu = new MealPlan(state.menu);
		
		// Code 0 means the optimizer started. Codes 1 and 2 map to specific alerts, and any other
		// code maps to the unknown-error alert.
		switch(state.optimalMenu.optimize())
		{
			case 0:
				errorString = null;
				break;
			case 1:
				errorString = getResources().getString(R.string.alertInsertAllOptimizationValues);
				break;
			case 2:
				errorString = getResources().getString(R.string.alertOptimizationMinimumExceeded);
				break;
			default:
				errorString = getResources().getString(R.string.unknownError);
				break;
		}
		
		if (errorString != null)
		{
    		Dialogs.showKeyedDialog(this, errorString);
    		return false;
		}
		else
		{
			final CancelableThread thread = new CancelableThread()
			{
				volatile boolean cancelRequested = false; //Has the cancel button of the caller pressed?

				public void cancel()
				{
					cancelRequested = true;
				}

				public void run()
				{
					// Polls every millisecond until the optimizer stops or a cancel arrives. The
					// flag is volatile so that the write made on the UI thread by the dialog's
					// cancel listener is seen here.
					while(!cancelRequested) //Keep waiting for optimizer to end
						if (!state.optimalMenu.isRunning()) break; //Or stop waiting if optimizer ended
						else
							try {Thread.sleep(1);} catch (InterruptedException e) {} //Wait briefly
					
					// On cancel, this thread, not the UI thread, stops the optimizer and waits for
					// it to end.
					if (cancelRequested)
						state.optimalMenu.waitForOptimizer();
					
					// UI work must run on the UI thread. The results screen is opened before the
					// progress dialog is closed.
					runOnUiThread(new Runnable() {
						public void run() 
						{
							// On cancel, results are not shown.
							if (!cancelRequested)
							{
								openResults();
								// The dialog was set before start, so it is present here.
								// Cancelling it also calls the cancel listener, which only sets
								// the flag after this check has passed.
								getDialog().cancel();
							}
						}
					});                           
				}
				
			};
			
			// The progress dialog is indeterminate and cancelable. Dismissing it by the user calls
			// thread.cancel.
			thread.setDialog(ProgressDialog.show(this, "", getResources().getString(R.string.calculating), true, true,
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						thread.cancel();
					}
				}));
			
			// Started only after setDialog, so getDialog returns the dialog inside run.
			thread.start();
			return true;
		}
	}

	/**
	 * Open the activity that lets the user views the optimal menu
	 */
	final void openResults()
	{
		// Does nothing until an optimization has produced optimalMenu.
		if (state.optimalMenu == null) return;
		
		final MealPlan m = new MealPlan(state.optimalMenu);

		Intent i = new Intent(this, OptimizationResultsActivity.class);
    	Bundle b = new Bundle();
    	// Sent under the "menu" key that OptimizationResultsActivity reads. Request code 1 is
    	// matched in onActivityResult.
    	b.putBundle("menu", m.toBundle());
    	i.putExtras(b);
    	startActivityForResult(i, 1);
	}

	private synchronized void cancelAndFinish()
	{
		// Clearing the flag makes returnResult send the edited plan with RESULT_CANCELED.
		this.optimalRequested = false;
		returnResult();
		finish();
	}

	private synchronized void finishOptimized()
	{
		optimalRequested = true;
		returnResult();
		finish();
	}

	private void returnResult()
	{
		synchronized(this)
		{
			Bundle bundle = new Bundle();
			// Both outcomes use the key "optimalMenu". The optimized plan is sent only when it was
			// requested and exists; otherwise the edited plan is sent.
			bundle.putBundle("optimalMenu", optimalRequested && state.optimalMenu != null ? state.optimalMenu.toBundle() : state.menu.toBundle());
			
			Intent ret = new Intent();
			ret.putExtras(bundle);
			setResult(optimalRequested ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ret);
		}
	}

	public void refreshAllRows()
	{
		synchronized(this)
		{
			for (int i = 0; i < foodButtons.length; i++)
				refreshRow(foodButtons[i]);
		}
	}

	public void refreshRow(FoodButton btn)
	{
		synchronized(this)
		{
			// The button's index selects the plan item that the row shows.
			final int idx = btn.index;
			MealItem item = state.menu.get(idx);
			String text = null;
	
			if (!isConstrained(idx))
			{
				// An unconstrained row gets a red multiply tint and the set label. A constrained
				// row gets a green tint and its weights.
				btn.getBackground().setColorFilter(0xFFFF8888, PorterDuff.Mode.MULTIPLY);
				text = getResources().getString(R.string.doSet);
				btn.setText(text);
			}
			else if (item.getPreferredConstraint() == 0)
			{
				btn.getBackground().setColorFilter(0xFF88FF88, PorterDuff.Mode.MULTIPLY);
				// The weight is truncated, so 150.7 shows as "150 g".
				text = (int)item.getWeight() + " g";
				btn.setText(text);
			}
			else if (item.getPreferredConstraint() == 1)
			{
				btn.getBackground().setColorFilter(0xFF88FF88, PorterDuff.Mode.MULTIPLY);
				text =  getResources().getString(R.string.between);
				// Fills the "#1" and "#2" placeholders of the between string. For example, min 100
				// and max 200 become "100" and "200 g".
				text = text.replace("#1", "" + (int)item.getMinWeight());
				text = text.replace("#2", (int)item.getMaxWeight() + " g");
				btn.setText(text);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK from the results screen ends this activity. Any other result leaves the
		// user here to edit and optimize again.
		if (requestCode == 1) //Menu results...
		{
			if (resultCode == Activity.RESULT_OK)
				finishOptimized();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		// Does not call super. Instead, cancelAndFinish sets the result before finishing.
		cancelAndFinish();
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.optimize_menu);
	    
	    foodTable = (TableLayout)findViewById(R.id.foods);
	    optimizeButton = (Button)findViewById(R.id.optimize);
	    
	    AppRegistry.init(this);
	    AdBannerHelper.setupAds(this);
	    
	    // A retained state keeps the constraints and optimalMenu of the previous instance.
	    // Otherwise the plan is restored from the "menu" extra.
	    state = (MenuState) getLastNonConfigurationInstance();
	    if (state == null)
	    {
	    	state = new MenuState();
	    	
	    	Bundle extras = getIntent().getExtras();
	    	if (extras != null) {
		    	if (extras.containsKey("menu"))
		    	{
		    		Bundle menu = extras.getBundle("menu");
		    		state.menu.restoreState(menu);
		    	}
		    }
	    }
	    
		// One adapter is shared by every constraint dialog. Spinner positions 0 and 1 are used
		// directly as constraint codes 0 (exact) and 1 (range).
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.optimizeConstraintType));
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

	    // Create components
		foodButtons = new FoodButton[state.menu.size()]; 
	    for (int i = 0; i < state.menu.size(); i++)
	    {
	    	final MealItem item = state.menu.get(i);
	    	TableRow trow = new TableRow(this);
	    	
	    	TextView txt = new TextView(this);
	    	txt.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
	    	txt.setText(item.getName());
	    	txt.setTextColor(getResources().getColor(R.color.overBG));
	    	trow.addView(txt);
	    	
	    	foodButtons[i] = new FoodButton(this, i);
	    	foodButtons[i].setText(getResources().getString(R.string.doSet));
	    	foodButtons[i].setOnClickListener(new View.OnClickListener() {
	    	    public void onClick(View btn) {
					final FoodButton foodBtn = (FoodButton)btn;
					// The item is looked up through the button's index when the button is clicked.
					final MealItem item = state.menu.get(foodBtn.index);
			    	LinearLayout v = (LinearLayout)LinearLayout.inflate(context, R.layout.dialog_food_constraint, null);
			    	
			    	final Spinner type = (Spinner)v.findViewById(R.id.type);
			    	final TableLayout exact = (TableLayout)v.findViewById(R.id.exact);
			    	final TableLayout interval = (TableLayout)v.findViewById(R.id.interval);
			    	
			    	final EditText weight = (EditText)v.findViewById(R.id.weight);
			    	final EditText minWeight = (EditText)v.findViewById(R.id.minWeight);
			    	final EditText maxWeight = (EditText)v.findViewById(R.id.maxWeight);
			    	
			    	type.setAdapter(adapter);
			    	type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			    		public void onItemSelected(AdapterView<?> parent, View v, int pos, long id)
			    		{
			    			switch(pos)
			    			{
				    			case 0:
				    				exact.setVisibility(View.VISIBLE);
				    				interval.setVisibility(View.GONE);
				    				break;
				    				
				    			case 1:
				    				exact.setVisibility(View.GONE);
				    				interval.setVisibility(View.VISIBLE);
				    				break;
			    			}
			    		}
			    		
			    		public void onNothingSelected(AdapterView<?> parent) {}
			    	});
			    	
			    	// Any constraint other than 1 opens the dialog in exact mode.
			    	if (item.getPreferredConstraint() != 1)
			    	{
			    		type.setSelection(0);
			    		interval.setVisibility(View.GONE);
			    	}
			    	else
			    	{
			    		type.setSelection(1);
			    		exact.setVisibility(View.GONE);
			    	}
			    	// Only positive values are prefilled, truncated to whole grams.
			    	if (item.getWeight() > 0.0f) weight.setText(String.valueOf((int)item.getWeight()));
			    	if (item.getMinWeight() > 0.0f) minWeight.setText(String.valueOf((int)item.getMinWeight()));
			    	if (item.getMaxWeight() > 0.0f) maxWeight.setText(String.valueOf((int)item.getMaxWeight()));

			    	final AlertDialog alert = new AlertDialog.Builder(context).create();
			    	alert.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok), new DialogInterface.OnClickListener() { 
						public void onClick(DialogInterface dialog, int which)
						{
							final int selectedType = type.getSelectedItemPosition();
							
							float weightVal = 0.0f, minWeightVal = 0.0f, maxWeightVal = 0.0f;
							// Empty or unparsable input leaves the value at 0, which the checks
							// below reject.
							try {weightVal = Float.parseFloat(weight.getText().toString());} catch (Exception e) {}
							try {minWeightVal = Float.parseFloat(minWeight.getText().toString());} catch (Exception e) {}
							try {maxWeightVal = Float.parseFloat(maxWeight.getText().toString());} catch (Exception e) {}
							
							int selectedConstraint = selectedType;
							// Equal positive bounds in range mode are stored as constraint 0, with
							// that value as the exact weight.
							if (selectedType == 1 && minWeightVal > 0.0f && minWeightVal == maxWeightVal)
							{
								selectedConstraint = 0;
								weightVal = minWeightVal;
							}
							
							item.setPreferredConstraint(selectedConstraint);
							switch(selectedConstraint)
							{
								case 0:
									// For example, an empty weight field parses as 0 here, so the
									// alert is shown and nothing is stored.
									if (weightVal <= 0.0)
									{
										Dialogs.showKeyedDialogRes(OptimizeMenuActivity.this, R.string.alertAddWeight);
										return;
									}
									item.setWeight(weightVal);
									break;
									
								case 1:
									if (minWeightVal <= 0.0 || maxWeightVal <= 0.0)
									{
										Dialogs.showKeyedDialogRes(OptimizeMenuActivity.this, R.string.alertSetMinMaxWeight);
										return;
									}
									// Equal positive bounds were already turned into constraint 0.
									// A range that reaches the setters therefore always has its
									// maximum strictly above its minimum, which matches
									// isConstrained.
									if (maxWeightVal < minWeightVal)
									{
										Dialogs.showKeyedDialogRes(OptimizeMenuActivity.this, R.string.alertWrongMaxWeight);
										return;
									}
									item.setMinWeight(minWeightVal);
									item.setMaxWeight(maxWeightVal);
									break;
							}
							
							// The row is refreshed only after the values have been stored, since
							// every rejection returns before this point.
							refreshRow(foodBtn);
						}
					});
			    	alert.setCancelable(true);
			    	alert.setView(v);
			    	alert.show();
	    		} 
	    	});
	    	trow.addView(foodButtons[i]);
	    	
	    	foodTable.addView(trow);
	    }
	    
		optimizeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startOptimization();
			}
		});
		
		// Sets each button's label and tint from the restored or retained constraints.
		refreshAllRows();
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Lets Dialogs rebuild a dialog for this id. Ids it does not handle go to the default
		// implementation.
		final Dialog d = Dialogs.recreateDialog(this, id);
		if (d != null) return d;
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d)
	{
		if (!Dialogs.prepareDialog(this, id, d))
			super.onPrepareDialog(id, d);
	}

	/**
	 * Passes the plan, the constraints and optimalMenu to the next instance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return state;
	}
	
	class FoodButton extends Button
	{
		public int index = 0;
		public FoodButton(Context context, int index)
		{
			super(context);
			this.index = index;
		}
	}
	
	/**
	 * Carries the progress dialog so that run can close it. Subclasses decide how cancel stops
	 * their work.
	 */
	abstract class CancelableThread extends Thread
	{
		private Dialog dialog = null;
		public void setDialog(Dialog dialog)
		{
			this.dialog = dialog;
		}
		
		public Dialog getDialog()
		{
			return dialog;
		}
		
		public abstract void cancel();
	}
}
