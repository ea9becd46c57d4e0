package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.Looper;

import com.bosch.myspin.serversdk.utils.Logger;

/** The class carries information needed to support keyboard processing. */
public final class KeyboardState {

    /** Component name for log messages. */
    public static final Logger.LogComponent logComponent = Logger.LogComponent.Keyboard;

    /** The stored event time. */
    public long lastEventTime = -1;

    /** The handler for asynchronous calls. */
    public final Handler handler = new Handler(Looper.getMainLooper());
}
