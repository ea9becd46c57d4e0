package my.com.valletra.fobobike2.maputils;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Handles the touches of a UserTouchSurface: each one is shown to the listener and then passed on
 * to what lies under the surface.
 */
public class TouchSurfaceCallback {

    private final TouchEventListener listener;

    /**
     * Gets every touch of the surface.
     */
    public interface TouchEventListener {
        /** Passes the touch on, e.g. to the map under the surface. */
        void dispatchTouch(MotionEvent event);

        /** Sees the touch before it is passed on. */
        void onTouch(MotionEvent event);
    }

    public TouchSurfaceCallback(Context context, TouchEventListener listener) {
        this.listener = listener;
    }

    /**
     * Always consumes the touch, since the listener passes it on.
     */
    public boolean handleTouch(MotionEvent event) {
        listener.onTouch(event);
        listener.dispatchTouch(event);
        return true;
    }
}
