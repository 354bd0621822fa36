package rd.cci.nutrition;

import app.cache.Preferences;
import rd.cci.db.AppRegistry;

/**
 * Energy and macronutrient goals. Macronutrients are expressed as mass in grams (not percents).
 * A negative number means that no value was specified.
 */
public class Goals {
	/**
	 * Read once when the class loads and shared by all instances.
	 */
	private static final Preferences preferences = AppRegistry.getSettings();
	
	/**
	 * -1 means unset. setValues folds any negative value to -1.
	 */
	private float energy = -1;
	private float proteins = -1;
	private float carbs = -1;
	private float lipids = -1;
	
	public float getEnergy () {
		return energy;
	}

	/**
	 * Transforms (energy, percentProt, percentCarb, percentLip) to grams for each
	 * macro-nutrient. The proportions are fractions of the energy.
	 * @param energy
	 * @param percentProt
	 * @param percentCarb
	 * @param percentLip
	 */
	public void setFromEnergy (float energy, float percentProt, float percentCarb, float percentLip) {
		this.energy = energy;
		// A non-positive energy clears all macro goals, while the energy itself is stored as
		// given.
		if (energy <= 0) {
			proteins = carbs = lipids = -1;
		}
		else {
			proteins = proteinGrams(energy, percentProt);
			carbs = carbGrams(energy, percentCarb);
			lipids = lipidGrams(energy, percentLip);
		}
		persist();
	}
	
	public static float proteinGrams (float energy, float percent) {
		return gramsFromEnergy(energy, percent, 4);
	}
	
	private static float gramsFromEnergy (float energy, float percent, float caloriesPerGram) {
		if (energy < 0 || percent < 0)
			return -1;
		// percent is a fraction of the energy. Example: 2000 kcal with 0.3 for proteins gives 2000
		// / 4 * 0.3 = 150 g. For lipids it gives 2000 / 9 * 0.3 ≈ 66.7 g.
		return (energy / caloriesPerGram) * percent;
	}
	
	public static float carbGrams (float energy, float percent) {
		return gramsFromEnergy(energy, percent, 4);
	}
	
	public static float lipidGrams (float energy, float percent) {
		return gramsFromEnergy(energy, percent, 9);
	}
	
	/**
	 * Reads the saved goals from the preferences.
	 */
	public Goals () {
		// A missing setting reads as -1, meaning the goal is unset.
		energy = (float)preferences.putKey("objEnergy", -1L).getDouble();
		proteins = (float)preferences.putKey("objProt", -1L).getDouble();
		carbs = (float)preferences.putKey("objCarb", -1L).getDouble();
		lipids = (float)preferences.putKey("objLip", -1L).getDouble();
	}
	
	private void persist () {
		preferences.getKey("objEnergy").setValue(energy);
		preferences.getKey("objProt").setValue(proteins);
		preferences.getKey("objCarb").setValue(carbs);
		preferences.getKey("objLip").setValue(lipids);
	}

	/**
	 * Sets all values at once and saves them to the preferences.
	 */
	public void setValues (float energy, float proteins, float carbs, float lipids) {
		this.energy = energy < 0 ? -1 : energy;
		this.proteins = proteins < 0 ? -1 : proteins;
		this.carbs = carbs < 0 ? -1 : carbs;
		this.lipids = lipids < 0 ? -1 : lipids;
		persist();
	}

	/**
	 * Computes the fraction of total calories which stem from proteins, or -1 if undefined.
	 */
	public float getProteinPercent () {
		return percentOfEnergy(energy, proteins, 4);
	}

	private static float percentOfEnergy (float energy, float grams, float caloriesPerGram) {
		if (energy <= 0 || grams < 0)
			return -1;
		// The inverse of gramsFromEnergy: 150 g * 4 / 2000 = 0.3.
		return grams * caloriesPerGram / energy;
	}

	/**
	 * Computes the fraction of total calories which stem from the consumption
	 * of carbohydrates, or -1 if undefined.
	 */
	public float getCarbPercent () {
		return percentOfEnergy(energy, carbs, 4);
	}

	/**
	 * Computes the fraction of total calories which stem from the consumption
	 * of lipids, or -1 if undefined.
	 */
	public float getLipidPercent () {
		return percentOfEnergy(energy, lipids, 9);
	}

	public float getProteins () { return proteins; }
	public float getCarbs () { return carbs; }
	public float getLipids () { return lipids; }
	
	/**
	 * Indicate whether this Goals instance contains
	 * energy or macronutrient goals.
	 */
	public boolean hasGoals () {
		return energy >= 0 || proteins >= 0 || carbs >= 0 || lipids >= 0;
	}
}
