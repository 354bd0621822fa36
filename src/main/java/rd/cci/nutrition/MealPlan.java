package rd.cci.nutrition;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

import common.text.TextTools;
import lp.simplex.Simplex;
import lp.simplex.Tableau;
import rd.cci.db.AppRegistry;
import rd.cci.db.FoodDatabase;
import rd.cci.lite.R;

/**
 * A list of meal items with energy and weights.
 * This list can be optimized via linear programming techniques to suit specified
 * weights in grams for each food.
 */
public class MealPlan extends ArrayList<MealItem> {
	/**
	 * Filled by recomputeTotals from the fixed or minimum weights of constrained items, and read
	 * by checkStatus.
	 */
	private float totalEnergy = 0;
	private float totalProteins = 0;
	private float totalCarbs = 0;
	private float totalLipids = 0;
	
	// Weights of the macronutrients in the objective, added to the energy
	private float proteinWeight = .5f;
	/**
	 * Objective coefficient per item = energy + 0.5 * proteins + 0.5 * carbs + 0.1 * lipids.
	 * Example: 250 kcal, 10 g, 30 g and 10 g give 250 + 5 + 15 + 1 = 271.
	 */
	private float carbWeight = .5f;
	private float lipidWeight = .1f;
	
	/**
	 * running is the stop request. optimizing stays true until the solver thread has finished, and
	 * waitForOptimizer polls it. Volatile, since the solver thread and its callers share them.
	 */
	private volatile boolean running = false;
	private volatile boolean optimizing = false;
	private volatile boolean optimized = false;
	
	/**
	 * Constructs an empty meal plan.
	 */
	public MealPlan () { }
	
	/**
	 * Restores the meal plan from the given bundle.
	 * Only touches the items from this list; does not restore
	 * the meal plan name. 
	 * @see MealPlan.toBundle.
	 * @param b
	 */
	public MealPlan (Bundle b) {
		super();
		// restoreState appends, which is why it runs on a freshly emptied list.
		restoreState(b);
	}
	
	/**
	 * Constructs a copy of an existing meal plan.
	 */
	public MealPlan (MealPlan mp) {
		super();
		// The copy is built through a Bundle. Food.fromBundle returns the cached Food objects, so
		// the copy shares them with mp, and addItem moves their change notifications to the copy.
		restoreState(mp.toBundle());
	}
	
	/**
	 * Loads a solver into this meal plan. The solver must have been previously
	 * initialized via {@link buildProblem}.
	 */
	private void startSolver (final Simplex solver) {
		// Start a background thread which iteratively solves the problem.
		running = true;
		optimizing = true;
		
		// The thread runs one solve step at a time until the solver status is no longer 0 or
		// running is cleared.
		new Thread() {
			@Override
			public void run () {
				while (running && solver.getStatus() == 0) {
					// Do not hurry!
					solver.solve();
					try { Thread.sleep(1); }
					catch (InterruptedException e) { } // do nothing
				}
				
				// Switch weights to optimal values if not interrupted and an optimum (status 2) was
				// found
				if (running && solver.getStatus() == 2) {
					// Basic value i is written to item i. This relies on buildProblem making one
					// column per item in list order. setWeight does not notify, so these writes
					// leave the optimized flag alone.
					Tableau tab = solver.getTableau();
					for (int i=0; i<size(); ++i) {
						get(i).setWeight((float)tab.getBasicValue(i).doubleValue());
					}
					optimized = true;
				}
				
				// optimizing is cleared last, so waitForOptimizer returns only after the weights
				// have been written.
				running = false;
				optimizing = false;
			}
		}.start();
	}
	
