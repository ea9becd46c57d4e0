/*
 * Robolectric shadow of the Facebook SDK's LoginManager, whose real one needs an initialised SDK and
 * Facebook's app: the login opens the sign-in stand-in's screen (answered by SignInStandIn.answer) under the
 * stand-in's request code, and the result reaches the app's callback through the app's own CallbackManager,
 * carrying the stand-in's token. Named in robolectric.properties.
 */
package stubs.signin;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collection;
import java.util.HashSet;

@Implements(value = LoginManager.class, isInAndroidSdk = false)
public class ShadowLoginManager {

    /** The permissions the last login asked for; the token grants them. */
    private Collection<String> asked;

    /** Leaves out the real constructor, which requires an initialised Facebook SDK. */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    public static LoginManager getInstance() {
        return SignInStandIn.loginManager();
    }

    @Implementation
    public final void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(SignInStandIn.FACEBOOK_REQUEST_CODE,
                (resultCode, data) -> {
                    String token = data == null ? null : data.getStringExtra(SignInStandIn.EXTRA_TOKEN);
                    if (resultCode != Activity.RESULT_OK || token == null) {
                        callback.onCancel();
                        return true;
                    }
                    AccessToken accessToken = SignInStandIn.newFacebookToken(token, asked);
                    SignInStandIn.get().facebookToken = accessToken;
                    callback.onSuccess(new LoginResult(accessToken, accessToken.getPermissions(), new HashSet<>()));
                    return true;
                });
    }

    @Implementation
    public final void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        asked = permissions;
        activity.startActivityForResult(new Intent(SignInStandIn.FACEBOOK_LOGIN), SignInStandIn.FACEBOOK_REQUEST_CODE);
    }

    @Implementation
    public void logOut() {
        SignInStandIn.get().facebookToken = null;
    }
}
