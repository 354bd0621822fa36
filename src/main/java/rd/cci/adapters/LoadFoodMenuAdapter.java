/*
 * Shows a list of Brand objects, one row per brand holding only its name, built from the
 * loadfoodmenu_item layout.
 */
package rd.cci.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import rd.cci.lite.R;
import rd.cci.nutrition.Brand;

/**
 * {@link android.widget.ArrayAdapter} for the load food menu list
 *
 */
public class LoadFoodMenuAdapter extends ArrayAdapter<Brand> {
    // ============================================================================================
    // Internals
    // ============================================================================================

    private LayoutInflater inflater;

    public LoadFoodMenuAdapter(Context context, List<Brand> menus) {
        super(context, R.layout.loadfoodmenu_item, menus);
        inflater  = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Brand item = getItem(position);

        View mainView       = convertView;

        // Inflates a row only when no recycled one is given; the name is written every time, so a
        // reused row shows the right brand.
        if (mainView == null)
            mainView = inflater.inflate(R.layout.loadfoodmenu_item, parent, false);

        TextView nameTV = (TextView) mainView.findViewById(R.id.loadMenuItemName);

        // show name
        nameTV.setText(item.getName());

        return mainView;
    }
}
