/*
 * Purchase prompt that returns a result to its caller. If a device is already connected it returns
 * at once; otherwise it shows the purchase image and a buy button, and a skip menu item returns
 * the same way. Both exits go through finishOk, which copies tasso and eBrAC from the starting
 * intent into a RESULT_OK result meant for ListaDrinkActivity.
 */
package com.selmetec.android;

import android.content.Intent;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

public class SelmetecAdvActivity extends SelmetecBaseActivity {

    int time = 10;

    @Override
    protected void startMyActivity() {

        if (SelmetecBaseActivityMenu.hasSelmetecConnected()) {
            finishOk();
        }
        else {
            ((ImageView) findViewById(R.id.advImage)).setImageResource(R.drawable.acquista_image);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);

            findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    acquista();
                }
            });
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_adv, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        boolean result;

        if (id == R.id.menu_action_salta) {
            finishOk();
            result = true;
        }
        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * The isFinishing check stops a second result and finish if this is called again. The starting
     * intent must carry extras; a missing tasso or eBrAC key gives 0.0.
     */
    public void finishOk() {

        if (!isFinishing()) {
            Intent i = new Intent(this, ListaDrinkActivity.class);
            i.putExtra("tasso", getIntent().getExtras().getDouble("tasso"));
            i.putExtra("eBrAC", getIntent().getExtras().getDouble("eBrAC"));

            setResult(RESULT_OK, i);

            finish();
        }
    }


    @Override
    protected int getContentView() {
        return R.layout.activity_selmetec_adv;
    }
}
