/*
 * Shows the friend list held by selmetecService in a ListView through ListaAmiciAdapter, and adds,
 * deletes or selects friends. After every change it re-reads getAmici, hands the list to the
 * adapter and notifies it, so the rows follow the service's order. The adapter also keeps a
 * current item, with -1 meaning none. Row clicks set it, and the edit menu item and the back
 * button clear it. A contact chosen in the picker comes back through onActivityResult and is
 * stored as a JSON friend with a name, a photo and one number.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.selmetec.android.adapter.ListaAmiciAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AmiciActivity extends SelmetecBaseActivityMenu implements View.OnClickListener {

    /**
     * onActivityResult compares the request code with this value and ignores results carrying any
     * other code.
     */
    public static final int PICK_CONTACT = 1001;

    /**
     * Created in startMyActivity; the menu, back-button and click handlers below all dereference
     * it.
     */
    ListaAmiciAdapter listaAmiciAdapter;

    @Override
    public int getMenu() {
        return R.menu.menu_utente;
    }

    @Override
    protected void startMyActivity() {
        // The activity is passed twice, once as context and once as the listener whose onClick
        // below handles R.id.content and R.id.buttons.
        listaAmiciAdapter = new ListaAmiciAdapter(this, this);
        ListView lista = (ListView) findViewById(R.id.lista_amici);
        listaAmiciAdapter.setAmici(selmetecService.getAmici());
        lista.setAdapter(listaAmiciAdapter);
    }

    /**
     * Removes the friend at this list position in the service and then reloads the whole list, so
     * adapter positions keep matching the service's order.
     */
    public void deleteAmico(int position) {
        selmetecService.deleteAmico(position);
        listaAmiciAdapter.setAmici(selmetecService.getAmici());
        listaAmiciAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done;
        switch (item.getItemId()) {
            // Switching edit mode also resets the selection to -1, so no row stays selected across
            // the switch.
            case R.id.menu_action_modifica:
                listaAmiciAdapter.toggleModifica();
                listaAmiciAdapter.setCurrentItem(-1);
                listaAmiciAdapter.notifyDataSetChanged();
                done = true;
                break;
            // Any other item goes to the base class, and its result is returned unchanged.
            default:
                done = super.onOptionsItemSelected(item);
        }
        return done;
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_amici;
    }


    // Adds the picked contact as a friend, asking which number to use when it has more than one
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (reqCode == PICK_CONTACT) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The first row of this cursor gives the contact id, name, photo URI and has-phone
                // flag used below.
                Cursor c = getContentResolver().query(contactData, null, null, null, null);

                if (c.moveToFirst()) {
                    String id = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID));
                    final String nome = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                    final String foto = c.getString(c.getColumnIndex("photo_uri"));
                    String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                    // Keys are the strings shown in the chooser and values are the bare numbers;
                    // it is a HashMap, so the chooser order is not fixed.
                    final Map<String, String> numbers = new HashMap<>();

                    // Numbers are looked up only when the contact reports it has one; otherwise
                    // the map stays empty and the toast below is shown.
                    if (hasPhone.equalsIgnoreCase("1")) {
                        // Reads every phone row whose CONTACT_ID equals the id taken from the
                        // picked contact.
                        Cursor cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                        " = ?", new String[]{id}, null);
                        String tipo;
                        while (cur.moveToNext()) {
                            // Reset on each row so a label cannot carry over from the previous
                            // number.
                            tipo = null;
                            if (cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL) >= 0) {
                                tipo = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                            }

                            if (cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) >= 0) {
                                // The chooser shows the label, when present, prefixed in
                                // parentheses, for example "(work) 555 1234", and the bare number
                                // is kept. Exact duplicates are dropped, but the same number with
                                // two labels counts twice.
                                String numero = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                numbers.put((tipo != null ? "(" + tipo + ") " : "") + numero, numero);
                            }
                        }
                        cur.close();
                    }




                    // No number shows a toast, exactly one is added at once, and two or more open
                    // a chooser.
                    if (numbers.isEmpty()) {
                        Toast.makeText(this, R.string.friend_empty_number, Toast.LENGTH_SHORT).show();
                    } else if (numbers.size() == 1) {
                        addFriend(nome, foto, numbers.values().iterator().next());
                    } else {
                        // Items come from the key set, so the clicked index maps back to a number
                        // through numbers.get; the captured values are final because the listener
                        // reads them later.
                        final String[] items = numbers.keySet().toArray(new String[numbers.size()]);
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.friend_select_phone_number)
                                .setCancelable(true)
                                .setItems(items, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addFriend(nome, foto, numbers.get(items[which]));
                                    }
                                }).show();
                    }


                }
                // Closed whether or not the cursor had a first row.
                c.close();
            }
        }

    }

    /**
     * Builds the friend as JSON with keys foto, nome and numero; with org.json a null value such
     * as a missing photo removes that key. On JSONException the friend is not added and the list
     * is not refreshed.
     */
    private void addFriend(String nome, String foto, String numero) {
        JSONObject amico = new JSONObject();
        try {
            amico.put("foto", foto);
            amico.put("nome", nome);
            amico.put("numero", numero);

            selmetecService.addAmico(amico);
            listaAmiciAdapter.setAmici(selmetecService.getAmici());
            listaAmiciAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.content:
                // The view's tag is cast to int and used as the row position to select.
                int pos = (int) v.getTag();
                listaAmiciAdapter.setCurrentItem(pos);
                break;
            case R.id.buttons:
                // A click on the buttons area clears the selection.
                listaAmiciAdapter.setCurrentItem(-1);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back first clears a selection; the activity closes only when nothing is selected.
        if(listaAmiciAdapter.getCurrentItem()>=0)
            listaAmiciAdapter.setCurrentItem(-1);
        else
            super.onBackPressed();

    }
}
