package com.bosch.myspin.serversdk;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.voicecontrol.VoiceControlHandler;

/**
 * PhoneStatuslistener to determine whether a phonecall has been started or stopped.
 * <p>
 * This class registers as a phoneStatelistener and is invoked if
 * a phone as been started, ringed or rejected. This is needed
 * for the voicecontrol.
 * </p>
 */
public final class VoiceControlPhoneListener extends PhoneStateListener {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.VoiceControl;
    /**
     * Initial status of the phoneListener.
     * First status is not ringing.
     */
    public boolean ringing = false;
    /**
     * Initial status of the phoneListener.
     * First status is not offhook.
     */
    public boolean offHook = false;
    /**
     * Shared handler whose blockedByCall flag this listener sets and clears.
     */
    public final VoiceControlHandler voiceControl;

    /**
     * Default constructor of VoiceControlPhoneListener
     *
     * @param voiceControl VoiceControl reference, which should be controlled
     */
    public VoiceControlPhoneListener(final VoiceControlHandler voiceControl) {
        this.voiceControl = voiceControl;
    }

    /**
     * When the callstate has been changed this method will block the voicecontrol
     * or release the block.
     *
     * @param state    can be one of the following posibilities
     *                 <table>
     *                 <tr><td> TelephonyManager.CALL_STATE_IDLE    </td><td> </td>
     *                 <tr><td> TelephonyManager.CALL_STATE_RINGING </td><td> </td>
     *                 <tr><td> TelephonyManager.CALL_STATE_OFFHOOK </td><td> </td>
     *                 </table>
     * @param incoming if there was an incoming number this string contains the number.
     */
    @Override
    public final void onCallStateChanged(final int state,
                                         final String incoming) {
        // Only ringing sends updateState(4); offhook just sets the block.
        if (state == TelephonyManager.CALL_STATE_RINGING) {
            Logger.logDebug(logComponent, "VoiceControlPhoneCallReceiver/onCallStateChanged CALL_STATE_RINGING");
            voiceControl.updateState(4);
            ringing = true;
            voiceControl.blockedByCall = true;
        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
            // Offhook covers outgoing calls and answered incoming ones; either blocks voice
            // control.
            offHook = true;
            voiceControl.blockedByCall = true;
        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
            // Idle lifts the block only after this listener has seen ringing or offhook, so an
            // idle report with no call before it leaves blockedByCall unchanged.
            if (ringing || offHook) {
                ringing = false;
                offHook = false;
                voiceControl.blockedByCall = false;
            }
        }
    }
}
