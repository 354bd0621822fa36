package rd.cci.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import app.cache.ConfigStore;
import app.cache.Preferences;
import app.dbupgrade.AssetDatabaseUpgrader;
import rd.cci.nutrition.Brand;
import rd.cci.nutrition.Food;
import rd.cci.nutrition.FoodItem;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

public class FoodDatabase extends AssetDatabaseUpgrader
{
	private Context context;
	
	
	
	
	

	/** All columns to be retrieved from the foods table */
	private static final String [] FOOD_COLUMNS = {"ID", "Name", "IDBrand", "Energy", "Proteins",
		"Carbohydrates", "Lipids", "OneWeight", "UserFood", "Bookmark"};
	
	

	
	
	
	
	
	
	/**
	 * Create a new instance.
	 * 
	 * @param context the context used to open the database
	 */
	public FoodDatabase(Context context)
	{
		super(null, "foods.db");
		this.context = context;
	}
	
	
	
	
	
	
	
	/*
	 * (non-Javadoc)
	 * @see app.dbupgrade.DatabaseUpgrader#onUpgradeDatabase(android.database.sqlite.SQLiteDatabase, int, int)
	 */
	@Override
	
	public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		int pad = 0; //Padding for the progress bar
		int stepsNum = 0; //To avoid variable-might-not-have-been-initialized
		ConfigStore prefStore = AppRegistry.getPreferenceStore();
		// The fall-through builds pad, the number of upgrade steps before version 5. Old version 0
		// gives 3, 2 gives 2, 3 gives 1 and 4 gives 0. stepsNum is pad + 1 + saved menu count. For
		// example, old version 3 with 4 menus gives 1 + 1 + 4 = 6. Any other old version leaves
		// stepsNum at 0.
		switch (oldVersion + 1)
		{
		case 1:
			pad++;
		case 3:
			pad++;
		case 4:
			pad++;
		case 5:
			// Initialize progress bar
			stepsNum = pad + 1 + (int) prefStore.getFile("savedMenuList").putKey("count", 0L).getLong();
			break;
		}
		setMax(stepsNum);
		
		System.out.println("UPGRADE DB FROM " + oldVersion + " TO " + newVersion);
		
