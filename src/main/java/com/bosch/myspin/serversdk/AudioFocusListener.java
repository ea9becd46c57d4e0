package com.bosch.myspin.serversdk;

import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;

/**
 * Receives the head unit's answers to audio focus requests and its later focus changes, added
 * through {@link MySpinServerSDK#addAudioFocusListener(AudioFocusListener)}.
 */
public interface AudioFocusListener {

    /**
     * Called on the main thread when the head unit changes the focus of an audio type.
     *
     * @param audioType the audio type concerned
     * @param audioStatus Open, Reject, Suspend or Close
     * @param audioRequestResult whether the request itself went through
     */
    void onAudioFocusChanged(AudioType audioType, AudioStatus audioStatus, AudioRequestResult audioRequestResult);
}
