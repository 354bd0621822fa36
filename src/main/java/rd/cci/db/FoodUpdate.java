package rd.cci.db;

import rd.cci.nutrition.MealPlan;

/**
 * A menu to be written by DatabaseWriteTask under its database id.
 */
public class FoodUpdate
{
	public final MealPlan food;
	public final long menuId;
	
	public FoodUpdate(MealPlan food, long menuId)
	{
		this.food = food;
		this.menuId = menuId;
	}
}