	/**
	 * Builds a problem representing the meal optimization task.
	 * The problem has one variable per item in the meal plan, giving the amount
	 * in grams of each food, one row per macro-nutrient goal that is set, one row
	 * per fixed food and two rows per bounded food.
	 * 
	 * Returns null if the problem cannot be built properly.
	 * @param strict Indicate whether this method should return null if
	 * {@link checkStatus} does not report the plan as ready.
	 */
	private Simplex buildProblem (boolean strict) {
		synchronized (this) {
			// Add one row for each energy goal or macronutrient goal
			Goals g = AppRegistry.getGoals();
			
			// optimize passes false because it has already called checkStatus.
			if (strict && checkStatus() != 0)
				return null;
			
			// m counts the goals that are set, in the order energy, proteins, carbs, lipids. Rows
			// 0 to m-1 hold the goals and item rows start at m.
			int m=0;
			if (g.getEnergy() >= 0) m++;
			if (g.getProteins() >= 0) m++;
			if (g.getCarbs() >= 0) m++;
			if (g.getLipids() >= 0) m++;
			
			// Find number of rows needed for bounds
			int lineCount = 0;
			for (int i=0; i<size(); ++i) {
				MealItem item = get(i);
				switch (item.getPreferredConstraint()) {
				case 0: ++lineCount; break;
				case 1: lineCount += 2; break;
				default:
					// Unknown types abort before anything is allocated.
					return null; // unknown constraint type
				}
			}
			
			// Use only kcal and macros as objectives
			Simplex p = new Simplex();
			// Example: 3 items, energy and protein goals, one fixed and two bounded items give m =
			// 2 and lineCount = 1 + 2 + 2, so 7 rows.
			p.allocate(size(), m + lineCount);
			int j = m;
			for (int i=0; i<size(); ++i) {
				MealItem item = get(i);
				p.getObjective()[i].set(item.getEnergy() + item.getProteins() * proteinWeight + item.getCarbohydrates() * carbWeight + item.getLipids() * lipidWeight);
				
				// kcal = 0
				// proteins = 1
				// carbs = 2
				// lipids = 3
				int pos=0;
				for (int type=0; type<4; ++type) {
					// Set the m first goals
					float target = -1;
					float val = 0;
					switch (type) {
					case 0:
						val = item.getEnergy();
						target = g.getEnergy();
						break;
					case 1:
						val = item.getProteins();
						target = g.getProteins();
						break;
					case 2:
						val = item.getCarbohydrates();
						target = g.getCarbs();
						break;
					case 3:
						val = item.getLipids();
						target = g.getLipids();
						break;
					}

					if (target >= 0) {
						// Goal rows use the same row kind as the max rows, so each goal is an
						// upper bound. The coefficient is per gram: the per-100 g value times
						// 0.01.
						p.setCoefficient(pos, i, val * 0.01f);
						p.setRowKind(pos, 0);
						p.setRhs(pos, target);
						
						++pos;
					}
				}
				
				switch (item.getPreferredConstraint()) {
				case 0:
					// Fixed weight
					p.setCoefficient(j, i, 1);
					p.setRowKind(j, 2);
					p.setRhs(j, item.getWeight());
					++j;
					break;
				case 1:
					// MIN constraint
					p.setCoefficient(j, i, 1);
					p.setRowKind(j, 1);
					p.setRhs(j, item.getMinWeight());
					++j;
					
					// MAX constraint
					p.setCoefficient(j, i, 1);
					p.setRowKind(j, 0);
					p.setRhs(j, item.getMaxWeight());
					++j;
					break;
				}
			}
			
			return p;
		}
	}
	
	/**
	 * Computes the total energy and macronutrient values of this meal plan
	 * if the specified meal item were to be removed.
	 * 
	 * @param index The index of the meal item to exclude. If this is set to -1,
	 * all of the items are included.
	 */
	private Nutrients totalsExcluding (int index) {
		// Uses each item's current weight, not its constraints.
		synchronized (this) {
			Nutrients totals = new Nutrients();
			
			for (int i=0; i<size(); ++i) {
				if (i == index)
					continue;
				
				MealItem item = get(i);
				totals.energy += item.energyForWeight();
				totals.proteins += item.proteinsForWeight();
				totals.carbohydrates += item.carbsForWeight();
				totals.lipids += item.lipidsForWeight();
			}
			
			return totals;
		}
	}
	
	/**
	 * Indicates whether the item at the given position has a valid weight constraint:
	 * a positive fixed weight, or a positive minimum below the maximum.
	 * @param pos
	 */
	private boolean isConstrained (int pos) {
		MealItem item = get(pos);
		
		if (item.getPreferredConstraint() == 0 && item.getWeight() > 0) {
			return true;
		}
		else if (item.getPreferredConstraint() == 1 &&
				item.getMinWeight() > 0 && item.getMaxWeight() > item.getMinWeight()) {
			return true;
		}
		return false;
	}
	
	private synchronized Nutrients totals () {
		return totalsExcluding(-1);
	}
	
