/*
 * Walks through one session from the host's side. It starts the overlay, draws a stroke of two
 * segments, reads a pixel on that stroke, clears it, then stops and closes the overlay.
 * Robolectric stands in for the device, and the main looper is run by hand after each step.
 */
package jp.co.telvezo.ore1.host.widget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import jp.co.telvezo.android.view.floating.FloatingViewManager;

/**
 * The README's example: the host app's part, with Robolectric as the device.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaintOverlayExample {
    @Test
    public void drawOneStroke() {
        Context context = RuntimeEnvironment.getApplication();
        FloatingViewManager manager = new FloatingViewManager(context);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        FloatingPaintViewBitmapCanvas overlay = new FloatingPaintViewBitmapCanvas(manager, context, new Handler(Looper.getMainLooper()));

        overlay.start();
        // idle runs the posted start, so the overlay view is in the window before any strokes.
        looper.idle();
        overlay.press(10, 10);
        overlay.move(60, 10);
        overlay.release(60, 60);
        // The one-millisecond advance fires the update timer, which puts the stroke into the shown
        // bitmap.
        looper.idleFor(Duration.ofMillis(1));

        ShadowWindowManagerImpl window = Shadow.extract(manager.getWindowManager());
        // The bitmap is captured once here and read again after clear, so the second print shows
        // whether clear wiped that same bitmap in place.
        Bitmap shown = ((BitmapDrawable) ((ImageView) window.getViews().get(0)).getDrawable()).getBitmap();
        System.out.println("window: " + window.getViews());
        // (30,10) lies on the first segment, from (10,10) to (60,10).
        System.out.printf("pixel (30,10) on the stroke: #%08x%n", shown.getPixel(30, 10));
        overlay.clear();
        looper.idle();
        System.out.printf("pixel (30,10) after clear: #%08x%n", shown.getPixel(30, 10));

        overlay.stop();
        overlay.close();
        // One idle runs both stop and close, which were posted in that order, so the view list
        // printed next is empty.
        looper.idle();
        System.out.println("window after close: " + window.getViews());
    }
}
