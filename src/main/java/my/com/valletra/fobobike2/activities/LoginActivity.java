/*
 * Runs the sign-in screen, which offers email and password, Google and Facebook login and sends
 * all three through loginWithServer. That method posts device details plus the credentials of the
 * chosen method, then routes the reply through handleLoginResponse or handleLoginError to a
 * LoginCallback. Each caller's callback either opens FoboMainActivity or PermissionSettingActivity
 * on a fresh task, or shows a single warning through showWarningDialog; a two-factor reply on the
 * email path leads to TwoFactorLoginActivity instead. Google results return through
 * onActivityResult under request code 100, and every result is first forwarded to the Facebook
 * CallbackManager created in onCreate. Between onResume and onPause the activity also listens to
 * the mySPIN SDK, leaving for a warning screen on a true connection state and closing when the
 * back key is released.
 */
package my.com.valletra.fobobike2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlListener;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

import app.dialogs.MessageDialog;

import app.document.UserSession;
import app.document.VolleyRequestHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both mySPIN listener interfaces so it can register itself in onResume; the
 * LoginCallback interface at the end is how each login path hears its outcome.
 */
public class LoginActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener, MySpinFocusControlListener {
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell
     * Google results from the others, such as Facebook ones that the CallbackManager handles.
     */
    private static int signInRequestCode = 100;
    private Button loginButton;
    private TextInputEditText emailInput, passwordInput;
    private LinearLayout googleSignInLayout, facebookLoginLayout;
    private GoogleSignInClient googleSignInClient;
    /**
     * Created in onCreate and given every activity result, so it must exist before any result
     * arrives; the Facebook LoginManager callback is registered against it.
     */
    CallbackManager callbackManager;
    /**
     * Holds the dialog currently shown, so a new warning replaces the previous one instead of
     * stacking on top of it.
     */
    private DialogFragment warningDialog;

