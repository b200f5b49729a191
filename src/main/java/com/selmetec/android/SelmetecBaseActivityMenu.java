package com.selmetec.android;

import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.selmetec.android.services.SelmetecService;

/**
 * Base of the screens with the navigation drawer (main, diary, friends, settings). Their layouts
 * have the DrawerLayout R.id.drawer_layout as root and the NavigationDrawerFragment inside it.
 */
public abstract class SelmetecBaseActivityMenu extends SelmetecBaseActivity {

    /**
     * The service seen by the last menu screen, so the static connection check can reach it.
     */
    private static SelmetecService service;

    /**
     * Purchase check: only MainActivity turns it on, for a device that is not white.
     */
    private static boolean proFeatures = false;

    public static boolean hasSelmetecConnected() {
        return service != null && service.selmetecConnected();
    }

    public static boolean isProFeaturesEnabled() {
        return proFeatures;
    }

    public static void enableProFeatures(boolean enabled) {
        proFeatures = enabled;
    }

    /**
     * Menu resource of the screen; 0 means no menu.
     */
    public int getMenu() {
        return 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = selmetecService;

        // Set after startMyActivity, which may set the support action bar again.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_drawer_light);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((DrawerLayout) findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getMenu() != 0) {
            getMenuInflater().inflate(getMenu(), menu);
        }
        return true;
    }

    /**
     * A device has connected: the menu and the drawer's entries are built again.
     */
    protected void onConnectedEvent() {
        supportInvalidateOptionsMenu();
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (drawer != null) {
            drawer.aggiornaMenu();
        }
    }
}
