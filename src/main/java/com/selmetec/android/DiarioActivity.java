/*
 * Shows a diary of breath-alcohol measurements one day at a time. RecuperaDiarioAsyncTask first
 * uploads any local measurements that are not yet synced, then fetches the diary, stores its days
 * in diarioGiorni and has disegnaDiario draw the last day. Each day is a page: disegnaDiario sets
 * the header date, plots one chart point per entry and rewires the page buttons. A point click
 * calls disegnaDettagli, which shows that entry's value, effect text, kcal, time, place and note.
 * Both methods read currentPage and currentEntry, so a page must be drawn before its details are.
 */
package com.selmetec.android;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.selmetec.android.model.Measurement;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.Dates;
import com.selmetec.android.services.SelmetecService;
import com.selmetec.android.views.Day;
import com.selmetec.android.views.ExtendedCalendarView;
import com.selmetec.android.views.LineChartView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiarioActivity extends SelmetecBaseActivityMenu implements ExtendedCalendarView.OnDayClickListener, LineChartView.OnPointClickListener,
		OnClickListener
{
	/**
	 * Set in disegnaDiario; the entry arrows in disegnaDettagli move its selection, so a day must
	 * be drawn before they are used.
	 */
	private LineChartView lineChart;
	/**
	 * Index into diarioGiorni of the day on screen; disegnaDettagli and the share menu both read
	 * it.
	 */
	int currentPage = 0;
	/**
	 * Index of the selected entry within the current day's diaryEntries; reset to 0 on each new
	 * page and moved by the entry arrows.
	 */
	int currentEntry = 0;

	/**
	 * Stays null until a load succeeds, and is replaced by a new list on each successful load.
	 */
	List<JSONObject> diarioGiorni = null;

	/**
	 * Back closes the calendar overlay first and leaves the activity only when the chart is
	 * showing.
	 */
	@Override
	public void onBackPressed()
	{
		if (findViewById(R.id.diario_calendar).getVisibility() == View.VISIBLE)
		{
			setCalendarVisible(false);
		}
		else
		{
			super.onBackPressed();
		}
	}
	/**
	 * The chart is made INVISIBLE rather than GONE, so it keeps its layout space under the
	 * calendar; the slide view is disabled while the calendar is up.
	 */
	private void setCalendarVisible(boolean visible)
	{
		if (visible)
		{
			findViewById(R.id.diario_calendar).setVisibility(View.VISIBLE);
			findViewById(R.id.diario_chart).setVisibility(View.INVISIBLE);
			findViewById(R.id.slide).setEnabled(false);
		}
		else
		{
			findViewById(R.id.diario_calendar).setVisibility(View.GONE);
			findViewById(R.id.diario_chart).setVisibility(View.VISIBLE);
			findViewById(R.id.slide).setEnabled(true);
		}
	}
	private TextView tvMessage;


	@Override
	protected void startMyActivity()
	{
		TextView textH1 = (TextView) findViewById(R.id.diario_h1);
		textH1.setText(Dates.dateWeekdayString(this, new Date()));

		tvMessage = (TextView) findViewById(R.id.tvMessage);
		// Opening the calendar builds its month header and month buttons anew each time, starting
		// from the current month.
		findViewById(R.id.btn_action_cal).setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View view)
			{
				// Passes the current days to the service before the calendar refreshes; this is
				// still null if no load has succeeded yet.
				selmetecService.setActualDiary(diarioGiorni);
				setCalendarVisible(true);
				final ExtendedCalendarView extendedCalendarView = (ExtendedCalendarView) findViewById(R.id.calendar);
				extendedCalendarView.setOnDayClickListener(DiarioActivity.this);
				extendedCalendarView.refreshCalendar();
				// gc tracks the month named in the title, and the month buttons move it in step
				// with previousMonth and nextMonth so that the title and the grid agree.
				final GregorianCalendar gc = new GregorianCalendar();
				final TextView textH1 = (TextView) findViewById(R.id.diario_h12);
				textH1.setText(String.format("%tB", gc));
				
				findViewById(R.id.btn_action_left2).setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View view)
					{
						// Each tap moves gc back one month, e.g. from March to February, and %tB
						// prints the full month name.
						gc.add(Calendar.MONTH, -1);
						textH1.setText(String.format("%tB", gc));
						extendedCalendarView.previousMonth();
						extendedCalendarView.refreshCalendar();
					}
				});
				findViewById(R.id.btn_action_right2).setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View view)
					{
						gc.add(Calendar.MONTH, 1);
						textH1.setText(String.format("%tB", gc));
						extendedCalendarView.nextMonth();
						extendedCalendarView.refreshCalendar();
					}
				});
			}
		});

		// The dialog is dismissed in RecuperaDiarioAsyncTask.onPostExecute.
		showDialog(DIALOG_LOADING);
		new RecuperaDiarioAsyncTask().execute();
		
		Bundle params = new Bundle();
		params.putString(FirebaseAnalytics.Param.ITEM_ID, "Diary");
		params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Diary");
		params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Diary");
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
	}

	@Override
	protected int getContentView()
	{
		return R.layout.activity_diario;
	}

	/**
	 * Draws the page at the given index. Any exception, such as a bad date, missing JSON keys or
	 * an index out of range, is caught and printed, which can leave the views partly updated.
	 */
	public void disegnaDiario(int page)
	{
		try
		{
			currentPage = page;

			// The listeners read currentPage when clicked. At page 0 the left listener is removed,
			// so taps do nothing.
			if (currentPage > 0)
			{
				findViewById(R.id.btn_action_left).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view)
					{

						disegnaDiario(currentPage - 1);
					}
				});
			}
			else
			{
				findViewById(R.id.btn_action_left).setOnClickListener(null);
			}

			// With 3 days, pages 0 and 1 get a right listener and page 2 does not.
			if (currentPage < (diarioGiorni.size() - 1))
			{
				findViewById(R.id.btn_action_right).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view)
					{

						disegnaDiario(currentPage + 1);
					}
				});
			}
			else
			{
				findViewById(R.id.btn_action_right).setOnClickListener(null);
			}

			final JSONObject diarioGiorno = diarioGiorni.get(page);

			String dataDiario = diarioGiorno.getString("date");
			// Day dates arrive as yyyy-MM-dd strings and are parsed in the device's default time
			// zone.
			SimpleDateFormat diarioDateFormat = new SimpleDateFormat("yyyy-MM-dd");

			TextView textH1 = (TextView) findViewById(R.id.diario_h1);
			textH1.setText(Dates.dateWeekdayString(this, diarioDateFormat.parse(dataDiario)));

			JSONArray misurazioni = diarioGiorno.getJSONArray("diaryEntries");

			List<LineChartView.DiaryEntry> list = new ArrayList<LineChartView.DiaryEntry>();

			for (int i = 0; i < misurazioni.length(); i++)
			{

				JSONObject misurazione = misurazioni.getJSONObject(i);
				String time = misurazione.getString("creation_date");
				// Values arrive as BrAC; the service converts them to the user's unit before the
				// threshold check and before plotting.
				double bac = selmetecService.convertFromBrAC(misurazione.getDouble("value"));

				// manual entries are drawn grey
				int color = Color.GRAY;

				// A missing, null or false manual flag counts as a device reading and is colored
				// by the service's threshold; only a true flag keeps grey.
				if (!misurazione.has("manual") || misurazione.isNull("manual") || !misurazione.getBoolean("manual"))
				{
					if (selmetecService.isOverSoglia(bac))
					{
						color = 0xFFAD2318;
					}
					else
					{
						color = 0xFF62A60A;
					}
				}

				// Joda parses creation_date as an ISO date-time, and its millis become the point's
				// x value.
				DateTime dateTime = new DateTime(time);

				list.add(new LineChartView.DiaryEntry(dateTime.getMillis(), bac, color));
			}

			lineChart = (LineChartView) findViewById(R.id.graphView);
			lineChart.setBackgroundColor(Color.WHITE);
			lineChart.setBacUnit(selmetecService.getBacUnit());
			lineChart.setLimit(selmetecService.getSoglia());
			lineChart.setList(list);
			lineChart.setOnPointClickListener(this);
			// The selection restarts at the first entry of the new page.
			currentEntry = 0;
			lineChart.setSelectedItem(0);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Jumps to the diary page whose "date" matches the tapped day. If no day matches, the header
	 * and the chart keep the old page.
	 */
	@Override
	public void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day)
	{

		// The calendar closes before any check, so it closes even when no diary is loaded or no
		// day matches.
		setCalendarVisible(false);
		
		// gc is used only for the header text. day.getMonth() is set into and compared with
		// Calendar.MONTH, so it is treated here as zero-based.
		final GregorianCalendar gc = new GregorianCalendar();
		gc.set(Calendar.DAY_OF_MONTH, day.getDay());
		gc.set(Calendar.MONTH, day.getMonth());
		gc.set(Calendar.YEAR, day.getYear());
		

		TextView textH1 = (TextView) findViewById(R.id.diario_h1);

		// Before the first successful load there is no day to match.
		if (diarioGiorni == null)
		{
			return;
		}

		// page is incremented after the try block, so entries whose date fails to parse still
		// count and page stays equal to the list index.
		int page = 0;
		for (JSONObject entrata : diarioGiorni)
		{
			try
			{
				String dataDiario = entrata.getString("date");
				SimpleDateFormat diarioDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				Date data = diarioDateFormat.parse(dataDiario);

				GregorianCalendar gc1 = new GregorianCalendar();
				gc1.setTime(data);

				// Only the year, month and day fields are compared; the first match is drawn and
				// the loop stops.
				if (gc1.get(Calendar.YEAR) == day.getYear() && gc1.get(Calendar.MONTH) == day.getMonth() && gc1.get(Calendar.DAY_OF_MONTH) == day.getDay())
				{
					textH1.setText(Dates.dateWeekdayString(this, gc.getTime()));
					disegnaDiario(page);
					break;
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			page++;
		}
	}

	@Override
	public void onPointClick(LineChartView chart, int index)
	{
		// The index of the tapped point is taken as the entry index within the current page.
		currentEntry = index;
		disegnaDettagli(index);
	}

	@Override
	public void onClick(View view)
	{
		// Only tvMessage registers this listener, and only after a network error, so a tap reloads
		// the whole diary.
		switch (view.getId())
		{
			case R.id.tvMessage:
				tvMessage.setVisibility(View.GONE);
				showDialog(DIALOG_LOADING);
				new RecuperaDiarioAsyncTask().execute();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result;

		if (item.getItemId() == R.id.menu_action_share)
		{
			// Share runs only when the current page exists; otherwise the item goes to the base
			// class. The day is passed as its JSON text under giornata.
			if (diarioGiorni != null && !diarioGiorni.isEmpty() && diarioGiorni.size() > currentPage)
			{
				Intent i = new Intent(this, ShareDiarioActivity.class);
				i.putExtra("giornata", diarioGiorni.get(currentPage).toString());
				startActivity(i);
				
				result = true;
			}
			else
			{
				result = super.onOptionsItemSelected(item);
			}
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_share, menu);

		return true;
	}

	/**
	 * Fills the detail panel for one entry of page currentPage and points the entry arrows and the
	 * note editor at it. Errors are caught and printed, so a missing kcal or note key stops
	 * filling partway.
	 */
	private void disegnaDettagli(int index)
	{
		try
		{
			JSONObject diarioGiorno = diarioGiorni.get(currentPage);
			final JSONArray misurazioni = diarioGiorno.getJSONArray("diaryEntries");
			final JSONObject misurazione = misurazioni.getJSONObject(index);

			SelmetecService.UnLog.i("DiaryLog", misurazione.toString());

			String time = misurazione.getString("creation_date");
			DateTime dateTime = new DateTime(time);

			String tempoFinito = Dates.timeString(this, dateTime.toDate());

			double kcal = misurazione.getDouble("kcal");
			// place_city is optional. A missing key leaves indirizzo null, and both null and the
			// text "null" are shown as empty further down.
			String indirizzo = null;
			try
			{
				indirizzo = misurazione.getString("place_city");
			}
			catch (Exception e)
			{

			}

			// The converted value is narrowed to float, and that float drives both the shown value
			// and the effect band.
			float bac = new Double(selmetecService.convertFromBrAC(misurazione.getDouble("value"))).floatValue();

			TextView text_misurazione = (TextView) findViewById(R.id.text_misurazione);
			text_misurazione.setText(selmetecService.stringForBac(bac) + " " + selmetecService.stringForBACUnit());

			TextView text_messaggio = (TextView) findViewById(R.id.messaggio_alert);
			// The bands meet without gaps or overlaps: each starts at the previous band's end.
			if (bac < 0.01)
			{
				text_messaggio.setText(getString(R.string.result_effect_0));
			}
			if (bac >= 0.01 && bac < 0.1)
			{
				text_messaggio.setText(getString(R.string.result_effect_1));
			}
			if (bac >= 0.1 && bac < 0.3)
			{
				text_messaggio.setText(getString(R.string.result_effect_2));
			}
			// A value of exactly 0.3 lands here, in result_effect_3, because each lower bound is
			// inclusive.
			if (bac >= 0.3 && bac < 0.5)
			{
				text_messaggio.setText(getString(R.string.result_effect_3));
			}
			if (bac >= 0.5 && bac < 1)
			{
				text_messaggio.setText(getString(R.string.result_effect_4));
			}
			if (bac >= 1)
			{
				text_messaggio.setText(getString(R.string.result_effect_5));
			}

			TextView text_kcal = (TextView) findViewById(R.id.text_kcal);
			// Pattern 0 prints kcal as a whole number, e.g. 123.6 becomes 124.
			DecimalFormat df = new DecimalFormat("0");
			text_kcal.setText(df.format(kcal) + " kcal");

			TextView risultato_ora = (TextView) findViewById(R.id.risultato_ora);
			risultato_ora.setText(tempoFinito);

			TextView risultato_luogo = (TextView) findViewById(R.id.risultato_luogo);
			if (indirizzo == null || indirizzo.equals("null"))
			{
				indirizzo = "";
			}
			risultato_luogo.setText(indirizzo);

			// Each arrow checks its bound again when clicked, because currentEntry can change
			// after the listener is set.
			if (currentEntry > 0)
			{
				findViewById(R.id.ic_arrow_left).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view)
					{

						if (currentEntry > 0)
						{
							currentEntry--;
							lineChart.setSelectedItem(currentEntry);
						}
					}
				});
			}
			else
			{
				findViewById(R.id.ic_arrow_left).setOnClickListener(null);
			}

			if (currentEntry < (misurazioni.length() - 1))
			{
				SelmetecService.UnLog.i("DiaryLog", "ic_arrow_right click listener");
				findViewById(R.id.ic_arrow_right).setOnClickListener(new OnClickListener()
				{

					@Override
					public void onClick(View view)
					{

						if (currentEntry < (misurazioni.length() - 1))
						{
							SelmetecService.UnLog.i("DiaryLog", "ic_arrow_right clicked");
							currentEntry++;
							lineChart.setSelectedItem(currentEntry);
						}

					}
				});
			}
			else
			{
				findViewById(R.id.ic_arrow_right).setOnClickListener(null);
			}

			// getString requires the note key to be present. When the value is a JSON null, the
			// field is left empty below.
			final String note = misurazione.getString("note");

			final EditText editTextNote = (EditText) findViewById(R.id.edit_diario);
			// Cleared first so that the note of a previously shown entry does not remain.
			editTextNote.setText(null);
			if (!misurazione.isNull("note"))
			{
				editTextNote.setText(note);
			}

			// Done writes the text into the same JSONObject that diarioGiorni holds, so the edit
			// shows again when the entry is reopened. The object is then sent even if put failed.
			editTextNote.setOnEditorActionListener(new OnEditorActionListener()
			{

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean consumed = false;

					if (actionId == EditorInfo.IME_ACTION_DONE)
					{
						consumed = true;
						try
						{
							misurazione.put("note", v.getText().toString());
						}
						catch (JSONException ex)
						{
						}
						salva(misurazione);
					}
					
					return consumed;
				}
			});
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
	
	/**
	 * Shows the loading dialog, which AggiornaNoteAsyncTask dismisses when the update returns.
	 */
	public void salva(JSONObject misurazione)
	{
		showDialog(DIALOG_LOADING);
		new AggiornaNoteAsyncTask().execute(misurazione);
	}

	/**
	 * Syncs pending local measurements, then loads the diary; onPostExecute rebuilds diarioGiorni
	 * and shows either the last day or a message.
	 */
	protected class RecuperaDiarioAsyncTask extends AsyncTask<Double, String, AsyncResponse>
	{

		@Override
		protected AsyncResponse doInBackground(Double... p)
		{
			// upload measurements not yet synced before fetching the diary
			List<Measurement> list = Measurement.find(Measurement.class, "synced = ?", "0");
			for(Measurement m : list)
			{
				AsyncResponse r = selmetecService.inviaMisurazione(m);
				// Only measurements the server accepted are marked synced and given the server id;
				// failed ones keep synced 0 and are sent again on the next load.
				if(AsyncResponse.isOk(r))
				{
					m.synced = true;
					m.measureId = r.getObjectData().optLong("id");
					m.save();
				}
			}			
			
			// The diary is fetched even if some uploads failed.
			return selmetecService.getDiario();
		}

		@Override
		protected void onPostExecute(AsyncResponse diario)
		{
			dismissDialog(DIALOG_LOADING);

			if (AsyncResponse.isOk(diario))
			{
				try
				{
					// diaryEvents holds one object per day; the list is rebuilt from it, and the
					// last day is drawn first.
					JSONArray giornate = diario.getObjectData().getJSONArray("diaryEvents");

					diarioGiorni = new ArrayList<JSONObject>();
					for (int i = 0; i < giornate.length(); i++)
					{
						diarioGiorni.add(giornate.getJSONObject(i));
					}

					disegnaDiario(diarioGiorni.size() - 1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				
				// If parsing failed before diarioGiorni was set, the diary counts as empty.
				if (diarioGiorni == null || diarioGiorni.isEmpty())
				{
					// An empty diary shows a message with no retry; only network errors make the
					// message tappable.
					tvMessage.setVisibility(View.VISIBLE);
					tvMessage.setOnClickListener(null);
					tvMessage.setText(R.string.warn_diary_empty);
				}
				else
				{
					tvMessage.setVisibility(View.GONE);
				}
			}
			else
			{
				// On failure diarioGiorni keeps its previous value, and tapping the message
				// retries through onClick.
				tvMessage.setVisibility(View.VISIBLE);
				tvMessage.setText(R.string.warn_error_network);
				tvMessage.setOnClickListener(DiarioActivity.this);

			}

		}
	}
	
	/**
	 * Sends one entry, p[0], with its edited note and reports the result in a toast.
	 */
	protected class AggiornaNoteAsyncTask extends AsyncTask<JSONObject, String, AsyncResponse>
	{

		@Override
		protected AsyncResponse doInBackground(JSONObject... p)
		{
			return selmetecService.aggiornaNote(p[0]);
		}

		@Override
		protected void onPostExecute(AsyncResponse result)
		{
			super.onPostExecute(result);
			
			try
			{
				// The dismiss is wrapped so that an exception there does not stop the toast below.
				dismissDialog(DIALOG_LOADING);
			}
			catch (Exception e)
			{
				
			}
			if (AsyncResponse.isOk(result))
			{
				Toast.makeText(DiarioActivity.this, R.string.settings_data_updated, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(DiarioActivity.this, R.string.settings_data_not_updated, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
