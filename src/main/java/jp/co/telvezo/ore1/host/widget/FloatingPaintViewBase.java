/*
 * Keeps the state the overlay paint views share and turns each public call into a call on an
 * abstract Impl method. The constructor fixes the handler, the stroke paint and the update
 * interval. mPaintView and mBitmap start null and are set by subclasses. The protected helpers
 * schedule and cancel Runnables on the handler and forward redraws and removal to the paint view.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

/**
 * Base of the floating paint views. Every action is handed to the subclass's Impl method; the
 * subclasses post their work on the one handler given here, so it runs in call order.
 */
public abstract class FloatingPaintViewBase {
    /**
     * The view that shows the strokes in the overlay window.
     */
    protected interface DesktopPaintInterface {
        /**
         * Returns a success flag, which invalidatePaintView passes back to its caller unchanged.
         */
        boolean invalidateCanvas(boolean clear);

        void setVisibility(int visibility);
    }

    protected final FloatingViewManager mManager;
    protected final Context mContext;
    protected final Handler mHandler;
    protected final Paint mPaint = new Paint();
    /**
     * Stored as given; the period of any timer a subclass runs is up to that subclass.
     */
    protected final long mUpdateIntervalMillis;
    protected DesktopPaintInterface mPaintView = null;
    protected Bitmap mBitmap = null;

    public FloatingPaintViewBase(final FloatingViewManager manager, final Context context, final Handler handler, int color, int width, boolean touch, long intervalMillis) {
        mManager = manager;
        mContext = context;
        mHandler = handler;
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        mUpdateIntervalMillis = intervalMillis;
    }

    public boolean start() { return startImpl(); }

    public boolean stop() { return stopImpl(); }

    public boolean close() { return closeImpl(); }

    public boolean press(int x, int y) { return pressImpl(x, y); }

    public boolean move(int x, int y) { return moveImpl(x, y); }

    public boolean release(int x, int y) { return releaseImpl(x, y); }

    public boolean clear() { return clearImpl(); }

    protected abstract boolean startImpl();

    protected abstract boolean stopImpl();

    protected abstract boolean closeImpl();

    protected abstract boolean pressImpl(int x, int y);

    protected abstract boolean moveImpl(int x, int y);

    protected abstract boolean releaseImpl(int x, int y);

    protected abstract boolean clearImpl();

    /**
     * Handler.post returns false when the Runnable could not be queued, for example because the
     * looper is quitting, and that result goes back to the caller.
     */
    protected boolean postAction(Runnable action) { return mHandler.post(action); }

    protected boolean postActionDelayed(Runnable action, long delayMillis) { return mHandler.postDelayed(action, delayMillis); }

    /**
     * This removes every pending post of this same Runnable instance, delayed ones included, so a
     * repeating timer is cancelled only when the exact object that was posted is passed.
     */
    protected void removeAction(Runnable action) { mHandler.removeCallbacks(action); }

    /**
     * mPaintView starts null and is reset to null by removePaintView, so this may only run while a
     * paint view is attached.
     */
    protected boolean invalidatePaintView(boolean clear) { return mPaintView.invalidateCanvas(clear); }

    protected void removePaintView() {
        // The cast requires every DesktopPaintInterface used here to be an android View, because
        // the window manager removes it as one.
        mManager.removeView((View) mPaintView);
        mPaintView = null;
    }
}
