/*
 * Plots diary entries as a line chart of BAC over time, with a y-axis scale, time labels, a dashed
 * limit line and points that can be selected by tapping. setList fixes the time span and peak
 * value and resets pan and zoom. draw maps each entry to screen coordinates through that span,
 * offsetX and zoom, and stores the results in mPoints. onTouchEvent hit-tests taps against those
 * stored points, while the scroll and scale callbacks change offsetX and zoom and request a
 * redraw. The selection lives in mSelected as an index into the current list, or -1 for none.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.selmetec.android.lib.SelmetecCalc;
import com.selmetec.android.services.Dates;

import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

/**
 * View to show line graph of drinks.
 */
public class LineChartView extends View implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    private static final int HPADDING = 16;
    private static final int VPADDING = 24;
    private static final int SMALL_CIRCLE = 6;
    private static final int BIG_CIRCLE = 8;
    private static final int STROKE = 2;
    private static final int MIN_DISTANCE = 24;
    private static final int LIMIT_COLOR = 0xffff9999;
    private final int rPadding;
    private final int lPadding;
    private final int vPadding;
    private final float smallCircle;
    private final float bigCircle;
    private final float mStroke;
    private final float minDistance;
    /**
     * Screen positions from the last draw, one per entry in list order; touch handling reads them,
     * so a tap hits what was last drawn.
     */
    private final List<ChartPoint> mPoints;
    private final int mTextSize;
    private final Paint paint;
    private final Path path;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGesture;
    private List<DiaryEntry> mList;
    private OnPointClickListener mClickListener;
    /**
     * onScale keeps zoom between 1 and 20; offsetX is a horizontal shift in unzoomed chart pixels,
     * kept between -(w - w/zoom) and 0 so the zoomed chart never scrolls past either end.
     */
    private float zoom = 1;
    private float offsetX;
    private SelmetecCalc.BACUnit bacUnit = SelmetecCalc.BACUnit.PERMILLE_VOL;
    /**
     * Time span in milliseconds and the peak BAC of the current list; setList sets them and draw
     * scales by them.
     */
    private long minDate;
    private long maxDate;
    private double maxValue;
    /**
     * Index of the selected entry in mList, or -1 when nothing is selected.
     */
    private int mSelected;
    private double mLimit;
    private int mBackgroundColor = Color.WHITE;
    private boolean mSelectionEnabled = true;
    private int mChartColor = Color.DKGRAY;
    private int mTextColor = 0xff777777;

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float scale = getResources().getDisplayMetrics().density;
        // Converts dp to pixels rounded to nearest; at density 2 this gives rPadding 32, lPadding
        // 64 and vPadding 48, which makes the text size 24.
        rPadding = (int) (HPADDING * scale + 0.5f);
        lPadding = (int) (HPADDING * 2 * scale + 0.5f);
        vPadding = (int) (VPADDING * scale + 0.5f);
        smallCircle = (int) (SMALL_CIRCLE * scale + 0.5f);
        bigCircle = (int) (BIG_CIRCLE * scale + 0.5f);
        mStroke = STROKE * scale;
        minDistance = MIN_DISTANCE * scale;
        mPoints = new LinkedList<>();
        mSelected = -1;
        mTextSize = vPadding / 2;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(mTextSize);

        path = new Path();

        gestures = new GestureDetector(getContext(), this);
        scaleGesture = new ScaleGestureDetector(getContext(), this);
    }

    public void setChartColor(int color) {
        mChartColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        // Unlike setChartColor this does not invalidate, so the new color shows on the next
        // redraw; setLimit and setBacUnit behave the same way.
        mTextColor = color;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Kept because draw fills the whole canvas and the left label strip with this color
        // itself.
        mBackgroundColor = color;
    }

    public void setLimit(double limit) {
        mLimit = limit;
    }

    public void setList(final List<DiaryEntry> list) {
        // A null list and an empty list both clear the chart, and draw then shows only the
        // background.
        if (list == null || list.isEmpty()) {
            mList = null;
            mSelected = -1;
        } else {
            if (!list.isEmpty()) {
                // The span comes from the first and last entries only, so the list is expected in
                // ascending time order; maxValue starts at 0, so negative values never raise it.
                minDate = list.get(0).time;
                maxDate = list.get(list.size() - 1).time;
                maxValue = 0;
                for (DiaryEntry e : list) {
                    if (e.bac > maxValue) {
                        maxValue = e.bac;
                    }
                }
            }
            mList = list;
            mSelected = -1;
        }

        // A new list resets panning and zoom, so the whole span is in view.
        offsetX = 0;
        zoom = 1;
        invalidate();
    }

    /**
     * Set click listener
     */
    public void setOnPointClickListener(OnPointClickListener listener) {
        mClickListener = listener;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(mBackgroundColor);

        int i;

        final int height = getHeight();
        final int width = getWidth();
        final int w = width - lPadding - rPadding;
        final int h = height - vPadding * 2;
        final float dd = maxDate - minDate;

        // Points are rebuilt on every draw; with no list they stay empty, so a tap cannot select
        // anything.
        mPoints.clear();
        if (mList == null || mList.isEmpty()) {
            return;
        }
        paint.setStrokeWidth(mStroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        // Grid lines are the baseline, the y-axis, and lines at 100, 75, 50 and 25 percent of
        // maxValue, from the top down.
        canvas.drawLine(lPadding, height - vPadding, width, height - vPadding, paint);
        canvas.drawLine(lPadding, 0, lPadding, height - vPadding, paint);
        canvas.drawLine(lPadding, vPadding, width, vPadding, paint);
        canvas.drawLine(lPadding, vPadding + h * 0.25f, width, h * 0.25f + vPadding, paint);
        canvas.drawLine(lPadding, vPadding + h * 0.5f, width, h * 0.5f + vPadding, paint);
        canvas.drawLine(lPadding, vPadding + h * 0.75f, width, h * 0.75f + vPadding, paint);

        path.reset();
        float lastX = 0;
        float lastY = 0;
        int size = mList.size();
        for (DiaryEntry e : mList) {
            // x maps time linearly onto the width w, adds offsetX, then scales by zoom; with w
            // 1000, a two-hour span and a point one hour in, the unzoomed x is 500, and at zoom 2
            // with offsetX -250 it becomes lPadding + 500. A zero span puts every point in the
            // middle.
            final float x = lPadding + (((dd == 0) ? w / 2 : ((e.time - minDate) * w) / dd) + offsetX) * zoom;
            // y rises from the baseline in proportion to bac / maxValue, so the peak sits at
            // vPadding; when maxValue is 0, every point lies on the baseline.
            final float y = (float) (height - vPadding - (maxValue == 0 ? 0.0 : (e.bac * h) / maxValue));
            mPoints.add(new ChartPoint(x, y, e));
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(mChartColor);
        paint.setStrokeWidth(mStroke);
        // A segment is drawn only when its end point is at or right of lPadding; the loop stops
        // after the first point past the right edge, so the segment leading off-screen is still
        // drawn.
        for (i = 0; i < size; i++) {
            final ChartPoint point = mPoints.get(i);
            if (i != 0) {
                if (point.x >= lPadding) {
                    canvas.drawLine(lastX, lastY, point.x, point.y, paint);
                }
            }
            lastX = point.x;
            lastY = point.y;
            if (point.x > width) {
                break;
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mBackgroundColor);
        // Covers the parts of segments that reach into the label strip left of lPadding, before
        // the dots and labels are drawn on top.
        canvas.drawRect(0, 0, lPadding, height, paint);

        for (i = 0; i < mPoints.size(); i++) {
            final ChartPoint point = mPoints.get(i);
            // Points scrolled into the label strip get no dot, but they stay in mPoints for
            // hit-testing.
            if (point.x < lPadding) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(point.entry.color);
            canvas.drawCircle(point.x, point.y, smallCircle, paint);

            if (mSelected == i) {
                paint.setStrokeWidth(mStroke);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(point.entry.color);
                canvas.drawCircle(point.x, point.y, bigCircle, paint);
            }
        }
        // label step in minutes, rounded up to a readable interval
        int step = (int) Math.ceil((maxDate - minDate) / zoom / (8f * 60f * 1000f));
        // Aims at about eight labels across the visible span; a 4-hour span at zoom 1 gives 240 /
        // 8 = 30 minutes, while a 10-hour span gives 75, which the last branch turns into 120.
        if (step <= 1) {
            step = 1;
        } else if (step <= 5) {
            step = 5;
        } else if (step <= 10) {
            step = 10;
        } else if (step <= 30) {
            step = 30;
        } else if (step <= 60) {
            step = 60;
        } else {
            step = ((step / 60) + 1) * 60;
        }
        // Labels start one step before minDate and run to one step past maxDate, so the edges
        // still get labels after panning; the loop skips the ones that fall off-screen.
        DateTime date = new DateTime(minDate - step * 60 * 1000L);
        paint.setStrokeWidth(mStroke / 2);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 0));
        paint.setColor(LIMIT_COLOR);
        // The dashed limit line is drawn only when the limit lies within the plotted range and
        // there is a nonzero peak to scale by.
        if (mLimit <= maxValue && maxValue > 0) {
            final float y = (float) (height - vPadding - (mLimit * h) / maxValue);
            canvas.drawLine(lPadding, y, width, y, paint);
        }
        // Clears the dash effect so the labels are drawn solid.
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mTextColor);
        paint.setStrokeWidth(mStroke);
        // With a zero span there is no time scale, so no time labels are drawn.
        if (dd > 0) {

            while (date.getMillis() <= maxDate + step * 60 * 1000L) {
                final float x = lPadding + (((date.getMillis() - minDate) * w) / dd + offsetX) * zoom;
                // The text is made before the time is advanced, so each label shows the time at
                // the x it is drawn at.
                final String txt = Dates.timeString(getContext(), date.toDate());
                date = date.withFieldAdded(DurationFieldType.minutes(), step);
                // A label left of the view continues the loop because later labels may be visible;
                // one past the right edge ends it, since later times lie further right.
                if (x < 0) continue;
                if (x > width) break;
                canvas.drawText(txt, x - paint.measureText(txt) / 2, height - vPadding / 4, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(mTextColor);
        // Y-axis labels are right-aligned at 90 percent of lPadding; the three middle ones are
        // shifted down by half the text size to sit centred on their grid lines.
        String text = SelmetecCalc.stringForBac(maxValue, bacUnit);
        float tw = paint.measureText(text);
        canvas.drawText(text, lPadding * 0.9f - tw, vPadding, paint);

        text = SelmetecCalc.stringForBac(maxValue * 0.75, bacUnit);
        tw = paint.measureText(text);
        canvas.drawText(text, lPadding * 0.9f - tw, vPadding + h * 0.25f + mTextSize / 2, paint);

        text = SelmetecCalc.stringForBac(maxValue * 0.5, bacUnit);
        tw = paint.measureText(text);
        canvas.drawText(text, lPadding * 0.9f - tw, vPadding + h * 0.5f + mTextSize / 2, paint);

        text = SelmetecCalc.stringForBac(maxValue * 0.25, bacUnit);
        tw = paint.measureText(text);
        canvas.drawText(text, lPadding * 0.9f - tw, vPadding + h * 0.75f + mTextSize / 2, paint);

        text = "0";
        tw = paint.measureText(text);
        canvas.drawText(text, lPadding * 0.9f - tw, height - vPadding, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event, and returning true keeps the rest of the gesture coming
        // to this view.
        scaleGesture.onTouchEvent(event);
        gestures.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                final float x = event.getX();
                final float y = event.getY();
                double distance = 0;
                int selected = -1;
                for (int i = 0; i < mPoints.size(); i++) {
                    ChartPoint p = mPoints.get(i);
                    // Squared distances are compared, which avoids square roots; the first point
                    // sets the initial minimum.
                    double d = Math.pow(x - p.x, 2) + Math.pow(y - p.y, 2);
                    if (selected < 0 ||
                            d < distance) {
                        selected = i;
                        distance = d;
                    }
                }
                // The tap selects only when selection is enabled and the nearest point is within
                // minDistance, e.g. 48px at density 2.
                if (mSelectionEnabled && selected >= 0 && distance <= Math.pow(minDistance, 2)) {
                    mSelected = selected;
                    invalidate();
                    if (mClickListener != null) mClickListener.onPointClick(LineChartView.this, mSelected);
                }
            }
            break;
        }
        return true;
    }

    /**
     * @return index of selected item in list
     */
    public int getSelectedItem() {
        return mSelected;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // max is the most negative allowed offset, -(w - w/zoom); w 1000 at zoom 2 gives -500,
        // which puts the chart's right end at lPadding + w. distanceX is divided by zoom because
        // offsetX is in unzoomed units.
        final float max = -(getWidth() - lPadding - rPadding) + (getWidth() - lPadding - rPadding) / zoom;
        offsetX = Math.min(0, Math.max(max, offsetX - distanceX / zoom));
        invalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale factor multiplies the current zoom, clamped to 1 to 20; offsetX then moves by
        // half the change in finger span and is clamped again, because its limit depends on zoom.
        zoom = Math.max(1, Math.min(20, zoom * detector.getScaleFactor()));
        final float max = -(getWidth() - lPadding - rPadding) + (getWidth() - lPadding - rPadding) / zoom;
        offsetX = Math.min(0,
                Math.max(max, offsetX - (detector.getCurrentSpanX() - detector.getPreviousSpanX()) / 2 / zoom));
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    public void setBacUnit(SelmetecCalc.BACUnit bacUnit) {
        this.bacUnit = bacUnit;
    }

    /**
     * Get item at index.
     *
     * @param i index
     * @return item
     */
    public DiaryEntry getItem(int i) {
        // The index refers to the list given to setList; after a null or empty list, mList is
        // null.
        return mList.get(i);
    }

    public void setSelectedItem(int i) {
        // When selection is disabled the call is ignored and the listener is not notified;
        // otherwise the listener fires just as it does for a tap.
        if (!mSelectionEnabled) return;
        mSelected = i;
        invalidate();
        if (mClickListener != null) mClickListener.onPointClick(LineChartView.this, mSelected);
    }

    public void setSelectionEnable(boolean b) {
        mSelectionEnabled = b;
        // Disabling selection also clears the current one.
        if (!b) mSelected = -1;
        invalidate();
    }

    /**
     * One plotted sample: time in milliseconds, which sets x and builds the DateTime labels, a BAC
     * value for y, and the dot color.
     */
    public static class DiaryEntry {
        public long time;
        public double bac;
        public int color;

        public DiaryEntry(long time, double bac, int color) {
            this.time = time;
            this.bac = bac;
            this.color = color;
        }
    }

    /**
     * Screen position of an entry as computed in the last draw.
     */
    private static class ChartPoint {
        float x;
        float y;
        DiaryEntry entry;

        ChartPoint(float x, float y, DiaryEntry entry) {
            this.x = x;
            this.y = y;
            this.entry = entry;
        }
    }

    /**
     * Called after a tap or setSelectedItem selects a point, with the point's index in the list.
     */
    public interface OnPointClickListener {
        void onPointClick(LineChartView view, int i);
    }
}
