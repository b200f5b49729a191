/*
 * Robolectric supplies a real Activity as the widget's context, rebuilt before each test; the
 * drawing test runs with native graphics so that drawn pixels can be read back.
 */
package com.selmetec.android.views;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;

/** The result gauge's rules: the filler's angle within the limits, its state, and its redrawn arc. */
@RunWith(RobolectricTestRunner.class)
public class GaugeRulesTest {

    private Activity activity;

    @Before
    public void newActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void angleRunsFromMinToMaxAndSurvivesRestore() {
        SelmetecGaugeWidget gauge = new SelmetecGaugeWidget(activity);
        gauge.setMinValue(0.2f);
        gauge.setMaxValue(2.2f);
        gauge.setValue(0.2f);
        // The angle is linear over 270 degrees, so min 0.2 gives 0 and max 2.2 gives 270.
        assertEquals(0, gauge.mSelmetecGaugeFiller.valueAngle, 1e-4);
        gauge.setValue(2.2f);
        assertEquals(270, gauge.mSelmetecGaugeFiller.valueAngle, 1e-4);

        gauge.setLegalLimit(1f);
        gauge.setLegalLimitGradientLowThreshold(0.2f);
        gauge.setValue(0.7f);
        Parcelable state = gauge.onSaveInstanceState();
        SelmetecGaugeWidget restored = new SelmetecGaugeWidget(activity);
        restored.onRestoreInstanceState(state);
        // 0.7 is a quarter of the way from 0.2 to 2.2, so 270 × 0.25 = 67.5; the new widget gets
        // this angle and the same filler colour only from the saved state.
        assertEquals(67.5, restored.mSelmetecGaugeFiller.valueAngle, 1e-4);
        assertEquals(gauge.getFillerColor(), restored.getFillerColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fillerFrameShowsOnlyTheCurrentArc() {
        SelmetecGaugeWidget gauge = new SelmetecGaugeWidget(activity);
        gauge.setValue(gauge.getMaxValue());
        SelmetecGaugeFiller filler = gauge.mSelmetecGaugeFiller;
        // A 40 px radius with a 10 px stroke around (50, 50) paints 35 to 45 px out, so pixel (90,
        // 50) sits 40 px right of the centre, mid-stroke.
        filler.arcRadius = 40;
        filler.mPaint.setStrokeWidth(10);
        filler.mTranslationOffsetX = filler.mTranslationOffsetY = 50;
        // the texture keeps its last frame: each frame is a new canvas on the same pixels
        Bitmap frame = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        filler.setProgress(1);
        filler.doDraw(new Canvas(frame));
        assertEquals(255, Color.alpha(frame.getPixel(90, 50)));
        // Drawn again at progress 0.1 on the same pixels, the point becomes fully transparent, so
        // doDraw must clear what the earlier frame left.
        filler.setProgress(0.1f);
        filler.doDraw(new Canvas(frame));
        assertEquals(0, Color.alpha(frame.getPixel(90, 50)));
    }
}
