package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.document.UserSession;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.activities.PermissionSettingActivity;
import my.com.valletra.fobobike2.activities.TwoFactorLoginActivity;
import stubs.hub.HubStandIn;
import stubs.signin.SignInStandIn;
import support.Host;

/** The login screen: email and password, the two-factor step, and Google and Facebook sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String EMAIL = "rider@example.com";
    private static final String PASSWORD = "secret1";

    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Account.startHub();
        hub.addUser(EMAIL, PASSWORD, "Rider");
    }

    @After
    public void tearDown() {
        Account.stop(hub);
    }

    /** The login screen, as the start opens it for a logged-out user. */
    private static Activity loginScreen() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the email and password and taps the login button. */
    private static void logIn(Activity login, String email, String password) {
        Account.type(login.getWindow().getDecorView(), R.id.email_textInputEditText, email);
        Account.type(login.getWindow().getDecorView(), R.id.password_textInputEditText, password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in and waits until the screen has moved on or shows a dialog. */
    private static void logInAndWait(Activity login, String email, String password) {
        Account.dialogs().forEach(Dialog::dismiss);
        logIn(login, email, password);
        Account.until(() -> login.isFinishing() || !Account.dialogs().isEmpty());
    }

    /** The next screen the app started, or null. */
    private static Intent nextScreen() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Job: email and password login; a first login goes on to the permission screen, later ones home. */
    @Test
    public void emailLoginStoresSessionAndOpensFirstRunThenHome() {
        Activity login = loginScreen();
        logInAndWait(login, EMAIL, PASSWORD);
        Intent next = nextScreen();
        assertEquals(PermissionSettingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isFirstTime", false));
        assertTrue(login.isFinishing());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(EMAIL, UserSession.getEmail());
        assertEquals("/v1/login", hub.lastRequest("/v1/login").path);

        FoboApplication.instance.putBooleanPreference("PERMISSION_SETTING_DONE", true);
        logInAndWait(loginScreen(), EMAIL, PASSWORD);
        assertEquals(FoboMainActivity.class.getName(), nextScreen().getComponent().getClassName());
    }

    /** Job: two-factor login. The hub asks for a code, the user asks for a new one and enters it. */
    @Test
    public void twoFactorLoginWithResentCodeOpensHome() {
        hub.setTwoFactor(EMAIL, true);
        Activity login = loginScreen();
        logInAndWait(login, EMAIL, PASSWORD);
        assertFalse(UserSession.isLoggedIn());
        assertTrue(Account.dialogText().contains("six-digit code"));
        Account.tap("OK");
        Activity twoFactor = Host.followStarted(login);
        assertTrue(twoFactor instanceof TwoFactorLoginActivity);

        String first = hub.twoFactorCode(EMAIL);
        twoFactor.findViewById(R.id.btn_resend_code).performClick();
        Account.until(() -> Account.showing(twoFactor.getString(R.string.VERIFY_CODE_SUCCESS2)));
        String resent = hub.twoFactorCode(EMAIL);
        assertNotEquals(first, resent);
        Account.tap("OK");

        ((EditText) twoFactor.findViewById(R.id.edit_two_factor_code)).setText(resent);
        twoFactor.findViewById(R.id.btn_verify_code).performClick();
        Account.until(twoFactor::isFinishing);
        assertEquals(FoboMainActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertTrue(UserSession.isLoggedIn());
        assertNull(hub.twoFactorCode(EMAIL));
    }

    /** Job: Google sign-in, through Google's screen, on to the hub's platform login. */
    @Test
    public void googleSignInLogsInThroughHubPlatformLogin() {
        SignInStandIn.setGoogleAccount("google-id-token", "g.rider@example.com", "G Rider");
        hub.addPlatformAccount(0, "google-id-token", "g.rider@example.com", "G Rider");
        Activity login = loginScreen();
        login.findViewById(R.id.google_login_layout).performClick();
        assertTrue(SignInStandIn.answer(login));
        Account.until(login::isFinishing);
        assertEquals(PermissionSettingActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("g.rider@example.com", UserSession.getEmail());
        assertTrue(UserSession.isLoggedIn());
        assertEquals(0, hub.lastRequest("/mobile-platform-login").json().optInt("platform", -1));
    }

    /** Job: Facebook sign-in, through Facebook's login and the Graph "me" request, on to the hub. */
    @Test
    public void facebookSignInLogsInThroughHubPlatformLogin() {
        SignInStandIn.setFacebookAccount("fb-access-token", "f.rider@example.com", "F Rider");
        hub.addPlatformAccount(1, "fb-access-token", "f.rider@example.com", "F Rider");
        Activity login = loginScreen();
        login.findViewById(R.id.facebook_login_layout).performClick();
        assertTrue(SignInStandIn.answer(login));
        Account.until(login::isFinishing);
        assertEquals(PermissionSettingActivity.class.getName(), nextScreen().getComponent().getClassName());
        assertEquals("f.rider@example.com", UserSession.getEmail());
        assertEquals("F Rider", hub.lastRequest("/mobile-platform-login").json().optString("name"));
    }

    /** Empty and malformed fields are refused on the screen, before anything is sent. */
    @Test
    public void emptyOrMalformedFieldsAreRefusedWithoutAsking() {
        Activity login = loginScreen();
        logIn(login, "", "");
        EditText email = login.findViewById(R.id.email_textInputEditText);
        EditText password = login.findViewById(R.id.password_textInputEditText);
        assertEquals(login.getString(R.string.blank_email_address_error), String.valueOf(email.getError()));
        assertEquals(login.getString(R.string.blank_password_error), String.valueOf(password.getError()));

        logIn(login, "rider@example", PASSWORD);
        assertEquals(login.getString(R.string.wrong_email_format_error), String.valueOf(email.getError()));
        assertNull(password.getError());

        logIn(login, EMAIL, "");
        assertNull(email.getError());
        assertEquals(login.getString(R.string.blank_password_error), String.valueOf(password.getError()));
        assertNull(hub.lastRequest("/v1/login"));
        assertFalse(login.isFinishing());
    }

    /** A wrong password or an unknown email shows the hub's refusal and leaves the user logged out. */
    @Test
    public void hubRefusalIsShownAndNoSessionStored() {
        Activity login = loginScreen();
        logInAndWait(login, EMAIL, "wrong-password");
        assertTrue(Account.dialogText().contains("Invalid email or password"));
        logInAndWait(login, "nobody@example.com", PASSWORD);
        assertTrue(Account.dialogText().contains("Invalid email or password"));
        assertFalse(UserSession.isLoggedIn());
        assertFalse(login.isFinishing());
        assertNull(nextScreen());
    }

    /**
     * Without a network the login is not sent; a hub that cannot be reached gives the generic failure, and a
     * hub failing with 5xx passes on its message.
     */
    @Test
    public void noNetworkUnreachableOrFailingHubKeepsUserOnLogin() {
        Activity login = loginScreen();
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        logIn(login, EMAIL, PASSWORD);
        assertTrue(Account.dialogText().contains(login.getString(R.string.internet_connection)));
        assertNull(hub.lastRequest("/v1/login"));
        Account.tap("OK");

        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        hub.stop();
        logInAndWait(login, EMAIL, PASSWORD);
        assertTrue(Account.dialogText().contains(login.getString(R.string.registration_failed_description)));

        HttpServer failing = Account.failingHub(503);
        try {
            logInAndWait(login, EMAIL, PASSWORD);
            assertTrue(Account.dialogText().contains("Service unavailable"));
        } finally {
            failing.stop(0);
        }
        assertFalse(UserSession.isLoggedIn());
        assertNull(nextScreen());
    }

    /** A wrong two-factor code is refused with the hub's message, and the user stays on the code screen. */
    @Test
    public void wrongTwoFactorCodeIsRefused() {
        hub.setTwoFactor(EMAIL, true);
        Activity login = loginScreen();
        logInAndWait(login, EMAIL, PASSWORD);
        Account.tap("OK");
        Activity twoFactor = Host.followStarted(login);
        String code = hub.twoFactorCode(EMAIL);
        ((EditText) twoFactor.findViewById(R.id.edit_two_factor_code)).setText(code.equals("000000") ? "111111" : "000000");
        twoFactor.findViewById(R.id.btn_verify_code).performClick();
        Account.until(() -> Account.showing("Invalid two factor code"));
        assertFalse(twoFactor.isFinishing());
        assertFalse(UserSession.isLoggedIn());
        assertEquals(code, hub.twoFactorCode(EMAIL));
    }

    /**
     * A cancelled Google screen sends nothing; a Facebook token the hub cannot verify shows the hub's message
     * and leaves the user logged out.
     */
    @Test
    public void cancelledOrUnverifiedPlatformSignInKeepsUserOut() {
        Activity login = loginScreen();
        login.findViewById(R.id.google_login_layout).performClick();
        assertTrue(SignInStandIn.answer(login));
        Host.settle(300);
        assertNull(hub.lastRequest("/mobile-platform-login"));

        SignInStandIn.setFacebookAccount("forged-token", "f.rider@example.com", "F Rider");
        login.findViewById(R.id.facebook_login_layout).performClick();
        assertTrue(SignInStandIn.answer(login));
        Account.until(() -> Account.showing("Sign-in could not be verified"));
        assertFalse(UserSession.isLoggedIn());
        assertFalse(login.isFinishing());
    }
}
