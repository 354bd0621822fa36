package rd.cci.nutrition;

import android.os.Bundle;

/**
 * Wraps a Food that may be shared through Food's cache. Nutrient, name and brand setters change
 * that shared Food, while the weights and constraint belong to this item only.
 */
public class MealItem implements FoodItem {
	/** Food wrapped by this meal item. */
	private Food food;
	
	/** Weight of food in grams. */
	private float weight = 0;
	
	/** Minimum weight for this item if its weight is bounded. */
	private float minWeight = 0;
	
	/** Maximum weight for this item if its weight is bounded. */
	private float maxWeight = 0;
	
	/** Preferred constraint type: 0 for a fixed weight, 1 for a weight between minimum and maximum. */
	private int preferredConstraint = 0;
	
	
	/** Creates a new meal item wrapping the given food. */
	private MealItem (Food food) {
		this.food = food;
	}
	
	@Override
	public void setBrandId (long brandId) {
		food.setBrandId(brandId);
	}
	
	public static MealItem of (long brandId, String name) {
		Food food = Food.of(brandId, name);
		return new MealItem(food);
	}
	
	public static MealItem fromBundle (Bundle b) {
		Food food = Food.fromBundle(b);
		MealItem item = new MealItem(food);
		// Missing keys read as 0, giving a fixed constraint with weight 0, which checkStatus
		// reports as unconstrained.
		item.setWeight(b.getFloat("weight"));
		item.setMinWeight(b.getFloat("minWeight"));
		item.setMaxWeight(b.getFloat("maxWeight"));
		item.setPreferredConstraint(b.getInt("preferredConstraint"));
		return item;
	}
	
	/**
	 * Returns the maximum number of grams of this food would could be added to the given
	 * Nutrients such that the total would still be within the bounds of the Goals.
	 * If an energy or macronutrient field in the given Goals object is specified as
	 * negative, there is no constraint on that quantity.
	 * @param goals
	 * @param initialMeal
	 */
	public float maxGramsFor (Goals goals, Nutrients initialMeal) {
		return food.maxGramsFor(goals, initialMeal);
	}
	
	/**
	 * Returns a Bundle describing the food and its weights in this meal.
	 */
	@Override
	public Bundle toBundle () {
		// Food keys and item keys share one Bundle, so item keys must not reuse a Food key.
		Bundle b = food.toBundle();
		b.putFloat("weight", weight);
		b.putFloat("minWeight", minWeight);
		b.putFloat("maxWeight", maxWeight);
		b.putInt("preferredConstraint", preferredConstraint);
		return b;
	}
	
	@Override
	public void setName (String name) {
		food.setName(name);
	}

	@Override
	public void setBookmarked (boolean bookmarked) {
		food.setBookmarked(bookmarked);
	}
	
	public void setMeal (MealPlan meal) {
		// Sets the meal on the shared Food, which replaces the meal of any other item wrapping it.
		food.setMeal(meal);
	}
	
	@Override
	public void setEnergy (float energy) {
		food.setEnergy(energy);
	}
	
	/** Set preferred behavior for this food in the optimizer. */
	public void setPreferredConstraint (int type) {
		this.preferredConstraint = type;
		// Constraint changes notify through the Food, which marks the owning plan as not
		// optimized.
		notifyChanged();
	}
	
	@Override
	public void setId (long id) {
		food.setId(id);
	}
	
	@Override
	public long getId () {
		return food.getId();
	}
	
	@Override
	public void setProteins (float proteins) {
		food.setProteins(proteins);
	}
	
	@Override
	public String getName () {
		return food.getName();
	}
	
	@Override
	public void setCarbohydrates (float carbohydrates) {
		food.setCarbohydrates(carbohydrates);
	}
	
	/** Gets the name of the brand to which this food belongs, if any. */
	@Override
	public String getBrandName () {
		return food.getBrandName();
	}
	
	@Override
	public void setLipids (float lipids) {
		food.setLipids(lipids);
	}

	@Override
	public long getBrandId () {
		return food.getBrandId();
	}

	@Override
	public void setOneWeight (float oneWeight) {
		food.setOneWeight(oneWeight);
	}

	/** Returns this food's density in kcal for 100 grams. */
	@Override
	public float getEnergy () {
		return food.getEnergy();
	}
	
	/**
	 * Sets the weight in grams; negative values are replaced by zero.
	 * @param weight
	 */
	public void setWeight (float weight) {
		// Does not notify, so the solver writing its results leaves the plan marked as optimized.
		this.weight = Math.max(0f, weight);
	}
	
	/**
	 * Computes the energy contained in the given weight of this food.
	 * @param weight Weight in grams.
	 * @return The resulting amount of energy.
	 */
	public float energyFor (float weight) {
		return food.energyFor(weight);
	}

	/**
	 * Returns the protein content of this food in g per 100 g.
	 */
	@Override
	public float getProteins () {
		return food.getProteins();
	}
	
	/**
	 * Computes the amount of proteins in the given weight of this food in grams.
	 * @param weight
	 * @return The amount of proteins in the specified quantity.
	 */
	public float proteinsFor (float weight) {
		return food.proteinsFor(weight);
	}

	/**
	 * Returns the carbohydrate mass fraction in g per 100 g.
	 */
	@Override
	public float getCarbohydrates () {
		return food.getCarbohydrates();
	}
	
	public float carbsFor (float weight) {
		return food.carbsFor(weight);
	}

	/**
	 * Returns the lipid mass fraction in g per 100 g.
	 */
	@Override
	public float getLipids () {
		return food.getLipids();
	}
	
	public float lipidsFor (float weight) {
		return food.lipidsFor(weight);
	}

	@Override
	public float getOneWeight () {
		return food.getOneWeight();
	}
	
	@Override
	public boolean isBookmarked () {
		return food.isBookmarked();
	}

	/**
	 * Sets the minimum weight of this meal item, used if its weight is bounded.
	 * @param minWeight
	 */
	public void setMinWeight (float minWeight) {
		// min is not checked against max here. isConstrained rejects a pair unless 0 < min < max.
		this.minWeight = minWeight;
		notifyChanged();
	}

	/**
	 * Returns the weight of this food for the current meal plan, in grams.
	 */
	public float getWeight () {
		return weight;
	}

	/**
	 * Sets the maximum weight of this meal item, used if its weight is bounded.
	 * @param maxWeight
	 */
	public void setMaxWeight (float maxWeight) {
		this.maxWeight = maxWeight;
		notifyChanged();
	}

	public float energyForWeight () {
		// Example: 80 g of a 250 kcal/100g food gives 80 * 250 * 0.01 = 200 kcal.
		return weight * this.getEnergy() * 0.01f;
	}

	public float proteinsForWeight () {
		return weight * this.getProteins() * 0.01f;
	}

	public float carbsForWeight () {
		return weight * this.getCarbohydrates() * 0.01f;
	}

	public float lipidsForWeight () {
		return weight * this.getLipids() * 0.01f;
	}

	public void notifyChanged () {
		food.notifyChanged();
	}

	/**
	 * Gets the minimum weight for this item, used if its weight is bounded.
	 */
	public float getMinWeight () {
		return minWeight;
	}
	
	/**
	 * Gets the preferred constraint for optimization of this food.
	 */
	public int getPreferredConstraint () {
		return preferredConstraint;
	}

	/**
	 * Gets the maximum weight for this item, used if its weight is bounded.
	 */
	public float getMaxWeight () {
		return maxWeight;
	}
	
}
