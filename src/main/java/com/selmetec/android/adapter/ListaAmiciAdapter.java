/*
 * Backs a list of friends held as a JSONArray, followed by one extra last row that opens the
 * contacts picker for a result tagged AmiciActivity.PICK_CONTACT. Each friend row shows a photo
 * and a name. The row at currentItem swaps its content for action buttons: dialing the friend, and
 * sending an SMS with a maps link to the last location known to SelmetecService. Taps on a row's
 * content and buttons go to the caller's listener, which finds the position in the content's tag.
 * toggleModifica switches an edit mode in which every friend row shows a delete layer. The context
 * must be an Activity, and it must be an AmiciActivity for deletion.
 */
package com.selmetec.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmetec.android.AmiciActivity;
import com.selmetec.android.R;
import com.selmetec.android.RoundedTransformation;
import com.selmetec.android.services.SelmetecService;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListaAmiciAdapter extends BaseAdapter {
    Context mContext;
    JSONArray amici;


    /**
     * A value of -1 means no row currently shows its buttons.
     */
    int currentItem = -1;
    final View.OnClickListener mClickListener;
    /**
     * When this is true, every friend row shows its delete layer, and the normal content/buttons
     * swap is overridden.
     */
    Boolean inmodifica = false;
    public ListaAmiciAdapter(Context c, View.OnClickListener clickListener) {
        mContext = c;
        mClickListener = clickListener;
    }
    @Override
    public int getCount() {
        // With no array there are zero rows, so the add row also appears only after setAmici.
        // Otherwise the count is one more than the number of friends.
        if (getAmici() == null)
            return 0;
        //aggiungo il pulsante per il contatto
        return getAmici().length() + 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setCurrentItem(int position) {
        currentItem = position;
        // The list is rebuilt so that the old and the new expanded rows both redraw.
        notifyDataSetChanged();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row;
        // The position one past the last friend is the add row. With 3 friends, positions 0–2 are
        // friends and position 3 is the add row.
        if (position == getAmici().length()) {
            // A fresh row is inflated on every call, and convertView is not reused.
            row = View.inflate(mContext, R.layout.amico_add_row_adapter, null);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Touched. Open contacts list.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    ((Activity) mContext).startActivityForResult(intent, AmiciActivity.PICK_CONTACT);
                }
            });
        } else {

            row = View.inflate(mContext, R.layout.amico_row_adapter, null);
            // INVISIBLE rather than GONE keeps both layers in place, so swapping them does not
            // change the row's height.
            row.findViewById(R.id.content).setVisibility(position == currentItem ? View.INVISIBLE : View.VISIBLE);
            row.findViewById(R.id.buttons).setVisibility(position == currentItem ? View.VISIBLE : View.INVISIBLE);
            // The boxed position is how mClickListener tells which row's content was tapped.
            row.findViewById(R.id.content).setTag(Integer.valueOf(position));
            row.findViewById(R.id.buttons).setOnClickListener(mClickListener);
            row.findViewById(R.id.content).setOnClickListener(mClickListener);
            try {
                final JSONObject amico = getAmici().getJSONObject(position);
                ImageView fotoUtente = (ImageView) row.findViewById(R.id.foto_utente);
                // A photo is loaded only for a present, non-null, non-empty "foto" value.
                // Otherwise the image view keeps whatever the layout gives it.
                if (amico.has("foto") && !amico.isNull("foto") && !amico.getString("foto").isEmpty())
                    Picasso.with(mContext).load(amico.getString("foto"))
                            .transform(new RoundedTransformation(360, 0))
                            .into(fotoUtente);
                TextView nomeUtente = (TextView) row.findViewById(R.id.nome_utente);
                nomeUtente.setText(amico.getString("nome"));

                row.findViewById(R.id.ic_btn_telefono).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row collapses before the dialer opens.
                        setCurrentItem(-1);
                        Intent aIntent = new Intent(Intent.ACTION_DIAL);
                        try {
                            // If "numero" is missing, the dial intent is started with no data.
                            aIntent.setData(Uri.parse("tel:" + amico.getString("numero")));
                        } catch (JSONException e) {
                        }
                        mContext.startActivity(aIntent);
                    }
                });

                // The SMS button depends on SelmetecService holding a last latitude. Without one,
                // the button is removed from the layout.
                if (SelmetecService.getInstance(mContext).getLastLat() != null)  {
                    row.findViewById(R.id.ic_btn_sms).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            setCurrentItem(-1);
                            try {
                                // The link embeds the last coordinates. For example, lat 45.1 and
                                // lon 9.2 end the link with daddr=45.1,9.2.
                                String myLocation = "http://maps.google.com/maps?daddr=" + SelmetecService.getInstance(mContext).getLastLat() + "," + SelmetecService.getInstance(mContext).getLastLon();
                                // The link is inserted into the sms_text string resource as its
                                // format argument.
                                String smsText = mContext.getString(R.string.sms_text, myLocation);

                                // find sms app
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    // On KitKat and later, the intent is aimed at the default SMS
                                    // app when one is reported, and the number is URI-encoded.
                                    String myPackage = Telephony.Sms.getDefaultSmsPackage(mContext);
                                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(amico.getString("numero"))));
                                    sendIntent.putExtra("sms_body", smsText);
                                    if (myPackage != null) {  // it can be null
                                        sendIntent.setPackage(myPackage);
                                    }
                                    mContext.startActivity(sendIntent);
                                } else {

                                    // On older releases, the number goes into the URI unencoded
                                    // and any SMS app may handle the intent.
                                    Uri uri = Uri.parse("smsto:" + amico.getString("numero"));
                                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                    it.putExtra("sms_body", smsText);
                                    mContext.startActivity(it);
                                }
                            } catch (JSONException e) {
                            }
                        }
                    });
                }
                else
                {
                    row.findViewById(R.id.ic_btn_sms).setVisibility(View.GONE);
                }

            } catch (JSONException e) {
            }
            
            // This runs after the expanded-state setup, so in edit mode the content stays visible
            // and the buttons stay hidden even for currentItem.
            if (inmodifica) {
                row.findViewById(R.id.content).setVisibility(View.VISIBLE);
                row.findViewById(R.id.buttons).setVisibility(View.INVISIBLE);
                row.findViewById(R.id.layer_delete).setVisibility(View.VISIBLE);
                // The delete call passes the position captured when this row was built.
                row.findViewById(R.id.layer_delete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((AmiciActivity) mContext).deleteAmico(position);
                    }
                });
            }
        }
        return row;
    }

    public void setAmici(JSONArray amici) {
        this.amici = amici;
        // Old positions may point to different friends in the new array, so the selection is
        // cleared. This method does not notify the list, so the caller has to.
        currentItem = -1;
    }
    public JSONArray getAmici() {
        return this.amici;
    }

    public void toggleModifica(){
        // Only the flag flips here, so rows change only after the caller refreshes the list.
        inmodifica=!inmodifica;
    }
}
