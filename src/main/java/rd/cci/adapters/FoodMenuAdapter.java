/*
 * Lists a MealPlan's items, one row per item, showing the name, an optional brand, the weight and
 * the four nutrient amounts for that weight. The plan is handed to the superclass as the adapter's
 * item list and is also kept so the optimized state can color the weights. selectPosition marks
 * one item as selected and redraws the list, so getView can highlight that row.
 */
package rd.cci.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Locale;

import rd.cci.db.AppRegistry;
import rd.cci.lite.R;
import rd.cci.nutrition.MealItem;
import rd.cci.nutrition.MealPlan;

/**
 * {@link android.widget.ArrayAdapter} for showing {@link rd.cci.nutrition.MealPlan} contents
 *
 */
public class FoodMenuAdapter extends ArrayAdapter<MealItem> {
    // ============================================================================================
    // Internals
    // ============================================================================================

    private LayoutInflater inflater;
    private MealPlan menu;

    /**
     * Compared by reference in getView, so only this exact instance is highlighted.
     */
    private MealItem selectedFood = null;

    public FoodMenuAdapter(Context context, MealPlan menu) {
        super(context, R.layout.foodmenu_item, menu);

        this.menu = menu;

        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final MealItem getSelectedFood() {
        return selectedFood;
    }

    /**
     * Positions at or past the end are ignored and keep the current selection, and any negative
     * position clears it. For example, with 3 items, 3 does nothing, -1 clears the selection and 2
     * selects the last item.
     */
    public final synchronized void selectPosition(int position) {
        if (position >= getCount())
            return;

        if (position < 0)
            selectedFood = null;
        else
            selectedFood = getItem(position);

        notifyDataSetChanged();
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        MealItem food = getItem(position);

        View mainView       = convertView;

        // Reuses a recycled row when one is given; each view in it is set again below, so nothing
        // from a previous item remains.
        if (mainView == null)
            mainView = inflater.inflate(R.layout.foodmenu_item, parent, false);

        TextView nameTV     = (TextView) mainView.findViewById(R.id.menu_item_name);
        TextView brandTV    = (TextView) mainView.findViewById(R.id.brand);
        TextView weightTV   = (TextView) mainView.findViewById(R.id.menu_item_weight);

        TextView energyTV   = (TextView) mainView.findViewById(R.id.menu_item_energy);
        TextView protTV     = (TextView) mainView.findViewById(R.id.menu_item_prot);
        TextView carbTV     = (TextView) mainView.findViewById(R.id.menu_item_carb);
        TextView lipTV      = (TextView) mainView.findViewById(R.id.menu_item_lip);

        // show name
        nameTV.setText(food.getName());

        // show brand
        if ((food.getBrandId() >= 0) && (food.getBrandName() != null)) {
            // The brand shows only when its id is 0 or more and its name is non-null, uppercased
            // in the default locale.
            brandTV.setText(food.getBrandName().toUpperCase(Locale.getDefault()));
            brandTV.setVisibility(View.VISIBLE);
        } else
            brandTV.setVisibility(View.GONE);

        // show weight
        int weightVal = (int) Math.floor(food.getWeight());
        // The weight is rounded down, so 149.8 shows as "149".
        weightTV.setText(String.valueOf(weightVal));

        // show other props
        energyTV.setText(AppRegistry.numberFormat.format(food.energyForWeight()));
        protTV.setText(AppRegistry.numberFormat.format(food.proteinsForWeight()));
        carbTV.setText(AppRegistry.numberFormat.format(food.carbsForWeight()));
        lipTV.setText(AppRegistry.numberFormat.format(food.lipidsForWeight()));

        // set weight color (optimized/not optimized color for constraint 1, special color otherwise)
        int colorId;
        // Only items whose preferred constraint is 1 reflect the plan's optimized state; any other
        // value uses overBG.
        if (food.getPreferredConstraint() != 1)
            colorId = R.color.overBG;
        else
            colorId = menu.isOptimized() ? R.color.foodOptimized : R.color.foodNotOptimized;
        weightTV.setTextColor(getContext().getResources().getColor(colorId));

        // The selected row gets a highlight color; 0 clears the background a recycled row may
        // still carry.
        int colorBG = (food == selectedFood) ? 0xFFFFAAAA : 0;
        mainView.setBackgroundColor(colorBG);

        return mainView;
    }

}
