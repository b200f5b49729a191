/*
 * Draws a half-open circular gauge: a 270 degree arc with major and minor ticks and value labels,
 * plus a child filler view (SelmetecGaugeFiller) and an info button inflated from a layout. The
 * widget works out everything the filler needs and pushes it into the filler's public fields: the
 * value's sweep angle, a green-to-red colour chosen by the value's distance to a legal limit, the
 * arc's stroke width and radius, and the centre offsets. The constructor reads styled attributes
 * through the setters, onMeasure sizes the view from its width and sets the radius, and
 * dispatchDraw paints the background arc, ticks and labels before drawing the children on top.
 * Drawing is held back until the constructor has finished, and the configuration round-trips
 * through a Bundle on save and restore.
 */
package com.selmetec.android.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.selmetec.android.R;

public class SelmetecGaugeWidget extends FrameLayout {

    private final static String TAG = SelmetecGaugeWidget.class.getSimpleName();

    /**
     * Shared with the filler child; this class writes its GAP_ANGLE, mPaint colour and stroke
     * width, arcRadius, valueAngle, translation offsets and progress. It is null in edit mode.
     */
    public SelmetecGaugeFiller mSelmetecGaugeFiller;

    /**
     * Bundle keys; onSaveInstanceState writes each of them and onRestoreInstanceState reads them
     * back, so a key renamed in one place must be renamed in the other.
     */
    private static final String INSTANCE_STATE_VALUE  = "value";
    private static final String INSTANCE_STATE_PROGRESS = "progress";
    private static final String INSTANCE_STATE_SAVEDSTATE = "saved_state";

    /**
     * Called with each major tick's value on every draw to get that tick's label text.
     */
    public static interface TickLabelFormatter {
        public String formatValue(float value);
    }

    private static final String INSTANCE_STATE_MIN_VALUE = "min_value";
    private static final String INSTANCE_STATE_MAX_VALUE = "max_value";

    private static final String INSTANCE_STATE_LEGAL_LIMIT = "legal_limit";

    private static final String INSTANCE_STATE_LEGAL_LIMIT_GRADIENT_LOW_THRESHOLD = "legalLimitGradientLowThreshold";
    private static final String INSTANCE_STATE_ARCS_RADIUS_RATIO = "arcsRadiusRatio";
    private static final String INSTANCE_STATE_NUM_MAJOR_TICKS = "numMajorTicks";
    private static final String INSTANCE_STATE_MINOR_TICKS_DENSITY = "minorTicksDensity";

    /**
     * Size of the empty wedge at the bottom of the dial. The arc starts at GAP_ANGLE + GAP_ANGLE /
     * 2 = 90 + 45 = 135 degrees, which is the canvas rotation used in dispatchDraw, and 360 - 90
     * leaves the 270 degree sweep.
     */
    private final int GAP_ANGLE = 90;

    /**
     * Outer radius of the gauge
     */
    private float gaugeRadius;

    /**
     * Paint used to draw the ticks/indicator
     */
    private Paint ticksPaint;

    /**
     * Paint used to draw the tick labels
     */
    private Paint tickLabelsPaint;
    private Paint backgroundPaint;
    /**
     * Reused on every draw and rewound before each shape so no Path is allocated while drawing.
     */
    private Path path = new Path();
    /**
     * Filled by getTextBounds for each label in turn; its size feeds calculateLabelDistance and
     * its centre is used to centre the text.
     */
    private Rect tickLabelsTextBounds = new Rect();
    private Context mContext;

    /* Parameters passed from XML */
    private float value = this.minValue;
    private float legalLimit;
    private int numMajorTicks;
    private int minorTicksDensity;
    private float minValue;
    private float maxValue;
    private float arcsRadiusRatio;
    private float legalLimitGradientLowThreshold;
    private float progress;

    /**
     * Default labels have one decimal place, so 0.1 prints as "0.1"; String.format uses the
     * default locale, which decides the decimal separator.
     */
    private TickLabelFormatter tickLabelFormatter = new TickLabelFormatter() {
        @Override
        public String formatValue(float value) {
            return String.format("%.1f", value);
        }
    };

    public SelmetecGaugeWidget(Context context) {
        this(context, null);
    }

