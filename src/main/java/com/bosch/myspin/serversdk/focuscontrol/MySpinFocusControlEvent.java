package com.bosch.myspin.serversdk.focuscontrol;

/**
 * One knob or button event of the head unit. The action is 0 for a press, 1 for a release and
 * 1011 for a click; key codes below 1000 are Android key codes, 1000 and above are mySPIN knob
 * codes (1000/1002 backward, 1001/1003 forward).
 */
public class MySpinFocusControlEvent {

    private final int action;
    private int keyCode;
    private final long eventTime;

    /**
     * @param action press (0), release (1) or click (1011)
     * @param keyCode Android or mySPIN key code
     * @param eventTime time of the event in the uptime base of {@link android.os.SystemClock}
     */
    public MySpinFocusControlEvent(int action, int keyCode, long eventTime) {
        this.action = action;
        this.keyCode = keyCode;
        this.eventTime = eventTime;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    /**
     * Lets a handler rewrite the key code, e.g. a knob turn into a DPAD key.
     */
    public void setKeyCode(int keyCode) {
        this.keyCode = keyCode;
    }

    public long getEventTime() {
        return eventTime;
    }

    @Override
    public String toString() {
        return "MySpinFocusControlEvent{action=" + action + ", keyCode=" + keyCode + ", eventTime=" + eventTime + "}";
    }
}
