/*
 * Shows the purchase image on a black background with a title; its only button opens the store
 * page through acquista in the base class.
 */
package com.selmetec.android;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

/**
 * Purchase screen: uses the same layout as SelmetecAdvActivity but has no skip option.
 */
public class SelmetecAcquistaActivity extends SelmetecBaseActivity {


    @Override
    protected void startMyActivity() {

        ((ImageView) findViewById(R.id.advImage)).setImageResource(R.drawable.acquista_image);

        getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                acquista();
            }
        });
    }


    @Override
    protected int getContentView() {
        // This layout must contain advImage and btn_action, which startMyActivity looks up.
        return R.layout.activity_selmetec_adv;
    }

}
