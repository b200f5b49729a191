/*
 * Checks the diary screen against a user's measurements, some sent to the test server and one kept
 * only on the phone. diaryOfTwoDays sends two readings and keeps a third unsent, then drives the
 * point arrows, the note editor, the calendar grid, the day arrows and sharing; emptyDiary covers
 * an empty answer, an answer without the days' list and a stopped server. The expected strings are
 * built through the service's own conversion and formatting, so they follow the user's unit
 * settings.
 */
package com.selmetec.android;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.selmetec.android.model.Measurement;
import com.selmetec.android.services.AsyncResponse;
import com.selmetec.android.services.Dates;
import com.selmetec.android.views.ExtendedCalendarView;
import com.selmetec.android.views.LineChartView;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The diary: one day per page, arrows, calendar, point details, note, share; and the empty diary. */
public class DiaryTest extends AppTestBase {

    /**
     * Builds an unsaved Measurement: the date as the DateTime's string, kcal as value × 100 (0.3
     * gives the "30 kcal" checked below), and an id from the millisecond time, so each time gives
     * its own id.
     */
    private Measurement measure(DateTime when, double value) {
        Measurement m = new Measurement();
        m.creationDate = when.toString();
        m.value = value;
        m.kcal = value * 100;
        m.measureId = when.getMillis();
        return m;
    }

    /**
     * Reads a TextView's text in the given activity.
     */
    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String bac(double brac) {
        // Goes through the same convertFromBrAC, stringForBac and unit string as the screen, so
        // 0.3 matches whatever unit is set.
        return service().stringForBac((float) service().convertFromBrAC(brac)) + " " + service().stringForBACUnit();
    }

    @Test
    public void diaryOfTwoDays() throws Exception {
        signUp("diary@example.com", true);
        // day1 is the 1st of the current month at 10:00 and day2 the 2nd at 12:00; both must be in
        // the current month for the calendar checks below.
        DateTime day1 = new DateTime().withDayOfMonth(1).withTime(10, 0, 0, 0), day2 = day1.plusDays(1).withHourOfDay(12);
        // Both readings go to the server, and isOk must accept each answer.
        assertTrue(AsyncResponse.isOk(service().inviaMisurazione(measure(day1, 0.1))));
        assertTrue(AsyncResponse.isOk(service().inviaMisurazione(measure(day2, 0.3))));
        measure(day2.withHourOfDay(20), 0.05).save(); // kept on the phone, not yet sent

        Activity diary = Robolectric.buildActivity(DiarioActivity.class).setup().get();
        // The reading text is filled only once the diary has loaded.
        waitFor("the diary", () -> text(diary, R.id.text_misurazione).length() > 0);
        // the last day's chart with the unsent measurement uploaded, first point's details
        assertEquals(Dates.dateWeekdayString(diary, day2.toDate()), text(diary, R.id.diario_h1));
        // A second point on day2's chart, together with no rows left with synced = 0, shows the
        // phone-only reading was uploaded when the diary opened.
        assertNotNull(((LineChartView) diary.findViewById(R.id.graphView)).getItem(1));
        assertEquals(0, Measurement.find(Measurement.class, "synced = ?", "0").size());
        // The first point is selected on opening, so its 0.3 reading shows.
        assertEquals(bac(0.3), text(diary, R.id.text_misurazione));
        assertEquals("30 kcal", text(diary, R.id.text_kcal));

        // the last point tapped, the left arrow goes back to the first
        ((LineChartView) diary.findViewById(R.id.graphView)).setSelectedItem(1);
        assertEquals(bac(0.05), text(diary, R.id.text_misurazione));
        diary.findViewById(R.id.ic_arrow_left).performClick();
        assertEquals(bac(0.3), text(diary, R.id.text_misurazione));

        // next point, its note edited and sent
        diary.findViewById(R.id.ic_arrow_right).performClick();
        assertEquals(bac(0.05), text(diary, R.id.text_misurazione));
        assertEquals(Dates.timeString(diary, day2.withHourOfDay(20).toDate()), text(diary, R.id.risultato_ora));
        EditText note = diary.findViewById(R.id.edit_diario);
        note.setText("after dinner");
        // The DONE action is what saves the note; a toast with settings_data_updated confirms it.
        note.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the note saved", () -> diary.getString(R.string.settings_data_updated).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray stored = service().getMeasurements().getArrayData();
        // Index 2 of the stored list is the 20:00 reading, which now carries the note.
        assertEquals("after dinner", stored.getJSONObject(2).getString("note"));

        // the calendar marks both days and jumps to the first
        diary.findViewById(R.id.btn_action_cal).performClick();
        ExtendedCalendarView calendar = diary.findViewById(R.id.calendar);
        // Child 1 of the calendar view is the day grid; child 0 is its month title.
        GridView grid = (GridView) calendar.getChildAt(1);
        // The search for the cell labelled "1" starts at position 7 and steps forward; first ends
        // as that cell's position.
        int first = 7;
        while (!"1".equals(grid.getAdapter().getItem(first))) first++;
        for (int d = 0; d < 3; d++) {
            int color = ((ColorDrawable) grid.getAdapter().getView(first + d, null, grid).getBackground()).getColor();
            // Days 1 and 2 have readings and a non-zero background colour; day 3 has none and a
            // colour of 0.
            assertEquals("day " + (d + 1), d < 2, color != 0);
        }
        // a day with no readings keeps the day shown
        grid.performItemClick(null, first + 2, 0);
        assertEquals(Dates.dateWeekdayString(diary, day2.toDate()), text(diary, R.id.diario_h1));
        // back a month, a day there picked: the calendar reopens at the month its title shows
        diary.findViewById(R.id.btn_action_cal).performClick();
        // left2 moves the calendar back a month and the last cell is picked; reopening must show
        // the current month in both the header and the calendar title.
        diary.findViewById(R.id.btn_action_left2).performClick();
        grid.performItemClick(null, grid.getCount() - 1, 0);
        diary.findViewById(R.id.btn_action_cal).performClick();
        Calendar now = Calendar.getInstance();
        assertEquals(String.format("%tB", now), text(diary, R.id.diario_h12));
        assertEquals(String.format("%tB %<tY", now), ((TextView) calendar.getChildAt(0)).getText().toString());
        // Picking day 1 closes the calendar and shows day1's reading of 0.1.
        grid.performItemClick(null, first, 0);
        assertEquals(View.GONE, diary.findViewById(R.id.diario_calendar).getVisibility());
        assertEquals(Dates.dateWeekdayString(diary, day1.toDate()), text(diary, R.id.diario_h1));
        assertEquals(bac(0.1), text(diary, R.id.text_misurazione));

        // day arrows
        diary.findViewById(R.id.btn_action_right).performClick();
        assertEquals(bac(0.3), text(diary, R.id.text_misurazione));
        diary.findViewById(R.id.btn_action_left).performClick();
        assertEquals(bac(0.1), text(diary, R.id.text_misurazione));

        // share the day on screen
        shadowOf(diary).clickMenuItem(R.id.menu_action_share);
        // Sharing opens ShareDiarioActivity with the date of the day on screen, day1.
        Activity share = DrinksTest.open(waitForStarted(diary, ShareDiarioActivity.class));
        assertEquals(Dates.dateString(share, day1.toDate()), text(share, R.id.risultato_data));
    }

