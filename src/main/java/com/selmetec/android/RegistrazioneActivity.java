/*
 * Sign-up landing screen: startMyActivity binds one button to open the email registration form and
 * another to open LoginActivity, and getContentView names the layout resource to use.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.View;

public class RegistrazioneActivity extends SelmetecBaseActivity {

    @Override
    protected void startMyActivity() {

        // Neither listener finishes this activity or sets intent flags, so pressing Back from
        // either target screen returns here.
        findViewById(R.id.btn_registrati_email).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RegistrazioneActivity.this, RegistrazioneByEmailActivity.class);
                RegistrazioneActivity.this.startActivity(intent);
            }
        });
        findViewById(R.id.btn_accedi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(RegistrazioneActivity.this, LoginActivity.class);
                RegistrazioneActivity.this.startActivity(intent);
            }
        });

    }

    @Override
    protected int getContentView() {
        return R.layout.activity_registrazione;
    }
}