    public SelmetecGaugeWidget(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.SelmetecGaugeDefaultStyle);
    }

    /**
     * Setter order matters: min and max come before setValue because the filler angle is measured
     * between them, and initPaints runs last.
     */
    public SelmetecGaugeWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.layout_gauge, this);

        // The filler is only looked up outside edit mode. Every later use of mSelmetecGaugeFiller is
        // guarded the same way.
        if (!isInEditMode()) {
            mSelmetecGaugeFiller = (SelmetecGaugeFiller) findViewById(R.id.selmetec_gauge_filler);
            mSelmetecGaugeFiller.GAP_ANGLE = GAP_ANGLE;
        }

        mInfoButton = (ImageButton) findViewById(R.id.btn_info);

        // Attributes are read by index in the styleable; defaults used when absent are min 0, max
        // 1.2, progress 0, legal limit 0.5, arc ratio 0.7, 13 major ticks, 3 minor ticks per gap
        // and gradient threshold 0.5.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelmetecGauge, defStyle, 0);
        if (a != null) {
            try {
                setMinValue(a.getFloat(2, 0f));
                setMaxValue(a.getFloat(3, 1.2f));
                setValue(getMinValue());
                setProgress(a.getFloat(1, 0f));
                setLegalLimit(a.getFloat(4, 0.5f));
                setArcsRadiusRatio(a.getFloat(8, 0.7f));
                setNumMajorTicks(a.getInt(5, 13));
                setMinorTicksDensity(a.getInt(6, 3));
                setLegalLimitGradientLowThreshold(a.getFloat(7, 0.5f));
            } finally {
                a.recycle();
            }
        }

        mContext = context;
        initPaints();

        // Only from here on does dispatchDraw paint anything, children included.
        mIsInitializing = false;
    }

    public void setInfoButtonListener(final OnClickListener listener) {
        mInfoButton.setOnClickListener(listener);
    }

    /**
     * Sets the filler colour from the gradient hue
     */
    private void setFillerColor() {
        // Full saturation and brightness, so only the hue from getGradientHue varies; HSVToColor
        // without an alpha argument gives an opaque colour.
        float[] hsvColor = new float[]{getGradientHue(), 1.0F, 1.0F};
        mSelmetecGaugeFiller.mPaint.setColor(android.graphics.Color.HSVToColor(hsvColor));
    }

    public int getFillerColor(){
        // Rebuilds the paint's colour with the paint's own alpha passed in explicitly.
        int alpha = mSelmetecGaugeFiller.mPaint.getAlpha();
        float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(mSelmetecGaugeFiller.mPaint.getColor(), hsv);
        return android.graphics.Color.HSVToColor(alpha, hsv); // return the color with alpha included
    }

    private void setFillerDimensions() {
        if (!isInEditMode()) {
            // Stroke width is the ring thickness and arcRadius its middle; for gaugeRadius 100 and
            // ratio 0.7 the stroke is 30 wide, centred at 85, so it covers radii 70 to 100.
            mSelmetecGaugeFiller.mPaint.setStrokeWidth(gaugeRadius * (1- arcsRadiusRatio));
            mSelmetecGaugeFiller.arcRadius = gaugeRadius * (1 + arcsRadiusRatio)/2;
        }
    }

    /**
     * Computes the filler hue from the value relative to the legal limit,
     * going from green to red above the low threshold.
     */
    private float getGradientHue() {
        float relativeValue = 0;
        float h1 = 90f;
        float h2 = 0f;

        // relativeValue is the value as a fraction of the legal limit, capped at 1. With a zero
        // limit there is nothing to divide by, so any positive value counts as fully over (1) and
        // the rest as 0.
        if (legalLimit != 0){
            if (value <= legalLimit) {
                relativeValue = value / legalLimit;
            } else {
                relativeValue = 1.0f;
            }
        } else {
            if (value <= legalLimit) {
                relativeValue = 0;
            } else {
                relativeValue = 1.0f;
            }
        }

        float hue = 0;
        // Below the threshold the hue stays at 90 (green). Above it, the hue falls linearly to 0
        // (red) at the limit. With limit 0.5, threshold 0.5 and value 0.4: relativeValue 0.8, hue
        // = 90 - (0.3 / 0.5) * 90 = 36.
        if (relativeValue < legalLimitGradientLowThreshold) {
            hue = h1;
        } else if (legalLimitGradientLowThreshold == 1) {
            // No gradient is left: at the legal limit the hue is the last one.
            hue = h2;
        } else {
            hue = h1 - ((relativeValue - legalLimitGradientLowThreshold) / (1 - legalLimitGradientLowThreshold)) * (h1 - h2);
        }

        return hue;
    }

    private float calculateLabelDistance(Rect bounds, float angle) {
        // Returns the distance from a label box's centre to its edge along the tick direction, so
        // the box's edge rather than its centre sits at the label gap. Tick angles run from 135 to
        // 405 degrees, so alpha is between -225 and 45 degrees and one adjustment of 2 pi brings
        // it into [0, 2 pi).
        double alpha = Math.PI - Math.toRadians(angle);

        if (alpha >= 2 * Math.PI)
            alpha -= 2 * Math.PI;
        if (alpha < 0)
            alpha += 2 * Math.PI;

        float width = bounds.width();
        float height = bounds.height();
        // theta is the angle from the box centre to its corner. Directions within theta of
        // horizontal leave through a vertical side (width / 2 divided by cos), and the others
        // leave through the top or bottom (height / 2 divided by sin).
        double theta = Math.atan(height / width);

        float d = 0;

        // Example: a 40 by 20 label at tick angle 135 gives alpha 45 degrees and theta about 26.6
        // degrees, so the second branch gives 20 / (2 sin 45) = 14.1.
        if (0 <= alpha && alpha < theta)
            d = (float) (width / (2 * Math.cos(alpha)));
        else if (theta <= alpha && alpha < Math.PI - theta)
            d = (float) (height / (2 * Math.sin(alpha)));
        else if (Math.PI - theta <= alpha && alpha < Math.PI + theta)
            d = (float) (width / (2 * Math.cos(alpha)));
        else if (Math.PI + theta <= alpha && alpha < 2.0 * Math.PI - theta)
            d = (float) (height / (2 * Math.sin(alpha)));
        else if (2.0 * Math.PI - theta <= alpha && alpha < 2.0 * Math.PI)
            d = (float) (width / (2 * Math.cos(alpha)));

        // The cosine and sine are negative in some quadrants, so the absolute value is taken to
        // give a length.
        return Math.abs(d);
    }

    private void initPaints() {

        ticksPaint = new Paint();
        ticksPaint.setColor(android.graphics.Color.LTGRAY);
        ticksPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        ticksPaint.setAlpha(190);
        ticksPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tickLabelsFontSize));
        ticksPaint.setTextAlign(Paint.Align.CENTER);

        tickLabelsPaint = new Paint();
        tickLabelsPaint.setColor(android.graphics.Color.WHITE);
        tickLabelsPaint.setAlpha(142);
        tickLabelsPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.tickLabelsFontSize));

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // gaugeRadius is still 0 when the constructor calls this, so the width starts at 0;
        // dispatchDraw sets the stroke width again before each background draw.
        backgroundPaint.setStrokeWidth(gaugeRadius * (1-arcsRadiusRatio));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setColor(android.graphics.Color.WHITE);
        backgroundPaint.setAlpha(68);
    }

    /**
     * Starts true and is cleared at the end of the constructor.
     */
    private boolean mIsInitializing = true;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (!mIsInitializing) {
            float value;

            // Ticks sit inside the ring's inner edge, while the arcs are stroked along the ring's
            // middle radius.
            final float innerRadius = gaugeRadius * arcsRadiusRatio; //radius of the circle

            final float radius = gaugeRadius * (1 + arcsRadiusRatio)/2;

            gaugeBounds.set(-radius, -radius, radius, radius);
            path.reset();
            canvas.save();
            // Moves the origin to the dial centre and rotates by 135 degrees so that angle 0 in
            // path and tick space is the start of the arc, at the lower left. Everything up to the
            // matching restore is drawn in this frame.
            canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
            canvas.rotate(135);

            path.arcTo(gaugeBounds, 0, 270, false);
            // draw background arc
            backgroundPaint.setStrokeWidth(gaugeRadius * (1-arcsRadiusRatio));
            canvas.drawPath(path, backgroundPaint);
            path.rewind();
            // Only a 0.1 degree stub at the start of the arc is drawn here, in the filler's paint.
            // The filler itself receives the sweep as valueAngle.
            path.arcTo(gaugeBounds, 0, 0.1F, false);
            // draw arc from 0-x
            if (!isInEditMode()) {
                canvas.drawPath(path, mSelmetecGaugeFiller.mPaint);
            }
            path.rewind();

            // With 13 major ticks the spacing is 270 / 12 = 22.5 degrees, and with 3 minor ticks
            // it is 22.5 / 4 = 5.625. At least two major ticks are needed for a finite spacing.
            float angleBetweenTicks = 270F / (numMajorTicks - 1);
            float angleBetweenMinorTicks = angleBetweenTicks / (minorTicksDensity + 1);

            value = minValue;
            // Label values step evenly from min to max; with 0 to 1.2 and 13 ticks the step is
            // 0.1. The step is added to a float each time, and the formatter rounds the result.
            float valueIncrement = (maxValue - minValue) / (numMajorTicks - 1);

            float ticksDistance = getResources().getDimension(R.dimen.ticksDistanceFromArc);
            float majorTicksLength = getResources().getDimension(R.dimen.majorTicksLength);
            float minorTicksLength = getResources().getDimension(R.dimen.minorTicksLength);
            for (int i = 0; i < numMajorTicks; i++) {
                // Each tick is a radial line along the rotated canvas's x axis. It starts
                // ticksDistance inside the ring and runs inward by the tick length.
                path.rewind();

                //ticks drawing/labelling here

                path.moveTo(innerRadius - ticksDistance, 0);
                path.lineTo(innerRadius - ticksDistance - majorTicksLength, 0);

                // Tick label
                canvas.save();
                String tickLabel = tickLabelFormatter.formatValue(value);
                tickLabelsPaint.getTextBounds(tickLabel, 0, tickLabel.length(), tickLabelsTextBounds);
                // d is the label centre's x position: inward from the tick's inner end by the
                // label gap plus half the box's extent in that direction.
                float d = innerRadius - ticksDistance - majorTicksLength - getResources().getDimension(R.dimen.tickLabelDistance) - calculateLabelDistance(tickLabelsTextBounds, i * angleBetweenTicks + GAP_ANGLE + GAP_ANGLE / 2);
                canvas.translate(d, 0);
                // Undoes the whole current rotation, 135 plus i times the spacing, so the text is
                // drawn upright whatever the tick's position.
                canvas.rotate(-angleBetweenTicks * i - GAP_ANGLE - GAP_ANGLE / 2);
                // Offsets by the bounds' exact centre so the text is centred on the translated
                // point.
                canvas.drawText(tickLabelFormatter.formatValue(value), -tickLabelsTextBounds.exactCenterX(), -tickLabelsTextBounds.exactCenterY(), tickLabelsPaint);
                canvas.restore();

                //set paint stroke width for major ticks and draw major ticks
                ticksPaint.setStrokeWidth(getResources().getDimension(R.dimen.majorTicksStrokeWidth));
                canvas.drawPath(path, ticksPaint);

                //set paint stroke width for minor ticks and draw minor ticks
                if (i < numMajorTicks - 1) {
                    ticksPaint.setStrokeWidth(getResources().getDimension(R.dimen.minorTicksStrokeWidth));

                    for (int j = 0; j < minorTicksDensity; j++) {
                        path.rewind();
                        // Each minor tick rotates the canvas one minor step before drawing, so the
                        // rotation builds up across the gap.
                        canvas.rotate(angleBetweenMinorTicks);

                        path.moveTo(innerRadius - ticksDistance, 0);
                        path.lineTo(innerRadius - ticksDistance - minorTicksLength, 0);

                        canvas.drawPath(path, ticksPaint);
                    }
                }

                // Together with the minorTicksDensity rotations above, this adds up to exactly one
                // major spacing, so the next major tick lands at i times angleBetweenTicks. After
                // the last tick, the restore below discards the extra turn.
                canvas.rotate(angleBetweenMinorTicks);
                value += valueIncrement;
            }

            canvas.restore();

            // Children, including the filler, are drawn after the restore, in the view's own
            // unrotated coordinates.
            super.dispatchDraw(canvas);
        }
    }

    /**
     * The bounds of the gauge widget
     */
    public final RectF gaugeBounds = new RectF();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the width is used. The height is derived from it, because the arc leaves the bottom
        // quarter empty.
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();

        int size = getDefaultSize(desiredWidth, widthMeasureSpec);
        // Called here only with zero spare space, so both insets come out 0 and the centre is at
        // half the size on both axes.
        computeInsets(0, 0);

        float halfSize = size * 0.5f;
        // Subtracting half a pixel keeps the outer edge just inside the view. For size 200 the
        // radius is 99.5.
        gaugeRadius = halfSize - 0.5f;

        setFillerDimensions();

        float arcWidth = gaugeRadius - gaugeRadius * arcsRadiusRatio; //thickness of the arc
        float outerRadius = gaugeRadius;

        // Depth below the centre: the arc ends 45 degrees below horizontal on its middle radius,
        // plus half the ring thickness. For size 200 and ratio 0.7: 14.925 + 84.575 * 0.7071 =
        // 74.73.
        float widgetHeight = arcWidth/2 + (outerRadius-arcWidth/2)*(float)Math.sin(Math.toRadians(45));

        // size / 2 is integer division. For size 200 the height is ceil(100 + 74.73) = 175.
        setMeasuredDimension(size, (int) Math.ceil(size/2 + widgetHeight));

        // The filler gets the same offsets, so it draws around the same centre as the ticks.
        mTranslationOffsetX = mHorizontalInset + halfSize;
        mTranslationOffsetY = mVerticalInset + halfSize;

        if (!isInEditMode()) {
            mSelmetecGaugeFiller.mTranslationOffsetX = mTranslationOffsetX;
            mSelmetecGaugeFiller.mTranslationOffsetY = mTranslationOffsetY;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only Bundles written by onSaveInstanceState are unpacked; any other state goes straight
        // to the parent.
        if (state instanceof Bundle) {
            Bundle b = (Bundle) state;
            // These fields are set directly, skipping the setters' clamping and invalidation. The
            // defaults apply only if a key is missing.
            legalLimit = b.getFloat(INSTANCE_STATE_LEGAL_LIMIT, 0.5f);
            arcsRadiusRatio = b.getFloat(INSTANCE_STATE_ARCS_RADIUS_RATIO, 0.8f);
            numMajorTicks = b.getInt(INSTANCE_STATE_NUM_MAJOR_TICKS, 13);
            legalLimitGradientLowThreshold = b.getFloat(INSTANCE_STATE_LEGAL_LIMIT_GRADIENT_LOW_THRESHOLD, 0.7f);
            minValue = b.getFloat(INSTANCE_STATE_MIN_VALUE, 0);
            maxValue = b.getFloat(INSTANCE_STATE_MAX_VALUE, 1.2f);
            minorTicksDensity = b.getInt(INSTANCE_STATE_MINOR_TICKS_DENSITY, 3);
            // The filler's angle and colour are computed from the limits restored above.
            setValue(b.getFloat(INSTANCE_STATE_VALUE, 0));
            setProgress(b.getFloat(INSTANCE_STATE_PROGRESS, 1f));
            // Rebuilds the paints from the restored arc ratio.
            initPaints();
            super.onRestoreInstanceState(b.getParcelable(INSTANCE_STATE_SAVEDSTATE));
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The parent's own state is nested under its key, and onRestoreInstanceState unwraps it
        // before passing it to super.
        bundle.putParcelable(INSTANCE_STATE_SAVEDSTATE, super.onSaveInstanceState());
        bundle.putFloat(INSTANCE_STATE_LEGAL_LIMIT, legalLimit);
        bundle.putFloat(INSTANCE_STATE_PROGRESS, progress);
        bundle.putFloat(INSTANCE_STATE_ARCS_RADIUS_RATIO, arcsRadiusRatio);
        bundle.putInt(INSTANCE_STATE_NUM_MAJOR_TICKS, numMajorTicks);
        bundle.putInt(INSTANCE_STATE_MINOR_TICKS_DENSITY, minorTicksDensity);
        bundle.putFloat(INSTANCE_STATE_VALUE, value);
        bundle.putFloat(INSTANCE_STATE_MAX_VALUE, maxValue);
        bundle.putFloat(INSTANCE_STATE_MIN_VALUE, minValue);
        bundle.putFloat(INSTANCE_STATE_LEGAL_LIMIT_GRADIENT_LOW_THRESHOLD, legalLimitGradientLowThreshold);
        return bundle;
    }

    /**
     * Horizontal inset in pixels.
     */
    private int mHorizontalInset = 0;
    /**
     * Vertical inset in pixels.
     */
    private int mVerticalInset = 0;
    /**
     * Gravity used to position the gauge inside this widget
     */
    private int mGravity = Gravity.CENTER;
    private float mTranslationOffsetX;
    private float mTranslationOffsetY;

    private ImageButton mInfoButton;


    /**
     * Compute the horizontal and vertical inset based on the given offsets and the gravity.
     */
    @SuppressLint("NewApi")
    private void computeInsets(int dx, int dy) {
        // Start, end and other relative gravities become left or right from the layout direction,
        // so the switches below see only absolute values.
        int absoluteGravity = mGravity;

        // getLayoutDirection only exists from API 17. Before that, the relative gravity is used as
        // it is.
        if (Build.VERSION.SDK_INT >= 17)
            absoluteGravity = Gravity.getAbsoluteGravity(mGravity, getLayoutDirection());

        // dx and dy are spare space: left or top keeps 0, right or bottom takes all of it, and
        // centre or any other value takes half.
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
                mHorizontalInset = 0;
                break;
            case Gravity.RIGHT:
                mHorizontalInset = dx;
                break;
            case Gravity.CENTER_HORIZONTAL:
            default:
                mHorizontalInset = (dx / 2);
                break;
        }
        switch (absoluteGravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                mVerticalInset = 0;
                break;
            case Gravity.BOTTOM:
                mVerticalInset = dy;
                break;
            case Gravity.CENTER_VERTICAL:
            default:
                mVerticalInset = (dy / 2);
                break;
        }
    }

    /**
     * The filler's angle is measured from minValue, so it is recomputed whenever either bound
     * changes.
     */
    public void setMinValue(float minValue) {
        this.minValue = minValue;
        if (!isInEditMode()) {
            mSelmetecGaugeFiller.valueAngle = getValueAngle();
        }
        invalidate();
    }

    public float getMinValue() {
        return minValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
        if (!isInEditMode()) {
            mSelmetecGaugeFiller.valueAngle = getValueAngle();
        }
        invalidate();
    }

    public float getMaxValue() {
        return maxValue;
    }

    /**
     * Set the number of major ticks.
     */
    public void setNumMajorTicks(int numMajorTicks) {
        this.numMajorTicks = numMajorTicks;
        invalidate();
    }

    public float getNumMajorTicks() {
        return numMajorTicks;
    }

    /**
     * Sets the number of minor ticks between every major tick.
     */
    public void setMinorTicksDensity(int minorTicksDensity) {
        this.minorTicksDensity = minorTicksDensity;
        invalidate();
    }

    public int getMinorTicksDensity() {
        return minorTicksDensity;
    }

    public void setTickLabelFormatter(TickLabelFormatter tickLabelFormatter) {
        this.tickLabelFormatter = tickLabelFormatter;
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        // Recomputes both the filler colour and its angle from the new value. Unlike the other
        // setters, it does not call invalidate() on the gauge.
        if (!isInEditMode()) {
            setFillerColor();
            mSelmetecGaugeFiller.valueAngle = getValueAngle();
        }
    }

    public float getValue() {
        return value;
    }

    public void setLegalLimit(float legalLimit) {
        // The filler colour is not recomputed here; a new limit shows in the colour only on the
        // next setValue. The same is true of the gradient threshold.
        this.legalLimit = legalLimit;
        invalidate();
    }

    public float getLegalLimit() {
        return legalLimit;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        if (!isInEditMode()) {
            mSelmetecGaugeFiller.setProgress(progress);
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setLegalLimitGradientLowThreshold(float legalLimitGradientLowThreshold) {
        // Capped at 1, which lets getGradientHue's equal-to-1 branch handle the top of the range.
        this.legalLimitGradientLowThreshold = legalLimitGradientLowThreshold > 1 ? 1 : legalLimitGradientLowThreshold;
        invalidate();
    }

    public float getLegalLimitGradientLowThreshold() {
        return legalLimitGradientLowThreshold;
    }


    public void setArcsRadiusRatio(float arcsRadiusRatio) {
        // Capped at 0.9, so the ring is always at least a tenth of the radius thick.
        this.arcsRadiusRatio = arcsRadiusRatio > 0.9 ? 0.9f : arcsRadiusRatio;
        setFillerDimensions();
        invalidate();
    }

    public float getArcsRadiusRatio() {
        return arcsRadiusRatio;
    }

    private float getValueAngle() {
        return getAngleFromValue(value);
    }

    /**
     * Values above maxValue are clamped, so the angle never passes the sweep. With min 0 and max
     * 1.2, a value of 0.6 gives 270 * 0.6 / 1.2 = 135 degrees. The angle is measured from
     * minValue, and maxValue equal to minValue divides by zero.
     */
    private float getAngleFromValue(float value) {
        // Only the upper end is clamped: a value below minValue gives a negative angle.
        return 270.0f * ((value > maxValue ? maxValue : value) - minValue) / (maxValue - minValue);
    }


}
