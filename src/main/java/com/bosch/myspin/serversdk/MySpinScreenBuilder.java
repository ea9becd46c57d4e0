/*
 * Fills one screen object through chained setters that wrap width and height pairs in Size; each
 * call writes into the same instance and replaces the earlier value.
 */
package com.bosch.myspin.serversdk;

import android.util.Size;

/**
 * Builder for {@link MySpinScreen}.
 */
public final class MySpinScreenBuilder {

    public final InternalMySpinScreen screen = new InternalMySpinScreen();

    public final MySpinScreenBuilder setPhysicalSize(int width, int height) {
        screen.physicalSize = new Size(width, height);
        return this;
    }

    public final MySpinScreenBuilder setResolution(int width, int height) {
        screen.resolution = new Size(width, height);
        return this;
    }
}
