/*
 * Robolectric shadow of the Facebook SDK's start-up, which the manifest's FacebookInitProvider runs when the
 * process starts: the real one fetches the app's settings from Facebook's servers. Here the sign-in stand-in
 * takes the SDK's place (ShadowLoginManager, ShadowAccessToken, ShadowGraphRequest), so the start-up has
 * nothing to do. Named in robolectric.properties.
 */
package stubs.signin;

import android.content.Context;

import com.facebook.FacebookSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FacebookSdk.class, isInAndroidSdk = false)
public class ShadowFacebookSdk {

    @Implementation
    protected static void sdkInitialize(Context applicationContext) {
    }
}
