/*
 * Motion helper that adds three offset distances, read from dimension resources when constructed,
 * to the base class's view, easing and durations.
 */
package ui.motion;

import android.content.res.Resources;
import android.view.View;

import k2.DimensionIds;

public class ThreeOffsetMotion extends ViewMotionBase {

    private final float firstOffset;

    private final float secondOffset;

    private final float thirdOffset;

    public ThreeOffsetMotion(View view) {
        super(view);

        Resources resources = view.getResources();
        // getDimension returns pixels scaled by the current display metrics, so these floats
        // differ across screen densities.
        this.firstOffset = resources.getDimension(DimensionIds.threeOffsetFirst);
        this.secondOffset = resources.getDimension(DimensionIds.threeOffsetSecond);
        this.thirdOffset = resources.getDimension(DimensionIds.threeOffsetThird);
    }
}
