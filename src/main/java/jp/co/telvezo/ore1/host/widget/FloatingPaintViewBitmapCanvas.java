/*
 * Lets strokes be painted over the whole screen by drawing them into an off-screen square bitmap,
 * which a full-screen overlay view shows. Android 13 and later use an ImageView for the overlay;
 * earlier versions use a transparent SurfaceView. Press, move and release draw into the bitmap at
 * once and only set the mUpdated and mNeedsClear flags. A self-reposting timer runnable reads
 * those flags and repaints the overlay at most once per interval. startImpl allocates the bitmap,
 * posts the view creation and then the start handler, which starts the timer; stop removes the
 * timer, and close also removes the view and recycles the bitmap.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public class FloatingPaintViewBitmapCanvas extends FloatingPaintViewBase {
    /**
     * Full-screen ImageView overlay, hidden until the start handler shows it. invalidateCanvas
     * ignores the clear flag and rebinds mBitmap, so a clear appears only because clearBitmap has
     * already wiped the bitmap's pixels.
     */
    private class DesktopPaintImageView extends ImageView implements DesktopPaintInterface {
        public DesktopPaintImageView(Context context) {
            super(context);
            setLayoutParams(new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean invalidateCanvas(boolean clear) {
            setImageBitmap(mBitmap);
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    /**
     * SurfaceView overlay whose transparent pixel format lets everything outside the strokes show
     * through; mHolder is non-null only between surfaceCreated and surfaceDestroyed.
     */
    private class DesktopPaintSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DesktopPaintInterface {
        private SurfaceHolder mHolder = null;

        public DesktopPaintSurfaceView(Context context) {
            super(context);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            getHolder().addCallback(this);
        }

        @Override
        public boolean invalidateCanvas(boolean clear) {
            // With no live surface nothing is drawn; the timer resets its flags either way, so the
            // frame waits for the next stroke or for surfaceChanged.
            if (mHolder == null) {
                return false;
            }

            Canvas cv = mHolder.lockCanvas();
            if (cv == null) {
                return false;
            }

            // A locked buffer keeps an older frame, so it is always cleared before the blit.
            cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // When clear is true, the surface is posted fully transparent.
            if (!clear) {
                cv.drawBitmap(mBitmap, 0, 0, null);
            }

            mHolder.unlockCanvasAndPost(cv);
            return true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            mHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mHolder = null;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A new or resized surface is redrawn from the bitmap at once, so existing strokes
            // show without waiting for the timer.
            invalidateCanvas(false);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
        }
    }

    private final FloatingViewManager mManager;
    /**
     * Draws into mBitmap; null until the first startImpl, so press/move/release before that only
     * track the position.
     */
    private Canvas mCanvas = null;
    /**
     * Set by drawing and by clearBitmap, then read and reset by mOnTimerHandler; these two flags
     * are the only link between input calls and repaints.
     */
    private boolean mUpdated = false;
    private boolean mNeedsClear = false;
    /**
     * End of the last drawn point or segment, used as the start of the next line.
     */
    private int mPrevX = 0;
    private int mPrevY = 0;
    /**
     * Rebuilt on every start and reused by the start and clear handlers to reapply the alpha on
     * Android 12 and later.
     */
    private FloatingViewParams mTransParams = null;
    private Context mContext = null;

    /**
     * Hides and wipes the view, stops the timer and removes the view, then recycles the bitmap, so
     * the next startImpl allocates a fresh one.
     */
    private final Runnable mCloseHandler = new Runnable() {
        @Override
        public void run() {
            if (mPaintView != null) {
                stopInternal();
                removePaintView();
            }

            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
            }
        }
    };

    /**
     * Shows the view, wipes strokes left from an earlier session and starts the repaint loop.
     */
    private final Runnable mStartHandler = new Runnable() {
        @Override
        public void run() {
            mPaintView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mTransParams.setAlpha(getAdjustObscuringOpacityForTouch());
                mManager.updateView((View) mPaintView, mTransParams);
            }
            clearBitmap();
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    /**
     * Coalesces any number of input events into one repaint per interval; it reposts itself, so it
     * keeps running until stopInternal removes it.
     */
    private final Runnable mOnTimerHandler = new Runnable() {
        @Override
        public void run() {
            if (mUpdated) {
                invalidatePaintView(mNeedsClear);
                mNeedsClear = false;
                mUpdated = false;
            }
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    private final Runnable mStopHandler = new Runnable() {
        @Override
        public void run() {
            stopInternal();
        }
    };

    /**
     * Hides the view while wiping the bitmap, then shows it again; the blank frame itself is drawn
     * on the next timer tick.
     */
    private final Runnable mClearHandler = new Runnable() {
        @Override
        public void run() {
            mPaintView.setVisibility(View.INVISIBLE);
            clearBitmap();
            mPaintView.setVisibility(View.VISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                mTransParams.setAlpha(getAdjustObscuringOpacityForTouch());
                mManager.updateView((View) mPaintView, mTransParams);
            }
        }
    };

    public FloatingPaintViewBitmapCanvas(final FloatingViewManager manager, final Context context, final Handler handler, int color, int width, boolean touch, long intervalMillis) {
        super(manager, context, handler, color, width, touch, intervalMillis);
        mManager = manager;
        mContext = context;
    }

    public FloatingPaintViewBitmapCanvas(final FloatingViewManager manager, final Context context, final Handler handler) {
        // Defaults: red, stroke width 5, touch false, and a 1 ms repaint interval.
        this(manager, context, handler, Color.RED, 5, false, 1);
    }

    @Override
    protected boolean closeImpl() { return postAction(mCloseHandler); }

    @Override
    protected boolean startImpl() {
        // The bitmap survives stop and start; only close recycles it and sets it back to null.
        if (mBitmap == null) {
            // A bitmap for canvas must have same size regardless of screen rotation.
            DisplayUtility util = new DisplayUtility();
            Display display = mManager.getWindowManager().getDefaultDisplay();
            final Point size = util.getRealSize(display);
            // For example, a 1080 x 2400 screen gives a 2400 x 2400 bitmap, so coordinates in
            // either orientation fit; at 2 bytes per ARGB_4444 pixel that is 11,520,000 bytes.
            final int side = Math.max(size.x, size.y);
            mBitmap = Bitmap.createBitmap(side,side, Bitmap.Config.ARGB_4444);
            mCanvas = new Canvas(mBitmap);
        }

        // Pinned to the top-left corner at the bitmap's size, allowed past the screen bounds, and
        // not touchable, so input passes through to what lies below.
        mTransParams = new FloatingViewParams();
        mTransParams.setAlpha(getAdjustObscuringOpacityForTouch());
        mTransParams.setGravity(Gravity.LEFT | Gravity.TOP);
        mTransParams.setNoLimitAllowed(true);
        mTransParams.setTouchable(false);
        mTransParams.setPosition(0, 0);
        mTransParams.setSize(mBitmap.getWidth(), mBitmap.getHeight());
        // The paint view is created and added on the handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A view kept from an earlier start is shown again, not added twice.
                if (mPaintView != null) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mPaintView = new DesktopPaintImageView(mContext);
                 } else {
                    mPaintView = new DesktopPaintSurfaceView(mContext);
                }
                mPaintView.setVisibility(View.INVISIBLE);
                mManager.addView((View) mPaintView, mTransParams);
            }
        });

        // Posted after the view-creation runnable, which must have set mPaintView before the start
        // handler uses it.
        return postAction(mStartHandler);
    }

    @Override
    protected boolean stopImpl() { return postAction(mStopHandler); }

    @Override
    protected boolean pressImpl(int x, int y) {
        if (mCanvas != null) {
            // A press draws a single dot and records the point as the start of the next segment.
            mCanvas.drawPoint(x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean moveImpl(int x, int y) {
        if (mCanvas != null) {
            // Joins the previous point to this one, so fast moves still give a continuous line.
            mCanvas.drawLine(mPrevX, mPrevY, x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean releaseImpl(int x, int y) {
        if (mCanvas != null) {
            // Draws the final segment; the position is not reset, because the next press
            // overwrites it.
            mCanvas.drawLine(mPrevX, mPrevY, x, y, mPaint);
        }
        mPrevX = x;
        mPrevY = y;
        mUpdated = true;
        return true;
    }

    @Override
    protected boolean clearImpl() { return postAction(mClearHandler); }

    /**
     * Wipes the pixels now, but the screen changes only on the next timer tick; mNeedsClear makes
     * the SurfaceView post a blank frame for that tick.
     */
    private void clearBitmap() {
        if (mCanvas != null) {
            mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        mUpdated = true;
        mNeedsClear = true;
    }

    /**
     * Hides and wipes the view and stops the timer, but keeps the view and the bitmap for a later
     * start.
     */
    private void stopInternal() {
        if (mPaintView != null) {
            mPaintView.setVisibility(View.INVISIBLE);
            clearBitmap();
        }
        removeAction(mOnTimerHandler);
    }

    /**
     * Returns the overlay alpha: 0.8 - 0.3 = 0.5 below Android 12 or when the reflective lookup or
     * call fails; otherwise the system maximum minus 0.3. Keeping the alpha under that maximum
     * lets touches pass through the untouchable overlay to the apps below it.
     */
    private float getAdjustObscuringOpacityForTouch() {
        final float defOpacity = 0.8f;
        float opacity = defOpacity;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Set transparency based on the value obtained by InputManager#getMaximumObscuringOpacityForTouch().
            // Since this method is a @hide-d method, the reflection API is used to get its value.
            InputManager inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
            Method getMaximumObscuringOpacityForTouch = null;
            try {
                getMaximumObscuringOpacityForTouch = InputManager.class.getMethod("getMaximumObscuringOpacityForTouch");
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            if (getMaximumObscuringOpacityForTouch != null) {
                try {
                    // The invoked value is boxed as an Object, so it is turned into a string and
                    // parsed back into a float.
                    opacity = Float.valueOf(getMaximumObscuringOpacityForTouch.invoke(inputManager).toString());
                } catch (IllegalArgumentException e) {
                    opacity = defOpacity;
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    opacity = defOpacity;
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    opacity = defOpacity;
                    e.printStackTrace();
                }
            }
        }
        // Subtract 0.3 to increase the transparency a little.
        opacity -= 0.3f;
        return opacity;
    }
}
