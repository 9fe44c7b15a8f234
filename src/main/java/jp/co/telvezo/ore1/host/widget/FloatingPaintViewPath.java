/*
 * Records strokes as line segments in one Path and redraws the whole path onto a transparent
 * full-screen SurfaceView. Input calls only extend the path and set the mUpdated and mNeedsClear
 * flags, and a self-reposting timer runnable repaints the view at most once per interval. A stroke
 * runs from pressImpl to releaseImpl, and segments are added only while mDrawing is true.
 * startImpl posts the view creation, then the start handler, which resets the path and starts the
 * timer; stop and close reset the path and stop the timer, and close also removes the view.
 */
package jp.co.telvezo.ore1.host.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import jp.co.telvezo.android.view.floating.FloatingViewManager;
import jp.co.telvezo.android.view.floating.FloatingViewParams;

public class FloatingPaintViewPath extends FloatingPaintViewBase{
    /**
     * Holds every segment since the last reset and is redrawn whole on each repaint, so each
     * repaint costs more as strokes pile up until a clear, stop or close.
     */
    private final Path mPath = new Path();
    /**
     * True between a press and its release; drawLine draws nothing while it is false.
     */
    private boolean mDrawing = false;
    private boolean mUpdated = false;
    private boolean mNeedsClear = false;
    /**
     * End of the last segment, which becomes the start of the next one.
     */
    private int mStartX = 0;
    private int mStartY = 0;
    private int mStopX = 0;
    private int mStopY = 0;

    /**
     * Stops and removes the view if one exists, then empties the path so a later start begins
     * blank.
     */
    private final Runnable mCloseHandler = new Runnable() {
        @Override
        public void run() {
            if (mPaintView != null) {
                stopInternal();
                removePaintView();
            }
            resetPath();
        }
    };

    /**
     * Shows the view, drops strokes from an earlier session and starts the repaint loop.
     */
    private final Runnable mStartHandler = new Runnable() {
        @Override
        public void run() {
            mPaintView.setVisibility(View.VISIBLE);
            resetPath();
            postActionDelayed(mOnTimerHandler, mUpdateIntervalMillis);
        }
    };

    /**
     * Repaints only when input or a reset has set mUpdated, then reposts itself until stopInternal
     * removes it.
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
     * The emptied path is drawn as a blank frame on the next timer tick because resetPath sets
     * mNeedsClear.
     */
    private final Runnable mClearHandler = new Runnable() {
        @Override
        public void run() {
            mPaintView.setVisibility(View.INVISIBLE);
            resetPath();
            mPaintView.setVisibility(View.VISIBLE);
        }
    };

    public FloatingPaintViewPath(final FloatingViewManager manager, final Context context, final Handler handler, int color, int width, boolean touch, long intervalMillis) {
        super(manager, context, handler, color, width, touch, intervalMillis);
        // The STROKE style is needed because the path is made only of open line segments, which a
        // fill would not paint.
        mPaint.setStyle(Paint.Style.STROKE);
    }

    public FloatingPaintViewPath(final FloatingViewManager manager, final Context context, final Handler handler) {
        // Defaults: red, stroke width 5, touch false, and a 1 ms repaint interval.
        this(manager, context, handler, Color.RED, 5, false, 1);
    }

    @Override
    protected boolean closeImpl() { return postAction(mCloseHandler); }

    @Override
    protected boolean startImpl() {
        // The surface view is created and added on the handler's thread, before mStartHandler
        // shows it. It covers the whole screen and lets input pass through.
        postAction(new Runnable() {
            @Override
            public void run() {
                // A view kept from an earlier start is shown again, not added twice.
                if (mPaintView != null) {
                    return;
                }
                mPaintView = new DesktopPaintSurfaceView(mContext);
                FloatingViewParams params = new FloatingViewParams();
                params.setTouchable(false);
                mManager.addView((View) mPaintView, params);
            }
        });
        return postAction(mStartHandler);
    }

    @Override
    protected boolean stopImpl() { return postAction(mStopHandler); }

    @Override
    protected boolean pressImpl(int x, int y) {
        // A press only records the start point; the first segment is added by the next move or
        // release.
        mDrawing = true;
        mStartX = x;
        mStartY = y;

        return true;
    }

    @Override
    protected boolean moveImpl(int x, int y) {
        return drawLine(x, y);
    }

    @Override
    protected boolean releaseImpl(int x, int y) {
        // A release without a preceding press returns false and leaves the stroke state as it was.
        if (!drawLine(x, y)) {
            return false;
        }

        mDrawing = false;
        return true;
    }

    @Override
    protected boolean clearImpl() { return postAction(mClearHandler); }

    /**
     * Empties the path and asks the next tick to post a blank frame.
     */
    private void resetPath() {
        mPath.reset();
        mUpdated = true;
        mNeedsClear = true;
    }

    /**
     * Hides the view, empties the path and stops the timer, but keeps the view for a later start.
     */
    private void stopInternal() {
        if (mPaintView != null) {
            mPaintView.setVisibility(View.INVISIBLE);
            resetPath();
        }
        removeAction(mOnTimerHandler);
    }

    /**
     * Each call adds its own moveTo/lineTo pair. For example, press(10,10), move(20,15) and
     * move(30,30) add the segments (10,10)-(20,15) and (20,15)-(30,30).
     */
    private boolean drawLine(int x, int y) {
        if (!mDrawing) {
            return false;
        }

        mStopX = x;
        mStopY = y;
        mPath.moveTo(mStartX, mStartY);
        mPath.lineTo(mStopX, mStopY);
        mStartX = x;
        mStartY = y;
        mUpdated = true;
        return true;
    }

    private class DesktopPaintSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DesktopPaintInterface {
        private SurfaceHolder mHolder = null;

        public DesktopPaintSurfaceView(Context context) {
            super(context);
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            getHolder().addCallback(this);
        }

        @Override
        public boolean invalidateCanvas(boolean clear) {
            // With no live surface nothing is drawn, and the frame waits for the next update or
            // for surfaceChanged.
            if (mHolder == null) {
                return false;
            }

            Canvas cv = mHolder.lockCanvas();
            if (cv == null) {
                return false;
            }

            // A locked buffer keeps an older frame, so it is always cleared before the path.
            cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // When clear is true, the surface is posted fully transparent.
            if (!clear) {
                cv.drawPath(mPath, mPaint);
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
            // A new or resized surface gets the current path at once, without waiting for the
            // timer.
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
}
