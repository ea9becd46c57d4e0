package jobs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.ForgotPasswordActivity;
import my.com.valletra.fobobike2.activities.LoginActivity;
import my.com.valletra.fobobike2.activities.RegisterActivity;
import stubs.hub.HubStandIn;
import support.Host;

/** The screens the login screen offers a new or locked-out user: register, and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * Set in setUp and stopped in tearDown, so no users or recorded requests carry over between
     * tests.
     */
    private HubStandIn hub;

    @Before
    public void setUp() {
        hub = Account.startHub();
    }

    @After
    public void tearDown() {
        Account.stop(hub);
    }

    /** Opens the screen the login screen's link of this text leads to. */
    private static Activity fromLogin(String link) {
        // setup() takes the login activity through create, start and resume, so its views exist
        // before the link is tapped.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Account.tap(login.getWindow().getDecorView(), link);
        // The tap only records a started intent; Host.followStarted turns it into the opened
        // screen, which callers then check for its type.
        return Host.followStarted(login);
    }

    /**
     * All four fields are typed on every call, so a later call overwrites earlier values; passing
     * "" leaves a field empty, as the refusal test needs.
     */
    private static void fill(Activity register, String name, String email, String password, String confirm) {
        View root = register.getWindow().getDecorView();
        Account.type(root, R.id.usernameField, name);
        Account.type(root, R.id.emailField, email);
        Account.type(root, R.id.passwordEditText, password);
        Account.type(root, R.id.confirmPasswordField, confirm);
    }

    /** Job: register, with the country from the picker; the hub then holds the account. */
    @Test
    public void registerWithCountryCreatesAccount() {
        Activity register = fromLogin("Register");
        assertTrue(register instanceof RegisterActivity);
        fill(register, "New Rider", "new.rider@example.com", "s3cret-pass", "s3cret-pass");
        register.findViewById(R.id.countryField).performClick();
        // The picker opens as a dialog, so the test waits for one and then takes the last in the
        // list as the newest.
        Account.until(() -> !Account.dialogs().isEmpty());
        RecyclerView countries = Account.dialogs().get(Account.dialogs().size() - 1)
                .findViewById(R.id.country_recycler_view);
        View first = countries.getChildAt(0);
        // The row's label is read before clicking, so the assertions compare against whatever
        // country the list shows first rather than a fixed name.
        String country = ((TextView) first.findViewById(R.id.type_label)).getText().toString();
        first.performClick();
        Account.tap("OK");
        assertEquals(country, ((TextView) register.findViewById(R.id.countryField)).getText().toString());

        register.findViewById(R.id.completeButton).performClick();
        // The register request is asynchronous, so the hub is only queried after the thank-you
        // text appears.
        Account.until(() -> Account.showing(register.getString(R.string.thankForRegisterDescription)));
        JSONObject user = hub.user("new.rider@example.com");
        assertEquals("New Rider", user.optString("name"));
        assertEquals("s3cret-pass", user.optString("password"));
        assertEquals(country, user.optString("country"));
        Account.tap("OK");
        // Dismissing the thank-you dialog is what closes the register screen.
        assertTrue(register.isFinishing());
    }

    /** An address whose top-level domain is long, such as .photography, is accepted and registered. */
    @Test
    public void registerAcceptsLongTopLevelDomain() {
        Activity register = fromLogin("Register");
        fill(register, "New Rider", "rider@example.photography", "s3cret-pass", "s3cret-pass");
        register.findViewById(R.id.completeButton).performClick();
        // The error is checked right after the click because email validation happens on the
        // screen; null means the long domain passed it.
        assertNull(error(register, R.id.emailField));
        Account.until(() -> Account.showing(register.getString(R.string.thankForRegisterDescription)));
        assertEquals("New Rider", hub.user("rider@example.photography").optString("name"));
        Account.tap("OK");
        assertTrue(register.isFinishing());
    }

    /** Job: forgot password; the hub is asked to mail a reset link and the screen closes. */
    @Test
    public void forgotPasswordRequestsResetMail() {
        // The account must already exist at the hub for the reset request to be accepted.
        hub.addUser("rider@example.com", "secret1", "Rider");
        Activity forgot = fromLogin("Forgot password");
        assertTrue(forgot instanceof ForgotPasswordActivity);
        Account.type(forgot.getWindow().getDecorView(), R.id.lvmyspin_username_edittext, "rider@example.com");
        forgot.findViewById(R.id.button_submit).performClick();
        Account.until(() -> Account.showing(forgot.getString(R.string.reset_password_requested_success_message)));
        assertEquals("[rider@example.com]", hub.passwordResets().toString());
        Account.tap("OK");
        assertTrue(forgot.isFinishing());
    }

    /** The error a field shows, or null. */
    private static String error(Activity activity, int field) {
        CharSequence error = ((TextView) activity.findViewById(field)).getError();
        // getError gives null when no error is set, and null is passed through so callers can use
        // assertNull.
        return error == null ? null : error.toString();
    }

    /** Takes the phone off every network. */
    private static void offline(Activity activity) {
        // Clearing the active network on the shadow makes the app's connectivity check see no
        // connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Empty, malformed and unconfirmed fields are refused on the screen; offline nothing is sent either. */
    @Test
    public void registerRefusesBadFieldsAndWorksOnlyOnline() {
        Activity register = fromLogin("Register");
        // With all four fields empty, one click sets an error on each of them, so validation does
        // not stop at the first bad field.
        fill(register, "", "", "", "");
        register.findViewById(R.id.completeButton).performClick();
        assertEquals(register.getString(R.string.please_enter_your_name), error(register, R.id.usernameField));
        assertEquals(register.getString(R.string.please_enter_your_email), error(register, R.id.emailField));
        assertEquals(register.getString(R.string.please_enter_your_password), error(register, R.id.passwordEditText));
        assertEquals(register.getString(R.string.please_confirm_your_password), error(register, R.id.confirmPasswordField));

        // "new.rider@example" has no dot after the @ part, and the confirmation is one character
        // short. The name and password errors set by the previous click must clear.
        fill(register, "New Rider", "new.rider@example", "s3cret-pass", "s3cret-pas");
        register.findViewById(R.id.completeButton).performClick();
        assertNull(error(register, R.id.usernameField));
        assertEquals(register.getString(R.string.this_is_not_a_valid_email_address), error(register, R.id.emailField));
        assertNull(error(register, R.id.passwordEditText));
        assertEquals(register.getString(R.string.this_must_be_identical), error(register, R.id.confirmPasswordField));

        // Going offline before the valid fill leaves the connection check as the only refusal; a
        // null lastRequest shows nothing reached /v1/register.
        offline(register);
        fill(register, "New Rider", "new.rider@example.com", "s3cret-pass", "s3cret-pass");
        register.findViewById(R.id.completeButton).performClick();
        assertTrue(Account.showing(register.getString(R.string.errorNotConnectedToTheInternet)));
        assertNull(hub.lastRequest("/v1/register"));
    }

    /** An email the hub already holds is refused with the hub's message, and that account stays as it was. */
    @Test
    public void registerShowsRefusalForTakenEmail() {
        // The existing account's password and name are asserted afterwards to show the refused
        // registration did not overwrite them.
        hub.addUser("rider@example.com", "secret1", "Rider");
        Activity register = fromLogin("Register");
        fill(register, "Someone Else", "rider@example.com", "other-pass", "other-pass");
        register.findViewById(R.id.completeButton).performClick();
        Account.until(() -> Account.showing("This email is already registered"));
        assertEquals("secret1", hub.user("rider@example.com").optString("password"));
        assertEquals("Rider", hub.user("rider@example.com").optString("name"));
    }

    /**
     * Forgot password refuses an empty or malformed email, shows the hub's answer for an unknown one and stays
     * open, and warns without a network.
     */
    @Test
    public void forgotPasswordRefusesBadOrUnknownEmail() {
        Activity forgot = fromLogin("Forgot password");
        View root = forgot.getWindow().getDecorView();
        // Submitting with the field still empty gives the blank-email error; the "rider@" submit
        // below gives the malformed one, and neither reaches the hub.
        forgot.findViewById(R.id.button_submit).performClick();
        assertEquals(forgot.getString(R.string.checkoutform_emailisblank), error(forgot, R.id.lvmyspin_username_edittext));
        Account.type(root, R.id.lvmyspin_username_edittext, "rider@");
        forgot.findViewById(R.id.button_submit).performClick();
        assertEquals(forgot.getString(R.string.loginaccountdetailerror3), error(forgot, R.id.lvmyspin_username_edittext));
        assertNull(hub.lastRequest("/v1/forget-password"));

        Account.type(root, R.id.lvmyspin_username_edittext, "nobody@example.com");
        forgot.findViewById(R.id.button_submit).performClick();
        // The hub's "Email not found" answer is shown, and after OK the screen stays open with no
        // reset recorded.
        Account.until(() -> Account.showing("Email not found"));
        Account.tap("OK");
        assertFalse(forgot.isFinishing());
        assertTrue(hub.passwordResets().isEmpty());

        // Offline is set after the one request for the unknown email, so a count of 1 on
        // /v1/forget-password shows the offline submit sent nothing.
        offline(forgot);
        forgot.findViewById(R.id.button_submit).performClick();
        assertTrue(Account.showing(forgot.getString(R.string.network_issue_message)));
        assertEquals(1, hub.requests().stream().filter(r -> r.path.equals("/v1/forget-password")).count());
    }
}
