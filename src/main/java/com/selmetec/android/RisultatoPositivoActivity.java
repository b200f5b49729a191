/*
 * Result screen for a device measurement that is below the threshold. It reuses the base setup,
 * hides the add-drink button, closes on refresh, and picks the message from the converted value.
 * The standard service buttons are wired, and the share menu item forwards the received extras to
 * ShareRisultatoActivity.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class RisultatoPositivoActivity extends RisultatoBaseActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_risultato_positivo;
    }

    protected void startMyActivity(double tasso,double eBrAC){

        ((TextView)findViewById(R.id.bacTitle)).setText(R.string.bac);
        findViewById(R.id.btn_drink_add).setVisibility(View.GONE);
        findViewById(R.id.ic_btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RisultatoPositivoActivity.this.finish();
            }
        });

        // Values under 0.01 in the current unit hide the message entirely. For example, 0.005
        // hides it, while 0.01 goes on to the alert check. INVISIBLE keeps the view's space, so
        // the layout does not shift.
        if (tasso<0.01){
            //non rendo visibile il bottone
            findViewById(R.id.btn_messaggio_switch).setVisibility(View.INVISIBLE);


        } else {
            // Even below the threshold, the service may still ask for the alternating warning;
            // otherwise the low message is shown once.
            if (selmetecService.mostraAlertBacSoglia(tasso)) {
                fadeInMessaggio(true,true);
            }
            else {
                fadeInMessaggioOk();
            }
        }
        gestionePulsantiSottoRisultato();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Double tasso;
        //ottengo l'identificativo numerico dell'opzione inviata
        int id = item.getItemId();
        //nell'interfaccia android.R ci sono gli id degli item standard.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                if (id == R.id.menu_action_share) {
                    tasso=getIntent().getExtras().getDouble("tasso");
                    Double BrAC = getIntent().getExtras().getDouble("eBrAC");
                    Double lat = getIntent().getExtras().getDouble("lat");
                    Double lon = getIntent().getExtras().getDouble("lon");

                    Intent share = new Intent(this, ShareRisultatoActivity.class);

                    share.putExtra("tasso", tasso);
                    share.putExtra("eBrAC", (double) BrAC);
                    share.putExtra("lat", (double) lat);
                    share.putExtra("lon", (double) lon);

                    startActivity(share);

                } else {
                    return super.onOptionsItemSelected(item);
                }
        }
        return true;
    }
}
