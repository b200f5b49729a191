/*
 * Lets the user create or edit one drink record, held as the JSON object bevuto, and returns it to
 * ListaDrinkActivity as an activity result. startMyActivity either loads a drink from the "drink"
 * extra or waits for one of four drink buttons, and each choice runs the measure, strength and
 * time selectors in that order. The selectors write into bevuto through static helpers that take
 * the service and the object as arguments. Each selector also rewires its own button to a list
 * dialog that calls the selector again with the picked position. The result is set by done() on
 * back or from the end menu item, or by the action button, which in edit mode returns only the
 * index.
 */
package com.selmetec.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selmetec.android.services.Dates;
import com.selmetec.android.services.SelmetecService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drink ids used across the class are 1 beer, 2 cocktail, 3 wine and 4 shot, matching the four
 * buttons, the icon switch and the "type" extra values.
 */
public class AggiungiDrinkActivity extends SelmetecBaseActivity {
	
	/**
	 * The record being built is null until a drink is loaded or a drink button is pressed; each
	 * drink button replaces it with a new object, dropping any earlier measure, strength and time.
	 */
	JSONObject bevuto;

	@Override
	protected void startMyActivity() {
		Long now = System.currentTimeMillis();
		final Bundle extras = getIntent().getExtras();
		if (extras!=null && extras.containsKey("drink")) {
			try {
				JSONObject drink = new JSONObject(extras.getString("drink"));
				this.bevuto = drink;
				// The stored millis are kept aside because selezionaData below overwrites "data"
				// and "ora" with its own default.
				now = drink.getLong("data");
				Integer idDrink = drink.getInt("id_drink");
				Integer idx_misurazioni = drink.getInt("idx_misurazione");
				Integer idx_concentrazione = drink.getInt("idx_concentrazione");
				selezionaMisurazione(idDrink, idx_misurazioni);
				selezionaConcentrazione(idDrink, idx_concentrazione);
				selezionaData();
				switch (idDrink) {
				case 1:
					((ImageView)findViewById(R.id.ic_btn_birra)).setImageResource(R.drawable.ic_beer_check);
					break;
				case 2:
					((ImageView)findViewById(R.id.ic_btn_cocktail)).setImageResource(R.drawable.ic_drink_check);
					break;
				case 3:
					((ImageView)findViewById(R.id.ic_btn_vino)).setImageResource(R.drawable.ic_wine_check);
					break;
				case 4:
					((ImageView)findViewById(R.id.ic_btn_shot)).setImageResource(R.drawable.ic_glass_check);
					break;
				}
				
				// In edit mode the action button's result carries only the caller's "idx" extra
				// and no "bevuto".
				Button btnAction = (Button) findViewById(R.id.btn_action);
				btnAction.setText(getString(R.string.delete));
				findViewById(R.id.btn_action).setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						final Intent i = new Intent(AggiungiDrinkActivity.this, ListaDrinkActivity.class);
						i.putExtra("idx", extras.getInt("idx"));
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				});
			} catch (JSONException ex) {
				SelmetecService.UnLog.e("Selmetec", "errore interpretando un drink", ex);
			}
		} else {
			// For a new drink the action button returns the record only once a drink has been
			// chosen; before that a tap does nothing.
			findViewById(R.id.btn_action).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if (bevuto != null) {
						final Intent i = new Intent(AggiungiDrinkActivity.this, ListaDrinkActivity.class);
						i.putExtra("bevuto", bevuto.toString());
						setResult(Activity.RESULT_OK, i);
						finish();
					}
				}
			});
		}
		// This runs after the selectors so a loaded drink's time wins over the default; a stored
		// time less than 15 minutes old is rejected, and the default from selezionaData stays.
		updateDate(now);
		findViewById(R.id.btn_birra).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Every drink button follows the same steps: clear the icons, start a fresh record
				// named after the drink, check its icon, then pick measure 0, the drink's default
				// strength (null index) and the default time.
				resetDrinkIcons();
				bevuto = new JSONObject();
				try {
					bevuto.put("name", getString(R.string.drink_beer));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((ImageView)findViewById(R.id.ic_btn_birra)).setImageResource(R.drawable.ic_beer_check);
				selezionaMisurazione(1, 0);
				selezionaConcentrazione(1, null);
				selezionaData();
			}
		});
		findViewById(R.id.btn_cocktail).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				resetDrinkIcons();
				bevuto = new JSONObject();
				try {
					bevuto.put("name", getString(R.string.drink_cocktail));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((ImageView)findViewById(R.id.ic_btn_cocktail)).setImageResource(R.drawable.ic_drink_check);
				selezionaMisurazione(2, 0);
				selezionaConcentrazione(2, null);
				selezionaData();
			}
		});
		findViewById(R.id.btn_vino).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				resetDrinkIcons();
				bevuto = new JSONObject();
				try {
					bevuto.put("name", getString(R.string.drink_wine));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((ImageView)findViewById(R.id.ic_btn_vino)).setImageResource(R.drawable.ic_wine_check);
				selezionaMisurazione(3, 0);
				selezionaConcentrazione(3, null);
				selezionaData();
			}
		});
		findViewById(R.id.btn_shot).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				resetDrinkIcons();
				bevuto = new JSONObject();
				try {
					bevuto.put("name", getString(R.string.drink_shot));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				((ImageView)findViewById(R.id.ic_btn_shot)).setImageResource(R.drawable.ic_glass_check);
				selezionaMisurazione(4, 0);
				selezionaConcentrazione(4, null);
				selezionaData();
			}
		});

		// A "type" extra preselects a drink by simulating a tap, so it must come after the
		// listeners above are set; any other value leaves nothing selected.
		if (extras!=null && extras.containsKey("type")) {
			String type = extras.getString("type");
			if ("cocktail".equals(type)) {
				findViewById(R.id.btn_cocktail).performClick();
			} else if ("birra".equals(type)) {
				findViewById(R.id.btn_birra).performClick();
			} else if ("shot".equals(type)) {
				findViewById(R.id.btn_shot).performClick();
			} else if ("vino".equals(type)) {
				findViewById(R.id.btn_vino).performClick();
			}
		}
	}

	/**
	 * Wires the date button and stamps bevuto with a default time 15 minutes ago; it runs again
	 * each time a drink is chosen.
	 */
	protected void selezionaData() {
		findViewById(R.id.btn_drink_giorno_ora).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(AggiungiDrinkActivity.this);
				final View customView = getLayoutInflater().inflate(R.layout.datetimepicker, null);
				
				final DatePicker datePicker = (DatePicker) customView.findViewById(R.id.datePicker1);
				final TimePicker timePicker = (TimePicker)customView.findViewById(R.id.timePicker1);
				timePicker.setIs24HourView(true);
				// The pickers open 15 minutes early, so their default passes the 15-minute
				// check in updateDate; hour and day go back with the minutes when they must.
				Calendar prima = Calendar.getInstance();
				prima.add(Calendar.MINUTE, -15);
				datePicker.updateDate(prima.get(Calendar.YEAR), prima.get(Calendar.MONTH), prima.get(Calendar.DAY_OF_MONTH));
				timePicker.setCurrentHour(prima.get(Calendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(prima.get(Calendar.MINUTE));
				builder.setView(customView);
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						TimePicker timePicker = (TimePicker)customView.findViewById(R.id.timePicker1);
						int day = datePicker.getDayOfMonth();
						int month = datePicker.getMonth();
						int year = datePicker.getYear();
						Calendar calendar = Calendar.getInstance();
						// set(year, month, day) keeps the current time of day, and only hour and
						// minute are replaced below, so seconds and milliseconds come from the
						// moment OK was pressed.
						calendar.set(year, month, day);
						int ora = timePicker.getCurrentHour();
						int minuti = timePicker.getCurrentMinute();
						GregorianCalendar gCalendar = new GregorianCalendar();
						gCalendar.setTime(new Date(calendar.getTimeInMillis()));
						gCalendar.set(Calendar.HOUR_OF_DAY, ora);
						gCalendar.set(Calendar.MINUTE, minuti);
						// Example: at 10:00, picking 9:40 gives a time 20 minutes back, which is
						// applied; picking 9:50 is silently ignored by the check in updateDate.
						updateDate(gCalendar.getTime().getTime());
					}
				});
				builder.show();

			}
		});
		// 900000 ms is 15 minutes; the clock has moved on by the time updateDate checks, so the
		// difference is at least 900000 and this default always passes.
		updateDate(System.currentTimeMillis()-900000);

	}
	
	/**
	 * Writes the epoch millis to "data" and a 24-hour "HH:mm" label, in the device's default time
	 * zone, to "ora"; any exception, including the one from a null bevuto, is swallowed.
	 */
	public static void updateDate(JSONObject bevuto, long now){
		final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		try {
			bevuto.put("data", now);
			bevuto.put("ora",  sdf.format(new Date(now)));
		} catch (Exception ex) {
		}

	}
	
	/**
	 * A rejected time changes neither bevuto nor the shown text, and no message is given.
	 */
	protected void updateDate(long now) {
		// only times at least 15 minutes in the past are applied
		if (System.currentTimeMillis() - now >= 900000)	{
			updateDate(bevuto, now);
			TextView textViewGiornoOra = (TextView)findViewById(R.id.drink_giorno_ora);
			textViewGiornoOra.setText(Dates.dateTimeString(this, new Date(now)));
		}
	}

	/**
	 * Stores the drink id, the measure index, that measure's own "id" and its "volume_ml" string;
	 * idx must index an entry of the service's list for this drink, because optJSONObject returns
	 * null for any other index.
	 */
	public static void selezionaMisurazione(SelmetecService selmetecService, JSONObject bevuto, Integer id, Integer idx) {
		JSONArray misurazioni = selmetecService.getMisurazioni(id);
		JSONObject value = misurazioni.optJSONObject(idx);
		try {
			bevuto.put("id_drink", id);
			bevuto.put("idx_misurazione", idx);
			bevuto.put("id_measure", value.getInt("id"));
			bevuto.put("volume_ml", value.getString("volume_ml"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call updates bevuto, rebuilds the localized labels from the measure ids in array order,
	 * shows the chosen label and rewires the button; a dialog pick's position therefore maps
	 * straight back to the same array entry.
	 */
	protected void selezionaMisurazione(final Integer id, final Integer idx) {
		selezionaMisurazione(selmetecService, bevuto, id, idx);
		final List<String> lMisurazioni = new ArrayList<String>();
		JSONArray misurazioni = selmetecService.getMisurazioni(id);
		try {
			for (int i=0;i<misurazioni.length();i++) {
				lMisurazioni.add(SelmetecService.localizeDrinkMeasures(AggiungiDrinkActivity.this, misurazioni.optJSONObject(i).getInt("id")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		final String nome = SelmetecService.localizeDrinkMeasures(AggiungiDrinkActivity.this, misurazioni.optJSONObject(idx).optInt("id"));
		final TextView textViewQuantita = (TextView)findViewById(R.id.drink_quantita);
		textViewQuantita.setText(nome);
		findViewById(R.id.btn_drink_quantita).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(AggiungiDrinkActivity.this);
				final String[] items = lMisurazioni.toArray(new String[lMisurazioni.size()]);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selezionaMisurazione(id, which);
					}
				}).show();
			}
		});
	}
	
	/**
	 * The strength list always runs 2.5%, 5.0% ... 70.0%, 28 entries, and is appended to
	 * lConcentrazioni. With idx null, the index is the number of entries strictly below the drink's
	 * getAlcoholVol value. For example, 5.0 counts only 2.5, giving index 1, "5.0%". "alcohol_vol"
	 * is stored as that label text, not as a number.
	 */
	public static Integer selezionaConcentrazione(final SelmetecService selmetecService, JSONObject bevuto, List<String> lConcentrazioni, final Integer id, final Integer idx) {
		Double alcohol_vol = null;
		Integer idxConcentrazione = idx;
		// The drink's default strength is looked up only when no index is given; with an explicit
		// index alcohol_vol stays null, the loop never increments, and the index is used as
		// passed.
		if (idxConcentrazione == null) {
			alcohol_vol = selmetecService.getAlcoholVol(id);
		}
		if (lConcentrazioni == null) {
			lConcentrazioni = new ArrayList<String>();
		}
		try {
			// This writes the same "id_drink" key that selezionaMisurazione also sets.
			bevuto.put("id_drink", id);
			if (idxConcentrazione == null) {
				idxConcentrazione = 0;
			}
			for(double percentuale=2.5;percentuale<=70;percentuale+=2.5) {
				lConcentrazioni.add(""+percentuale+"%");
				if (alcohol_vol!= null && alcohol_vol > percentuale) {
					idxConcentrazione++;
				}
			}
			bevuto.put("idx_concentrazione", idxConcentrazione);
			bevuto.put("alcohol_vol", lConcentrazioni.get(idxConcentrazione));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return idxConcentrazione;
	}
	
	/**
	 * A fresh empty list is used each time so the returned index lines up with the labels the
	 * static helper appends; a dialog pick re-enters with an explicit index, which bypasses the
	 * drink's default strength.
	 */
	protected void selezionaConcentrazione(final Integer id, final Integer idx) {
		final List<String> lConcentrazioni = new ArrayList<String>();
		final Integer idxConcentrazione = selezionaConcentrazione(selmetecService, bevuto, lConcentrazioni, id, idx);
		final TextView textViewConcentrazione = (TextView)findViewById(R.id.drink_concentrazione);
		textViewConcentrazione.setText(lConcentrazioni.get(idxConcentrazione));
		findViewById(R.id.btn_drink_concentrazione).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(AggiungiDrinkActivity.this);
				final String[] items = lConcentrazioni.toArray(new String[lConcentrazioni.size()]);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						selezionaConcentrazione(id, which);
					}
				}).show();
			}
		});
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_aggiungi_drink;
	}
	
	/**
	 * Resets all four icons to their unchecked images so only the newly chosen drink shows as
	 * checked.
	 */
	protected void resetDrinkIcons() {
		((ImageView)findViewById(R.id.ic_btn_birra)).setImageResource(R.drawable.ic_beer);
		((ImageView)findViewById(R.id.ic_btn_cocktail)).setImageResource(R.drawable.ic_drink);
		((ImageView)findViewById(R.id.ic_btn_shot)).setImageResource(R.drawable.ic_glass);
		((ImageView)findViewById(R.id.ic_btn_vino)).setImageResource(R.drawable.ic_wine);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_aggiungi_drink, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The end item sets the result through done() before finishing; if no drink has been
		// chosen, no result is set.
		if (item.getItemId()==R.id.aggiungi_drink_action_end) {
			done();
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
    	return handled;
	}
	
	/**
	 * Returns the record, plus the caller's "idx" when the launch intent had one; while bevuto is
	 * still null, nothing is set.
	 */
	private void done() {
		if (bevuto != null) {
			final Intent i = new Intent(AggiungiDrinkActivity.this, ListaDrinkActivity.class);
			i.putExtra("bevuto", bevuto.toString());
			if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("idx"))
				i.putExtra("idx", getIntent().getExtras().getInt("idx"));
			setResult(Activity.RESULT_OK, i);
		}
	}
	
	@Override
	public void onBackPressed() {
		// done() must run before super.onBackPressed(), which finishes the activity, so the result
		// is already in place when it closes.
		done();
		super.onBackPressed();
	}
}
