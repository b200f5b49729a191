/*
 * Fills the drawer of the menu screens with the four fixed screens in SCHERMATE order, plus a
 * referral entry while the static referralMenu flag is set. Tapping one of the first four opens
 * that screen unless it is the current one. Tapping past them fetches the referral banner URL in
 * the background and opens it in WebSiteActivity. A change to the flag shows only once
 * aggiornaMenu runs again.
 */
package com.selmetec.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selmetec.android.services.SelmetecService;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawer of the menu screens: main, diary, friends, settings, and the referral page once the
 * splash has found a banner.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Static, so it can be set before any drawer exists and is read by every drawer built later.
     */
    private static boolean referralMenu = false;

    /**
     * The order must match the entries added in aggiornaMenu, because one position indexes both.
     */
    private static final Class<?>[] SCHERMATE = {MainActivity.class, DiarioActivity.class, AmiciActivity.class, SettingsActivity.class};

    private ListView lista;
    private SelmetecService selmetecService;

    public static void showReferralMenu(boolean show) {
        referralMenu = show;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        selmetecService = SelmetecService.getInstance(getActivity());
        lista = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selezionaVoce(position);
            }
        });
        aggiornaMenu();
        return lista;
    }

    void aggiornaMenu() {
        // Before onCreateView has run there is no list to fill.
        if (lista == null) {
            return;
        }
        List<String> voci = new ArrayList<String>();
        voci.add(getString(R.string.menu_main));
        voci.add(getString(R.string.menu_diary));
        voci.add(getString(R.string.menu_friends));
        voci.add(getString(R.string.menu_settings));
        if (referralMenu) {
            voci.add(getString(R.string.menu_referral));
        }
        // A new adapter each time, so the entry count follows the flag.
        lista.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, voci));
    }

    private void selezionaVoce(int position) {
        ((DrawerLayout) getActivity().findViewById(R.id.drawer_layout)).closeDrawers();
        // The referral entry is the only one at index SCHERMATE.length (4).
        if (position >= SCHERMATE.length) {
            new ReferralAsyncTask().execute();
        } else if (!SCHERMATE[position].isInstance(getActivity())) {
            Intent intent = new Intent(getActivity(), SCHERMATE[position]);
            // If the target is already in the task, the activities above it close and it is reused
            // rather than created again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // The main screen stays below; the other menu screens replace each other.
            if (!(getActivity() instanceof MainActivity)) {
                getActivity().finish();
            }
        }
    }

    private class ReferralAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return selmetecService.getReferralBannerUrl();
        }

        @Override
        protected void onPostExecute(String url) {
            // A null URL does nothing, and so does a fragment that was detached during the call.
            if (url != null && getActivity() != null) {
                Intent intent = new Intent(getActivity(), WebSiteActivity.class);
                intent.putExtra(WebSiteActivity.WEB_SITE_URL, url);
                startActivity(intent);
            }
        }
    }
}
