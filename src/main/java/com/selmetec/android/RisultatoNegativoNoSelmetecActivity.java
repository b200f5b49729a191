/*
 * Estimated-value version of the negative result, reusing the negative layout with its own title
 * and without the refresh button. With a connected device it shows the recovery time and the
 * standard buttons. Without one, it hides the recovery section, lets the grey overlay open the
 * purchase screen and uses the purchase-oriented buttons. The add-drink button ends this screen
 * with a result instead of starting a new one.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class RisultatoNegativoNoSelmetecActivity extends RisultatoBaseActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_risultato_negativo;
    }

    protected void startMyActivity(double tasso,final double eBrAC){
        ((TextView)findViewById(R.id.bacTitle)).setText(R.string.estimated_bac);
        findViewById(R.id.ic_btn_refresh).setVisibility(View.GONE);

        // Connected: the overlay is removed to reveal the recovery countdown. Otherwise the
        // countdown section is hidden, and the overlay becomes a link to buying the device.
        if (SelmetecBaseActivityMenu.hasSelmetecConnected()) {
            findViewById(R.id.layer_grigio).setVisibility(View.GONE);
            mostraTempoRecupero(eBrAC);
        }
        else {
            findViewById(R.id.layer_temporecupero).setVisibility(View.GONE);
            findViewById(R.id.layer_grigio).setOnClickListener(new View.OnClickListener() {
                @Override
                //Bloccato
                public void onClick(View v) {
                    Intent intent = new Intent(RisultatoNegativoNoSelmetecActivity.this, SelmetecAcquistaActivity.class);
                    startActivity(intent);
                }
            });
        }
        // The alternating warning runs when the service asks for an alert; otherwise the low
        // message fades in once.
        if (selmetecService.mostraAlertBacSoglia(tasso)) {
            fadeInMessaggio(true,true);
        }
        else {
            fadeInMessaggioOk();
        }

        if (SelmetecBaseActivityMenu.hasSelmetecConnected())
            gestionePulsantiSottoRisultato();
        else
            gestionePulsantiSottoRisultatoNoSelmetec();

        //Aggiungo un drink
        findViewById(R.id.btn_drink_add).setOnClickListener(new View.OnClickListener() {
            @Override
            //Se l'utente preme il pulsante ritorno alla schermata dei drink
            public void onClick(View v) {
                // The intent is used only as result data carrying "addDring" = true. It is handed
                // to the activity that started this one for a result, and ListaDrinkActivity is
                // not launched from here.
                Intent i=new Intent(RisultatoNegativoNoSelmetecActivity.this,ListaDrinkActivity.class);
                i.putExtra("addDring",true);
                // setResult must come before finish() so the result is delivered when the screen
                // closes.
                setResult(RESULT_OK,i);
                RisultatoNegativoNoSelmetecActivity.this.finish();
            }
        });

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
