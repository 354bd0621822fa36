package rd.cci.db;

import java.util.ArrayList;

import rd.cci.nutrition.Brand;
import rd.cci.nutrition.MealPlan;

/**
 * The saved menus as (id, name) pairs, in the order FoodDatabase.listMenus gives them.
 */
public class SavedMenuList extends ArrayList<Brand>
{
	/** Reads the list again from the database. */
	public void reload()
	{
		clear();
		addAll(FoodDatabase.listMenus());
	}
	
	/**
	 * Names are trimmed and matched ignoring case. Returns -1 when no menu has the name.
	 */
	public int indexOfName(String name)
	{
		name = name.trim();
		
		for (int i = 0; i < size(); i++)
			if (get(i).getName().trim().equalsIgnoreCase(name))
				return i;
		
		return -1;
	}
	
	public boolean contains(String name)
	{
		return indexOfName(name) >= 0;
	}
	
	/**
	 * Deletes the menu at index and its foods from the database. Returns the removed entry, or
	 * null if the database had no such menu.
	 */
	public Brand removeMenu(int index)
	{
		Brand menu = get(index);
		
		FoodDatabase.deleteMenuFoods(menu.getId());
		if (!FoodDatabase.deleteMenu(menu.getId()))
			return null;
		
		return remove(index);
	}
	
	/** The foods of the menu with the given id. */
	public MealPlan load(long menuId)
	{
		return FoodDatabase.loadMenu(menuId);
	}
	
	/**
	 * Adds a new menu row with the given name. Returns its id, or a negative value if it could
	 * not be inserted. The list shows it after commit.
	 */
	public long save(String name, boolean optimized)
	{
		return FoodDatabase.insertMenu(name.trim(), optimized);
	}
	
	/** Brings the list in line with the menus saved in the database. */
	public void commit()
	{
		reload();
	}
}
