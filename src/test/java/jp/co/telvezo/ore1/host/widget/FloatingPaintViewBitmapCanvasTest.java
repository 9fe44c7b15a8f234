/*
 * Runs FloatingPaintViewBitmapCanvas under Robolectric with native graphics, driving the main
 * looper by hand. views() reads the window manager's shadow, and pixel() samples the bitmap behind
 * the last added ImageView. Start, clear, stop and close are checked, along with the rule that
 * strokes become visible only after a timer tick.
 */
package jp.co.telvezo.ore1.host.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FloatingPaintViewBitmapCanvasTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final FloatingViewManager mManager = new FloatingViewManager(mContext);
    /**
     * The handler runs on the main looper, so nothing posted runs until the test idles that
     * looper.
     */
    private final FloatingPaintViewBitmapCanvas mView = new FloatingPaintViewBitmapCanvas(mManager, mContext, new Handler(Looper.getMainLooper()));

    private List<View> views() {
        return ((ShadowWindowManagerImpl) Shadow.extract(mManager.getWindowManager())).getViews();
    }

    /**
     * The last added view is taken, so this reads the view that is currently on screen.
     */
    private ImageView shown() { return (ImageView) views().get(views().size() - 1); }

    private int pixel(int x, int y) { return ((BitmapDrawable) shown().getDrawable()).getBitmap().getPixel(x, y); }

    private void start() {
        mView.start();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Two segments, (10,10) to (30,10) and then to (30,30), so (20,10) lies on the first segment
     * and (30,20) on the second.
     */
    private void stroke() {
        mView.press(10, 10);
        mView.move(30, 10);
        mView.release(30, 30);
    }

    /**
     * idleFor advances the clock by one millisecond, which runs both queued work and anything
     * delayed by up to that much, such as the update timer.
     */
    private void tick() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); }

    @Test
    public void startAddsOneTranslucentUntouchableSquareOverlay() {
        start();

        assertEquals(1, views().size());
        assertEquals(View.VISIBLE, shown().getVisibility());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) shown().getLayoutParams();
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        // The expected size and alpha are asserted as fixed values rather than derived from the
        // display.
        assertEquals(0.5f, params.alpha, 1e-6f);
        assertEquals(470, params.width);
        assertEquals(470, params.height);
    }

    @Test
    public void strokeReachesViewOnNextTick() {
        start();
        stroke();
        // Before the tick the ImageView has no drawable yet, so strokes alone do not update the
        // view.
        assertNull(shown().getDrawable());

        tick();

        assertEquals(Color.RED, pixel(20, 10));
        assertEquals(Color.RED, pixel(30, 20));
    }

    @Test
    public void clearWipesStrokesAndKeepsViewShown() {
        start();
        stroke();
        tick();

        mView.clear();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.TRANSPARENT, pixel(20, 10));
        assertEquals(View.VISIBLE, shown().getVisibility());
    }

    @Test
    public void stopHidesWipesAndStopsTimerThenStartShowsAgain() {
        start();
        stroke();
        tick();

        mView.stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.INVISIBLE, shown().getVisibility());
        assertEquals(Color.TRANSPARENT, pixel(20, 10));
        // A next scheduled time of zero means nothing is left on the looper, so stop cancelled the
        // repeating update.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        start();
        assertEquals(1, views().size());
        assertEquals(View.VISIBLE, shown().getVisibility());
    }

    @Test
    public void closeRemovesViewAndRecyclesBitmap() {
        start();
        tick();
        // The bitmap is read after a tick because the drawable is only set once the timer has run.
        Bitmap bitmap = ((BitmapDrawable) shown().getDrawable()).getBitmap();

        mView.close();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(views().isEmpty());
        assertTrue(bitmap.isRecycled());
    }
}
