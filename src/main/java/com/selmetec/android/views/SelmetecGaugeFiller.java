/*
 * Draws a stroked arc whose sweep is valueAngle times progress onto a TextureView from a
 * background thread. When the surface texture becomes available, or already is at construction, a
 * RenderThread starts and loops: it wraps the texture in a Surface, locks a canvas, calls doDraw
 * and posts the frame. When the texture is destroyed, the loop flag is cleared and the UI thread
 * joins the render thread. progress is volatile because setProgress writes it from the caller's
 * thread while the render thread reads it.
 */
package com.selmetec.android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.selmetec.android.R;

/**
 * Draws the filled arc of the gauge on a TextureView, rendering it from a separate thread.
 * 
 *
 */
public class SelmetecGaugeFiller extends TextureView implements TextureView.SurfaceTextureListener {

	private Context mContext;
	protected RenderThread mRenderThread;
	/**
	 * doDraw skips drawing while this is true; the constructor clears it only after the paint is
	 * configured.
	 */
	private boolean mIsInitializing = true;

	protected volatile float progress;

	private Path path = new Path();

	/**
	 * Gap size in degrees; doDraw rotates by 90 + GAP_ANGLE / 2 using integer division, e.g. 90
	 * gives 135 degrees.
	 */
	protected int GAP_ANGLE;
    /**
     * Sweep in degrees when progress is 1; doDraw scales it by progress.
     */
    protected float valueAngle;
    
    protected float arcRadius;
    
    /**
     * Square of side 2 * arcRadius centred on the origin that doDraw moves to the gauge center.
     */
    public final RectF arcBounds = new RectF();

    protected Paint mPaint = new Paint();
	private static final String TAG = SelmetecGaugeFiller.class.getSimpleName();
	

	////////////////// BEGIN SurfaceTextureListener overrides  //////////////////
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		// In the layout editor no render thread is started.
		if (isInEditMode()) {
			return;
		}
		mRenderThread = new RenderThread(surfaceTexture, mContext, this);
		mRenderThread.setRunning(true);
		mRenderThread.start();
	}

	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture,
			int width, int height) {
	}

	/**
	 * Clears the loop flag, then blocks until the thread exits, retrying the join if it throws;
	 * returning true lets the TextureView release the texture.
	 */
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mRenderThread!=null) {
			mRenderThread.setRunning(false);
			boolean retry = true;

			while (retry) {
				try {
					mRenderThread.join();
					retry = false;
				} catch (Exception e) {
					Log.v("Exception Occured", e.getMessage());
				}
			}
		}
		return true;
	}

	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

	}
	////////////////// END SurfaceTextureListener overrides  //////////////////
	
	public SelmetecGaugeFiller(Context context) {
		this(context, null);
	}

	public SelmetecGaugeFiller(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.SelmetecGaugeDefaultStyle);
	}

		public SelmetecGaugeFiller(Context context, AttributeSet attrs, int defStyle) {
				super(context, attrs, defStyle);
				setOpaque(false);
				if (!isInEditMode()) {
					setSurfaceTextureListener(this);
				}
				mContext = context;
				mPaint.setStyle(Paint.Style.STROKE);
		        mPaint.setStrokeCap(Paint.Cap.ROUND);
		        mPaint.setAntiAlias(true);
		        
		        mIsInitializing = false;
		        
		        // If the texture already exists, no availability callback may follow, so the
		        // render thread is started here.
		        if (isAvailable()) {
		        	onSurfaceTextureAvailable(getSurfaceTexture(), getWidth(), getHeight());
		        }
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = getDefaultSize(getSuggestedMinimumWidth() +
					getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
			
			// Square view: the height is forced to the resolved width.
			this.setMeasuredDimension(width, width);
		}
        
		void doDraw(Canvas canvas) {
			
			if (!mIsInitializing) {
				// Example: valueAngle 270 and progress 0.5 give a 135-degree sweep.
				float angle = valueAngle * progress;
				// The texture is not opaque and keeps the last frame, so it is cleared first.
				canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
				
				arcBounds.set(-arcRadius, -arcRadius, arcRadius, arcRadius);
				
	            path.reset();

	            /*
	             * Move the origin to the gauge center and rotate so the arc
	             * starts at the edge of the gap.
	             */
	            canvas.translate(mTranslationOffsetX, mTranslationOffsetY);
	            canvas.save();
	            
	            canvas.rotate(90 + (GAP_ANGLE / 2));
	            
	            // A zero sweep becomes 0.1 degrees, so the round stroke cap still shows a dot at
	            // the start of the arc.
	            path.arcTo(arcBounds, 0, angle == 0 ? 0.1f : angle, false);
	            canvas.drawPath(path, mPaint);
	            canvas.restore();
			}
		}
        
        /**
         * Setter for the gauge filled value
         * @param v
         */
        public void setProgress(float v) {
        	progress = v;
        }

        /**
         * 
         * @return the current progress set
         */
        public float getProgress() {
        	return progress;
        }
        
        protected float mTranslationOffsetY;
    	protected float mTranslationOffsetX;

	protected class RenderThread extends Thread {
		
		SurfaceTexture mSurfaceTexture;
		Canvas mCanvas;
		/**
		 * Written from the UI thread and read by this loop; volatile, so the loop sees it cleared.
		 */
		volatile boolean mRun;
		Object mLock = new Object();
		Context context;
        SelmetecGaugeFiller mSelmetecGaugeFiller;

		public RenderThread(SurfaceTexture sTexture, Context ctx, SelmetecGaugeFiller gaugeFiller) {
			super();
			mSurfaceTexture = sTexture;
			context = ctx;
			mRun = false;
            mSelmetecGaugeFiller =gaugeFiller;
		}

		void setRunning(boolean bRun) {
			mRun = bRun;
		}

		public void run() {
			super.run();
			// Runs without pausing between frames until setRunning(false); each pass creates a
			// Surface and releases it after posting.
			while (mRun) {
				synchronized (mLock) {
					// Waits on mLock while no texture is set; an interrupt here ends the thread
					// with a RuntimeException.
					while (mSurfaceTexture == null) {
						try {mLock.wait();} catch (InterruptedException e) {throw new RuntimeException(e);}
					}
					Surface surface = new Surface(mSurfaceTexture);
					mCanvas = surface.lockCanvas(null);
					mSelmetecGaugeFiller.doDraw(mCanvas);
					surface.unlockCanvasAndPost(mCanvas);
					surface.release();
				}

			}

		}
	}
		
}
