/*
 * Resolves the explicit Intent used to bind the Romaji keyboard service on the connected launcher.
 * An implicit Intent with the bind action is built, and IntentBuilder turns it into an explicit
 * one for keyboardHandler.connectedLauncher. Returns null when there is no context or the lookup
 * fails, and errors are logged instead of thrown.
 */
package com.bosch.myspin.serversdk;

import android.content.Context;
import android.content.Intent;

import com.bosch.myspin.serversdk.utils.IntentBuilder;
import com.bosch.myspin.serversdk.utils.Logger;
import com.bosch.myspin.serversdk.utils.ServiceIntentException;

import keyboard.logging.ServiceIntentProvider;

public final class RomajiServiceIntentProvider implements ServiceIntentProvider.IntentSource {

    public final KeyboardHandler keyboardHandler;

    public RomajiServiceIntentProvider(KeyboardHandler keyboardHandler) {
        this.keyboardHandler = keyboardHandler;
    }

    @Override
    public Intent getServiceIntent() {
        Intent explicitRomajiIntent = null;
        Context context = keyboardHandler.getContext();
        Context romajiContext = keyboardHandler.getContext();
        if (romajiContext != null) {
            try {
                Intent implicitRomajiIntent = new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_ROMAJIKEYBOARD_SERVICE");
                Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/getServiceIntent, Implicit: " + implicitRomajiIntent);
                explicitRomajiIntent = IntentBuilder.getServiceIntentForConnectedLauncher(context, implicitRomajiIntent, keyboardHandler.connectedLauncher);
                Logger.logDebug(KeyboardHandler.logComponent, "KeyboardHandler/getServiceIntent, Explicit: " + explicitRomajiIntent);
            } catch (IntentBuilder.ServiceNotFoundException | ServiceIntentException e) {
                Logger.logError(KeyboardHandler.logComponent, "KeyboardHandler/getServiceIntent, Failed to get RomajiService ", e);
            }
        } else {
            Logger.logError(KeyboardHandler.logComponent, "KeyboardHandler/getRomajiIntent, no valid context, the Activity is still null");
        }
        return explicitRomajiIntent;
    }
}
