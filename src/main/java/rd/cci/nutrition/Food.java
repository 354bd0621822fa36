package rd.cci.nutrition;

import android.os.Bundle;

import java.util.ArrayList;

import rd.cci.db.FoodDatabase;

/**
 * Describes a food. Foods may be associated to a brand,
 * and have an energy density and macro-nutrient proportions
 * specified in grams per 100 grams of food.
 */
public class Food implements FoodItem {
	/**
	 * Shared by all threads and guarded by the lock on Food.class. Entries are never removed, so
	 * of() hands out the same instance for a brand and name each time, and every holder sees that
	 * instance's edits.
	 */
	private static ArrayList<Food> cache = new ArrayList<Food>();
	
	private long id = -1;
	private String name = "";
	private long brandId = -1;
	private String brandName = null;
	private float energy = 0f;
	private float proteins = 0f;
	private float carbohydrates = 0f;
	private float lipids = 0f;
	private float oneWeight = 0f;
	
	private boolean bookmarked = false;
	
	/** Meal to which this food is assigned. It will be notified when this food changes. */
	private MealPlan meal = null;
	
	/** Private constructor. To get a new instance, use static method instead {@link of(long,String)} or {@link fromBundle(Bundle)}. **/
	private Food () { }
	
	/**
	 * Gets a Food instance associated to a brand with the given name, or create it if none exists.
	 * It does not add the food to the database.
	 * 
	 * @param brandId The ID of the brand associated with the food, or -1 for none (generic).
	 * @param name The food's (unbranded) name.
	 * @return The food instance with that name.
	 */
	public static Food of (long brandId, String name) {
		synchronized (Food.class) {
			// Must lookup by name.
			name = name.trim();
			// Negative IDs are folded to -1, as setBrandId does, so generic foods match each other
			// whatever negative value was passed.
			if (brandId < 0) brandId = -1;
			
			for (int i=0; i<cache.size(); ++i) {
				Food n = cache.get(i);
				// The name is compared ignoring case after trimming, so "Rice " and "rice" under
				// one brand give the same instance.
				if (n.getBrandId() == brandId && n.getName().equalsIgnoreCase(name))
					return cache.get(i);
			}
			
			Food n = new Food();
			n.setBrandId(brandId);
			n.setName(name);
			cache.add(n);
			
			return n;
		}
	}
	
	/**
	 * Loads a food from the given Bundle.
	 */
	public static synchronized Food fromBundle (Bundle b) {
		String name = b.getString("name");
		// fromBundle goes through the cache, so the setters below overwrite the fields of an
		// instance other items may already hold.
		Food n = of(b.getLong("brandID"), name);
	
		n.setId(b.getLong("id"));
		n.setBrandId(b.getLong("brandID"));
		n.setEnergy(b.getFloat("energy"));
		n.setProteins(b.getFloat("proteins"));
		n.setCarbohydrates(b.getFloat("carbohydrates"));
		n.setLipids(b.getFloat("lipids"));
		n.setOneWeight(b.getFloat("oneWeight"));
		n.setBookmarked(b.getBoolean("bookmarked"));
		return n;
	}
	
	/**
	 * Returns an unassociated food with the given name
	 * (i.e. the food is not associated with any brand; it is generic).
	 */
	public static synchronized Food named (String name) {
		// Not registered in the cache, so a later of(-1, name) returns a different instance.
		Food f = new Food();
		f.setName(name);  // does not update cache
		return f;
	}
	
	/**
	 * Returns the maximum number of grams of this food would could be added to the given
	 * Nutrients such that the total would still be within the bounds of the Goals.
	 * If an energy or macronutrient field in the given Goals object is specified as
	 * negative, there is no constraint on that quantity.
	 * @param goal
	 * @param initial
	 */
	public float maxGramsFor (Goals goal, Nutrients initial) {
		// 999 g is the ceiling when no goal limits this food. Example: 250 kcal/100g, energy goal
		// 2000, initial 1500 gives (2000 - 1500) / 2.5 = 200 g.
		float maxWeight = 999f;
		
		if (energy > 0f && goal.getEnergy() >= 0f) {
			maxWeight = Math.min(999f, (goal.getEnergy() - initial.energy) / (0.01f * energy));
		}
		
		if (proteins > 0f && goal.getProteins() >= 0f) {
			maxWeight = Math.min(maxWeight, (goal.getProteins() - initial.proteins) / (0.01f * proteins));
		}
		
		if (carbohydrates > 0f && goal.getCarbs() >= 0f) {
			maxWeight = Math.min(maxWeight, (goal.getCarbs() - initial.carbohydrates) / (0.01f * carbohydrates));
		}
		
		if (lipids > 0f && goal.getLipids() >= 0f) {
			maxWeight = Math.min(maxWeight, (goal.getLipids() - initial.lipids) / (0.01f * lipids));
		}
		
		// A goal already exceeded by the initial amounts gives a negative quotient, shown here as
		// 0.
		return Math.max(0f, maxWeight); // don't return negative maximum weight
	}

