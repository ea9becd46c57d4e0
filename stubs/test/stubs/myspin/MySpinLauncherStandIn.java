package stubs.myspin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.bosch.myspin.serversdk.AudioFocusListener;
import com.bosch.myspin.serversdk.MemoryBuffer;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.ServiceClient;
import com.bosch.myspin.serversdk.audiomanagement.AudioControl;
import com.bosch.myspin.serversdk.audiomanagement.AudioRequestResult;
import com.bosch.myspin.serversdk.audiomanagement.AudioStatus;
import com.bosch.myspin.serversdk.audiomanagement.AudioType;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.bosch.myspin.serversdk.service.client.ConnectionState;
import com.bosch.myspin.serversdk.service.client.ConnectionStateHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the mySPIN launcher: the in-car program on the phone that links the app to the
 * car's head unit and that the mySPIN server SDK (com.bosch.myspin.serversdk) talks to. It cannot
 * be had here. It is written from the SDK's side of the link in this tree, not from the launcher
 * itself.
 *
 * In the SDK, the launcher's broadcast only makes the SDK bind to the launcher's service
 * (MySpinBroadcastReceiver, MySpinServiceConnection). "Connected" reaches the app when the first
 * client data arrives over that binding (ClientDataRunnable), and every path ends in
 * {@link ConnectionStateHolder#setConnectionState}. The binding layer (MySpinProxy, IMySpinService,
 * ConnectionManager and the capture pieces) is not in the tree. So this stand-in plays the
 * launcher and the binding together. It enters the SDK where those paths meet: it sets the
 * holder's state, it is the SDK's {@link ServiceClient} while connected (so audio focus calls
 * reach it), and it hands answers and knob events to the listeners the SDK keeps.
 *
 * By default no launcher is there, so the SDK reports "not connected" and every screen takes its
 * phone path. A test connects, disconnects, answers audio focus and turns the knob with the
 * methods below. Call them on the main thread (a Robolectric test's own thread); from another
 * thread they are posted to the main looper. The SDK instance is shared by the whole process, so
 * a test that connects calls {@link #reset()} when it ends.
 */
public class MySpinLauncherStandIn implements ServiceClient {

    private static final String TAG = "MySpinLauncherStandIn";

    /** Focus control action: knob or button pressed. */
    public static final int ACTION_PRESS = 0;
    /** Focus control action: knob or button released. */
    public static final int ACTION_RELEASE = 1;
    /** Focus control action: a click (press and release in one). */
    public static final int ACTION_CLICK = 1011;
    /** Knob key code: turn backward. */
    public static final int KEY_BACKWARD = 1000;
    /** Knob key code: turn forward. */
    public static final int KEY_FORWARD = 1001;

    /**
     * One audio focus call the SDK made to the launcher: a Request or a Release of a type.
     */
    public static final class AudioFocusCall {
        public final AudioControl control;
        public final AudioType type;

        AudioFocusCall(AudioControl control, AudioType type) {
            this.control = control;
            this.type = type;
        }

        @Override
        public String toString() {
            return control + " " + type;
        }
    }

    private final MySpinServerSDK sdk = MySpinServerSDK.sharedInstance();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AudioFocusCall> audioFocusCalls = new ArrayList<>();

    /**
     * Runs the given step on the main thread: at once when called there, else posted.
     */
    private void onMain(Runnable step) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            step.run();
        } else {
            mainHandler.post(step);
        }
    }

    /**
     * A head unit connects: the SDK's calls now reach this launcher, and the SDK's connection
     * state listeners hear "connected".
     */
    public void connect() {
        onMain(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "connect");
                sdk.audioFocusManager.focusState = MySpinLauncherStandIn.this;
                sdk.connectionStateHolder.setConnectionState(ConnectionState.CONNECTED);
            }
        });
    }

    /**
     * The head unit goes away: the listeners hear "disconnected" and the SDK's calls no longer
     * reach this launcher.
     */
    public void disconnect() {
        onMain(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "disconnect");
                sdk.connectionStateHolder.setConnectionState(ConnectionState.DISCONNECTED);
                if (sdk.audioFocusManager.focusState == MySpinLauncherStandIn.this) {
                    sdk.audioFocusManager.focusState = null;
                }
            }
        });
    }

    /**
     * The head unit answers or changes the audio focus of a type (Open, Reject, Suspend or Close);
     * every audio focus listener of the SDK hears it, with NoError.
     *
     * @throws IllegalStateException when no head unit is connected
     */
    public void answerAudioFocus(final AudioType type, final AudioStatus status) {
        requireConnected();
        onMain(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "answerAudioFocus " + type + " " + status);
                for (Object listener : sdk.audioFocusManager.listeners) {
                    ((AudioFocusListener) listener).onAudioFocusChanged(type, status, AudioRequestResult.NoError);
                }
            }
        });
    }

    /**
     * The head unit sends a knob or button event to the app's focus control listener, stamped
     * with the current uptime.
     *
     * @param action {@link #ACTION_PRESS}, {@link #ACTION_RELEASE} or {@link #ACTION_CLICK}
     * @param keyCode an Android key code, or a knob code such as {@link #KEY_FORWARD}
     * @throws IllegalStateException when no head unit is connected
     */
    public void sendFocusEvent(final int action, final int keyCode) {
        requireConnected();
        onMain(new Runnable() {
            @Override
            public void run() {
                MySpinFocusControlListener listener = sdk.focusControlListener;
                Log.d(TAG, "sendFocusEvent action=" + action + " keyCode=" + keyCode + " listener=" + listener);
                if (listener != null) {
                    listener.onFocusControlEvent(new MySpinFocusControlEvent(action, keyCode, SystemClock.uptimeMillis()));
                }
            }
        });
    }

    /**
     * The audio focus requests and releases the SDK sent while connected, oldest first.
     */
    public List<AudioFocusCall> getAudioFocusCalls() {
        return new ArrayList<>(audioFocusCalls);
    }

    /**
     * Puts the shared SDK back as a fresh process finds it: no launcher, state not yet reported,
     * no listeners; forgets the recorded calls.
     */
    public void reset() {
        ConnectionStateHolder holder = sdk.connectionStateHolder;
        holder.connectionStateListeners.clear();
        holder.connectionState = ConnectionState.UNDEFINED;
        sdk.audioFocusManager.listeners.clear();
        sdk.audioFocusManager.focusState = null;
        sdk.removeFocusControlListener();
        audioFocusCalls.clear();
    }

    private void requireConnected() {
        if (!sdk.isConnected()) {
            throw new IllegalStateException("mySPIN launcher stand-in: no head unit connected");
        }
    }

    @Override
    public void activitySelected(int hashCode, String className, Bundle configuration) {
        Log.d(TAG, "activitySelected " + className);
    }

    /**
     * Takes the SDK's calls; audio focus calls (a bundle with KEY_AUDIO_CONTROL) are recorded.
     */
    @Override
    public void callMethod(int methodId, Bundle data) {
        if (data.containsKey("KEY_AUDIO_CONTROL")) {
            AudioFocusCall call = new AudioFocusCall(AudioControl.valueOf(data.getInt("KEY_AUDIO_CONTROL")),
                    AudioType.valueOf(data.getInt("KEY_AUDIO_TYPE")));
            Log.d(TAG, "audio focus call " + call);
            audioFocusCalls.add(call);
        } else {
            Log.d(TAG, "callMethod " + methodId + " " + data);
        }
    }

    @Override
    public Bundle callMethodForResult(int methodId, Bundle data) {
        callMethod(methodId, data);
        return null;
    }

    /**
     * No screen is mirrored to the head unit here, so there is no frame memory.
     */
    @Override
    public MemoryBuffer getSharedMemoryWriter() {
        return null;
    }
}
