package com.bosch.myspin.serversdk;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animation task that fades the connected layout out and in again, repeated every 10 seconds
 * while random positioning is enabled.
 */
public final class FadeTask implements Runnable {

    public final ConnectedWindowLayout owner;

    public FadeTask(ConnectedWindowLayout owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Returning without re-posting ends the 10 s cycle once random positioning is off; show()
        // starts it again.
        if (!owner.randomPositioning) {
            return;
        }

        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setFillAfter(true);
        fadeIn.setDuration(1500);

        Animation fadeOut = new AlphaAnimation(1, 0);
        fadeOut.setDuration(1500);
        fadeOut.setFillAfter(true);
        // The fade-in is handed to the listener instead of being started here.
        fadeOut.setAnimationListener(new PlacementAnimationListener(this, fadeIn));

        owner.startAnimation(fadeOut);

        owner.postDelayed(this, 10000);
    }
}
