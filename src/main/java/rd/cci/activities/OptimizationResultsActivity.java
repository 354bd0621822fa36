/*
 * Shows a meal plan received in the launching intent's "menu" bundle as one row per item, with its
 * weight and weight-scaled nutrients, plus summed totals and, when goals exist, the goals and the
 * amounts remaining. onCreate takes a retained ResultsState or makes a new one, builds a
 * SimpleAdapter over its row maps, and on first creation feeds each plan item through addFood,
 * which appends to both the plan and the row list and then refreshes the totals. The state is
 * handed back through onRetainNonConfigurationInstance, so a recreated instance reuses it. The
 * accept button sets RESULT_OK with no data and finishes.
 */
package rd.cci.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import app.graphics.BackgroundDrawable;
import rd.cci.db.AdBannerHelper;
import rd.cci.db.AppRegistry;
import rd.cci.lite.R;
import rd.cci.nutrition.Goals;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;
import rd.cci.nutrition.Nutrients;

public class OptimizationResultsActivity extends Activity {
	private LinearLayout mainLayout;
	private ListView foodList;
	private TextView totalEnergyView;
	private TextView totalProteinView;
	private TextView totalCarbView;
	private TextView totalFatView;
	private LinearLayout goalsLayout;
	private TextView goalEnergyView;
	private TextView goalProteinView;
	private TextView goalCarbView;
	private TextView goalFatView;
	private TextView remainingEnergyView;
	private TextView remainingProteinView;
	private TextView remainingCarbView;
	private TextView remainingFatView;
	private Button acceptButton;
	
	/**
	 * Kept across configuration changes through onRetainNonConfigurationInstance, so the rows and
	 * plan survive rotation without the extras being read again.
	 */
	private ResultsState state;
	
	/**
	 * Holds the plan and its display rows. items keeps one map per plan entry in the same order as
	 * menu, because addFood appends to both. adapter is rebuilt in every onCreate over the same
	 * items list.
	 */
	private static class ResultsState
	{
		public SimpleAdapter adapter = null;
		public ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
		public MealPlan menu = new MealPlan();
	}

	/**
	 * Sums the weight-scaled energy, proteins, carbs and lipids of every plan entry except the one
	 * at index. An index outside 0..size-1, such as -1, skips nothing. For example, with entries
	 * giving 300 and 120 energy, index 0 returns 120 and index -1 returns 420.
	 */
	private Nutrients totalExcluding(int index)
	{
		synchronized(this)
		{
			Nutrients totals = new Nutrients();
			for (int i = 0; i < state.menu.size(); i++)
				if (i != index)
				{
					MealItem item = state.menu.get(i);
					totals.energy += item.energyForWeight();
					totals.proteins += item.proteinsForWeight();
					totals.carbohydrates += item.carbsForWeight();
					totals.lipids += item.lipidsForWeight();
				}
			return totals;
		}
	}

	/**
	 * Totals are always shown, but the goals block is hidden when there are no goals. A negative
	 * goal value counts as unset: its goal and remaining cells show "-" and stay black. Remaining
	 * is goal minus total, and a negative remainder is drawn in the overflow colour. For example,
	 * an energy goal of 2000 against a total of 2150 shows -150 in that colour.
	 */
	private synchronized void updateTotals()
	{
		Goals goals = AppRegistry.getGoals();
		Nutrients totals = getTotals();
		
		totalEnergyView.setText(AppRegistry.numberFormat.format(totals.energy));
		totalProteinView.setText(AppRegistry.numberFormat.format(totals.proteins));
		totalCarbView.setText(AppRegistry.numberFormat.format(totals.carbohydrates));
		totalFatView.setText(AppRegistry.numberFormat.format(totals.lipids));
		if (!goals.hasGoals())
			goalsLayout.setVisibility(View.GONE);
		else
		{
			goalsLayout.setVisibility(View.VISIBLE);
			float remainingEnergy = goals.getEnergy() - totals.energy;
			float remainingProteins = goals.getProteins() - totals.proteins;
			float remainingCarbs = goals.getCarbs() - totals.carbohydrates;
			float remainingLipids = goals.getLipids() - totals.lipids;
			
			goalEnergyView.setText(goals.getEnergy() < 0 ? "-" : AppRegistry.numberFormat.format(goals.getEnergy()));
			goalProteinView.setText(goals.getProteins() < 0 ? "-" : AppRegistry.numberFormat.format(goals.getProteins()));
			goalCarbView.setText(goals.getCarbs() < 0 ? "-" : AppRegistry.numberFormat.format(goals.getCarbs()));
			goalFatView.setText(goals.getLipids() < 0 ? "-" : AppRegistry.numberFormat.format(goals.getLipids()));
			
			remainingEnergyView.setText(goals.getEnergy() < 0 ? "-" : AppRegistry.numberFormat.format(remainingEnergy));
			remainingProteinView.setText(goals.getProteins() < 0 ? "-" : AppRegistry.numberFormat.format(remainingProteins));
			remainingCarbView.setText(goals.getCarbs() < 0 ? "-" : AppRegistry.numberFormat.format(remainingCarbs));
			remainingFatView.setText(goals.getLipids() < 0 ? "-" : AppRegistry.numberFormat.format(remainingLipids));

			
			remainingEnergyView.setTextColor((goals.getEnergy() < 0 || remainingEnergy >= 0) ? Color.BLACK :
				this.getResources().getColor(R.color.overflow));
			remainingProteinView.setTextColor((goals.getProteins() < 0 || remainingProteins >= 0) ? Color.BLACK :
				this.getResources().getColor(R.color.overflow));
			remainingCarbView.setTextColor((goals.getCarbs() < 0 || remainingCarbs >= 0) ? Color.BLACK :
				this.getResources().getColor(R.color.overflow));
			remainingFatView.setTextColor((goals.getLipids() < 0 || remainingLipids >= 0) ? Color.BLACK :
				this.getResources().getColor(R.color.overflow));
		}		
	}

