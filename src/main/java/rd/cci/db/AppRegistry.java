package rd.cci.db;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import app.cache.ConfigStore;
import app.cache.Preferences;
import rd.cci.nutrition.Goals;

/**
 * Holds what the screens share: the food database, the settings store and the saved menus. They
 * belong to the application that init was first called with.
 */
public final class AppRegistry
{
	/** Called on the UI thread once the database has been opened and upgraded. */
	public interface ReadyListener
	{
		void onReady();
	}
	
	/** Numbers for the fields: '.' for decimals and no grouping, so Float.parseFloat reads them back. */
	public static final NumberFormat numberFormat = new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US));
	
	private static Context context = null;
	private static ConfigStore preferenceStore = null;
	private static FoodDatabase foodDatabase = null;
	private static SavedMenuList savedMenus = null;
	
	private AppRegistry() { }
	
	/**
	 * Takes the database object, and a store for the activity's application when it has none yet.
	 * The database itself is opened by the callers.
	 */
	private static void create(Activity activity, FoodDatabase database)
	{
		if (context != activity.getApplicationContext())
		{
			context = activity.getApplicationContext();
			preferenceStore = new ConfigStore(context);
		}
		foodDatabase = database;
		savedMenus = null;
	}
	
	/**
	 * Makes the registry ready for a screen: on a new start the database is opened, copied and
	 * upgraded if needed, before this returns.
	 */
	public static synchronized void init(Activity activity)
	{
		if (foodDatabase != null && context == activity.getApplicationContext())
			return;
		
		create(activity, new FoodDatabase(activity.getApplicationContext()));
		foodDatabase.reopenDatabase();
	}
	
	/**
	 * Starts the application: the database is opened, copied and upgraded in the background while
	 * the activity shows the progress, then listener is called on the UI thread.
	 */
	public static synchronized void init(final Activity activity, final ReadyListener listener)
	{
		create(activity, new FoodDatabase(activity.getApplicationContext())
		{
			@Override
			public void onFinished()
			{
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						listener.onReady();
					}
				});
			}
		});
		foodDatabase.setActivity(activity);
		foodDatabase.openDatabase();
	}
	
	/** The open database; it throws until the database is ready. */
	public static SQLiteDatabase getDatabase()
	{
		return foodDatabase.getDatabase();
	}
	
	/** The food database object, or null before init. */
	public static FoodDatabase getFoodDatabase()
	{
		return foodDatabase;
	}
	
	public static ConfigStore getPreferenceStore()
	{
		return preferenceStore;
	}
	
	/** The settings file "Global", which holds the objectives. */
	public static Preferences getSettings()
	{
		return preferenceStore.getFile("Global");
	}
	
	/** The objectives as stored in the settings. */
	public static Goals getGoals()
	{
		return new Goals();
	}
	
	/** The saved menus, read from the database on first use. */
	public static synchronized SavedMenuList savedMenus()
	{
		if (savedMenus == null)
		{
			savedMenus = new SavedMenuList();
			savedMenus.reload();
		}
		return savedMenus;
	}
	
	public static void log(String message)
	{
		Log.i("rd.cci", message);
	}
}
