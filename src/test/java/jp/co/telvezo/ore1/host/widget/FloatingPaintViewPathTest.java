/*
 * Tests FloatingPaintViewPath, the overlay that draws strokes onto a SurfaceView. Robolectric
 * provides no real surface, so BitmapSurfaceHolder is passed to each registered surfaceCreated
 * callback, and the tests read mSurface as the shown frame. Time advances only through idle and
 * tick on the main looper. The tests cover segments appearing on the next tick, moves and releases
 * outside a stroke being ignored, clear emptying the path, and stop, start and close working in
 * any order.
 */
package jp.co.telvezo.ore1.host.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingPaintViewPathTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final FloatingViewManager mManager = new FloatingViewManager(mContext);
    private final FloatingPaintViewPath mView = new FloatingPaintViewPath(mManager, mContext, new Handler(Looper.getMainLooper()));
    private final Bitmap[] mBuffers = { Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888) };
    private int mLocks = 0;
    /**
     * It starts as the second buffer because the first lock hands out the first buffer.
     */
    private Bitmap mSurface = mBuffers[1];

    /**
     * Stands in for the device's surface, which Robolectric lacks. Like a device's, it has two
     * buffers, locks the one not shown and keeps what it held; mSurface is the one shown.
     */
    private class BitmapSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder {
        @Override
        public Canvas lockCanvas() { return new Canvas(mBuffers[mLocks++ % 2]); }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) { mSurface = mBuffers[(mLocks - 1) % 2]; }
    }

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mManager.getWindowManager())).getViews();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); }

    /**
     * Starts the view, gives it the surface and lets the first tick clear it.
     */
    private SurfaceView startWithSurface() {
        mView.start();
        idle();
        SurfaceView view = (SurfaceView) views().get(0);
        // Every callback the view registered receives the holder, so the overlay gets its surface
        // no matter how many listeners it added.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(new BitmapSurfaceHolder());
        }
        // This first tick lets the overlay clear the surface before any test draws.
        tick();
        return view;
    }

    @Test
    public void startAddsUntouchableSurfaceViewAndShowsIt() {
        mView.start();
        idle();

        assertEquals(1, views().size());
        View view = views().get(0);
        assertTrue(view instanceof SurfaceView);
        assertEquals(View.VISIBLE, view.getVisibility());
        int flags = ((WindowManager.LayoutParams) view.getLayoutParams()).flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void eachSegmentReachesSurfaceOnNextTick() {
        startWithSurface();
        mView.press(10, 10);
        mView.move(30, 10);
        // release returns true for a point that ends a stroke begun by press.
        assertTrue(mView.release(30, 30));
        // Nothing is drawn before the tick, so the shown buffer is still transparent.
        assertEquals(Color.TRANSPARENT, mSurface.getPixel(20, 10));

        tick();

        // Both segments appear in the one frame shown after a single tick.
        assertEquals(Color.RED, mSurface.getPixel(20, 10));
        assertEquals(Color.RED, mSurface.getPixel(30, 20));
    }

    @Test
    public void movesAndReleasesOutsideStrokeDrawNothing() {
        startWithSurface();
        // With no press first, move and release return false and add nothing to the path.
        assertFalse(mView.move(30, 10));
        assertFalse(mView.release(30, 30));
        mView.press(10, 50);
        mView.release(30, 50);
        // The release at (30,50) ended the stroke, so this move is refused and (30,60) stays
        // transparent.
        assertFalse(mView.move(30, 70));

        tick();

        assertEquals(Color.TRANSPARENT, mSurface.getPixel(20, 10));
        assertEquals(Color.TRANSPARENT, mSurface.getPixel(30, 20));
        assertEquals(Color.RED, mSurface.getPixel(20, 50));
        assertEquals(Color.TRANSPARENT, mSurface.getPixel(30, 60));
    }

    @Test
    public void clearEmptiesPathAndSurfaceAndKeepsViewShown() {
        SurfaceView view = startWithSurface();
        mView.press(10, 10);
        mView.move(30, 10);
        tick();

        mView.clear();
        idle();
        // After clear runs, one more tick is needed before the cleared frame is posted to the
        // surface.
        tick();

        assertEquals(Color.TRANSPARENT, mSurface.getPixel(20, 10));
        assertEquals(View.VISIBLE, view.getVisibility());
        mView.press(10, 50);
        mView.move(30, 50);
        tick();
        // The old segment does not come back with the new stroke, which shows that clear emptied
        // the path as well as the surface.
        assertEquals(Color.TRANSPARENT, mSurface.getPixel(20, 10));
        assertEquals(Color.RED, mSurface.getPixel(20, 50));
    }

    @Test
    public void stopHidesViewAndStopsTimerThenStartShowsItAgain() {
        // stop is called before any start, and the start that follows still has to work.
        mView.stop();
        idle();
        SurfaceView view = startWithSurface();

        mView.stop();
        idle();

        assertEquals(View.INVISIBLE, view.getVisibility());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        mView.start();
        idle();
        assertEquals(1, views().size());
        assertEquals(View.VISIBLE, views().get(0).getVisibility());
    }

    @Test
    public void closeRemovesViewAndStartAddsOneAgain() {
        mView.start();
        idle();

        mView.close();
        // Closing twice in a row is allowed, and a later start adds exactly one new view.
        mView.close();
        idle();
        assertTrue(views().isEmpty());

        mView.start();
        idle();
        assertEquals(1, views().size());
    }
}