	/**
	 * Computes and stores the current total values of the following,
	 * using the fixed weight or the minimum weight of each constrained item:
	 * <ul>
	 * <li>energy (kcal)</li>
	 * <li>protein (g)</li>
	 * <li>carbohydrates (g)</li>
	 * <li>lipids (g)</li>
	 * </ul>
	 */
	private void recomputeTotals () {
		synchronized (this) {
			// Uses the fixed weight or the minimum, the least each constrained item can
			// contribute. Exceeding a goal here means no solution can meet it.
			totalEnergy = totalProteins = totalCarbs = totalLipids = 0;
		
			for (int i=0; i<size(); ++i) {
				if (!isConstrained(i))
					continue;
				
				MealItem item = get(i);
				float w = 0;
				switch (item.getPreferredConstraint()) {
				case 0: w = item.getWeight(); break;
				case 1: w = item.getMinWeight(); break;
				}
				
				totalEnergy += item.getEnergy() * 0.01f * w;
				totalProteins += item.getProteins() * 0.01f * w;
				totalCarbs += item.getCarbohydrates() * 0.01f * w;
				totalLipids += item.getLipids() * 0.01f * w;
			}
		}
	}
	
	private static final int FORMAT_BRIEF = 0;
	private static final int FORMAT_TABLE = 1;
	
	/**
	 * Formats this meal plan as a brief list or as a table. The context, which may be null,
	 * provides the table header and totals.
	 */
	public String format (Context context, int format) {
		StringBuilder b = new StringBuilder();
		synchronized (this) {
			switch (format) {
			case FORMAT_BRIEF:
				for (int i=0; i<size(); ++i) {
					MealItem item = get(i);
					// The brand prefix is added only for branded items whose name lookup gave a
					// non-empty string.
					if (item.getBrandId() >= 0 && item.getBrandName() != null && !item.getBrandName().equals(""))
						b.append(item.getBrandName().toUpperCase() + ", ");
					b.append(item.getName());
					b.append(" (");
					b.append(String.format("%.1f", item.getWeight()));
					b.append(" g)\n");
				}
				break;
				
			case FORMAT_TABLE:
				// header
				if (context != null) {
					b.append(String.format("%8s  ", context.getString(R.string.weightG)));
					b.append(String.format("%30s  ", context.getString(R.string.foodName)));
					b.append(String.format("%6s  ", context.getString(R.string.kcal)));
					b.append(String.format("%6s  ", context.getString(R.string.proteins_3)));
					b.append(String.format("%6s  ", context.getString(R.string.carbohydrates_3)));
					b.append(String.format("%6s  ", context.getString(R.string.lipids_3)));
					b.append("\n");
				}
				
				for (int i=0; i<size(); ++i) {
					MealItem item = get(i);
					String brandName = "";
					if (item.getBrandId() >= 0 && item.getBrandName() != null && !item.getBrandName().equals("")) {
						brandName = item.getBrandName() + ", ";
					}
					
					// 74 = 8 + 2 + 30 + 2 + 4 * (6 + 2), the header width. The separator before
					// the first row appears only when a header was written.
					if (i > 0 || context != null) b.append(String.format("%74s\n", "").replace(" ", "-"));
					
					b.append("  ");
					// 2 spaces plus a width of 6 line up with the header's %8s column.
					b.append(String.format("%6s  ", String.format("%.1f", item.getWeight())));
					b.append(String.format("%30s  ", TextTools.truncate(brandName + item.getName(), 30)));
					
					// Nutritional info
					b.append(String.format("%6s  ", String.format("%.1f", item.energyForWeight())));
					b.append(String.format("%6s  ", String.format("%.1f", item.proteinsForWeight())));
					b.append(String.format("%6s  ", String.format("%.1f", item.carbsForWeight())));
					b.append(String.format("%6s  ", String.format("%.1f", item.lipidsForWeight())));
					b.append("\n");
				}
				
				// Total
				b.append(String.format("%74s\n", "").replace(" ", "-"));
				
				if (context != null) {
					Nutrients tot = totals();
					b.append(String.format("%8s  ", context.getString(R.string.total)));
					b.append(String.format("%30s  ", ""));
					b.append(String.format("%6s  ", String.format("%.1f", tot.energy)));
					b.append(String.format("%6s  ", String.format("%.1f", tot.proteins)));
					b.append(String.format("%6s  ", String.format("%.1f", tot.carbohydrates)));
					b.append(String.format("%6s  ", String.format("%.1f", tot.lipids)));
				}
				break;
			}
		}
		
		return b.toString();
	}

