/*
 * Builds window layout parameters for overlay views and gives setters that change single fields or
 * flag bits. Callers create an instance, adjust it, then hand it to FloatingViewManager.
 */
package jp.co.telvezo.android.view.floating;

import android.graphics.PixelFormat;
import android.view.WindowManager;

/**
 * Layout of an overlay window: above other apps, never focused and translucent. It fills the
 * screen until setSize is called.
 */
public class FloatingViewParams extends WindowManager.LayoutParams {
    public FloatingViewParams() {
        // TYPE_APPLICATION_OVERLAY needs Android 8.0 or later and the overlay permission for
        // addView to succeed.
        super(TYPE_APPLICATION_OVERLAY, FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
    }

    public void setAlpha(float alpha) { this.alpha = alpha; }

    public void setGravity(int gravity) { this.gravity = gravity; }

    public void setNoLimitAllowed(boolean allowed) { setFlag(FLAG_LAYOUT_NO_LIMITS, allowed); }

    /**
     * A view that is not touchable lets input pass through to whatever is underneath.
     */
    public void setTouchable(boolean touchable) { setFlag(FLAG_NOT_TOUCHABLE, !touchable); }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Only the given bit changes. For example, setTouchable(false) ORs in FLAG_NOT_TOUCHABLE,
     * while setTouchable(true) ANDs with its complement, and FLAG_NOT_FOCUSABLE from the
     * constructor stays set either way.
     */
    private void setFlag(int flag, boolean on) { flags = on ? flags | flag : flags & ~flag; }
}
