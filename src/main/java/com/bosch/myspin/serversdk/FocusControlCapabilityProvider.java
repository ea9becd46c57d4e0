/*
 * Supplies the focus control capability from the shared MySpinServerSDK to a
 * FocusCapabilityMonitor, logging the value on each query.
 */
package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.utils.Logger;

import focus.FocusCapabilityFormatter;
import focus.FocusCapabilityMonitor;

public final class FocusControlCapabilityProvider implements FocusCapabilityMonitor.FocusCapabilityListener {
    @Override
    public int getCapability() {
        // Stays 0 when the SDK throws MySpinException, so a failed query reports no capability
        // instead of propagating the error.
        int capability = 0;
        try {
            capability = MySpinServerSDK.sharedInstance().getFocusControlCapability();
        } catch (MySpinException e) {
            Logger.logWarning(KeyboardHandler.logComponent, "KeyboardHandler/getFocusControlCapability, Could not retrieve Focus Control Capability.", e);
        }
        Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/getMySpinFocusCapability, Capability:" + FocusCapabilityFormatter.format(capability));
        return capability;
    }
}