	/**
	 * The removed item is detached so its later edits no longer mark this plan as not optimized.
	 */
	public MealItem removeAt (int index) {
		MealItem it = super.remove(index);
		if (it != null) {
			it.setMeal(null);
			optimized = false;
		}
		return it;
	}

	public void insertAt (int index, MealItem element) {
		super.add(index, element);
		element.setMeal(this);
		optimized = false;
	}

	/**
	 * Loads this meal plan from the database with the specified menu ID.
	 * This replaces the current contents of the meal plan.
	 * @param menuID
	 */
	public synchronized void loadFromDatabase (long menuID) {
		// clear detaches the old items first. If the menu is not found, the plan stays empty.
		this.clear();
		
		MealPlan loaded = FoodDatabase.loadMenu(menuID);
		
		if (loaded == null)
			return;
		
		// Added one by one, so each item is attached to this plan.
		for (MealItem item : loaded)
			this.addItem(item);
		this.setOptimized(loaded.isOptimized());
	}

	/**
	 * Loads the contents of the meal plan from the given
	 * Bundle. The loaded items are appended to the list.
	 * @param b
	 */
	public void restoreState (Bundle b) {
		// A missing count loads nothing. Missing entries are skipped without error.
		int count = b.getInt("count", 0);
		for (int i=0; i<count; ++i) {
			Bundle bf = b.getBundle("food_" + i);
			if (bf != null) {
				addItem(MealItem.fromBundle(bf));
			}
		}
		
		// Adding items clears the flag, so it is restored afterwards
		optimized = b.getBoolean("optimized", false);
	}
	
	/**
	 * Called by items in the plan when they change.
	 * @param item
	 */
	public void onItemChanged (FoodItem item) {
		// Any change to a food's data or an item's constraints ends up here. setWeight does not.
		optimized = false;
	}

	/**
	 * Sets whether this meal plan is considered optimized.
	 * @param optimized
	 */
	public void setOptimized (boolean optimized) {
		this.optimized = optimized;
	}
	
	/**
	 * Indicates whether a thread is currently running which is calculating
	 * the optimal meal plan.
	 */
	public boolean isRunning () {
		return running;
	}

	public boolean addItem (MealItem e) {
		boolean ok = super.add(e);
		if (ok) {
			e.setMeal(this);
			optimized = false;
		}
		return ok;
	}

	/**
	 * You should not call this method directly. Use
	 * {@link insertAt(int, MealItem)} instead.
	 */
	@Override
	public void add (int index, MealItem element) {
		// Routed through insertAt so that ArrayList's add(int, E) also attaches the item.
		insertAt(index, element);
	}

	/**
	 * Use this method with care. Prefer {@link addItem(MealItem)} instead.
	 */
	@Override
	public boolean add (MealItem object) {
		// Routed through addItem so that the item is attached and the flag is cleared.
		return addItem(object);
	}

	@Override
	public boolean addAll (int index, Collection<? extends MealItem> collection) {
		boolean b = super.addAll(index, collection);
		for (MealItem item : collection)
			item.setMeal(this);
		if (b)
			optimized = false;
		return b;
	}

	public MealItem replaceAt (int index, MealItem element) {
		// The old item is detached only for a valid index. Otherwise super.set throws before the
		// new element is attached.
		if (index >= 0 && index < size())
			get(index).setMeal(null);
		MealItem old = super.set(index, element);
		element.setMeal(this);
		optimized = false;
		return old;
	}
	
	/**
	 * Saves this meal plan into the database.
	 * The foods previously stored for this menu are deleted first.
	 */
	public void saveToDatabase (long menuID) {
		synchronized (this) {
			// The old rows are deleted first, so saving twice does not duplicate the foods.
			FoodDatabase.deleteMenuFoods(menuID);
			FoodDatabase.updateMenuOptimized(menuID, optimized);
			for (int i=0; i<size(); ++i) {
				FoodDatabase.insertMenuFood(menuID, get(i));
			}
		}
	}

