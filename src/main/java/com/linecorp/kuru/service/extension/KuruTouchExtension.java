package com.linecorp.kuru.service.extension;

import android.view.MotionEvent;
import android.view.View;

/**
 * Forwards touches to native code, with coordinates divided by the view's measured size so they
 * fall in 0..1 across the view.
 */
public class KuruTouchExtension implements View.OnTouchListener {

    private static native void register();
    private static native void onTouchDown(float x, float y);
    private static native void onTouchUp();
    private static native void onTouchMove(float x, float y);

    static {
        System.loadLibrary("kuru-service");
    }

    public KuruTouchExtension() {
        register();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // For example, x = 540 in a 1080-pixel-wide view is sent as 0.5.
                onTouchDown(event.getX() / v.getMeasuredWidth(), event.getY() / v.getMeasuredHeight());
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event.getX() / v.getMeasuredWidth(), event.getY() / v.getMeasuredHeight());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                onTouchUp();
                break;
        }
        // Returns true for every action so the view keeps receiving the gesture. A cancel ends the
        // touch as an up does; other actions are ignored.
        return true;
    }
}
