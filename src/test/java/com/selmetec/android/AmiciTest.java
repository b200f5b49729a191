/*
 * Registers a fake contacts provider and drives the friends screen: picking contacts through
 * ACTION_PICK results, choosing among several numbers in a dialog, then calling, texting and
 * deleting friends. Each pick clicks the list's last row, takes the started ACTION_PICK intent and
 * feeds back a contact URI as its result. The screen then asks the provider for the contact row
 * and its phone numbers. The checks read rows built from the list's adapter, the intents the row
 * buttons start, and the friend count the service keeps.
 */
package com.selmetec.android;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AmiciTest extends AppTestBase {

    /** The phone's contacts: 1 Marco (one number), 2 Giulia (two numbers, one labelled). */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // A path starting with "contacts" is a lookup of one contact by the id at the end of
            // the URI; every other query is taken as a phone-number query.
            if (uri.getPathSegments().get(0).equals("contacts")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "photo_uri", "has_phone_number"});
                String id = uri.getLastPathSegment();
                // Id "1" is Marco and any other id is Giulia; has_phone_number is always "1" so
                // the app goes on to ask for numbers.
                c.addRow(new Object[]{id, id.equals("1") ? "Marco" : "Giulia", null, "1"});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.LABEL});
            // The contact id comes as the first selection argument: id "1" gets one number,
            // anything else gets two.
            if (args[0].equals("1")) c.addRow(new Object[]{"+39 333 111", null});
            else {
                c.addRow(new Object[]{"+39 333 222", null});
                c.addRow(new Object[]{"+39 02 444", "Office"});
            }
            return c;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private View row(AmiciActivity a, int pos) {
        ListView list = (ListView) a.findViewById(R.id.lista_amici);
        // A fresh row view is built from the adapter with no convertView, so it reflects the
        // adapter's current data and listeners.
        return list.getAdapter().getView(pos, null, list);
    }

    private void pickContact(AmiciActivity a, int id) {
        // The last row of the list is the one that adds a friend.
        int add = ((ListView) a.findViewById(R.id.lista_amici)).getAdapter().getCount() - 1;
        row(a, add).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // The picked contact's URI goes back to the screen as an OK result, the way the contacts
        // app would return it.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "" + id)));
    }

    @Test
    public void addCallSmsAndDeleteFriends() throws Exception {
        // Registering under ContactsContract.AUTHORITY makes the app's contacts and phone queries
        // reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        signUp("anna@example.com", true);
        AmiciActivity a = Robolectric.buildActivity(AmiciActivity.class).setup().get();

        pickContact(a, 1);
        // Right after the first pick, Marco's SMS button is GONE; the test texts only after
        // refreshLegalLimits has given the service a position.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.ic_btn_sms).getVisibility());
        // These coordinates are expected later in the SMS body as daddr=45.5,9.2.
        service().refreshLegalLimits(45.5, 9.2);
        pickContact(a, 2);
        // Giulia has two numbers, so picking her opens a chooser dialog instead of adding her at
        // once.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(choice.isShowing());
        ListView numbers = choice.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
        // the chooser shows the label, the friend keeps the bare number
        int office = numbers.getAdapter().getItem(0).toString().equals("(Office) +39 02 444") ? 0 : 1;
        assertEquals("(Office) +39 02 444", numbers.getAdapter().getItem(office).toString());
        numbers.performItemClick(null, office, office);

        // Three rows: the two friends plus the add row.
        assertEquals(3, ((ListView) a.findViewById(R.id.lista_amici)).getAdapter().getCount());
        assertEquals("Giulia", ((TextView) row(a, 1).findViewById(R.id.nome_utente)).getText().toString());

        row(a, 0).findViewById(R.id.ic_btn_telefono).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 333 111", dial.getData().toString());

        row(a, 1).findViewById(R.id.ic_btn_sms).performClick();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // Uri.encode escapes the spaces and the '+' of the number in the smsto: URI.
        assertEquals("smsto:" + Uri.encode("+39 02 444"), sms.getData().toString());
        assertTrue(sms.getStringExtra("sms_body").contains("daddr=45.5,9.2"));

        // Edit mode shows each row's delete layer; deleting row 0 removes Marco and leaves Giulia
        // first.
        shadowOf(a).clickMenuItem(R.id.menu_action_modifica);
        row(a, 0).findViewById(R.id.layer_delete).performClick();
        assertEquals(2, ((ListView) a.findViewById(R.id.lista_amici)).getAdapter().getCount());
        assertEquals("Giulia", ((TextView) row(a, 0).findViewById(R.id.nome_utente)).getText().toString());
        // The service's stored friend list shrinks along with the screen.
        assertEquals(1, service().getAmici().length());
    }
}
