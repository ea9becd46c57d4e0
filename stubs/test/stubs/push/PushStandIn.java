/*
 * Stand-in for Firebase Cloud Messaging, which can't be had here (no FirebaseApp, no Play services): the
 * registration token the push service gives the app, or the failure it reports instead. The shadow beside this
 * file takes FirebaseMessaging's entry points. Pushes reach the app as the service would deliver them: a test
 * builds new RemoteMessage.Builder(to).setData(map).build() and hands it to the app's service, made with
 * Robolectric.setupService, through onMessageReceived.
 */
package stubs.push;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.concurrent.Executor;

public final class PushStandIn {

    /** The token handed out unless a test sets another. */
    public static final String DEFAULT_TOKEN = "stand-in-push-token";

    private static String token;
    private static FirebaseMessaging messaging;

    /** The application the token was set under; Robolectric gives each test a new one, which starts clean. */
    private static Application owner;

    private PushStandIn() {
    }

    /** The registration token getToken() gives in this test; null makes it fail as without a push service. */
    public static synchronized void setToken(String newToken) {
        forThisTest();
        token = newToken;
    }

    /** The answer to FirebaseMessaging.getToken(). */
    static synchronized Task<String> tokenTask() {
        forThisTest();
        return token == null ? Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE")) : Tasks.forResult(token);
    }

    /** The one FirebaseMessaging, built without a FirebaseApp (the shadow leaves its constructor out). */
    static synchronized FirebaseMessaging messaging() {
        if (messaging == null) {
            try {
                Constructor<FirebaseMessaging> c = FirebaseMessaging.class.getDeclaredConstructor(FirebaseApp.class,
                        FirebaseInstanceIdInternal.class, Provider.class, Subscriber.class,
                        Class.forName("com.google.firebase.messaging.Metadata"),
                        Class.forName("com.google.firebase.messaging.GmsRpc"), Executor.class, Executor.class, Executor.class);
                c.setAccessible(true);
                messaging = c.newInstance(null, null, null, null, null, null, null, null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return messaging;
    }

    private static void forThisTest() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            token = DEFAULT_TOKEN;
        }
    }
}
