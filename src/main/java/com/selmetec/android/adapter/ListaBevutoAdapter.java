/*
 * Shows a list of drinks held as a List of JSONObject, one freshly inflated row per entry. Each
 * row picks an icon from id_drink, shows the localized name returned by
 * SelmetecService.localizeDrink, and shows the time with the volume.
 */
package com.selmetec.android.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.android.R;
import com.selmetec.android.services.SelmetecService;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ListaBevutoAdapter extends BaseAdapter {
    Context mContext;
    List<JSONObject> drink;
    /**
     * The array is indexed by id_drink minus 1, so ids 1–4 map to beer, cocktail, wine and glass.
     * For example, id 3 gives index 2, which is the wine icon. id_drink must lie in 1–4.
     */
    int[] arrayIcons = new int[]{R.drawable.ic_blu_beer,R.drawable.ic_blu_cocktail,R.drawable.ic_blu_wine,R.drawable.ic_blu_glass};

    public ListaBevutoAdapter(Context c) {
        mContext = c;
    }
    @Override
    public int getCount() {
        int number = 0;
        // A null list yields zero rows.
        if (getDrink() != null)
            number = getDrink().size();
        return number;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = View.inflate(mContext, R.layout.bevuto_row_adapter, null);
        JSONObject bevuto = getDrink().get(position);
        try {
            final int icon = arrayIcons[(bevuto.getInt("id_drink") - 1)];
            ImageView imageDrink = (ImageView) row.findViewById(R.id.ic_drink);
            imageDrink.setImageResource(icon);

            TextView tDrink = (TextView) row.findViewById(R.id.drink);
            tDrink.setText(SelmetecService.localizeDrink(mContext, bevuto.getInt("id_drink")));

            TextView oDrink = (TextView) row.findViewById(R.id.ora);
            // For example, ora "21:30" with volume_ml 330 displays as "21:30 / 330ml".
            oDrink.setText(bevuto.getString("ora")+ " / "+bevuto.getString("volume_ml")+"ml");
        } catch (JSONException e) {
            // A missing key stops filling at that point, and the row is returned partly filled.
            e.printStackTrace();
        }


        return row;
    }
    public List<JSONObject> getDrink() {
        return this.drink;
    }

    public void setDrink(List<JSONObject> drinks) {
        this.drink = drinks;
    }

}
