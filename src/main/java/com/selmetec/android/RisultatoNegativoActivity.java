/*
 * Result screen for a device measurement that is not below the threshold. It shows the recovery
 * countdown, starts the alternating warning only when selmetecService asks for it, and wires the
 * standard service buttons. The refresh button closes the screen, and the share menu item forwards
 * the received extras to ShareRisultatoActivity.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class RisultatoNegativoActivity extends RisultatoBaseActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_risultato_negativo;
    }

    protected void startMyActivity(double tasso,final double eBrAC){
        // The grey overlay and the add-drink button are only used by the NoSelmetec variant, so they
        // are hidden here.
        findViewById(R.id.layer_grigio).setVisibility(View.GONE);
        findViewById(R.id.btn_drink_add).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.bacTitle)).setText(R.string.bac);
        findViewById(R.id.ic_btn_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Finishing returns the user to the screen below this one in the back stack.
                    RisultatoNegativoActivity.this.finish();
            }
        });
        mostraTempoRecupero(eBrAC);
        // Unlike the other two result screens, nothing is shown when no alert is needed; the
        // message view keeps its layout text.
        if (selmetecService.mostraAlertBacSoglia(tasso)) {
            fadeInMessaggio(true,true);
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
                    // Missing extras come back as 0.0 from Bundle.getDouble, so sharing still
                    // works with zeroed values.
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