	/**
	 * Indicates whether this meal plan was optimized.
	 * However, changes to the foods composing this meal plan
	 * may change this value at any time.
	 */
	public boolean isOptimized () {
		return optimized;
	}
	
	/**
	 * Stores the composition of this meal plan into a Bundle. The meal
	 * plan name is not stored. This method is the opposite of {@link restoreState(Bundle)}.
	 */
	public Bundle toBundle () {
		synchronized (this) {
			Bundle b = new Bundle();
			b.putBoolean("optimized", optimized);
			b.putInt("count", size());
			for (int i=0; i<size(); ++i) {
				b.putBundle("food_" + i, get(i).toBundle());
			}
			return b;
		}
	}

	@Override
	public void clear () {
		// The items are detached before the list forgets them.
		for (int i=0; i<size(); ++i)
			get(i).setMeal(null);
		super.clear();
		optimized = false;
	}

	/**
	 * Checks that the meal plan is ready for linear programming.
	 * @return 0 if ready, 1 if a food lacks a valid constraint, 2 if the constrained
	 * quantities already exceed a goal, 3 if there is no food, 4 if every food has a fixed weight.
	 */
	public int checkStatus () {
		Goals g = AppRegistry.getGoals();
		
		if (size() <= 0) {
			return 3;
		}

		// Every food needs a valid weight constraint.
		for (int i=0; i<size(); ++i) {
			if (!isConstrained(i))
				return 1;
		}
		
		int fixedCount = 0;
		// Stops at the first item that is not fixed, so fixedCount equals size() only when every
		// item is fixed.
		for (int i=0; i<size(); ++i) {
			MealItem item = get(i);
			if (item.getPreferredConstraint() == 0)
				++fixedCount;
			else break;
		}
		if (fixedCount == size()) {
			// Not enough degrees of freedom for linear programming.
			return 4;
		}
		
		// Runs after the constraint check, so status 1 takes precedence over 2.
		recomputeTotals();
		if ((g.getEnergy() >= 0 && totalEnergy > g.getEnergy()) ||
			(g.getProteins() >= 0 && totalProteins > g.getProteins()) ||
			(g.getCarbs() >= 0 && totalCarbs > g.getCarbs()) ||
			(g.getLipids() >= 0 && totalLipids > g.getLipids())) {
			return 2;
		}
		
		// Every food must have a known constraint type
		for (int i=0; i<this.size(); ++i) {
			MealItem item = get(i);
			
			switch (item.getPreferredConstraint()) {
			case 0: break;
			case 1: break;
			default:
				return 1;
			}
		}

		return 0;
	}
	
	/**
	 * Returns the LP problem associated with this nutritional problem,
	 * or null if the plan is not ready.
	 */
	public synchronized Simplex getProblem () {
		return buildProblem(true);
	}

	/**
	 * Starts the nutritional optimization by LP to match the user's
	 * food quantity choices and macro-nutrient requirements. The work is done on a separate
	 * thread.
	 * @return The status code of {@link checkStatus}, or 5 if the problem couldn't be built.
	 */
	public synchronized int optimize () {
		int check = checkStatus();
		if (check != 0)
			return check;
		
		Simplex p = buildProblem(false);
		if (p == null)
			return 5;
		
		startSolver(p);
		return 0;
	}
	
	/**
	 * Stops the nutritional optimization thread, if any, and waits until it finishes.
	 */
	public void waitForOptimizer () {
		// Returns at once when no optimization is in progress. Otherwise it requests a stop and
		// polls every 50 ms.
		if (optimizing) {
			running = false;
			while (optimizing) {
				try { Thread.sleep(50); }
				catch (InterruptedException e) { }
			}
		}
	}

	@Override
	public MealItem remove (int location) {
		return removeAt(location);
	}

	@Override
	protected void removeRange (int fromIndex, int toIndex) {
		// Clamped so that only existing items are detached. super.removeRange still checks the
		// original bounds.
		for (int i=Math.max(0, fromIndex); i<Math.min(toIndex, size()); ++i) {
			get(i).setMeal(null);
		}
		super.removeRange(fromIndex, toIndex);
		optimized = false;
	}
	
	@Override
	public MealItem set (int location, MealItem object) {
		return replaceAt(location, object);
	}

	/**
	 * Returns a brief textual representation of this meal plan.
	 */
	@Override
	public synchronized String toString() {
		return format(null, FORMAT_BRIEF);
	}
}
