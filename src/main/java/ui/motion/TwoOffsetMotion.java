/*
 * Motion helper that adds two offset distances, read from dimension resources at construction, to
 * the base class's view, easing and durations.
 */
package ui.motion;

import android.content.res.Resources;
import android.view.View;

import k2.DimensionIds;

public class TwoOffsetMotion extends ViewMotionBase {

    private final float firstOffset;

    private final float secondOffset;

    public TwoOffsetMotion(View view) {
        super(view);

        Resources resources = view.getResources();
        // Both values come back from getDimension in pixels already scaled for the device.
        this.firstOffset = resources.getDimension(DimensionIds.twoOffsetFirst);
        this.secondOffset = resources.getDimension(DimensionIds.twoOffsetSecond);
    }
}
