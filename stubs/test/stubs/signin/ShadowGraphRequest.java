/*
 * Robolectric shadow of the Facebook Graph API request, which can't reach Facebook here: the request for "me"
 * is answered, on the main thread as the real one is, with the id, name and email of the sign-in stand-in's
 * Facebook account holding the request's token (no object for any other token). Named in
 * robolectric.properties.
 */
package stubs.signin;

import android.os.Handler;
import android.os.Looper;

import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = GraphRequest.class, isInAndroidSdk = false)
public class ShadowGraphRequest {

    @RealObject
    private GraphRequest request;

    @Implementation
    public final GraphRequestAsyncTask executeAsync() {
        String token = request.getAccessToken() == null ? "" : request.getAccessToken().getToken();
        JSONObject me = "me".equals(request.getGraphPath()) ? SignInStandIn.facebookMe(token) : null;
        GraphResponse response = new GraphResponse(request, null, me == null ? "" : me.toString(), me);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (request.getCallback() != null) {
                request.getCallback().onCompleted(response);
            }
        });
        return null;
    }
}
