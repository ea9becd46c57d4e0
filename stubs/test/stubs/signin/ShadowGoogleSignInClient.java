/*
 * Robolectric shadow of Play services' GoogleSignInClient: its sign-in intent opens the sign-in stand-in's
 * screen (answered by SignInStandIn.answer), and signing out forgets the signed-in account. Named in
 * robolectric.properties.
 */
package stubs.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = GoogleSignInClient.class, isInAndroidSdk = false)
public class ShadowGoogleSignInClient {

    @Implementation
    public Intent getSignInIntent() {
        return new Intent(SignInStandIn.GOOGLE_SIGN_IN);
    }

    @Implementation
    public Task<Void> signOut() {
        SignInStandIn.get().googleSignedIn = null;
        return Tasks.forResult(null);
    }
}
