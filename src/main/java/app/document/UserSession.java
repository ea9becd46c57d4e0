package app.document;

import com.bosch.myspin.serversdk.MySpinServerSDK;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import my.com.valletra.fobobike2.FoboApplication;

/**
 * The signed-in account, read from the preferences that login and logout write: the account's
 * email under "email" and the hub token under "APP_TOKEN". The hub keys its users by email, so the
 * email is also the user id.
 */
public abstract class UserSession {

    private static final String TAG = "UserSession";

    /**
     * The signed-in account's email, "" when nobody is signed in.
     */
    public static String getEmail() {
        return FoboApplication.instance.getStringPreference("email", "");
    }

    /**
     * Stores the account's email.
     */
    public static void setEmail(String value) {
        FoboApplication.instance.putStringPreference("email", value);
    }

    /**
     * The user id the hub knows the account by, which is its email.
     */
    public static String getUserId() {
        return getEmail();
    }

    /**
     * The name the account is shown under. The app keeps no other name than the email.
     */
    public static String getUserName() {
        return getEmail();
    }

    /**
     * True while an account email and a hub token are both stored.
     */
    public static boolean isLoggedIn() {
        return !getEmail().isEmpty()
                && !FoboApplication.instance.getStringPreference("APP_TOKEN", "").isEmpty();
    }

    /**
     * True once the user's country is known, from the hub or from the flag picker.
     */
    public static boolean isCountrySet() {
        return !FoboApplication.instance.getStringPreference("PREFERENCE_COUNTRY_USER", "").isEmpty();
    }

    /**
     * Sensor alerts are raised only for a signed-in user, so logging out silences them.
     */
    public static boolean isAlertEnabled() {
        return isLoggedIn();
    }

    /**
     * True while the phone runs the app on a mySpin head unit.
     */
    public static boolean isMySpinMode() {
        return MySpinServerSDK.sharedInstance().isConnected();
    }

    /**
     * The line that tells the user which account the app runs under.
     */
    public static String getLogMessage() {
        return "Signed in as " + getEmail();
    }

    /**
     * The local time now, as "yyyy-MM-dd HH:mm:ss".
     */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /**
     * Forgets what the session knew of the previous account besides its email and token: its
     * country, which the next account has to set or fetch anew. Login and logout both call it.
     */
    public static void clear() {
        FoboApplication.instance.removePreference("PREFERENCE_COUNTRY_USER");
    }
}
