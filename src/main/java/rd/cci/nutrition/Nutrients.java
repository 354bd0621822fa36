/*
 * Holds energy in kcal and macronutrient masses in grams, which the meal plan sums as totals and
 * the food's gram limit subtracts from goals; it round-trips through a Bundle under four keys.
 */
package rd.cci.nutrition;

import android.os.Bundle;

public class Nutrients {
	public float energy = 0f;
	public float proteins = 0f;
	public float carbohydrates = 0f;
	public float lipids = 0f;
	
	public Nutrients () { }
	
	public Nutrients (Bundle b) {
		// A missing key leaves that field at zero, so a partial Bundle still yields usable totals.
		if (b.containsKey("energy")) energy = b.getFloat("energy");
		if (b.containsKey("proteins")) proteins = b.getFloat("proteins");
		if (b.containsKey("carbohydrates")) carbohydrates = b.getFloat("carbohydrates");
		if (b.containsKey("lipids")) lipids = b.getFloat("lipids");
	}
	
	public Bundle toBundle () {
		Bundle b = new Bundle();
		b.putFloat("energy", energy);
		b.putFloat("proteins", proteins);
		b.putFloat("carbohydrates", carbohydrates);
		b.putFloat("lipids", lipids);
		return b;
	}
}
