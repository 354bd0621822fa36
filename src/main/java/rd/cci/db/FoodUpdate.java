package rd.cci.db;

import rd.cci.nutrition.MealPlan;

/**
 * A menu to be written by DatabaseWriteTask under its database id.
 */
public class FoodUpdate
{
	public final MealPlan menu;
	public final long menuId;
	
	public FoodUpdate(MealPlan menu, long menuId)
	{
		this.menu = menu;
		this.menuId = menuId;
	}
}
