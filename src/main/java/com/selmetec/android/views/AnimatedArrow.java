/*
 * Draws a drawable three times, each copy 80% of its height below the previous one, and fades each
 * copy along a triangle wave whose phase differs per copy, so brightness appears to travel down
 * the stack. Each onDraw posts this Runnable 50 ms later, and run() invalidates, so the view keeps
 * redrawing itself while a drawable is set.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays three copies of the arrow with varying alpha, cycling the alpha of each
 * copy to make an animated "loading" indication.
 *
 */
public class AnimatedArrow extends View implements Runnable {

    /**
     * Length of one alpha cycle in milliseconds; progress goes from 0 to 1 over this time.
     */
    private static final double ANIMATION_DURATION = 1500.0;
    private Drawable mDrawable;
    /**
     * Start of the current cycle; it begins at 0, so the first frame computes progress far above
     * 1, clamps it to 1 and restarts the cycle.
     */
    private long loopStart;

    public AnimatedArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AnimatedArrow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedArrow(Context context) {
        super(context);
    }

    public void setDrawable(Drawable drawable) {
        mDrawable = drawable;
        // A new drawable can change the intrinsic size used by onMeasure, so layout is requested
        // as well as a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (mDrawable != null) {
            w = resolveSize(mDrawable.getIntrinsicWidth(), widthMeasureSpec);
            // Reserves three intrinsic heights for the stacked copies; with no drawable the view
            // measures 0 by 0.
            h = resolveSize(mDrawable.getIntrinsicHeight() * 3, heightMeasureSpec);
        }
        setMeasuredDimension(w, h);
    }

    @Override
    public void run() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mDrawable != null) {
            // Elapsed time as a fraction of the cycle, e.g. 750 ms elapsed gives 0.5; clamping
            // keeps a late frame from overshooting the end.
            double progress = Math.min(1.0, (System.currentTimeMillis() - loopStart) / ANIMATION_DURATION);

            // each copy is drawn lower than the previous one, with its alpha phase shifted
            int offset;
            mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
            mDrawable.setAlpha(triangAlpha(progress, 0.16));
            mDrawable.draw(canvas);

            offset = (int) (mDrawable.getIntrinsicHeight() * 0.8);
            mDrawable.setBounds(0, offset, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight() + offset);
            mDrawable.setAlpha(triangAlpha(progress, 0.08));
            mDrawable.draw(canvas);

            mDrawable.setBounds(0, offset * 2, mDrawable.getIntrinsicWidth(), offset * 2 + mDrawable.getIntrinsicHeight());
            mDrawable.setAlpha(triangAlpha(progress, 0.0));
            mDrawable.draw(canvas);

            // The frame that reaches the end of the cycle restarts the clock, so the next frame
            // starts again near progress 0.
            if (progress == 1.0) {
                loopStart = System.currentTimeMillis();
            }
            // Schedules run(), which invalidates and leads back to onDraw, about 20 frames per
            // second.
            postDelayed(this, 50);
        }
    }

    /**
     * Example: progress 0 with offset 0.16 gives x = -40, wrapped to 216, which lies on the
     * falling half: 255 - 2 * 88 = 79.
     */
    private static int triangAlpha(double progress, double offset) {
        // triangle wave over (progress - offset), scaled to 0..255
        int x = (int) (progress * 255.0 - (255 * offset));
        // Wraps a negative phase (at least -256) into 0..255, so copies with a larger offset lag
        // behind.
        x = (x + 256) % 256;

        // Rises 0..254 over the first half of the range and falls 255..1 over the second.
        return (x < 128) ? (2 * x) : (255 - 2 * (x - 128));
    }
}
