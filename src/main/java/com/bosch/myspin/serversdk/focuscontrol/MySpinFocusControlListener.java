package com.bosch.myspin.serversdk.focuscontrol;

/**
 * Receives the head unit's knob and button events while it is set through
 * MySpinServerSDK.setFocusControlListener.
 */
public interface MySpinFocusControlListener {

    /**
     * Called on the main thread for every focus control event of the head unit.
     */
    void onFocusControlEvent(MySpinFocusControlEvent event);
}
