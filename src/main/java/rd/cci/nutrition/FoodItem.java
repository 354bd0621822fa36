package rd.cci.nutrition;

import android.os.Bundle;

/**
 * Common interface of foods and meal items.
 */
public interface FoodItem {
	/** Returns the food's identifier. */
	long getId ();
	
	/** Returns the food's name without specifying the brand. */
	String getName ();
	
	/** Returns the name of the brand to which this food belongs, or an empty string if none. */
	String getBrandName ();
	
	/** Returns the food's energy density in kcal/100g. */
	float getEnergy ();
	
	/** Returns the food's protein mass fraction, in grams of proteins per 100 grams of food. */
	float getProteins ();
	
	/** Returns the food's carbohydrate mass fraction, in grams of carbohydrates per 100 grams of food. */
	float getCarbohydrates ();
	
	/** Returns the food's lipid mass fraction, in grams of lipids per 100 grams of food. */
	float getLipids ();
	
	/** Returns the food's mass in grams when served as one unit. */
	float getOneWeight ();
	
	/** Indicates if this food is bookmarked by the user. */
	boolean isBookmarked ();
	
	/** Returns the identifier of the brand to which this food belongs, or -1 for generic. */
	long getBrandId ();
	
	/** Converts this item into a Bundle. */
	Bundle toBundle ();
	
	/** Sets the food id. */
	void setId (long id);

	/** Sets the food's name. */
	void setName (String name);

	/** Changes the energy density of this food, given in kcal/100g. */
	void setEnergy (float energy);

	/** Associates this food with a different brand ID. Specify -1 for generic. */
	void setBrandId (long brandId);

	/** Changes the protein mass fraction, given in grams per 100g of food. */
	void setProteins (float proteins);

	/** Changes the carbohydrate mass fraction, given in grams per 100g of food. */
	void setCarbohydrates (float carbohydrates);

	/** Changes the lipid mass fraction, given in grams per 100g of food. */
	void setLipids (float lipids);

	/** Changes the food's average weight of one unit, given in grams. */
	void setOneWeight (float oneWeight);

	/** Bookmarks or unbookmarks this food. */
	void setBookmarked (boolean bookmarked);
}
