/*
 * Stand-in for the old support library's EdgeEffectCompat (com.android.support:support-v4), which no registry here
 * serves and GraphView still calls. It keeps only the members GraphView calls, handing each to the platform's
 * EdgeEffect.
 */
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

/**
 * The glow drawn at the edge of a view that is scrolled past its end.
 */
public class EdgeEffectCompat {

    private final EdgeEffect edgeEffect;

    public EdgeEffectCompat(Context context) {
        edgeEffect = new EdgeEffect(context);
    }

    public void setSize(int width, int height) {
        edgeEffect.setSize(width, height);
    }

    public boolean isFinished() {
        return edgeEffect.isFinished();
    }

    public boolean onPull(float deltaDistance) {
        edgeEffect.onPull(deltaDistance);
        return true;
    }

    public boolean onRelease() {
        edgeEffect.onRelease();
        return edgeEffect.isFinished();
    }

    public boolean draw(Canvas canvas) {
        return edgeEffect.draw(canvas);
    }
}