	@Override
	public Bundle toBundle () {
		Bundle b = new Bundle();
		b.putLong("id", id);
		b.putString("name", name);
		b.putLong("brandID", brandId);
		b.putFloat("energy", energy);
		b.putFloat("proteins", proteins);
		b.putFloat("carbohydrates", carbohydrates);
		b.putFloat("lipids", lipids);
		b.putFloat("oneWeight", oneWeight);
		b.putBoolean("bookmarked", bookmarked);
		return b;
	}
	
	@Override
	public void setEnergy (float energy) {
		this.energy = energy;
		notifyChanged();
	}

	@Override
	public void setId (long id) {
		this.id = id;
		notifyChanged();
	}

	@Override
	public void setName (String name) {
		this.name = name;
		notifyChanged();
	}

	public void setMeal (MealPlan meal) {
		this.meal = meal;
		notifyChanged();
	}
	
	@Override
	public void setBookmarked (boolean bookmarked) {
		this.bookmarked = bookmarked;
		notifyChanged();
	}
	
	@Override
	public long getId () {
		return id;
	}

	@Override
	public void setProteins (float proteins) {
		this.proteins = proteins;
		notifyChanged();
	}

	@Override
	public synchronized void setBrandId (long brandId) {
		if (brandId >= 0) {
			// Associate with brand
			this.brandId = brandId;
		}
		else {
			// Remove all brands
			this.brandId = -1;
		}
		// Clearing the cached name makes the next getBrandName look it up for the new brand.
		this.brandName = null;
		notifyChanged();
	}

	@Override
	public String getName () {
		return name;
	}

	@Override
	public void setCarbohydrates (float carbohydrates) {
		this.carbohydrates = carbohydrates;
		notifyChanged();
	}
	
	@Override
	public String getBrandName () {
		// Looked up once and kept. Unknown or generic brands become "", so this method never
		// returns null.
		if (brandName == null) {
			// Look up brand name
			if (brandId >= 0) {
				brandName = FoodDatabase.getBrandName(brandId);
				if (brandName == null)
					brandName = "";
			}
			else {
				brandName = "";
			}
		}
		return brandName;
	}

	@Override
	public void setLipids (float lipids) {
		this.lipids = lipids;
		notifyChanged();
	}

	@Override
	public long getBrandId () {
		return brandId;
	}

	@Override
	public void setOneWeight (float oneWeight) {
		this.oneWeight = oneWeight;
		notifyChanged();
	}

	@Override
	public float getEnergy () {
		return energy;
	}
	
	public float energyFor (float weight) {
		// Example: 250 kcal/100g at 80 g gives 250 * 80 * 0.01 = 200 kcal.
		return this.energy * weight * 0.01f;
	}

	@Override
	public float getProteins () {
		return proteins;
	}
	
	public float proteinsFor (float weight) {
		return this.proteins * weight * 0.01f;
	}

	@Override
	public float getCarbohydrates () {
		return carbohydrates;
	}
	
	public float carbsFor (float weight) {
		return this.carbohydrates * weight * 0.01f;
	}

	@Override
	public float getLipids () {
		return lipids;
	}
	
	public float lipidsFor (float weight) {
		return this.lipids * weight * 0.01f;
	}

	@Override
	public float getOneWeight () {
		return oneWeight;
	}

	@Override
	public boolean isBookmarked () {
		return bookmarked;
	}
	
	/**
	 * To be called whenever this food changes.
	 * Notifies the meal to which this food is assigned, if any.
	 */
	public void notifyChanged () {
		// Only one meal is held. setMeal replaces it, so a Food shared between two plans notifies
		// only the last one that attached it.
		if (meal != null)
			meal.onItemChanged(this);
	}
}
