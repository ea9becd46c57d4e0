/*
 * Robolectric shadow of Firebase's FirebaseMessaging entry point, whose real one needs an initialised
 * FirebaseApp: getToken() answers with the push stand-in's token. Named in robolectric.properties.
 */
package stubs.push;

import com.google.android.datatransport.TransportFactory;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.events.Subscriber;
import com.google.firebase.iid.internal.FirebaseInstanceIdInternal;
import com.google.firebase.inject.Provider;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

@Implements(value = FirebaseMessaging.class, isInAndroidSdk = false)
public class ShadowFirebaseMessaging {

    /** Leaves out the real constructor, which requires a FirebaseApp and its components. */
    @Implementation
    protected void __constructor__(FirebaseApp app, FirebaseInstanceIdInternal iid, Provider<TransportFactory> transport,
            Subscriber subscriber, @ClassName("com.google.firebase.messaging.Metadata") Object metadata,
            @ClassName("com.google.firebase.messaging.GmsRpc") Object rpc, Executor taskExecutor,
            Executor initExecutor, Executor fileIoExecutor) {
    }

    @Implementation
    public static FirebaseMessaging getInstance() {
        return PushStandIn.messaging();
    }

    @Implementation
    public Task<String> getToken() {
        return PushStandIn.tokenTask();
    }
}
