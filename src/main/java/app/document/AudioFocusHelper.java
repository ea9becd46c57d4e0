/*
 * Wraps the mySPIN server SDK's audio focus events into two simpler callback styles: per-request
 * grant or reject answers, and ongoing gained, suspended or lost notices. A request made through
 * requestAndPlay2 is parked in pendingRequests under its audio type until the SDK reports Open,
 * which grants it, or Reject, which rejects it. Losing the connection rejects every parked
 * request. openTypes records which types the SDK opened, so Close only reports a loss for those.
 * start must run before any request, because without an SDK nothing is requested and no callback
 * is ever called; stop detaches the listeners again.
 */
package app.document;

import android.util.Log;

import com.bosch.myspin.serversdk.AudioFocusListener;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A high-level helper that simplifies audio focus handling.
 */
public class AudioFocusHelper {

    /**
     * Null until start and again after stop; every SDK call in this class checks it first.
     */
    private MySpinServerSDK sdk;
    private AudioFocusCallback callback;

    /**
     * Set by a Suspend event of any audio type, and cleared by a new Main request or by the
     * unrequested Open that follows for Main; it decides whether that Open is reported as
     * onFocusGained.
     */
    private boolean mainFocusSuspended;
    private boolean mainHeld;

    /**
     * Several requests for the same type share one list, so a single Open or Reject answers all of
     * them together.
     */
    private final HashMap pendingRequests = new HashMap<AudioType, List<AudioRequestCallback>>();
    /**
     * Types the SDK reported Open and that have not yet closed or been released; only these
     * produce onFocusLost.
     */
    private final HashSet openTypes = new HashSet<AudioType>();

    private final MySpinServerSDK.ConnectionStateListener connectionListener =
            new MySpinServerSDK.ConnectionStateListener() {
                @Override
                public void onConnectionStateChanged(boolean connected) {
                    // Only a disconnect acts: no answer can arrive afterwards, so each waiting
                    // caller is rejected rather than left waiting.
                    if (!connected) {
                        Set<AudioType> types = pendingRequests.keySet();
                        for (AudioType type : types) {
                            List<AudioRequestCallback> list = (List) pendingRequests.get(type);
                            for (AudioRequestCallback callback : list) {
                                callback.onRequestRejected();
                            }
                        }
                        // Cleared after the loops, because removing entries while iterating the
                        // key set would throw ConcurrentModificationException.
                        pendingRequests.clear();
                    }
                }
            };

    private final AudioFocusListener focusListener = new AudioFocusListener() {

        @Override
        public void onAudioFocusChanged(AudioType audioType, AudioStatus audioStatus, AudioRequestResult audioRequestResult) {
            Log.d("MySpinAudioFocusHelper", "onAudioFocusChanged() called with: audioType = [" + audioType + "], audioStatus = [" + audioStatus + "], audioRequestResult = [" + audioRequestResult + "]");
            switch (audioStatus) {
                case Open:
                    // Recorded before answering, so that a later Close for this type reports the
                    // loss.
                    openTypes.add(audioType);
                    boolean pending = pendingRequests.containsKey(audioType);
                    if (pending) {
                        List<AudioRequestCallback> list = (List) pendingRequests.get(audioType);
                        for (AudioRequestCallback callback : list) {
                            callback.onRequestGranted();
                        }
                        // Removed after notifying, so each parked callback is answered exactly
                        // once; a repeated request starts a fresh list.
                        pendingRequests.remove(audioType);

                    } else {
                        // An Open that nobody asked for, such as Main coming back after a Suspend,
                        // is only reported when the suspended flag is set.
                        if (audioType == AudioType.Main) {
                            if (mainFocusSuspended) {
                                mainFocusSuspended = false;
                                if (!mainHeld) {
                                    callback.onFocusGained();
                                }
                            }
                        }
                    }
                    break;
                case Suspend:
                    mainFocusSuspended = true;
                    callback.onFocusSuspended();
                    break;
                case Reject:
                    // A Reject for a type with no parked request is ignored.
                    if (pendingRequests.containsKey(audioType)) {
                        List<AudioRequestCallback> list = (List) pendingRequests.get(audioType);
                        for (AudioRequestCallback callback : list) {
                            callback.onRequestRejected();
                        }
                        pendingRequests.remove(audioType);
                    }
                    break;
                case Close:
                    // A Close for a type that was never opened, or that release2 already removed,
                    // produces no callback.
                    if (openTypes.contains(audioType)) {
                        callback.onFocusLost();
                        openTypes.remove(audioType);
                    }
                    break;
                default:
                    Log.w("MySpinAudioFocusHelper", "onAudioFocusChanged() called with unknown audio status " + audioStatus);
            }

        }
    };

    public AudioFocusHelper() {
    }

    /**
     * Creates the list for a type on first use, so the map only holds types that have callbacks
     * waiting.
     */
    private void addPendingRequest(AudioType type, AudioRequestCallback callback) {
        List list = (List) pendingRequests.get(type);
        if (list == null) {
            list = new ArrayList();
            pendingRequests.put(type, list);
        }
        list.add(callback);
    }

    /**
     * Registers both listeners on the given SDK; the focus callback is stored last.
     */
    public void start(MySpinServerSDK sdk, AudioFocusCallback callback) {
        this.sdk = sdk;
        this.sdk.addAudioFocusListener(this.focusListener);
        this.sdk.registerConnectionStateListener(this.connectionListener);
        this.callback = callback;
    }

    /**
     * A null type means Main. The type leaves openTypes before the SDK release, so a later Close
     * for it stays silent. SDK errors are swallowed, but the local state has already been updated.
     */
    public void release2(AudioType type) {
        Log.d("MySpinAudioFocusHelper", "release() called with: type = [" + type + "]");

        try {
            if (type == null) {
                type = AudioType.Main;
            }
            if (type == AudioType.Main) {
                mainHeld = false;
            }
            this.openTypes.remove(type);
            if (this.sdk != null) {
                this.sdk.releaseAudioFocus(type);
            }
        } catch (MySpinException ignored) {
        }
    }

    /**
     * A null type means Main. The callback is parked only after requestAudioFocus returns
     * normally. If the SDK throws, the callback is granted at once and nothing is parked. Without
     * an SDK nothing happens and the callback is never called.
     */
    public void requestAndPlay2(AudioRequestCallback callback, AudioType type) {
        Log.d("MySpinAudioFocusHelper", "requestAndPlay() called with: type = [" + type + "]");
        if (type == null) {
            type = AudioType.Main;
        }
        if (type == AudioType.Main) {
            mainFocusSuspended = false;
        }
        if (this.sdk != null) {
            try {
                this.sdk.requestAudioFocus(type);
                this.addPendingRequest(type, callback);
            } catch (MySpinException ignored) {
                callback.onRequestGranted();
            }
        }
    }

    /**
     * Does nothing if start was never called; parked requests stay in the map unanswered.
     */
    public void stop() {
        if (this.sdk != null) {
            this.sdk.removeAudioFocusListener(this.focusListener);
            this.sdk.unregisterConnectionStateListener(this.connectionListener);
            this.callback = null;
            this.sdk = null;
        }
    }

    /**
     * Answer to one requestAndPlay2 call; exactly one of the two methods fires per parked request.
     */
    public interface AudioRequestCallback {
        void onRequestGranted();

        void onRequestRejected();
    }

    /**
     * Ongoing focus notices for the callback passed to start.
     */
    public interface AudioFocusCallback {
        void onFocusGained();

        void onFocusSuspended();

        void onFocusLost();
    }
}