    @Test
    public void emptyDiary() throws Exception {
        // A new user has no readings, so the diary shows warn_diary_empty.
        signUp("empty@example.com", true);
        Activity diary = Robolectric.buildActivity(DiarioActivity.class).setup().get();
        waitFor("the message", () -> diary.findViewById(R.id.tvMessage).getVisibility() == View.VISIBLE);
        assertEquals(diary.getString(R.string.warn_diary_empty), text(diary, R.id.tvMessage));

        // an answer without the days' list counts as an empty diary
        com.selmetec.android.services.SelmetecService.basePath = serverUrl + "/user?from=";
        Activity noDays = Robolectric.buildActivity(DiarioActivity.class).setup().get();
        waitFor("the message", () -> noDays.findViewById(R.id.tvMessage).getVisibility() == View.VISIBLE);
        assertEquals(diary.getString(R.string.warn_diary_empty), text(noDays, R.id.tvMessage));

        // with no diary loaded, a day picked in the calendar keeps today's header
        server.destroy();
        server.waitFor();
        Activity offline = Robolectric.buildActivity(DiarioActivity.class).setup().get();
        waitFor("the message", () -> offline.getString(R.string.warn_error_network).equals(text(offline, R.id.tvMessage)));
        offline.findViewById(R.id.btn_action_cal).performClick();
        GridView grid = (GridView) ((ExtendedCalendarView) offline.findViewById(R.id.calendar)).getChildAt(1);
        // Picking cell 15 with no diary loaded still closes the calendar, and the header keeps
        // today's date.
        grid.performItemClick(null, 15, 0);
        assertEquals(View.GONE, offline.findViewById(R.id.diario_calendar).getVisibility());
        assertEquals(Dates.dateWeekdayString(offline, new java.util.Date()), text(offline, R.id.diario_h1));
    }
}
