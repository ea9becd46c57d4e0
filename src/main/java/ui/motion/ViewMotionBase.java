/*
 * Base for view motions: the constructor keeps the view, then resolves an easing interpolator and
 * long, medium and short durations from attributes in the view's context, passing a fallback value
 * for each lookup.
 */
package ui.motion;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

import androidx.core.view.animation.PathInterpolatorCompat;

import k2.AttributeIds;

public abstract class ViewMotionBase {

    protected final View view;
    protected final int durationMedium;
    protected final int durationShort;
    protected final int durationLong;
    private final TimeInterpolator interpolator;

    public ViewMotionBase(View view) {
        this.view = view;

        Context context = view.getContext();

        int easingFunctionRes = AttributeIds.easing;
        // The fallback cubic curve has control points (0,0) and (0,1), so progress rises steeply
        // at first and then eases into the end.
        interpolator = ResourceUtils.resolveInterpolator(context, easingFunctionRes, PathInterpolatorCompat.create(0F, 0F, 0F, 1F));

        int durationRes = AttributeIds.durationLong;
        // The fallbacks are 300, 150 and 100, so long stays above medium, and medium above short.
        durationLong = ResourceUtils.resolveInteger(context, durationRes, 300);

        int durationMediumRes = AttributeIds.durationMedium;
        durationMedium = ResourceUtils.resolveInteger(context, durationMediumRes, 150);

        int durationShortRes = AttributeIds.durationShort;
        durationShort = ResourceUtils.resolveInteger(context, durationShortRes, 100);
    }
}
