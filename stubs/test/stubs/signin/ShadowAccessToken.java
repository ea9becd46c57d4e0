/*
 * Robolectric shadow of the Facebook SDK's current-token store, whose real one needs an initialised SDK: the
 * current token is the one the sign-in stand-in's login handed out. Named in robolectric.properties.
 */
package stubs.signin;

import com.facebook.AccessToken;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = AccessToken.class, isInAndroidSdk = false)
public class ShadowAccessToken {

    @Implementation
    public static AccessToken getCurrentAccessToken() {
        return SignInStandIn.get().facebookToken;
    }

    @Implementation
    public static void setCurrentAccessToken(AccessToken token) {
        SignInStandIn.get().facebookToken = token;
    }

    @Implementation
    public static boolean isCurrentAccessTokenActive() {
        return SignInStandIn.get().facebookToken != null;
    }
}
