package com.norrarix.bike;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.norrarix.bike.activities.BikeListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    @Test
    public void watchListShowsBikes() {
        ActivityController<BikeListActivity> c = Robolectric.buildActivity(BikeListActivity.class).setup();
        PutDataMapRequest r = PutDataMapRequest.create("/bikeList");
        r.getDataMap().putStringArrayList("message", new ArrayList<>(Arrays.asList("b1:My bike:1:0")));
        Wearable.getDataClient(FoboApplication.instance).putDataItem(r.asPutDataRequest());
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = c.get().findViewById(R.id.rv_bike_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }
}
