/*
 * Stand-in for the Google and Facebook sign-in screens and accounts, which can't be had here. A test names
 * the account a provider hands back (setGoogleAccount / setFacebookAccount); the shadows beside this file take
 * the providers' entry points the app calls (GoogleSignIn, GoogleSignInClient, LoginManager, AccessToken,
 * GraphRequest), and answer(activity) plays the provider's screen: it answers the sign-in the activity started
 * for result with that account, or as cancelled when none is set. The hub stand-in accepts the same token once
 * HubStandIn.addPlatformAccount has registered it.
 */
package stubs.signin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class SignInStandIn {

    /** Action of the intent the Google client hands the app to start its sign-in screen. */
    static final String GOOGLE_SIGN_IN = "stubs.signin.GOOGLE_SIGN_IN";

    /** Action of the intent the Facebook login starts. */
    static final String FACEBOOK_LOGIN = "stubs.signin.FACEBOOK_LOGIN";

    /** Request code the Facebook login is started under and its callback is registered for. */
    static final int FACEBOOK_REQUEST_CODE = 0xface;

    /** Application id the Facebook tokens carry. */
    static final String FACEBOOK_APP_ID = "stand-in-app";

    /** Result extras: the account the provider's screen hands back. */
    static final String EXTRA_TOKEN = "token";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_NAME = "name";

    /** The stand-in of the running test; Robolectric gives each test a new application, and it a clean one. */
    private static SignInStandIn current;
    private static Application owner;

    /** The results the providers' screens hand back (token, email and name as extras), or null: cancelled. */
    private Intent googleAccount;
    private Intent facebookAccount;

    /** The Google account signed in on the device, as GoogleSignIn.getLastSignedInAccount answers. */
    GoogleSignInAccount googleSignedIn;

    /** The current Facebook token, as AccessToken.getCurrentAccessToken answers. */
    AccessToken facebookToken;

    /** The one LoginManager, built with its SDK checks left out (see ShadowLoginManager). */
    LoginManager loginManager;

    private SignInStandIn() {
    }

    /** The stand-in of the running test. */
    static synchronized SignInStandIn get() {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            current = new SignInStandIn();
        }
        return current;
    }

    /** The account Google's screen hands back: its id token, email and display name. */
    public static void setGoogleAccount(String idToken, String email, String name) {
        get().googleAccount = account(idToken, email, name);
    }

    /** The account Facebook's login hands back: its access token, and the email and name the Graph "me" gives. */
    public static void setFacebookAccount(String accessToken, String email, String name) {
        get().facebookAccount = account(accessToken, email, name);
    }

    /** Whether the device is signed in with the provider (platform 0 = Google, 1 = Facebook). */
    public static boolean isSignedIn(int platform) {
        return platform == 0 ? get().googleSignedIn != null : get().facebookToken != null;
    }

    /**
     * Plays the provider's screen: answers the first Google or Facebook sign-in the activity started for
     * result, with the account set for that provider (RESULT_OK) or as cancelled when none is set. Returns
     * false when the activity started no sign-in.
     */
    public static boolean answer(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult started;
        while ((started = shadow.getNextStartedActivityForResult()) != null) {
            String action = started.intent.getAction();
            if (GOOGLE_SIGN_IN.equals(action) || FACEBOOK_LOGIN.equals(action)) {
                Intent account = GOOGLE_SIGN_IN.equals(action) ? get().googleAccount : get().facebookAccount;
                shadow.receiveResult(started.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                        account == null ? null : new Intent(account));
                return true;
            }
        }
        return false;
    }

    /** The Graph "me" answer for a token: id, name and email of the Facebook account holding it, or null. */
    static JSONObject facebookMe(String accessToken) {
        Intent account = get().facebookAccount;
        if (account == null || !accessToken.equals(account.getStringExtra(EXTRA_TOKEN))) {
            return null;
        }
        try {
            return new JSONObject().put("id", Integer.toHexString(accessToken.hashCode()))
                    .putOpt("name", account.getStringExtra(EXTRA_NAME)).putOpt("email", account.getStringExtra(EXTRA_EMAIL));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Google account as the sign-in result carries it; the email stands as its id. */
    static GoogleSignInAccount newGoogleAccount(String idToken, String email, String name) {
        try {
            Constructor<GoogleSignInAccount> c = GoogleSignInAccount.class.getDeclaredConstructor(
                    int.class, String.class, String.class, String.class, String.class, Uri.class,
                    String.class, long.class, String.class, List.class, String.class, String.class);
            c.setAccessible(true);
            long expires = System.currentTimeMillis() / 1000 + 3600;
            return c.newInstance(3, email, idToken, email, name, null, null, expires, email,
                    new ArrayList<>(), null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Facebook token granting the permissions asked for, as the login result carries it. */
    static AccessToken newFacebookToken(String token, Collection<String> permissions) {
        return new AccessToken(token, FACEBOOK_APP_ID, Integer.toHexString(token.hashCode()), permissions,
                Collections.emptySet(), Collections.emptySet(), AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3600_000L), new Date(), new Date(System.currentTimeMillis() + 3600_000L));
    }

    /** A Google client for the options the app asks with, built on the application context (no Play services). */
    static GoogleSignInClient googleClient(Context context, GoogleSignInOptions options) {
        try {
            Constructor<GoogleSignInClient> c = GoogleSignInClient.class.getDeclaredConstructor(
                    Context.class, GoogleSignInOptions.class);
            c.setAccessible(true);
            return c.newInstance(context.getApplicationContext(), options);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one LoginManager, built with its SDK checks left out (see ShadowLoginManager). */
    static synchronized LoginManager loginManager() {
        if (get().loginManager == null) {
            get().loginManager = new LoginManager();
        }
        return get().loginManager;
    }

    /** A provider's result carrying an account; a null email or name is left out, as a provider withholding it. */
    private static Intent account(String token, String email, String name) {
        return new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_NAME, name);
    }
}
