/*
 * Solves each meal plan's linear program on a background thread, calling solve() repeatedly while
 * the status is 0 and the task is not cancelled. An optimal result is written back into the plan's
 * item weights. The activity's optimizing flag is set before this work starts and cleared after it
 * finishes.
 */
package rd.cci.db;

import base.task.ActivityTask;
import rd.cci.activities.FoodMenuActivity;
import rd.cci.nutrition.MealPlan;
import lp.simplex.Simplex;
import lp.simplex.Tableau;

public class MenuOptimizerTask
	extends ActivityTask<MealPlan, Integer, Void>
{
	
	@Override
	protected Void doInBackground(MealPlan... params)
	{
		for (int i = 0; i < params.length; i++)
		{
			Simplex simplex = params[i].getProblem();
			
			// Status 0: solution not found yet
			while (!isCancelled() && simplex.getStatus() == 0)
			{
				simplex.solve();
				
				// Avoid wasting CPU time...
				try { Thread.sleep(1); } catch (InterruptedException e) { }
			}
			
			// Status 2 is an optimum; any other end leaves the weights as they were.
			if (!isCancelled() && simplex.getStatus() == 2)
			{
				// Apply changes
				Tableau table = simplex.getTableau();
				
				// Item j takes the tableau's basic value at index j, narrowed from double to
				// float.
				for (int j = 0; j < params[i].size(); j++)
					params[i].get(j).setWeight((float) table.getBasicValue(j).doubleValue());
			}
		}
		return null;
	}
	
	@Override
	protected void onPreExecute()
	{
		FoodMenuActivity activity = (FoodMenuActivity) getActivity();
		if (activity != null)
			activity.setOptimizing(true);
	}

	
	@Override
	protected void onPostExecute(Void result)
	{
		FoodMenuActivity activity = (FoodMenuActivity) getActivity();
		if (activity != null)
			activity.setOptimizing(false);
	}
}
