package com.norrarix.bike.helpers;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import my.com.valletra.fobobike2.R;

/**
 * Must be the root of the list item layout. WearableListView sends centre and non-centre callbacks
 * to item views that implement this interface.
 */
public class BikeLinearLayoutHelper extends LinearLayout implements WearableListView.OnCenterProximityListener {

    private ImageView bikePicture;
    private TextView bikeName;

    public BikeLinearLayoutHelper(Context context) {
        super(context);
    }

    public BikeLinearLayoutHelper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BikeLinearLayoutHelper(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so the fields stay null until this runs.
        bikePicture = (ImageView) findViewById(R.id.bike_picture);
        bikeName = (TextView) findViewById(R.id.bike_name);
    }

    /*
    Change alpha and text size of the views if the list item is in the center
     */
    @Override
    public void onCenterPosition(boolean animate) {
        // The animate flag is ignored, so the change is applied at once. The centred item is
        // opaque at 20dp text, and the others are half transparent at 16dp.
        bikePicture.setAlpha(1f);
        bikeName.setAlpha(1f);
        bikeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
    }

    /*
    Change alpha and text size of the views if the list item is not in the center
     */
    @Override
    public void onNonCenterPosition(boolean animate) {
        bikePicture.setAlpha(0.5f);
        bikeName.setAlpha(0.5f);
        bikeName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    }

}
