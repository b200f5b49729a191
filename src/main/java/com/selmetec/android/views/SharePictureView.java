/*
 * Shows a bitmap in a square black view, scaled so it covers the whole view, and lets the user
 * drag it to choose the visible part. The bitmap arrives through setImageBitmap or as a Picasso
 * Target. draw and the move handler compute the same cover scale, and the move handler keeps
 * mOffsetX and mOffsetY within the overflow that this scale produces. getOffset and setOffset
 * expose the pan position as a two-element array.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * View to show and move photo for sharing.
 */
public class SharePictureView extends View implements Target {
    private static final int MAX_SIZE = 300;
    private final Context mContext;
    private final int mMaxSize;
    private final Paint paint;
    private Bitmap mBitmap;
    /**
     * Pan position in pixels of the scaled image, from 0 up to how far the image overflows the
     * view.
     */
    private float mOffsetX;
    private float mOffsetY;
    private boolean mDragging;
    /**
     * Raw touch position at the down event plus the offset at that moment, so a move can compute
     * the new offset directly.
     */
    private float mTouchX;
    private float mTouchY;

    public SharePictureView(Context context) {
        this(context, null);
    }

    public SharePictureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SharePictureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        float scale = context.getResources().getDisplayMetrics().density;
        mMaxSize = (int) (MAX_SIZE * scale);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public float[] getOffset() {
        // Builds a new array on each call, so changing it does not move the image.
        return new float[]{mOffsetX, mOffsetY};
    }

    public void setOffset(float[] off) {
        // The values are applied as given, with no clamping and no redraw; the next draw uses
        // them.
        mOffsetX = off[0];
        mOffsetY = off[1];
    }

    public void setImageBitmap(Bitmap bmp) {
        mBitmap = bmp;
        invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int w = getMeasuredWidth();
        final int h = getMeasuredHeight();

        canvas.drawColor(Color.BLACK);

        if (mBitmap != null) {
            Matrix m = new Matrix();
            int iw = mBitmap.getWidth();
            int ih = mBitmap.getHeight();
            float scale;
            // Compares aspect ratios without dividing and scales by the side that makes the image
            // cover the view; for a 300 by 300 view and a 400 by 200 image, 400*300 > 200*300, so
            // scale 1.5 gives 600 by 300 and leaves 300 pixels to pan horizontally.
            if (iw * h > ih * w) {
                scale = (float) h / ih;
            } else {
                scale = (float) w / iw;
            }
            m.setScale(scale, scale);
            // The offsets shift the scaled image left and up, so the view shows the part starting
            // at the offset.
            m.postTranslate(-mOffsetX, -mOffsetY);

            canvas.save();
            canvas.drawBitmap(mBitmap, m, paint);
            canvas.restore();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int size;
        // An exact zero in either dimension makes the view zero-sized; otherwise it takes the
        // smaller spec size, so 720 wide by 1280 high gives 720 by 720.
        if (widthSpecMode == MeasureSpec.EXACTLY && widthSpecSize == 0) {
            size = widthSpecSize;
        } else if (heightSpecMode == MeasureSpec.EXACTLY && heightSpecSize == 0) {
            size = heightSpecSize;
        } else {
            size = widthSpecSize < heightSpecSize ? widthSpecSize : heightSpecSize;
        }

        // Both dimensions get the same exact size, which keeps the view square.
        final int finalMeasureSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);

        super.onMeasure(finalMeasureSpec, finalMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDragging = true;
                // Raw screen coordinates are used, so moving the view itself does not change the
                // drag math.
                mTouchX = event.getRawX() + mOffsetX;
                mTouchY = event.getRawY() + mOffsetY;
                break;
            case MotionEvent.ACTION_UP:
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragging && mBitmap != null) {
                    // The new offset is the offset at the down event minus the finger's travel
                    // since then; dragging right by 50 pixels lowers the offset by 50 and moves
                    // the image right.
                    float ox = mTouchX - event.getRawX();
                    float oy = mTouchY - event.getRawY();
                    int iw = mBitmap.getWidth();
                    int ih = mBitmap.getHeight();

                    final int w = getMeasuredWidth();
                    final int h = getMeasuredHeight();

                    float scale;
                    if (iw * h > ih * w) {
                        scale = (float) h / ih;
                    } else {
                        scale = (float) w / iw;
                    }
                    float maxOffX = iw * scale - w;
                    float maxOffY = ih * scale - h;

                    // Clamping between 0 and the overflow keeps the image edges from moving inside
                    // the view.
                    mOffsetX = Math.max(0, Math.min(ox, maxOffX));
                    mOffsetY = Math.max(0, Math.min(oy, maxOffY));
                    invalidate();
                }
                break;
        }
        return true;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Picasso passes in the loaded bitmap, which replaces any current one and triggers a
        // redraw; the failure and placeholder callbacks leave the view unchanged.
        setImageBitmap(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {

    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {

    }
}
