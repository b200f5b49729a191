/*
 * The result screen supplies its layout to RisultatoBaseActivity and fills it in startMyActivity
 * with a BAC-dependent message, an add-drink button and one of two button sets. The add-drink
 * button closes the screen with RESULT_OK and a flag for the caller. The share menu item forwards
 * this screen's own intent extras to ShareRisultatoActivity.
 */
package com.selmetec.android;

import android.content.Intent;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

public class RisultatoPositivoNoSelmetecActivity extends RisultatoBaseActivity {

	/**
	 * Each call returns a new TextView for a ViewSwitcher. The size set at the end overrides the
	 * size from the ButtonTextH1 style, because it is applied after setTextAppearance.
	 */
	private ViewSwitcher.ViewFactory mFactory = new ViewSwitcher.ViewFactory() {
		
		@Override
		public View makeView() {
			TextView t = new TextView(RisultatoPositivoNoSelmetecActivity.this);
	        t.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	        t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
	        t.setTextAppearance(RisultatoPositivoNoSelmetecActivity.this, R.style.ButtonTextH1);
	        t.setBackgroundResource(R.drawable.bg_white);
	        t.setPadding(10, 15, 10, 15);
	        RisultatoPositivoNoSelmetecActivity.this.getResources().getDisplayMetrics();
	        t.setTextSize(16);
	        return t;

		}
	};

	@Override
	protected int getContentView() {
		return R.layout.activity_risultato_positivo;
	}
	
	@Override
	protected void startMyActivity(double tasso, double BrAC) {
		View v = findViewById(R.id.ic_btn_refresh);
		v.setVisibility(View.GONE);
		
		TextView text = (TextView) findViewById(R.id.bacTitle);
        text.setText(R.string.estimated_bac);
        
        // INVISIBLE keeps the button's space in the layout. For example, 0.005 hides it, and 0.6
        // asks the service whether the alert threshold is passed: if so, the alert message fades
        // in, otherwise the OK message does.
        if (tasso < 0.01) {
			View btnMessaggio = findViewById(R.id.btn_messaggio_switch);
			btnMessaggio.setVisibility(View.INVISIBLE);
		} else if (selmetecService.mostraAlertBacSoglia(tasso)) {
        	fadeInMessaggio(true, true);
        } else fadeInMessaggioOk();
		
		View btnAddDrink = findViewById(R.id.btn_drink_add);
		
		btnAddDrink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent result = new Intent(RisultatoPositivoNoSelmetecActivity.this, ListaDrinkActivity.class);
				// The caller is expected to read this "addDring" flag from the result intent.
				result.putExtra("addDring", true);
				setResult(android.app.Activity.RESULT_OK, result);
				finish();
			}
	    });
		
		// The button handling under the result depends on whether a Selmetec device is connected.
		if (SelmetecBaseActivityMenu.hasSelmetecConnected()) {
			gestionePulsantiSottoRisultato();
		} else {
			gestionePulsantiSottoRisultatoNoSelmetec();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int id = item.getItemId();
		if (id == R.id.menu_action_share) {
			// Bundle.getDouble yields 0.0 for a missing key, so absent values are forwarded as
			// 0.0.
			Double tasso = getIntent().getExtras().getDouble("tasso");
			Double BrAC = getIntent().getExtras().getDouble("eBrAC");
			Double lat = getIntent().getExtras().getDouble("lat");
			Double lon = getIntent().getExtras().getDouble("lon");
			Intent intent = new Intent(this, ShareRisultatoActivity.class);
			intent.putExtra("tasso", tasso);
			intent.putExtra("eBrAC", BrAC);
			intent.putExtra("lat", lat);
			intent.putExtra("lon", lon);
			startActivity(intent);
		} else ret = 	super.onOptionsItemSelected(item);
		return ret;
	}
}
