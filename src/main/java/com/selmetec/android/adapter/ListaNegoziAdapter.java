/*
 * Lists places from a JSONArray whose entries carry name, vicinity, geometry.location with lat and
 * lng, and place_id. Each row shows the name and, when present, the address. The behaviour of the
 * row's ic_btn_telefono depends on tipoAttivita. For "taxi" it asks MappaCosaFareActivity to call
 * the place by place_id. For any other type it shows a person icon and opens a maps directions
 * intent to the place's coordinates. setTipoAttivita must be called before rows are built.
 */
package com.selmetec.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selmetec.android.MappaCosaFareActivity;
import com.selmetec.android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaNegoziAdapter extends BaseAdapter {
    Context mContext;
    JSONArray negozi;

    private String tipoAttivita;

    public ListaNegoziAdapter(Context c) {
        mContext = c;
    }
    @Override
    public int getCount() {

        int number = 0;
        // A null array yields zero rows.
        if (getNegozi() != null)
            number = getNegozi().length();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = View.inflate(mContext, R.layout.negozio_row_adapter, null);
        try {
            final JSONObject negozio = getNegozi().getJSONObject(position);
            TextView nNegozio = (TextView) row.findViewById(R.id.negozio);
            nNegozio.setText(negozio.getString("name"));

            // The address view is made visible only for a present, non-null "vicinity". Otherwise
            // it keeps its layout visibility.
            if (negozio.has("vicinity") && !negozio.isNull("vicinity")) {
                row.findViewById(R.id.indirizzo).setVisibility(View.VISIBLE);
                TextView tIndirizzo = (TextView) row.findViewById(R.id.indirizzo);
                tIndirizzo.setText(negozio.getString("vicinity"));
            }

            // getView calls equals on tipoAttivita, so a null type fails here.
            if (!getTipoAttivita().equals("taxi")) {
                TextView tTelefono = (TextView) row.findViewById(R.id.ic_btn_telefono);
                tTelefono.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_circle_man, 0, 0, 0);



                row.findViewById(R.id.ic_btn_telefono).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent aIntent = new Intent(Intent.ACTION_VIEW);
                        try {
                            // The coordinates are read again at tap time from the captured JSON.
                            // For example, lat 45.46 and lng 9.19 give daddr=45.46,9.19.
                            double lat = negozio.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                            double lon = negozio.getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                            String url = "http://maps.google.com/maps?daddr=" + lat + "," + lon;

                            aIntent.setData(Uri.parse(url));
                            mContext.startActivity(aIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // Taxi rows force the button visible whatever the layout sets.
                row.findViewById(R.id.ic_btn_telefono).setVisibility(View.VISIBLE);

                row.findViewById(R.id.ic_btn_telefono).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast to MappaCosaFareActivity is inside the try. If the context is
                        // not that activity, the exception is printed and nothing else happens.
                        try {
                            ((MappaCosaFareActivity) mContext).chiama(negozio.getString("place_id"));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }

        } catch (JSONException e) {
        }
        // A JSON error part way through returns the row with only the fields filled so far.
        return row;
    }


    public JSONArray getNegozi() {
        return this.negozi;
    }

    public void setNegozi(JSONArray negozi) {
        this.negozi = negozi;
    }

    public void setTipoAttivita(String tipoAttivita) {
        this.tipoAttivita = tipoAttivita;
    }

    public String getTipoAttivita(){
        return this.tipoAttivita;
    }

}
