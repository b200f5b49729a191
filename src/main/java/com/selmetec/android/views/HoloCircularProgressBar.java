/*
 * Draws a faint full ring and, over it, an arc in another colour that starts at the top and sweeps
 * clockwise over 360 × progress degrees; setProgress stores the value and asks for a redraw.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring whose arc, from the top clockwise, shows the progress (0 to 1) over a faint full ring.
 */
public class HoloCircularProgressBar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float progress = 0f;

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring fits the smaller side and is inset by half the stroke so the stroke stays
        // inside the view; for 120×120, stroke = 10 and the oval spans 5 to 115.
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12;
        float left = (getWidth() - size + stroke) / 2;
        float top = (getHeight() - size + stroke) / 2;
        oval.set(left, top, left + size - stroke, top + size - stroke);
        paint.setStrokeWidth(stroke);
        paint.setColor(0x40808080);
        canvas.drawArc(oval, 0, 360, false, paint);
        paint.setColor(0xFF1976D2);
        // An angle of -90 is the top; progress 0.25 sweeps 90 degrees clockwise.
        canvas.drawArc(oval, -90, 360 * progress, false, paint);
    }
}
