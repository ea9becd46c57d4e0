/*
 * Robolectric shadow of Play services' GoogleSignIn entry points, whose real ones need Play services: hands the
 * app a client built on the application context (its sign-in intent opens the stand-in's screen, see
 * ShadowGoogleSignInClient), turns the result of that screen into the signed-in account, and keeps that account
 * as the device's last signed-in one. Named in robolectric.properties.
 */
package stubs.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleSignIn.class, isInAndroidSdk = false)
public class ShadowGoogleSignIn {

    @Implementation
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return SignInStandIn.googleClient(activity, options);
    }

    @Implementation
    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return SignInStandIn.googleClient(context, options);
    }

    @Implementation
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return SignInStandIn.get().googleSignedIn;
    }

    /** A result without an account (cancelled screen) fails with ApiException, as the app expects. */
    @Implementation
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInStandIn.EXTRA_TOKEN) == null) {
            return Tasks.forException(new ApiException(new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)));
        }
        SignInStandIn.get().googleSignedIn = SignInStandIn.newGoogleAccount(data.getStringExtra(SignInStandIn.EXTRA_TOKEN),
                data.getStringExtra(SignInStandIn.EXTRA_EMAIL), data.getStringExtra(SignInStandIn.EXTRA_NAME));
        return Tasks.forResult(SignInStandIn.get().googleSignedIn);
    }
}
