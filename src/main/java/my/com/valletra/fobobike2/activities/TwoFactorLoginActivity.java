/*
 * Runs the second login step. The email and password passed in by the login screen are posted with
 * the typed code and device details. A successful reply stores the returned token and opens the
 * main screen in a fresh task. A resend button asks the server to send a new code. Both requests
 * read replies the same way: a JSON object with a boolean "success" and an optional "message", or,
 * on HTTP errors, a body that may hold "message". An empty failure message means none was found,
 * and the UI then shows a resource string instead.
 */
package my.com.valletra.fobobike2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.DialogFragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Objects;

import com.android.volley.NetworkResponse;

import app.dialogs.MessageDialog;

import app.document.UserSession;
import app.document.VolleyRequestHelper;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

public class TwoFactorLoginActivity extends AppCompatActivity {
    /**
     * Holds the dialog shown last so the next call can dismiss it; it is null until the first
     * dialog is shown.
     */
    private DialogFragment warningDialog;
    private EditText codeInput;
    private AppCompatButton verifyButton, resendButton;
    /**
     * code keeps the text last read from the input in verifyCode. email and password come from
     * intent extras and stay null when the intent carries no extras.
     */
    private String email,code;
    private String password;


    /**
     * With a null context nothing is shown. Only the latest dialog is kept in warningDialog. Any
     * earlier one goes through dismiss() first, and a failure there is only printed, so the new dialog
     * still appears.
     */
    private void showWarningDialog(Context tContext, String tTitle, String content, DialogInterface.OnClickListener listener) {
        if (tContext != null) {
            if (warningDialog != null) {
                try {
                    warningDialog.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            warningDialog = MessageDialog.newInstance(content,tTitle,listener);
            warningDialog.setCancelable(false);
            // Exceptions from show are only printed, so a dialog that cannot be shown is dropped
            // without reaching the caller.
            try {
                warningDialog.show(this.getSupportFragmentManager(), "WarningInfoDialog");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Pins the density to DENSITY_DEVICE_STABLE and the font scale to 1.0, so this screen's
        // layout ignores the user's display size and font size settings. A null base is passed on
        // unchanged.
        if (newBase != null) {
            // A copy of the configuration is edited, so the base context's own configuration is
            // left as it was.
            Configuration config = new Configuration(newBase.getResources().getConfiguration());
            int currentDpi = newBase.getResources().getDisplayMetrics().densityDpi;
            int targetDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;

            if (currentDpi != targetDpi) {
                config.densityDpi = targetDpi;
            }

            config.fontScale = 1.0f; // Prevent font scaling

            Context context = newBase.createConfigurationContext(config);
            super.attachBaseContext(context);
        } else {
            super.attachBaseContext(newBase);
        }
    }


    /**
     * Calls super.onBackPressed() rather than the override below, so LoginActivity is started only
     * once here and not again by the override.
     */
    public void backButtonPressed(View view) {

        startActivity(new Intent(TwoFactorLoginActivity.this, LoginActivity.class));
        super.onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // LoginActivity is started before finish(), so leaving this screen by back lands on the
        // login screen.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
        System.out.println("Back to Login Page");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_two_factor_login);
        // requireNonNull throws if the theme supplies no action bar, so this screen needs a theme
        // that has one.
        Objects.requireNonNull(getSupportActionBar()).setTitle(getString(R.string.TWO_FACTOR_LOGIN));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();

        // Without extras the verify request is still sent later. JSONObject.put with a null value
        // removes that key, so email and password would be missing from the body.
        if (bundle == null) {
            Log.e("two-factor-login", "bundle is null");
        }
        else {
            email = bundle.getString("email");
            password = bundle.getString("password");
        }

        codeInput = findViewById(R.id.edit_two_factor_code);
        verifyButton = findViewById(R.id.btn_verify_code);
        resendButton = findViewById(R.id.btn_resend_code);

        // Both buttons only start a request; the results come back through the callbacks built in
        // verifyCode and resendCode.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                verifyCode();
            }
        });

        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resendCode();

            }
        });
    }


    /**
     * Posts the credentials, the code and the device details to the two-factor endpoint. It
     * reports through callback: onSuccess("") once the token is stored, onFailure with the
     * server's "message", or onFailure("") when no message can be read.
     */
    public void sendTwoFactorLogin(String email, String password,String otp, LoginCallback callback) {
        String url = FoboApplication.baseUrl + "/v1/two-factor-login";

        String os, manufacturer, model, osVersion;

        os = "Android";
        // The codename "Baklava" is sent as version 16. Otherwise the major number is the first
        // dot-separated part of RELEASE, so "14.0.1" gives "14" and "13" gives "13".
        if (Objects.equals(Build.VERSION.CODENAME, "Baklava")) {
            osVersion = String.valueOf(16);
        } else {
            // This parse runs before the try below, so a non-numeric first part throws to the
            // caller instead of reaching callback.onFailure.
            osVersion = String.valueOf(Integer.parseInt(android.os.Build.VERSION.RELEASE.split("\\.")[0]));
        }

        // Manufacturer and model are sent upper-cased; for example, a model "Pixel 7" is sent as
        // "PIXEL 7".
        manufacturer = Build.MANUFACTURER.toUpperCase();
        model = Build.MODEL.toUpperCase();

        Log.e("two-factor-login", "Url:" + url);

        try {
            JSONObject postDataParams = new JSONObject();

            postDataParams.put("email", email);
            postDataParams.put("password", password);
            postDataParams.put("os", os);
            postDataParams.put("manufacturer", manufacturer);
            postDataParams.put("model", model);
            postDataParams.put("os_version", osVersion);
            // The code is sent as typed, even when empty; no length or format check is made here.
            postDataParams.put("two_factor", otp);

            Log.e("two-factor-login", "Login: postDataParams prepared");

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("two-factor-login", "Two Factor Login: onResponse received");

                                String token = "";
                                // getBoolean throws if "success" is missing or cannot be read as a
                                // boolean, and the catch then reports onFailure("").
                                boolean success = response.getBoolean("success");

                                if (success) {
                                    Log.e("two-factor-login", "Two Factor Login: Verify successfully");
                                    // A success reply without "token" also throws here and falls
                                    // to the catch, so nothing is stored and onFailure("") is
                                    // reported.
                                    token = response.getString("token");

                                    UserSession.setEmail(email);
                                    UserSession.clear();

                                    // The token is saved before onSuccess runs, so it is already
                                    // stored when the caller opens the main screen.
                                    FoboApplication.instance.putStringPreference("APP_TOKEN", token);

                                    callback.onSuccess("");
                                } else {
                                    Log.e("two-factor-login", "Two Factor Login: failed to login");

                                    // An empty message tells the caller to use its own text;
                                    // verifyCode shows LOCKED_ERROR in that case.
                                    if (response.has("message")) {
                                        String errorInfo = response.getString("message");
                                        callback.onFailure(errorInfo);
                                    } else {
                                        callback.onFailure("");
                                    }
                                }
                            } catch (Exception e) {
                                // Parse failures end here, and so does an exception thrown by the
                                // callback itself; in that case onFailure("") follows the
                                // onSuccess call that threw.
                                Log.e("two-factor-login", "Two Factor Login: " + e.getMessage());
                                callback.onFailure("");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("two-factor-login", "Two Factor Login: onErrorResponse ");

                            // networkResponse is null when no HTTP reply arrived, for example on a
                            // timeout or with no connection, and that is reported as
                            // onFailure("").
                            NetworkResponse response = error.networkResponse;

                            if (response != null) {
                                int responseCode = response.statusCode;

                                try {
                                    // The body is decoded with the charset from the response
                                    // headers, falling back to UTF-8, and then parsed as JSON. A
                                    // non-JSON body throws and is reported as onFailure("").
                                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("two-factor-login", "Two Factor Login: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                                    JSONObject jsonObject = new JSONObject(json);

                                    if (jsonObject.has("message")) {
                                        String errorInfo = jsonObject.getString("message");
                                        callback.onFailure(errorInfo);
                                    } else {
                                        callback.onFailure("");
                                    }

                                } catch (Exception e) {
                                    Log.e("two-factor-login", "Two Factor Login: onErrorResponse: Exception e " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onFailure("");
                                }
                            } else {
                                callback.onFailure("");
                            }
                        }
                    }
            );

        } catch (Exception e) {
            // Errors while building the body or handing over the request end here with
            // onFailure("").
            e.printStackTrace();
            callback.onFailure("");
        }
    }

    /**
     * Asks the server to send a new code and reports through callback, with empty failure messages
     * meaning the same as in sendTwoFactorLogin.
     */
    public void sendResendRequest(String email, ResendCallback callback) {
        String url = FoboApplication.baseUrl + "/v1/resend-two-factor";

        // The posted address is whatever the "email" preference lookup returns, with the given
        // email passed as its second argument; the parameter is not posted directly.
        String resendEmail = FoboApplication.instance.getStringPreference("email",email);

        Log.e("two-factor-login", "Url:" + url);

        try {
            JSONObject postDataParams = new JSONObject();

            postDataParams.put("email",resendEmail);

            Log.e("two-factor-login", "Resend: postDataParams = " + postDataParams);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), url, postDataParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                Log.e("two-factor-login", "Resend: onResponse: " + response.toString());

                                String resendMessage = "";
                                boolean success = response.getBoolean("success");

                                if (success) {
                                    Log.e("two-factor-login", "Resend: resend successfully");
                                    // "success" holds a boolean, so getString returns its text and
                                    // onSuccess receives "true"; resendCode does not use the
                                    // message.
                                    resendMessage = response.getString("success");
                                    Log.e("two-factor-login", "Send: " + resendMessage);

                                    callback.onSuccess(resendMessage);

                                } else {
                                    Log.e("two-factor-login", "Resend: failed to send");

                                    if (response.has("message")) {
                                        String errorInfo = response.getString("message");
                                        callback.onFailure(errorInfo);
                                    } else {
                                        callback.onFailure("");
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("two-factor-login", "Resend: Exception e " + e.getMessage());
                                callback.onFailure("");
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("two-factor-login", "Resend: onErrorResponse ");

                            NetworkResponse response = error.networkResponse;

                            if (response != null) {
                                int responseCode = response.statusCode;

                                try {
                                    // Error bodies are decoded and their "message" read the same
                                    // way as on the login error path.
                                    String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                    Log.e("two-factor-login", "Two Factor Login: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                                    JSONObject jsonObject = new JSONObject(json);

                                    if (jsonObject.has("message")) {
                                        String errorInfo = jsonObject.getString("message");
                                        callback.onFailure(errorInfo);
                                    } else {
                                        callback.onFailure("");
                                    }

                                } catch (Exception e) {
                                    Log.e("two-factor-login", "Two Factor Login: onErrorResponse: " + e.getMessage());
                                    e.printStackTrace();
                                    callback.onFailure("");
                                }
                            } else {
                                callback.onFailure("");
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            callback.onFailure("");
        }

    }


    /**
     * onFailure gets an empty message when the server gave none, and implementers then supply
     * their own text.
     */
    public interface LoginCallback {
        void onFailure(String message);
        void onSuccess(String message);
    }
    /**
     * Has the same contract as LoginCallback, but as a separate type for the resend request.
     */
    public interface ResendCallback {
        void onFailure(String message);
        void onSuccess(String message);
    }




    /**
     * Checks connectivity first, so no request is made offline. A success shows fixed strings and
     * ignores the server message; an empty failure message becomes general_network_error.
     */
    public void resendCode(){

        if (VolleyRequestHelper.isNetworkConnected(this)) {


            sendResendRequest(email, new ResendCallback() {
                @Override
                public void onSuccess(String message) {

                    showWarningDialog(TwoFactorLoginActivity.this, getString(R.string.VERIFY_CODE_SUCCESS), getString(R.string.VERIFY_CODE_SUCCESS2), null);


                }

                @Override
                public void onFailure(String message) {

                    if (message.isEmpty()) {
                        message = getString(R.string.general_network_error);
                    }
                    showWarningDialog(TwoFactorLoginActivity.this, getString(R.string.dialog_error_title), message, null);

                }
            });

        }
        else {
            showWarningDialog(TwoFactorLoginActivity.this, getString(R.string.dialog_error_title), getString(R.string.general_network_not_available), null);
        }

    }

    /**
     * Reads the typed code and, when online, posts it with the stored email and password. On
     * success the main screen opens and this one finishes; on failure an error dialog is shown and
     * the screen stays open.
     */
    public void verifyCode(){

        code = codeInput.getText().toString();

        Log.e("two-factor-login", "verify: Two Factor Code entered");

        if (VolleyRequestHelper.isNetworkConnected(this)) {

            sendTwoFactorLogin(email, password, code, new LoginCallback() {
                @Override
                public void onSuccess(String message) {


                    Intent intent = new Intent(TwoFactorLoginActivity.this, FoboMainActivity.class);

                    // CLEAR_TASK only takes effect together with NEW_TASK. With both set, the
                    // existing task is emptied, so back from the main screen does not return to
                    // the login screens.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(String message) {

                    if (message.isEmpty()) {
                        // With no server message, the lockout text is shown instead.
                        message = getString(R.string.LOCKED_ERROR);
                    }
                    showWarningDialog(TwoFactorLoginActivity.this, getString(R.string.dialog_error_title), message, null);
                }
            });

        }
        else {
            showWarningDialog(TwoFactorLoginActivity.this, getString(R.string.dialog_error_title), getString(R.string.general_network_not_available), null);
        }

    }
}
