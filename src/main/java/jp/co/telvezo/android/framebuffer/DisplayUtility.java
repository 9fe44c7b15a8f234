/*
 * Returns the display's full pixel size, read into a freshly created Point on every call.
 */
package jp.co.telvezo.android.framebuffer;

import android.graphics.Point;
import android.view.Display;

public class DisplayUtility {
    /**
     * The full size of the display in pixels, system bars included.
     */
    public Point getRealSize(Display display) {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
