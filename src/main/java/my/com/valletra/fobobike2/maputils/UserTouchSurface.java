/*
 * A plain View that passes every touch event to a callback and returns the callback's answer as
 * its own handled result.
 */
package my.com.valletra.fobobike2.maputils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class UserTouchSurface extends View {
    private TouchSurfaceCallback callback;

    public UserTouchSurface(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event){
        // setCallback must be called before the first touch arrives, because a null callback makes
        // this dispatch throw a NullPointerException.
        return callback.handleTouch(event);
    }

    public void setCallback(TouchSurfaceCallback callback){
        this.callback = callback;
    }
}
