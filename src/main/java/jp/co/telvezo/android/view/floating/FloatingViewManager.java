/*
 * Wraps the context's WindowManager so overlay views are added, relaid out and removed with
 * FloatingViewParams. Calls pass straight through, so a view must be added before updateView or
 * removeView is called for it.
 */
package jp.co.telvezo.android.view.floating;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Adds, updates and removes floating views on the context's WindowManager.
 */
public class FloatingViewManager {
    private final WindowManager mWindowManager;

    public FloatingViewManager(final Context context) {
        // The manager is looked up once, and every later call uses that same instance.
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public WindowManager getWindowManager() { return mWindowManager; }

    public void addView(View view, FloatingViewParams params) { mWindowManager.addView(view, params); }

    public void updateView(View view, FloatingViewParams params) { mWindowManager.updateViewLayout(view, params); }

    public void removeView(View view) { mWindowManager.removeView(view); }
}
