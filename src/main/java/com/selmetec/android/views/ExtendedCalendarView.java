/*
 * Builds a month grid as a header with the month name and year, a row of weekday names, blank
 * cells up to the weekday of the 1st, then one cell per day. Days whose yyyy-MM-dd string appears
 * as a "date" in the service's actual diary get a coloured background. The month field is the
 * state shared by every method. previousMonth, nextMonth and the reset on becoming visible only
 * move it, and nothing changes on screen until refreshCalendar rebuilds the grid. The days list
 * holds one entry per grid position, so onItemClick can turn a clicked position back into its Day.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selmetec.android.services.SelmetecService;

import org.json.JSONObject;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A month grid: a header with month and year, the weekday names, then the days. Days that have
 * entries in the service's actual diary (days {date: "yyyy-MM-dd", ...}) are marked.
 */
public class ExtendedCalendarView extends LinearLayout implements AdapterView.OnItemClickListener {

    /**
     * Gets the Day of the clicked cell along with the usual AdapterView arguments; onItemClick
     * calls it for day cells only.
     */
    public interface OnDayClickListener {
        void onDayClicked(AdapterView<?> adapter, View view, int position, long id, Day day);
    }

    /**
     * Background of cells whose date has diary entries; every other cell gets Color.TRANSPARENT.
     */
    private static final int MARKED_COLOR = 0xFF90CAF9;

    /**
     * First day of the month shown.
     */
    private final Calendar month = Calendar.getInstance();
    private final TextView header;
    private final GridView grid;
    /**
     * The Day of each grid cell; null for the weekday names and the blanks before the 1st.
     */
    private final List<Day> days = new ArrayList<Day>();
    /**
     * Set through setOnDayClickListener and called from onItemClick when a day cell is clicked.
     */
    private OnDayClickListener onDayClickListener;

    public ExtendedCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Keeping month on the 1st lets DAY_OF_WEEK give the weekday the month starts on, which
        // refreshCalendar needs to count the blank cells; adding months to the 1st also never gets
        // clamped to a shorter month's last day.
        month.set(Calendar.DAY_OF_MONTH, 1);

        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setTextSize(18);
        header.setTextColor(Color.BLACK);
        header.setPadding(0, 16, 0, 16);
        addView(header);

        grid = new GridView(context);
        // Seven columns make each row one week, so the seven weekday names fill exactly the first
        // row.
        grid.setNumColumns(7);
        grid.setOnItemClickListener(this);
        addView(grid);
    }

    public void setOnDayClickListener(OnDayClickListener onDayClickListener) {
        this.onDayClickListener = onDayClickListener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Each time the calendar is shown it starts at the current month, as its caller's title does.
        if (visibility == VISIBLE) {
            // The time is set to now and then moved back to the 1st, keeping the first-of-month
            // rule for refreshCalendar.
            month.setTimeInMillis(System.currentTimeMillis());
            month.set(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void previousMonth() {
        // Calendar.add rolls the year as well, so going back from January gives December of the
        // year before; the grid shows it only after refreshCalendar.
        month.add(Calendar.MONTH, -1);
    }

    public void nextMonth() {
        month.add(Calendar.MONTH, 1);
    }

    public void refreshCalendar() {
        // %tB prints the full month name and %<tY reuses the same argument for the four-digit
        // year.
        header.setText(String.format("%tB %<tY", month));

        final Set<String> marked = new HashSet<String>();
        // A null diary leaves the set empty, so no cell is marked.
        List<JSONObject> diary = SelmetecService.getInstance(getContext()).getActualDiary();
        if (diary != null) {
            for (JSONObject giorno : diary) {
                marked.add(giorno.optString("date"));
            }
        }

        List<String> texts = new ArrayList<String>();
        days.clear();
        // The array is indexed by the Calendar constants, SUNDAY = 1 up to SATURDAY = 7, and index
        // 0 is unused.
        String[] weekdays = new DateFormatSymbols().getShortWeekdays();
        int first = month.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            // This rotates the names to start at the locale's first weekday; with first = MONDAY
            // (2), i = 0 gives index 2, i = 5 gives (1+5)%7+1 = 7 and i = 6 gives 7%7+1 = 1, which
            // is Sunday last.
            texts.add(weekdays[(first - 1 + i) % 7 + 1]);
            // A null is added for every non-day cell so that days stays aligned position by
            // position with texts.
            days.add(null);
        }
        // Blank cells before the 1st: with the 1st on a Sunday (1) and Monday (2) as the first
        // day, (1-2+7)%7 = 6 blanks; the +7 keeps the value non-negative because Java's % can
        // return a negative result.
        for (int i = (month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7; i > 0; i--) {
            texts.add("");
            days.add(null);
        }
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            texts.add(String.valueOf(d));
            // The month stays 0-based, as Day expects.
            days.add(new Day(d, month.get(Calendar.MONTH), month.get(Calendar.YEAR)));
        }

        grid.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, texts) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast relies on simple_list_item_1 having a TextView as its root.
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setPadding(0, 0, 0, 0);
                view.setSingleLine();
                view.setTextColor(Color.BLACK);
                Day day = days.get(position);
                // The month is turned back to 1-based and Locale.US keeps ASCII digits, so day 5
                // of month 0 gives "yyyy-01-05" to match the diary's strings.
                boolean hasEntries = day != null && marked.contains(String.format(Locale.US, "%04d-%02d-%02d",
                        day.getYear(), day.getMonth() + 1, day.getDay()));
                // The colour is set in both cases because convertView may be a recycled cell that
                // was marked.
                view.setBackgroundColor(hasEntries ? MARKED_COLOR : Color.TRANSPARENT);
                return view;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Day day = days.get(position);
        // Clicks on weekday names and blanks find null here and are ignored.
        if (day != null) {
            onDayClickListener.onDayClicked(parent, view, position, id, day);
        }
    }
}