	/**
	 * The plan entry and its row map are appended together so that row i always describes plan
	 * entry i. The adapter is notified before the list count is read, and the list then scrolls to
	 * the new last row.
	 */
	private synchronized void addFood(MealItem food)
	{
		state.menu.addItem(food);
		HashMap<String, String> map = foodToMap(food);
		state.items.add(map);
		state.adapter.notifyDataSetChanged();
		if (foodList.getCount() > 0) foodList.setSelection(foodList.getCount() - 1);
		updateTotals();
	}

	/*Converts a food with its weight in a map, used to display food list items*/
	private HashMap<String, String> foodToMap(MealItem item)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", item.getName());
		map.put("weight",  AppRegistry.numberFormat.format(item.getWeight()));
		map.put("energy", AppRegistry.numberFormat.format(item.energyForWeight()));
		map.put("prot", AppRegistry.numberFormat.format(item.proteinsForWeight()));
		map.put("carb",  AppRegistry.numberFormat.format(item.carbsForWeight()));
		map.put("lip", AppRegistry.numberFormat.format(item.lipidsForWeight()));
		return map;
	}

	/**
	 * Passes -1 to totalExcluding, an index no entry has, so that every entry is counted.
	 */
	private synchronized Nutrients getTotals()
	{
		return totalExcluding(-1);
	}

	@Override
	public boolean onContextItemSelected(MenuItem mnuItem) {
		mnuItem.getItemId();
		return super.onContextItemSelected(mnuItem);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.optimization_results);
		
		mainLayout = (LinearLayout)findViewById(R.id.main);
		
		foodList = (ListView)findViewById(R.id.menuList);
		totalEnergyView = (TextView)findViewById(R.id.menu_total_energy);
		totalProteinView = (TextView)findViewById(R.id.menu_total_prot);
		totalCarbView = (TextView)findViewById(R.id.menu_total_carb);
		totalFatView = (TextView)findViewById(R.id.menu_total_lip);
		goalsLayout = (LinearLayout)findViewById(R.id.menuObjectives);
		goalEnergyView = (TextView)findViewById(R.id.menuObjEnergy);
		goalProteinView = (TextView)findViewById(R.id.menuObjProt);
		goalCarbView = (TextView)findViewById(R.id.menuObjCarb);
		goalFatView = (TextView)findViewById(R.id.menuObjLip);
		remainingEnergyView = (TextView)findViewById(R.id.menuRemEnergy);
		remainingProteinView = (TextView)findViewById(R.id.menuRemProt);
		remainingCarbView = (TextView)findViewById(R.id.menuRemCarb);
		remainingFatView = (TextView)findViewById(R.id.menuRemLip);
		
		acceptButton = (Button)findViewById(R.id.accept);
		
		// Runs before any call below that reads AppRegistry, such as addFood and updateTotals.
		AppRegistry.init(this);
		AdBannerHelper.setupAds(this);

		// Non-null only when an earlier instance returned its state from
		// onRetainNonConfigurationInstance. In that case items already holds the rows, and the
		// extras are not read again.
		state = (ResultsState) getLastNonConfigurationInstance();
		final boolean retained = state != null;
		if (!retained)
			state = new ResultsState();
		// These keys must match those written by foodToMap, each paired with the view id at the
		// same position. Each instance makes its own adapter, so rows inflate with this activity.
		state.adapter = new SimpleAdapter(this, state.items, R.layout.foodmenu_item,
	    		new String[]{"name", "weight", "energy", "prot", "carb", "lip"},
	    		new int[]{R.id.menu_item_name, R.id.menu_item_weight, R.id.menu_item_energy, R.id.menu_item_prot, R.id.menu_item_carb, R.id.menu_item_lip}
	    		);
		// The adapter already exists at this point, which matters because addFood notifies it for
		// each item added here.
		if (!retained)
		{
	    	Bundle extras = getIntent().getExtras();		
	    	if (extras != null)
	    		if (extras.containsKey("menu"))
	    		{
	    			// Rebuilds the plan from the nested bundle and adds its entries one at a time,
	    			// so that the plan and the rows are filled together.
	    			MealPlan menu = new MealPlan(extras.getBundle("menu"));
	    			for(int i = 0; i < menu.size(); i++)
	    				addFood(menu.get(i));
	    		}
		}
		// This drawable is released in onDestroy through BackgroundDrawable.release.
		mainLayout.setBackgroundDrawable(new BackgroundDrawable(this, mainLayout, R.drawable.bg));
		foodList.setAdapter(state.adapter);
		
		acceptButton.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) { 
				finishAccepted();
			} 
		});
		
		// Needed even when addFood ran, because a retained state or an empty plan never calls
		// addFood in this instance.
		updateTotals();
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		BackgroundDrawable.release(mainLayout);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the live state object to the next instance, whose onCreate reads it back.
		return state;
	}

	private synchronized void finishAccepted()
	{
		// OptimizeMenuActivity treats RESULT_OK from this screen as acceptance of the optimized
		// plan.
		setResult(Activity.RESULT_OK);
		finish();
	}
}