    /**
     * Turns a reply the server delivered into a callback: success true stores the token under
     * APP_TOKEN and reports success, anything else reports failure with the server message. That
     * message becomes the fixed text two factor authentication when it contains the localized
     * two-factor phrase; both sides are lowercased, so the phrase matches in any letter case.
     */
    private void handleLoginResponse(int loginType, LoginCallback loginCallback, String inputEmail, JSONObject payload){
        try {
            Log.e("LoginActivity", "loginProcess: onResponse: keys = "+ payload.names());
            boolean success = payload.getBoolean("success");
            if (success) {
                Log.e("LoginActivity", "loginProcess: success");
                String email, userToken;
                // The email-and-password reply is read only for a token, so the email the user
                // typed is the one saved and reported; Google and Facebook replies must carry
                // their own email field.
                if (loginType == 3) {
                    // A reply can report success yet still ask for a second factor; then no token
                    // is read or stored and the caller is told to move to code entry.
                    if (payload.has("message") && !payload.isNull("message") && payload.getString("message").toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase())) {
                        loginCallback.onFailure("two factor authentication", false);
                        return;
                    }

                    userToken = payload.getString("token");
                    UserSession.setEmail(inputEmail);
                    UserSession.clear();
                    // The token is saved before the callback runs, so it is already in place when
                    // onSuccess starts the next screen.
                    FoboApplication.instance.putStringPreference("APP_TOKEN", userToken);
                    loginCallback.onSuccess(inputEmail, userToken);

                    return;
                }

                // For the platform logins a missing email or token field throws JSONException,
                // which the catch below turns into a failure with an empty message.
                email = payload.getString("email");
                userToken = payload.getString("token");
                UserSession.setEmail(email);
                UserSession.clear();
                FoboApplication.instance.putStringPreference("APP_TOKEN", userToken);
                loginCallback.onSuccess(email, userToken);
            } else {
                Log.e("LoginActivity", "loginProcess: failed");
                // Without a message the failure text is empty, and each caller replaces an empty
                // text with its own generic description.
                if (payload.has("message") && !payload.isNull("message")) {
                    String message = payload.getString("message");
                    if (message.toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase()))
                        loginCallback.onFailure("two factor authentication", false);
                    else
                        loginCallback.onFailure(message, false);
                } else
                    loginCallback.onFailure("", false);
            }
        }catch (Exception e) {
            // Any parsing problem, including a missing success key, ends as onFailure with an
            // empty message instead of escaping into the Volley listener.
            Log.e("LoginActivity", "loginProcess: Exception e " + e.getMessage());
            loginCallback.onFailure("", false);
        }
    }

    /**
     * Handles Volley errors; when the server answered with an error status, its body is decoded
     * and parsed like a failed reply, so the user sees the server message or the two-factor
     * marker. Every branch passes false as the registration flag.
     */
    private void handleLoginError(LoginCallback loginCallback, VolleyError error){
        Log.e("LoginActivity", "loginProcess: onErrorResponse ");
        NetworkResponse response = error.networkResponse;
        // networkResponse is null when no HTTP response was received, for example on a timeout or
        // a lost connection, so only an empty failure can be reported.
        if (response != null) {
            String json;
            int statusCode = error.networkResponse.statusCode;
            try {
                // The charset is taken from the Content-Type header, falling back to UTF-8 when
                // the header names none.
                json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                Log.e("LoginActivity", "loginProcess: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + json);
                // A body that is not a JSON object, such as an HTML error page, throws here and is
                // reported by the catch as an empty failure.
                JSONObject payload = new JSONObject(json);
                if (payload.has("message") && !payload.isNull("message")) {
                    String message = payload.getString("message");
                    if (message.toLowerCase().contains(getString(R.string.two_factor_authentication).toLowerCase()))
                        loginCallback.onFailure("two factor authentication", false);
                    else
                        loginCallback.onFailure(message, false);
                } else
                    loginCallback.onFailure("", false);
            } catch (Exception e) {
                Log.e("LoginActivity", "loginProcess: onErrorResponse: Exception e " + e.getMessage());
                e.printStackTrace();
                loginCallback.onFailure("", false);
            }
        }else {
            loginCallback.onFailure("",false);
            Log.e("LoginActivity", "loginProcess: ");
        }
    }

    /**
     * Only the top padding follows the combined status-bar and display-cutout inset; left, right
     * and bottom keep their layout values. A 96 px top inset sets the top padding to exactly 96
     * px, replacing the old value rather than adding to it. Returning CONSUMED stops the insets
     * from being dispatched further to the container's children.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(view.getPaddingLeft(), insets.top, view.getPaddingRight(), view.getPaddingBottom());

        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Shows a non-cancelable MessageDialog after dismissing any dialog this method showed earlier;
     * a null context returns without showing anything.
     */
    private void showWarningDialog(Context context, String title, String message, DialogInterface.OnClickListener onClickListener) {
        if (context == null)
            return;

        if (this.warningDialog != null) {
            // Committing a fragment transaction after the fragment manager has saved its state
            // throws IllegalStateException, so both dismiss and show are wrapped and such a
            // failure is only printed rather than crashing the screen.
            try {
                this.warningDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.warningDialog = MessageDialog.newInstance(message, title, onClickListener);
        // With setCancelable(false), back presses and touches outside the dialog do not dismiss
        // it.
        this.warningDialog.setCancelable(false);
        try {
            this.warningDialog.show(getSupportFragmentManager(), "WarningInfoDialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates both fields by setting or clearing their error text, then sends an
     * email-and-password login only when neither field carries an error. Success opens the main or
     * permission screen, a two-factor answer leads to the code entry screen, and any other failure
     * shows a warning.
     */
    public void attemptLogin() {
        Pattern p = Pattern.compile("[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
        if(emailInput.getText().toString().isEmpty()){
            emailInput.setError(getString(R.string.blank_email_address_error));
            System.out.println("Blank email field");
        } else if (!p.matcher(emailInput.getText().toString()).matches()) {
            emailInput.setError(getString(R.string.wrong_email_format_error));
            System.out.println("Wrong email format");
        } else {
            // Clearing the error on valid input matters because the check further down reads
            // getError() to decide whether the request is sent.
            emailInput.setError(null);
            System.out.println("Email:" + emailInput.getText().toString());
        }

        if(passwordInput.getText().toString().isEmpty()){
            passwordInput.setError(getString(R.string.blank_password_error));
            System.out.println("Failed to enter password");
        } else {
            passwordInput.setError(null);
            System.out.println("Password entered");
        }

        // These watchers clear a shown error once the field is non-empty again; they do not
        // recheck the email format.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emailInput.getText().length() > 0) {
                    emailInput.setError(null);
                }
            }
        });

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (passwordInput.getText().length() > 0) {
                    passwordInput.setError(null);
                }
            }
        });

        // Both errors are null only when the email is non-empty and matches the pattern and the
        // password is non-empty.
        if(emailInput.getError() == null && passwordInput.getError() == null) {
            // When offline, a warning is shown and no request is made.
            if (!VolleyRequestHelper.isNetworkConnected(this)) {
                this.showWarningDialog(this, this.getString(R.string.warning), this.getString(R.string.internet_connection), null);
                return;
            }

            // Type 3 selects the email endpoint; platform, ID token, avatar and name are not used
            // on that path and are passed as zero and empty strings.
            this.loginWithServer(3, emailInput.getText().toString(), passwordInput.getText().toString(), 0, "", "", "", new LoginCallback() {
                @Override
                public void onSuccess(String email, String token) {
                    // The PERMISSION_SETTING_DONE preference picks the destination: the main
                    // screen once it is true, otherwise PermissionSettingActivity marked as a
                    // first run.
                    if (FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false)){
                        Intent i = new Intent(LoginActivity.this, FoboMainActivity.class);
                        // CLEAR_TASK takes effect only together with NEW_TASK; combined, they
                        // start the next screen in a fresh task, so Back cannot return to this
                        // login screen.
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    } else {
                        Intent i = new Intent(LoginActivity.this, PermissionSettingActivity.class);
                        i.putExtra("isFirstTime", true);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        finish();
                    }
                }

                @Override
                public void onFailure(String error, boolean emailRegistered) {
                    // The check matches the fixed marker text set by handleLoginResponse and
                    // handleLoginError; the user sees the verification prompt, and only the dialog
                    // button moves on to code entry.
                    if (error.contains("two factor authentication")) {
                        showWarningDialog(LoginActivity.this, getString(R.string.authentication_required), error + ". " + getString(R.string.please_enter_the_six_digits_verification_code_that_was_sent_to_your_registered_email), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The email and password are read from the fields when the button
                                // is tapped and passed in the extras; this screen is then
                                // finished.
                                Intent intent = new Intent(LoginActivity.this, TwoFactorLoginActivity.class);
                                Bundle bundle = new Bundle(1);
                                bundle.putString("email", emailInput.getText().toString());
                                bundle.putString("password", passwordInput.getText().toString());
                                intent.putExtras(bundle);
                                startActivity(intent);
                                finish();
                            }
                        });

                        return;
                    }

                    // An empty failure message is replaced by the generic registration failure
                    // text.
                    showWarningDialog(LoginActivity.this, getString(R.string.warning), error.isEmpty() ? getString(R.string.registration_failed_description) : error, null);
                }
            });
        }
    }

    // Pin the density to the stable device value and ignore the user's font scale
    @Override
    protected void attachBaseContext(Context base) {
        // A null base is handed straight to the superclass without building an override.
        if (base == null){
            super.attachBaseContext(base);
            return;
        }

        // The configuration is copied so the base context's own configuration stays untouched
        // while the copy is changed.
        Configuration override = new Configuration(base.getResources().getConfiguration());
        // The density is replaced only when it differs from DENSITY_DEVICE_STABLE, so a display
        // zoom setting does not change layout sizes here.
        if (base.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE){
            override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        }

        override.fontScale = 1.0f;
        // Resources of the returned context resolve dimensions and text sizes against the
        // overridden configuration, which the activity then uses in place of the base.
        Context context = base.createConfigurationContext(override);
        super.attachBaseContext(context);
    }

    public void loginWithServer(int loginType, String email, String password, int platform, String idToken, String avatar, String fullName, LoginCallback loginCallback) {
        // When the build codename equals Baklava, the fixed string 16 is sent as the version
        // instead of Build.VERSION.RELEASE.
        String releaseVer = !Objects.equals(Build.VERSION.CODENAME, "Baklava") ?
                Build.VERSION.RELEASE :
                "16";
        String release = String.valueOf(releaseVer);

        // Manufacturer and model are uppercased, so a model reported as ab-12 is sent as AB-12.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String deviceModel = Build.MODEL.toUpperCase();
        JSONObject postDataParams;
        String endpoint = "";
        try{
            postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("model", deviceModel);
            postDataParams.put("os",  "Android");
            postDataParams.put("os_version", release);
            postDataParams.put("manufacturer", manufacturer);

            // The chosen method is stored before the request is sent, so it is recorded even when
            // the login later fails.
            FoboApplication.instance.putIntPreference("SIGN_IN_METHOD", loginType);
            // 3 = email and password, 0 = Google, 1 = Facebook
            if (loginType == 3) {
                endpoint = FoboApplication.hubBaseUrl + "/v1/login";
                postDataParams.put("password", password);
            } else if (loginType == 0) {
                endpoint = FoboApplication.authUrlAlt + "/mobile-platform-login";
                postDataParams.put("platform", platform);
                postDataParams.put("id_token", idToken);
            }else if (loginType == 1) {
                endpoint = FoboApplication.authUrlAlt + "/mobile-platform-login";
                postDataParams.put("platform", platform);
                postDataParams.put("id_token", idToken);
                postDataParams.put("avatar", avatar);
                postDataParams.put("name", fullName);
            }

            Log.e("LoginActivity", "loginProcess: postDataParams keys = "+ postDataParams.names());
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            // Both listeners share the same callback, and the email passed in here is the one
            // handleLoginResponse reports on the email path.
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), endpoint, postDataParams,
                    response -> handleLoginResponse(loginType, loginCallback, email, (JSONObject) response),
                    error -> handleLoginError(loginCallback, error));
        }catch (Exception e) {
            // A JSONException while building the body is reported as an empty failure, the same as
            // a failed reply.
            e.printStackTrace();
            loginCallback.onFailure("",false);
            Log.e("LoginActivity", "loginProcess: " + e.getMessage());
        }
    }

    /**
     * Opens the Google account picker; its result returns through onActivityResult under
     * signInRequestCode.
     */
    private void startGoogleSignIn(){
        Intent intent = googleSignInClient.getSignInIntent();
        startActivityForResult(intent, signInRequestCode);
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled, and then only a log line
     * is written with no dialog. On success the details come from the last signed-in account, and
     * a null account means nothing is sent.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask){
        try {
            Log.e("Message", "sign in success");
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(this);
            if(acct != null) {
                String personName = acct.getDisplayName();
                String personGivenName = acct.getGivenName();
                String personFamilyName = acct.getFamilyName();
                String personEmail = acct.getEmail();
                String personId = acct.getId();
                Uri personPhoto = acct.getPhotoUrl();
                // The ID token is requested by the sign-in options built in onCreate and is what
                // the server receives as id_token.
                String token = acct.getIdToken();

                Log.e("Message", "sign in details - User Name : " + personName);
                Log.e("Message", "sign in details - User Given Name : " + personGivenName);
                Log.e("Message", "sign in details - User Family Name : " + personFamilyName);
                Log.e("Message", "sign in details - User email : " + personEmail);
                Log.e("Message", "sign in details - User ID : " + personId);
                Log.e("Message", "sign in details - User photo : " + personPhoto);
                Log.e("Message", "sign in details - User token received : " + (token != null));

                // Login type 0 with platform 0 selects the Google branch of loginWithServer;
                // password, avatar and name stay empty.
                loginWithServer(0, personEmail, "", 0, token, "", "", new LoginCallback() {
                    @Override
                    public void onSuccess(String email, String token) {
                        if (FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false)){
                            Intent i = new Intent(LoginActivity.this, FoboMainActivity.class);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        } else {
                            Intent i = new Intent(LoginActivity.this, PermissionSettingActivity.class);
                            i.putExtra("isFirstTime", true);
                            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            finish();
                        }
                    }

                    @Override
                    public void onFailure(String error, boolean emailRegistered) {
                        // Unlike the email path, no two-factor handling is done here: an empty
                        // message becomes the generic text and any other message is shown as it
                        // is.
                        if (error.isEmpty())
                            error = getString(R.string.registration_failed_description);

                        showWarningDialog(LoginActivity.this, getString(R.string.warning), error, null);
                    }
                });
            }
        } catch (ApiException e) {
            Log.e("Message", "sign in failed - " + e.toString());
        }
    }

    /**
     * Every result is first given to the Facebook CallbackManager, which drives the registered
     * FacebookCallback for Facebook login results; only the Google request code is handled further
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == signInRequestCode) {
            // The returned intent is turned into a task whose result handleGoogleSignInResult
            // unwraps, failing with ApiException when sign-in did not succeed.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        } else {
            Log.e("LoginActivity", "other code: "+ requestCode);
        }
    }

    /**
     * Called by the mySPIN SDK while this activity is registered; true replaces this screen with
     * WarningActivityMySpin carrying the warning text, two false flags and an empty bikeId, while
     * false is ignored.
     */
    @Override
    public void onConnectionStateChanged(boolean b) {
        if (b) {
            Intent i = new Intent(this, WarningActivityMySpin.class);
            Bundle bundle = new Bundle(4);
            String temp = getString(R.string.warning_mySpin);
            bundle.putString("mySpin", temp);
            bundle.putBoolean("isNeedSynced", false);
            bundle.putBoolean("isNeedInsalled", false);
            bundle.putString("bikeId", "");
            i.putExtras(bundle);
            startActivity(i);
            finish();
        }
    }

    /**
     * Enables the edge-to-edge layout and wires the buttons: login runs attemptLogin, Google and
     * Facebook first check the network, and register and forgot password open their own screens.
     * It also builds the Google client and registers the Facebook callback that carries a
     * successful Facebook login on to the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the content is set, so the container draws behind the
        // system bars and depends on the inset listener below for its top padding.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_login);
        final View container = findViewById(R.id.containerView);

        TypedValue typedValue = new TypedValue();
        // The container takes the theme's status-bar color; resolving with true follows
        // references, so typedValue.data holds the final color value.
        getTheme().resolveAttribute(R.attr.my_color_status_bar_color, typedValue, true);
        container.setBackgroundColor(typedValue.data);

        // false selects light status-bar icons, drawn over the container's color.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(container, (v, windowInsets) -> applyWindowInsets(v, windowInsets));

        loginButton = findViewById(R.id.login_button);
        googleSignInLayout = findViewById(R.id.google_login_layout);
        facebookLoginLayout = findViewById(R.id.facebook_login_layout);
        TextView registerButton = findViewById (R.id.register_button);
        TextView forgotPasswordButton = (TextView)findViewById(R.id.forgot_password_button);
        emailInput = (TextInputEditText)findViewById(R.id.email_textInputEditText);
        passwordInput = (TextInputEditText)findViewById(R.id.password_textInputEditText);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(i);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(i);
            }
        });

        // The CallbackManager must exist before registerCallback below and before any result
        // reaches onActivityResult.
        callbackManager = CallbackManager.Factory.create();

        this.loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        this.googleSignInLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VolleyRequestHelper.isNetworkConnected(LoginActivity.this)) {
                    LoginActivity.this.showWarningDialog(LoginActivity.this, LoginActivity.this.getString(R.string.warning), LoginActivity.this.getString(R.string.internet_connection), null);
                    return;
                }

                startGoogleSignIn();
            }
        });

        this.facebookLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!VolleyRequestHelper.isNetworkConnected(LoginActivity.this)) {
                    LoginActivity.this.showWarningDialog(LoginActivity.this, LoginActivity.this.getString(R.string.warning), LoginActivity.this.getString(R.string.internet_connection), null);
                    return;
                }

                // Asks only for public_profile and email; the outcome comes back through
                // onActivityResult to the callback registered below.
                LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
            }
        });

        // requestIdToken with the web client ID makes the account carry the ID token that
        // loginWithServer sends, and requestEmail adds the address used as the login email.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).
                requestIdToken(getString(R.string.web_client_id)).requestEmail().build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        // On a successful Facebook login a Graph me request fetches name, email and picture;
        // loginWithServer runs only when name, token and email are all non-empty, otherwise the
        // attempt ends with a log line and no message to the user. Cancel and error only log.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.e("LoginActivity", "onSuccess: register fb login = "+loginResult.toString());

                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                Log.e("LoginActivity", "accessToken: "+ accessToken);

                GraphRequest request = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject data, GraphResponse response) {
                                if(data != null){
                                    try {
                                        Log.e("LoginActivity", data.toString());
                                    } catch (Exception e) {
                                        Log.e("LoginActivity", "aaa e: "+e.getMessage());
                                    }
                                }else{
                                    Log.e("LoginActivity", "object is null");
                                }

                                try {
                                    if (data != null) {
                                        // opt returns null for an absent key, so a missing name or
                                        // email becomes an empty string and blocks the server call
                                        // below.
                                        String name = data.opt("name") != null ? data.optString("name") : "";
                                        // The token comes from the login result itself and falls
                                        // back to empty when any link of the chain is null.
                                        String token = loginResult != null && loginResult.getAccessToken() != null &&
                                                loginResult.getAccessToken().getToken() != null ? loginResult.getAccessToken().getToken() : "";
                                        String imageUrl = "";
                                        // The picture URL sits two levels deep as
                                        // picture.data.url, matching the picture.type(large) field
                                        // requested below; a missing level leaves imageUrl empty,
                                        // which does not block the login.
                                        if (data.opt("picture") != null) {
                                            JSONObject picture = data.getJSONObject("picture");

                                            if (picture.opt("data") != null) {
                                                JSONObject pictureData = picture.getJSONObject("data");

                                                if (pictureData.opt("url") != null)
                                                    imageUrl = pictureData.getString("url");
                                            }
                                        }
                                        String email = data.opt("email") != null ? data.optString("email") : "";

                                        Log.e("LoginActivity", "fb name:"+name);
                                        Log.e("LoginActivity", "token received:"+ !token.isEmpty());
                                        Log.e("LoginActivity", "imageUrl:"+imageUrl);
                                        Log.e("LoginActivity", "email:"+email);

                                        if (!name.equals("") && !token.equals("") && !email.equals("")) {
                                            Log.e("LoginActivity", "onCompleted: imageUrl = "+imageUrl);
                                            // Login type 1 with platform 1 selects the Facebook
                                            // branch, which also sends the picture URL as avatar
                                            // and the profile name.
                                            loginWithServer(1, email, "", 1,token, imageUrl, name, new LoginCallback() {
                                                @Override
                                                public void onSuccess(String email, String token) {
                                                    if (FoboApplication.instance.getBooleanPreference("PERMISSION_SETTING_DONE", false)){
                                                        Intent i = new Intent(LoginActivity.this, FoboMainActivity.class);
                                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(i);
                                                        finish();
                                                    } else {
                                                        Intent i = new Intent(LoginActivity.this, PermissionSettingActivity.class);
                                                        i.putExtra("isFirstTime", true);
                                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        startActivity(i);
                                                        finish();
                                                    }
                                                }

                                                @Override
                                                public void onFailure(String error, boolean emailRegistered) {
                                                    Log.e("LoginActivity", "Fail: "+error);

                                                    if (error.isEmpty())
                                                        error = getString(R.string.registration_failed_description);

                                                    showWarningDialog(LoginActivity.this, getString(R.string.warning), error, null);
                                                }
                                            });
                                        } else {
                                            Log.e("LoginActivity", "Failed failed");
                                        }
                                    } else {
                                        Log.e("LoginActivity", "Failed failed");
                                    }
                                } catch (JSONException e){
                                    // A picture or data value that is not an object makes
                                    // getJSONObject throw, and the attempt is dropped after
                                    // logging.
                                    e.printStackTrace();
                                    Log.e("LoginActivity", "Fail 222");
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // The me request returns only the fields listed here, so the keys read in
                // onCompleted must appear in this list.
                parameters.putString("fields", "id,name,email,link,picture.type(large)");

                request.setParameters(parameters);
                // executeAsync returns at once; onCompleted above receives the user object when
                // the request finishes.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                Log.e("LoginActivity", "Fb cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e("LoginActivity", "Fb Error");
            }
        });
    }

    /**
     * Only the release of the back key from the mySPIN focus control closes the screen; key
     * presses and other keys are ignored.
     */
    @Override
    public void onFocusControlEvent(MySpinFocusControlEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Listeners are removed on pause and added again on resume, so only a visible login screen
        // reacts to mySPIN events.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().removeFocusControlListener();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        MySpinServerSDK.sharedInstance().setFocusControlListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Every login path in this class reports through this interface; onSuccess receives the saved
     * token as its second argument, and each onFailure call made here passes false as the second
     * argument.
     */
    public interface LoginCallback {
        public void onSuccess(String email, String title);
        public void onFailure(String error, boolean emailRegistered);
    }
}
