package com.bosch.myspin.serversdk;

/**
 * Thrown by SDK calls that need a mySPIN connection when none is there, e.g. an audio focus
 * request while no head unit is connected.
 */
public class MySpinException extends Exception {

    /**
     * @param message what went wrong, e.g. "mySPIN is not connected"
     */
    public MySpinException(String message) {
        super(message);
    }
}