		// Every case falls through, so each step runs together with all later ones, in order. The
		// default case comes first so that it also runs the version 3, 4 and 5 steps. Their order
		// matters: the version 5 step reads the savedMenuList data that the default step writes,
		// and it queries foods through FOOD_COLUMNS, which needs the Bookmark column added in the
		// version 4 step.
		switch (oldVersion + 1)
		{
		default:
		{
			// Move all menu data from shared preferences to the preference store
			SharedPreferences globalPrefs = context.getSharedPreferences("Global", Context.MODE_PRIVATE);
			Preferences globalData = prefStore.getFile("Global");
			globalData.getKey("objEnergy").setValue(globalPrefs.getFloat("objEnergy", -1.0F));
			globalData.getKey("objProt").setValue(globalPrefs.getFloat("objProt", -1.0F));
			globalData.getKey("objCarb").setValue(globalPrefs.getFloat("objCarb", -1.0F));
			globalData.getKey("objLip").setValue(globalPrefs.getFloat("objLip", -1.0F));
			
			Preferences menuListData = prefStore.getFile("savedMenuList");
			SharedPreferences menuListPrefs = context.getSharedPreferences("savedMenuList", Context.MODE_PRIVATE);
			// Only count, id_, name_ and the per-menu name_ and weight_ keys are copied. The
			// version 5 step therefore reads weightConstraint_, minWeight_, maxWeight_ and
			// optimized for these menus as 0 and false.
			int menuCount = menuListPrefs.getInt("count", 0);
			menuListData.getKey("count").setValue(menuCount);
			
			for (int i = 0; i < menuCount; i++)
			{
				int menuID = menuListPrefs.getInt("id_" + i, -1);
				String menuName = menuListPrefs.getString("name_" + i, null);
				menuListData.getKey("id_" + i).setValue(menuID);
				menuListData.getKey("name_" + i).setValue(menuName);
				
				Preferences menuData = prefStore.getFile("savedMenu_" + menuID);
				SharedPreferences menuPrefs = context.getSharedPreferences("savedMenu_" + menuID, Context.MODE_PRIVATE);
				int foodCount = menuPrefs.getInt("count", 0);
				menuData.getKey("count").setValue(foodCount);
				
				for (int j = 0; j < foodCount; j++)
				{
					String foodName = menuPrefs.getString("name_" + j, "");
					float weight = menuPrefs.getFloat("weight_" + j, 0.0F);
					menuData.getKey("name_" + j).setValue(foodName);
					menuData.getKey("weight_" + j).setValue(weight);
				}
			}
			incrementProgress();
		}
		case 2:
		case 3:
		{
			AppRegistry.log("Updating database to version 3...");
			db.execSQL
			(
				"CREATE TABLE userDay ( " +
				"	ID INTEGER PRIMARY KEY, " +
				"	UserID INTEGER, " +
				"	Date DATE, " +
				"	Weight DECIMAL(10,2), " +
				"	TotalEnergy DECIMAL(10,2), " +
				"	TotalProt DECIMAL(10,2), " +
				"	TotalCarb DECIMAL(10,2), " +
				"	TotalLip DECIMAL(10,2) " +
				"); "
			);
			// execSQL runs one statement per call.
			db.execSQL("CREATE UNIQUE INDEX userDayRecord ON userDay(UserID,Date); ");
			db.execSQL("CREATE INDEX userDayUserID ON userDay(UserID); ");
			db.execSQL("CREATE INDEX userDayDate ON userDay(Date); ");
			db.execSQL("CREATE INDEX userDayWeight ON userDay(Weight); ");
			incrementProgress();
		}
		case 4:
		{
			AppRegistry.log("Updating database to version 4...");
			db.execSQL
			(
				"ALTER TABLE foods ADD COLUMN Bookmark BOOLEAN;"
			);
			AppRegistry.log("Update to version 4 DONE");
			incrementProgress();
		}
		case 5:
		{
			// Create menu tables
			db.execSQL
			(
				"CREATE TABLE menu ( " +
				"	ID INTEGER PRIMARY KEY, " +
				"	Name VARCHAR, " +
				"	TotEnergy DECIMAL, " +
				"	TotProt DECIMAL, " +
				"	TotCarb DECIMAL, " +
				"	TotLip DECIMAL, " +
				"	Optimized INTEGER " +
				"); "
			);
			db.execSQL
			(
				"CREATE UNIQUE INDEX menuName ON menu(Name); "
			);
			
			db.execSQL
			(
				"CREATE TABLE menuFood ( " +
				"	ID INTEGER PRIMARY KEY, " +
				"	IDMenu INTEGER, " +
				"	IDFood INTEGER, " +
				"	WeightConstraint INTEGER, " +
				"	Weight DECIMAL, " +
				"	MinWeight DECIMAL, " +
				"	MaxWeight DECIMAL " +
				"); "
			);
			
			db.execSQL
			(
				"CREATE INDEX menuFoodIDMenu ON menuFood(IDMenu); "
			);
			
			db.execSQL
			(
				"CREATE INDEX menuFoodIDFood ON menuFood(IDFood); "
			);
			
			
			// Create brand tables
			
			db.execSQL
			(
				"ALTER TABLE foods ADD COLUMN IDBrand INTEGER;"
			);
			// The unique index makes name plus brand the identity of a food. IDBrand must exist
			// before the menu import below, because generic-food lookups filter on IDBrand IS
			// NULL.
			db.execSQL
			(
				"CREATE UNIQUE INDEX foodsEntry ON foods(IDBrand, Name); "
			);
			db.execSQL
			(
				"CREATE INDEX foodsIDBrand ON foods(IDBrand); "
			);
			
			db.execSQL
			(
				"CREATE TABLE brands ( " +
				"ID INTEGER PRIMARY KEY, " +
				"Name VARCHAR " +
				"); "
			);
			db.execSQL
			(
				"CREATE UNIQUE INDEX brandsName ON brands(Name); "
			);
			
			// Disable all brands (there are none in the database)
			db.execSQL
			(
				"UPDATE foods SET IDBrand = NULL; "
			);
			
			
			// Importing menu data
			Preferences dataMenuList = prefStore.getFile("savedMenuList"); 
			// Each menu calls incrementProgress once, which matches the menu count that was added
			// into stepsNum.
			int menuCount = (int) dataMenuList.putKey("count", 0L).getLong();
			
			for (int i = 0; i < menuCount; i++)
			{
				incrementProgress();
				int menuID = (int) dataMenuList.putKey("id_" + i, -1L).getLong();
				String menuName = dataMenuList.putKey("name_" + i, "").toString();
				Preferences menuData = prefStore.getFile("savedMenu_" + menuID);
				int foodCount = (int) menuData.putKey("count", 0L).getLong();
				boolean mealOptimized = menuData.putKey("optimized", false).getBoolean();
				
				// Menus with a blank name or a negative id are dropped, and their stored data is
				// left in place.
				if (menuName.trim().equals("") || menuID < 0) // Skip the whole menu, bring nothing...
					continue;
				
				long newMenuId = insertMenu(db, menuName, mealOptimized); // Insert the menu
				// insert returns -1 on failure, for example a name already taken under the unique
				// menuName index. That menu and its foods are then skipped.
				if (newMenuId < 0)
					continue;
				
				for (int j = 0; j < foodCount; j++)
				{
					// Brand -1 limits the match to generic foods, since no brands exist at this
					// point.
					long foodID = findFoodIdByBrand(db, -1, menuData.putKey("name_" + j, "").toString());
					if (foodID < 0)
						continue; // Just skip the item, no problems if we do not save it...
					insertMenuFood
					(
						db,
						newMenuId,
						foodID,
						menuData.putKey("weightConstraint_" + j, 0L).getInt(),
						(float) menuData.putKey("weight_" + j, 0L).getDouble(),
						(float) menuData.putKey("minWeight_" + j, 0L).getDouble(),
						(float) menuData.putKey("maxWeight_" + j, 0L).getDouble()
					);
				}
				
				// The stored menu data is removed only after its rows were written. Skipped menus
				// keep theirs.
				menuData.delete(); // Destroy this list 
			}
			
			dataMenuList.delete(); // Destroy the menu list
			
			incrementProgress();
			AppRegistry.log("Update to version 5 DONE");
			incrementProgress();
		}
		}
	}
	
	
	
	
	
	
	
	

	public void openDatabase()
	{
		// Version 5 must match the highest step in onUpgrade. Raising it needs a new case there.
		start(context, "foods", null, 5);
	}

	
	
	
	
	
	
	
	public void reopenDatabase()
	{
		upgradeDatabase(context, "foods", null, 5);
	}
	
	
	
	
	
	
	
	public Cursor searchFoods(
		String searchWord,
		String []columns,
		String orderBy) {

		// Only searchWord is escaped. The columns and orderBy strings are joined into the SQL
		// exactly as given.
		synchronized (this) {
			
			if (columns == null)
				columns = new String [] { "foods.ID as _id", "foods.Name" };
			
			if (orderBy == null)
				orderBy = "foods.Name";
			
			// An empty column array yields null instead of a cursor, so callers must check for
			// null.
			if (columns.length <= 0)
				return null;
			
			String query = "SELECT ";
			
			for (int i = 0; i < columns.length; i++)
				query += (i > 0 ? ", " : "") + columns[i];
			query += " FROM foods ";
			// LEFT JOIN keeps foods without a brand while still letting the search match brand
			// names.
			query += " LEFT JOIN brands ON brands.ID = foods.IDBrand ";
			if (searchWord != null)
				query += " 	WHERE	foods.Name LIKE " + DatabaseUtils.sqlEscapeString("%"+searchWord+"%") + "		OR	brands.Name LIKE " + DatabaseUtils.sqlEscapeString("%"+searchWord+"%") + " ";
			// An empty or blank orderBy leaves the rows unsorted.
			if (orderBy != null && !orderBy.trim().equals(""))
				query += " ORDER BY " + orderBy;
			
			return getDatabase().rawQuery(query, null);
		}
	}
	

	
	public Cursor searchBrands(
		String searchWord,
		String []columns,
		String orderBy) {

		synchronized (this) {
			
			if (columns == null)
				columns = new String [] { "brands.ID as _id", "brands.Name" };
			
			if (orderBy == null)
				orderBy = "brands.Name";
			
			if (columns.length <= 0)
				return null;
			
			String query = "SELECT ";
			
			for (int i = 0; i < columns.length; i++)
				query += (i > 0 ? ", " : "") + columns[i];
			query += " FROM brands ";
			if (searchWord != null)
				query += " WHERE brands.Name LIKE " + DatabaseUtils.sqlEscapeString("%"+searchWord+"%");
			if (orderBy != null && !orderBy.trim().equals(""))
				query += " ORDER BY " + orderBy;
			
			return getDatabase().rawQuery(query, null);
		}
	}
	

	
	
	
	
	
	private static Cursor queryFoodById(SQLiteDatabase db, long id)
	{
		String []selectionArgs = new String[] { String.valueOf(id) };
		
		Cursor food = db.query
		(
			"foods",
			FOOD_COLUMNS,
			"ID = ?",
			selectionArgs,
			null,
			null,
			null
		);
		return food;
	}
	
	/**
	 * brandId -2 searches all foods, a value of 0 or more searches that brand, and any other
	 * negative value searches foods with no brand. LIKE without wildcards matches the whole name,
	 * ignoring ASCII case. A % or _ in the name acts as a pattern.
	 */
	private static Cursor queryFoodsByName(SQLiteDatabase db, long brandId, String name)
	{
		String []selectionArgs = new String[] { String.valueOf(brandId), name };
		// selectionArgs is used only in the branded case, where the query has two placeholders.
		String whereClause = "IDBrand IS NULL AND Name LIKE ?";
		String []whereArgs = new String[] { name };
		if (brandId == -2)
		{
			whereClause = "Name LIKE ?";
			whereArgs = new String[] { name };
		}
		else if (brandId >= 0)
		{
			whereClause = "IDBrand = ? AND Name LIKE ?";
			whereArgs = selectionArgs;
		}
		
		Cursor foods = db.query
		(
			"foods",
			FOOD_COLUMNS,
			whereClause,
			whereArgs,
			null,
			null,
			null
		);
		return foods;
	}
	
	private static Cursor queryFoodsByName(long brandId, String name)
	{
		return queryFoodsByName(AppRegistry.getDatabase(), brandId, name);
	}
	
	private static Cursor queryFoodById(long id)
	{
		return queryFoodById(AppRegistry.getDatabase(), id);
	}
	
	
	
	
	
	
	
	

	/**
	 * Retrieves a food with a given unique ID.
	 * Returned object is a {@link Food} instance, with bookmark field already filled.
	 * 
	 * If no food has such ID, {@code null} is returned to notify the error.
	 * 
	 * @param id the ID of the food to be returned
	 * @return the queried food
	 */
	public FoodItem getFoodById (long id)
	{
		Cursor food = queryFoodById(id);
		if (food == null)
			return null;
		
		Food result = null;
		
		// Only the first matching row is read. If none matches, null is returned.
		if (food.moveToNext())
		{
			// getLong reads a NULL IDBrand as 0. fillFood then sets the brand id to -1.
			result = Food.of(
					food.getLong(food.getColumnIndex("IDBrand")),
					food.getString(food.getColumnIndex("Name")));
			fillFood(food, result);
		}
		
		food.close();
		
		return result;
	}
	
	
	/**
	 * Retrieves a food with a given name. If a non-negative brand ID is specified,
	 * foods from that brand are searched for the given name. If brand ID is -2,
	 * all foods are searched; any other negative brand ID searches among generic foods.
	 * 
	 * If multiple items are found, the first one is kept as result. If no food
	 * is found, {@code null} is returned to notify the error.
	 * 
	 * @param brandID the ID of the brand which has this item
	 * @param name the item name to be found
	 * @return the queried food
	 */
	public FoodItem getFoodByName (long brandID, String name)
	{
		Cursor food = queryFoodsByName(brandID, name);
		if (food == null)
			return null;
		
		Food result = null;
		
		if (food.moveToNext())
		{
			// fillFood overwrites the id, name and brand from the row, so the stored spelling of
			// the name wins over the argument.
			result = Food.of(brandID, name);
			fillFood(food, result);
		}
		
		food.close();
		
		return result;
	}
	
	
	/**
	 * Retrieves a food with a given unique ID as a menu item.
	 * 
	 * @param id the ID of the food to be returned
	 * @return the queried item, or {@code null} if no food has such ID
	 */
	public static MealItem getMealItemById (long id)
	{
		Cursor food = queryFoodById(id);
		if (food == null)
			return null;
		
		MealItem result = null;
		
		if (food.moveToNext())
		{
			result = MealItem.of(
					food.getLong(food.getColumnIndex("IDBrand")),
					food.getString(food.getColumnIndex("Name")));
			fillFood(food, result);
		}
		
		food.close();
		
		return result;
	}
	
	
	/**
	 * Retrieves a food with a given brand ID and name as a menu item.
	 * 
	 * @param brandID the ID of the brand which has this item
	 * @param name the item name to be found
	 * @return the queried item, or {@code null} if no food is found
	 */
	public static MealItem getMealItemByName (long brandID, String name)
	{
		Cursor food = queryFoodsByName(brandID, name);
		if (food == null)
			return null;
		
		MealItem result = null;
		
		if (food.moveToNext())
		{
			result = MealItem.of(brandID, name);
			fillFood(food, result);
		}
		
		food.close();
		
		return result;
	}
	
	
	
	
	
	
	
	/**
	 * Copies the food columns into result. A NULL IDBrand becomes -1, and a NULL Bookmark reads as
	 * 0, meaning not bookmarked. It always returns true.
	 */
	private static boolean fillFood(Cursor food, FoodItem result)
	{
		result.setId(food.getLong(food.getColumnIndex("ID")));
		result.setName(food.getString(food.getColumnIndex("Name")));
		result.setBrandId(food.isNull(food.getColumnIndex("IDBrand")) ? -1 : food.getLong(food.getColumnIndex("IDBrand")));
		result.setEnergy(food.getFloat(food.getColumnIndex("Energy")));
		result.setProteins(food.getFloat(food.getColumnIndex("Proteins")));
		result.setCarbohydrates(food.getFloat(food.getColumnIndex("Carbohydrates")));
		result.setLipids(food.getFloat(food.getColumnIndex("Lipids")));
		result.setOneWeight(food.getFloat(food.getColumnIndex("OneWeight")));
		result.setBookmarked(food.getInt(food.getColumnIndex("Bookmark")) > 0);
		return true;
	}
	
	
	/**
	 * The cursor must hold the food columns plus WeightConstraint, Weight, MinWeight and
	 * MaxWeight, as the query in loadMenu provides.
	 */
	public static MealItem readFood(Cursor food)
	{
		MealItem result = MealItem.of(
				food.getLong(food.getColumnIndex("IDBrand")),
				food.getString(food.getColumnIndex("Name")));
		fillFood(food, result);
		result.setPreferredConstraint(
				food.getInt(food.getColumnIndex("WeightConstraint")));
		result.setWeight(
				food.getFloat(food.getColumnIndex("Weight")));
		result.setMinWeight(
				food.getFloat(food.getColumnIndex("MinWeight")));
		result.setMaxWeight(
				food.getFloat(food.getColumnIndex("MaxWeight")));
		return result;
	}
	
	
	
	
	
	
	
	/**
	 * Returns the new row id, or -1 for a blank name, an existing food with the same name in the
	 * same brand scope, or an SQL failure. On success, food gets the new id.
	 */
	public long insertFood (FoodItem food)
	{
		// Validate food

		String name = food.getName();
		if (name.trim().equals(""))
			return -1;
		
		// Check if food already exists
		FoodItem sFood = getFoodByName(food.getBrandId(), name.trim());
		if (sFood != null) // Already exists a food with this name
			return -1;
		
		// Create database entry
		
		name = food.getName().trim();
		long brandId = food.getBrandId();
		float energy = food.getEnergy();
		float proteins = food.getProteins();
		float carbohydrates = food.getCarbohydrates();
		float lipids = food.getLipids();
		float oneWeight = food.getOneWeight();
		boolean bookmarked = food.isBookmarked();
		
		try
		{
			ContentValues editValues = new ContentValues();
			editValues.put("Name", name);
			editValues.put("Energy", energy);
			editValues.put("Proteins", proteins);
			editValues.put("Carbohydrates", carbohydrates);
			editValues.put("Lipids", lipids);
			editValues.put("OneWeight", oneWeight);
			editValues.put("UserFood", 1); // This is a user food! :)
			
			// Check bookmark
			if (bookmarked)
				editValues.put("Bookmark", 1);
			else
				editValues.putNull("Bookmark");
			
			// Save brand ID, or null
			if (brandId >= 0)
				editValues.put("IDBrand", brandId);
			else
				editValues.putNull("IDBrand");
			
			// Insert modified entry
			long id = AppRegistry.getDatabase().insert("foods", null, editValues);
			if (id >= 0)
				food.setId(id);

			return id;
			
		} catch (SQLException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	
	
	
	
	

	
	/**
	 * A food without an id (negative) is inserted instead of updated. OneWeight is never
	 * rewritten. Returns -1 when no row has the id.
	 */
	public long updateFood(FoodItem food)
	{
		if (food.getId() < 0)
			return insertFood(food);
		
		// Modify database entry
		
		// Only modify editable values, do not change original lists!

		ContentValues editValues = new ContentValues();
		
		editValues.put("Name", food.getName());
		if (food.getBrandId() < 0)
			editValues.putNull("IDBrand");
		else
			editValues.put("IDBrand", food.getBrandId());
		editValues.put("Energy", food.getEnergy());
		editValues.put("Proteins", food.getProteins());
		editValues.put("Carbohydrates", food.getCarbohydrates());
		editValues.put("Lipids", food.getLipids());
		// One weight value does not change regardless of user requests...
		
		// Check bookmark
		if (food.isBookmarked())
			editValues.put("Bookmark", 1);
		else
			editValues.putNull("Bookmark");
		
		editValues.put("UserFood", 1); // Make sure this sign is set...
		
		// Update modified entry
		if (AppRegistry.getDatabase().update("foods", editValues, "ID=?",
			new String[] { String.valueOf(food.getId()) }) <= 0)
			return -1;
		
		return food.getId();
	}
	
	
	
	
	
	
	
	
	
	
	/**
	 * Only Bookmark is written for saved foods. A food not yet saved is inserted with all its
	 * fields.
	 */
	public long updateFoodBookmark(FoodItem food)
	{
		if (food.getId() < 0)
			return insertFood(food);
		
		// Modify database entry: only the bookmark flag is changed

		ContentValues editValues = new ContentValues();
		
		// Check bookmark
		if (food.isBookmarked())
			editValues.put("Bookmark", 1);
		else
			editValues.putNull("Bookmark");
		
		// Update modified entry
		if (AppRegistry.getDatabase().update("foods", editValues, "ID=?",
			new String[] { String.valueOf(food.getId()) }) <= 0)
			return -1;
		
		return food.getId();
	}
	
	
	
	
	
	

	
	public long findFoodIdByBrand(SQLiteDatabase db, long brandId, String name)
	{
		Cursor cFood = queryFoodsByName(db, brandId, name);
		if (cFood == null)
			return -1;
		
		long foodId = -1;
		
		if (cFood.moveToNext())
			foodId = cFood.getLong(0);
		
		cFood.close();
		
		return foodId;
	}
	
	
	public static long findBrandId(String brandName)
	{
		return findOrCreateBrand(brandName, false);
	}
	
	
	/**
	 * Returns -1 for a null or blank name, for a name findBrandId already matches, or on an SQL
	 * failure. Otherwise it returns the new id.
	 */
	public static long insertBrand(String brandName)
	{
		if (brandName == null)
			return -1;
		
		brandName = brandName.trim();
		if (brandName.equals(""))
			return -1;
		
		if (findBrandId(brandName) > 0)
			// Brand already exists
			return -1;

		ContentValues editValues = new ContentValues();
		editValues.put("Name", brandName);
		
		try {
			return AppRegistry.getDatabase().insertOrThrow("brands", null, editValues);
		} catch (SQLException e) {
			return -1;
		}
	}
	
	
	/**
	 * Returns the brand id, -1 if none is found and create is false, or -2 if the query yields no
	 * cursor. The match uses LIKE, so ASCII case is ignored.
	 */
	public static long findOrCreateBrand (String brandName, boolean create)
	{
		Cursor cBrand = AppRegistry.getDatabase().query
		(
			"brands",
			new String [] { "ID" },
			"Name LIKE ?",
			new String [] { brandName },
			null, null, null
		);
		if (cBrand == null)
			return -2;
		
		long brandId = -1;
		if (cBrand.moveToNext())
			brandId = cBrand.getLong(0);
		else if (create)
		{
			brandId = insertBrand(brandName);
		}
		cBrand.close();
		
		return brandId;
	}
	
	
	public static String getBrandName(long brandId)
	{
		// A negative id, meaning no brand, gives null without querying.
		if (brandId < 0)
			return null;
		
		Cursor cBrand = AppRegistry.getDatabase().query
		(
			"brands",
			new String [] { "Name" },
			"ID = ?",
			new String [] { String.valueOf(brandId) },
			null, null, null
		);
		if (cBrand == null)
			return null;
		
		String brandName = null;
		
		if (cBrand.moveToNext())
			brandName = cBrand.getString(0);
		
		cBrand.close();
		
		return brandName;
	}
	
	
	
	
	
	
	
	
	
	public static long insertMenuFood (
			long menuId,
			MealItem food)
	{
		return insertMenuFood(AppRegistry.getDatabase(),
				menuId,
				food.getId(),
				food.getPreferredConstraint(),
				food.getWeight(),
				food.getMinWeight(),
				food.getMaxWeight());
	}
	
	
	public static long insertMenuFood (SQLiteDatabase db,
			long menuId,
			long foodId,
			int preferredConstraint,
			double weight,
			double minWeight,
			double maxWeight)
	{
		// Add menu food entry
		ContentValues editValues = new ContentValues();
		editValues.put("IDMenu", menuId);
		editValues.put("IDFood", foodId);
		editValues.put("WeightConstraint", preferredConstraint);
		editValues.put("Weight", weight);
		editValues.put("MinWeight", minWeight);
		editValues.put("MaxWeight", maxWeight);
		
		return db.insert("menuFood", null, editValues);
	}
	

	/**
	 * Inserts a new menu with the specified name. Default values are set.
	 * 
	 * @param db the database to use
	 * @param menuName the name to be assigned to the menu
	 * @param optimized whether the menu has been optimized
	 * @return the ID of the inserted menu
	 */
	public static long insertMenu (SQLiteDatabase db, String menuName, boolean optimized)
	{
		// Add menu
		ContentValues editValues = new ContentValues();
		editValues.put("Name", menuName);
		editValues.put("TotEnergy", 0);
		editValues.put("TotProt", 0);
		editValues.put("TotCarb", 0);
		editValues.put("TotLip", 0);
		editValues.put("Optimized", optimized ? 1 : 0);
		
		// Returns -1 if the insert fails, for example a name already taken under the unique
		// menuName index.
		return db.insert("menu", null, editValues);
	}
	
	
	public static long insertMenu (String menuName, boolean optimized)
	{
		return insertMenu(AppRegistry.getDatabase(), menuName, optimized);
	}
	
	
	public static boolean renameMenu(long menuId, String newName)
	{
		ContentValues editValues = new ContentValues();
		editValues.put("Name", newName);
		try {
			return AppRegistry.getDatabase().update(
					"menu",
					editValues,
					"ID = ?",
					new String[] { String.valueOf(menuId) }) > 0;
		}
		catch (SQLException e) { return false; }
	}
	
	
	public static boolean deleteMenu(long menuId)
	{
		// Only the menu row is removed. Its menuFood rows stay until deleteMenuFoods is called.
		return AppRegistry.getDatabase().delete(
				"menu",
				"ID = ?",
				new String[] { String.valueOf(menuId) }) > 0;
	}
	
	
	public static boolean updateMenuOptimized(long menuId, boolean optimized)
	{
		ContentValues editValues = new ContentValues();
		editValues.put("Optimized", optimized ? 1 : 0);
		
		return AppRegistry.getDatabase().update (
			"menu",
			editValues,
			"ID = ?",
			new String [] { String.valueOf(menuId) }
			) > 0;
	}
	
	

	
	
	
	/**
	 * Deletes entries from the menuFood table which contain items
	 * saved in the menu whose ID is provided.
	 * Please note that only the records describing the menu composition
	 * are deleted, while the other menu data are kept untouched.
	 * 
	 * @param menuId the ID of the menu which records have to be deleted
	 */
	public static void deleteMenuFoods (long menuId)
	{
		AppRegistry.getDatabase().delete (
			"menuFood",
			"IDMenu = ?",
			new String [] { String.valueOf(menuId) }
		);
	}
	
	

	
	

	
	public static ArrayList<Brand> listMenus()
	{
		// Each menu is returned as an (id, name) pair in a Brand object, sorted by name.
		ArrayList<Brand> result = new ArrayList<Brand>();
		
		String []columns = {
				"ID", // Entry ID
				"Name" // Entry name
				};
		Cursor c = AppRegistry.getDatabase().query (
			"menu",
			columns,
			null,
			null,
			null,
			null,
			"Name"
		);
		
		while (c.moveToNext())
			result.add(new Brand(c.getInt(0), c.getString(1)));
		
		c.close();
		
		return result;
	}
	
	
	
	
	
	
	
	
	
	public static MealPlan loadMenu (long menuId)
	{
		MealPlan result = new MealPlan();

		String query;
		query =
			"	SELECT" +
			"	mf.ID AS IDMenu, " +
			"mf.WeightConstraint, mf.Weight, mf.MinWeight, mf.MaxWeight," +
			"\t\t\tm.Optimized, " +
			"\t\t\tf.*" +
			"	FROM" +
			"	menuFood mf" +
			"	JOIN" +
			"	foods f ON mf.IDFood = f.ID" +
			"	JOIN" +
			"	menu m ON mf.IDMenu = m.ID" +
			"	WHERE" +
			"	mf.IDMenu = ?";
		
		String []constraints = { String.valueOf(menuId) };
		Cursor c = AppRegistry.getDatabase().rawQuery(query, constraints);
		
		if (c == null)
			return null;
		
		boolean first = false;
		boolean optimized = false;
		// The inner joins drop entries whose food or menu row is missing. A menu with no entries
		// gives an empty plan that is not optimized.
		while (c.moveToNext())
		{
			if (!first)
			{
				// Read extra data only once...
				optimized = c.getInt(c.getColumnIndex("Optimized")) > 0;
				first = true;
			}
			
			MealItem food = readFood(c);
			result.addItem(food);
		}
		
		result.setOptimized(optimized);
		
		c.close();
		
		// Return result
		return result;
	}
	
	
	
	
	
	
	
	
	
	public String getMenuName(long menuId)
	{
		String []columns = { "Name" };
		Cursor c = AppRegistry.getDatabase().query (
			"menu", // table
			columns, // columns to be retrieved
			"ID = " + menuId, // filter
			null, // filter arguments 
			null, // group by
			null, // having
			null // order by
		);
		if (c == null)
			return "";
		// An unknown id, or a null cursor, gives an empty string.
		String menuName = "";
		
		if (c.moveToNext())
			menuName = c.getString(0);
		
		c.close();
		return menuName;
	}
}
