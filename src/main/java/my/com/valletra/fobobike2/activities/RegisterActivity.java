/*
 * Runs the account sign-up screen: it checks the form fields, posts them as JSON to the hub's
 * register endpoint and shows the outcome in a dialog that closes the screen when dismissed.
 * attemptRegister marks each invalid field, then calls registerAccount only when no field has an
 * error and the device is online. registerAccount reports back through RegisterCallback, and the
 * callback's two methods pick the dialog text. The country comes from a flag picker dialog and is
 * kept in selectedCountry until the request is built. The dialogFragment field holds whichever
 * dialog was shown last, so a new dialog first dismisses the old one.
 */
package my.com.valletra.fobobike2.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import java.util.Objects;
import java.util.regex.Pattern;

import app.dialogs.FlagPickerDialogFragment;
import app.dialogs.MessageDialog;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.VolleyRequestHelper;

import org.json.JSONObject;

public class RegisterActivity extends androidx.appcompat.app.AppCompatActivity implements FlagPickerDialogFragment.OnFlagSelectedListener {
    /**
     * Shared by showWarningDialog and showAssignFlagDialog, so at most one of their dialogs is
     * tracked and left open at a time.
     */
    private androidx.fragment.app.DialogFragment dialogFragment;
    private TextInputEditText emailField, passwordField, nameField, confirmPasswordField, countryField;
    private AppCompatCheckBox newsletterCheckBox;

    /**
     * Starts empty and is only set by onCountrySelected, so a user who never picks a country sends
     * "" as the country.
     */
    private String selectedCountry = "" ;

    /**
     * The inputText must contain both the cbConfirmPolicy and the cbNewsletter strings, because
     * each span runs from the first occurrence of its string to that index plus the string's
     * length. The spans only react to taps because onCreate gives the TextView a
     * LinkMovementMethod.
     */
    private SpannableStringBuilder makeLinkedText(String inputText){
        SpannableStringBuilder ssb = new SpannableStringBuilder(inputText);
        String termsOfServiceText = getString(R.string.cbConfirmPolicy);
        String privacyPolicyText = getString(R.string.cbNewsletter);

        int startLinkedText1 = inputText.indexOf(termsOfServiceText);
        int endLinkedText1 = startLinkedText1 + termsOfServiceText.length();
        String linkedText1 = inputText.substring(startLinkedText1, endLinkedText1);
        ClickableSpan termsOfServiceClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.termsOfServiceLinkWeb));
            }

        };
        // Flag 0 is the span flag value passed here; the span covers the first match of
        // cbConfirmPolicy and opens termsOfServiceLinkWeb.
        ssb.setSpan(termsOfServiceClick, startLinkedText1, endLinkedText1, 0);

        int startLinkedText2 = inputText.indexOf(privacyPolicyText);
        int endLinkedText2 = startLinkedText2 + privacyPolicyText.length();
        String linkedText2 = inputText.substring(startLinkedText2, endLinkedText2);

        ClickableSpan privacyPolicyClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                openUrl(getString(R.string.termsOfServiceLinkWebJP));
            }

        };
        // The second span covers the cbNewsletter text and opens termsOfServiceLinkWebJP, not the
        // first link.
        ssb.setSpan(privacyPolicyClick, startLinkedText2, endLinkedText2, 0);
        return ssb;
    }

    /**
     * Chrome is asked for first. If no activity matches that package, the package is cleared and
     * the same view intent is sent again, so any app that can show the link may handle it.
     */
    private void openUrl(String url) {
        VolleyRequestHelper.prepare(FoboApplication.instance.getApplicationContext());
        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        i.setPackage("com.android.chrome");
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            // Chrome browser presumably not installed so allow user to choose instead
            i.setPackage(null);
            startActivity(i);
        }
    }

    /**
     * Pads the view by the larger of the system bar and display cutout insets on the left, top and
     * right, and keeps its own bottom padding. Returning CONSUMED stops the insets from reaching
     * the view's children.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {

        Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

        view.setPadding(inset.left, inset.top, inset.right, view.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }
    /**
     * Opens LoginActivity, then calls the base class's back handling directly, which bypasses this
     * class's onBackPressed override.
     */
    public void backButtonPressed(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        super.onBackPressed();
    }

    /**
     * registerAccount calls onSuccess with an empty message and the new token, and calls onError
     * with the server's message or with "" when there is none.
     */
    public interface RegisterCallback{
        void onError(String msg);
        void onSuccess(String msg, String token);
    }

    /**
     * Does nothing when context is null. Otherwise it replaces the current dialog with a
     * non-cancelable message dialog. Exceptions from dismiss or show are printed and swallowed, so
     * a dialog that cannot be shown does not crash the screen. With a null listener, as in the
     * offline case, nothing extra runs when the dialog is closed.
     */
    private void showWarningDialog(final Context context, String title, String message, DialogInterface.OnClickListener clickListener) {
        if (context != null) {
            if (dialogFragment != null) {
                try {
                    dialogFragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialogFragment = MessageDialog.newInstance(message, title, clickListener);
            dialogFragment.setCancelable(false);

            try {
                dialogFragment.show(this.getSupportFragmentManager(), "WarningInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
    /**
     * Opens the flag picker in place of any current dialog, passing the two flags on to it. The
     * empty onDone does nothing. The chosen country is stored by onCountrySelected, which this
     * activity implements from the picker's listener interface.
     */
    private void showAssignFlagDialog(final Context context, Boolean showProgressBar,Boolean isEnabled) {
        if (context != null) {
            if (dialogFragment != null) {
                try {
                    dialogFragment.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            dialogFragment = FlagPickerDialogFragment.newInstance(showProgressBar, isEnabled, new FlagPickerDialogFragment.OnDoneListener() {
                @Override
                public void onDone () {
                }
            });
            dialogFragment.setCancelable(false);

            try {
                dialogFragment.show(this.getSupportFragmentManager(), "AssignFlagDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }
    /**
     * Every field is checked, even after an earlier one fails, so all errors show at once. A field
     * counts as valid only when its error is left null.
     */
    public void attemptRegister() {
        boolean newsletter;
        String email, password, name, confirmPassword;

        // Only the email is trimmed. Name and confirm password keep their spaces, so a leading or
        // trailing space is caught below.
        email = emailField.getText().toString().trim();
        password = passwordField.getText().toString();
        name = nameField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();
        newsletter = newsletterCheckBox.isChecked();

        // The last dot-separated part must be at least 2 ASCII letters. A final part of one letter,
        // or one with a digit, fails the match.
        String emailPattern = "^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,})$";

        if(email.isEmpty()){
            emailField.setError(getString(R.string.please_enter_your_email));
        }
        else if (email.length() < 3) {
            emailField.setError(getString(R.string.your_email_and_username_is_too_short));
        }
        else if (!Pattern.compile(emailPattern).matcher(email).matches()) {
            emailField.setError(getString(R.string.this_is_not_a_valid_email_address));
        }
        else{
            emailField.setError(null);
        }

        // The password is only checked for being empty; spaces and length are not checked here.
        if(password.isEmpty()){
            passwordField.setError(getString(R.string.please_enter_your_password));
        }
        else{
            passwordField.setError(null);
        }

        if(name.isEmpty()){
            nameField.setError(getString(R.string.please_enter_your_name));
        }
        else if (name.startsWith(" ") || name.endsWith(" "))
        {
            nameField.setError(getString(R.string.space_not_allow));
        }
        else
        {
            nameField.setError(null);
        }

        // The space check comes before the match check, so "abc " fails with the space message
        // even when the password is also "abc ".
        if (confirmPassword.isEmpty()){
            confirmPasswordField.setError(getString(R.string.please_confirm_your_password));
        }
        else if (confirmPassword.startsWith(" ") || confirmPassword.endsWith(" "))
        {
            confirmPasswordField.setError(getString(R.string.space_not_allow));
        }
        else if (!confirmPassword.equals(password)) {
            confirmPasswordField.setError(getString(R.string.this_must_be_identical));
        }
        else {
            confirmPasswordField.setError(null);
        }

        // The watchers clear a field's error as soon as it has any text; they do not re-run the
        // checks above.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(emailField.getText().length()>0){
                    emailField.setError(null);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(passwordField.getText().length()>0){
                    passwordField.setError(null);
                }
            }
        });

        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(nameField.getText().length()>0){
                    nameField.setError(null);
                }
            }
        });

        confirmPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(confirmPasswordField.getText().length()>0){
                    confirmPasswordField.setError(null);
                }
            }
        });


        // Only register when no field has an error
        if (emailField.getError() == null && passwordField.getError() == null && nameField.getError() == null && confirmPasswordField.getError() == null)
        {
            // The offline check runs only after the form is valid, and it shows its dialog without
            // sending anything.
            if (VolleyRequestHelper.isNetworkConnected (this) == false)
            {
                showWarningDialog(this,getString(R.string.alertTitle), getString (R.string.errorNotConnectedToTheInternet), null);
            }
            else {
                registerAccount(email, password, name, newsletter, new RegisterCallback(){

                    @Override
                    public void onError(String msg) {
                        // An empty message means the response gave no text of its own, so a
                        // generic error string is shown instead.
                        if (!msg.isEmpty()){
                            Log.e("RegisterActivity", "onError: message = " + msg);
                        }
                        else {
                            msg = getString(R.string.beao_has_encounter_some_errors);
                        }
                        // Closing the error dialog also finishes the activity, so the user leaves
                        // the screen after a failed attempt.
                        showWarningDialog(RegisterActivity.this, getString(R.string.alertTitle), msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                    }

                    @Override
                    public void onSuccess(String msg, String token) {

                        // The token passed in is not used here; registerAccount has already stored
                        // it before this call.
                        showWarningDialog(RegisterActivity.this, getString(R.string.thankForRegisterTitle),getString(R.string.thankForRegisterDescription), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });

                    }
                });


            }

        }

    }

    /**
     * The flag resource id is ignored. The name is shown in the field and kept for the "country"
     * key of the request.
     */
    @Override
    public void onCountrySelected(String selectedCountryName, int selectedFlagResId) {
        Log.e ("RegisterActivity", "onCountrySelected: countryName = " + selectedCountryName);
        countryField.setText(selectedCountryName);
        selectedCountry = selectedCountryName;
    }

    /**
     * A null context is passed through unchanged. Otherwise the copied configuration is set to the
     * device's stable density and a font scale of 1.0. This makes layouts ignore the user's
     * display-size and font-size settings.
     */
    @Override
    protected void attachBaseContext(final Context baseContext) {
        if (baseContext == null) {
            super.attachBaseContext(null);
            return;
        }

        final Configuration override = new Configuration(baseContext.getResources().getConfiguration());
        // For example, when the display size is zoomed so densityDpi differs from the stable
        // value, the stable value is put back.
        if (baseContext.getResources().getDisplayMetrics().densityDpi != DisplayMetrics.DENSITY_DEVICE_STABLE) {
            override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
        }
        override.fontScale = 1.0f;
        // createConfigurationContext gives a new context built from the override; the base context
        // keeps its own configuration.
        super.attachBaseContext(baseContext.createConfigurationContext(override));
    }
    /**
     * Finishing after starting LoginActivity takes this screen off the back stack.
     */
    public void haveAccount(View view){
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();


    }
    /**
     * Only closes this screen; unlike backButtonPressed it does not start LoginActivity.
     */
    @Override
    public void onBackPressed(){
        finish();
        System.out.println("Back to Login Page");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is turned on before the layout is set, so the status bar area is handled by
        // the inset listener below.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.alarmToolbar);
        setSupportActionBar(toolbar);
        TextView title = toolbar.findViewById(R.id.title);
        ImageButton btnBack = toolbar.findViewById(R.id.btnBack);
        ImageButton btnHelp = toolbar.findViewById(R.id.btnHelp);

        title.setText(getString(R.string.silentAlarm));
        if(getSupportActionBar() != null) // clear the action bar title
            getSupportActionBar().setTitle("");
        // The toolbar's back button is hidden; the visible help button acts as back, as set at the
        // end of onCreate.
        btnBack.setVisibility(View.GONE);
        btnHelp.setVisibility(View.VISIBLE);
        View view = findViewById(R.id.statusBarBackground14);
        int color;
        TypedValue typedValue = new TypedValue();
        // The theme's colorPrimary is resolved to a color value and painted behind the status bar.
        getTheme().resolveAttribute(com.google.android.material.R.attr.colorPrimary, typedValue, true);
        color = typedValue.data;
        view.setBackgroundColor(color);
        // Passing false asks for light status bar icons, which show against the colored
        // background.
        WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView()).setAppearanceLightStatusBars(false);

        // Pads the status bar view by the top and side insets so its content sits below the bar
        // and any cutout.
        ViewCompat.setOnApplyWindowInsetsListener(view, RegisterActivity::applyWindowInsets);

        emailField = findViewById(R.id.emailField);
        passwordField = findViewById(R.id.passwordEditText);
        nameField = findViewById(R.id.usernameField);
        confirmPasswordField = findViewById(R.id.confirmPasswordField);
        countryField = findViewById(R.id.countryField);
        newsletterCheckBox = findViewById(R.id.cbNewsletter);

        AppCompatButton registerSubmit = findViewById(R.id.completeButton);
        TextView cancelButton = findViewById(R.id.cancelButton);
        TextView privacy = findViewById(R.id.tvPrivacy);
        String longText = getString(R.string.tvPrivacy);
        // The movement method must be set for the ClickableSpans from makeLinkedText to receive
        // taps.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        privacy.setText(makeLinkedText(longText), TextView.BufferType.SPANNABLE);


        registerSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRegister();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        countryField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both flags are false for the picker.
                showAssignFlagDialog(RegisterActivity.this,false, false);

            }
        });


        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a back event through the back dispatcher, the same path the system back
                // gesture takes.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Calls this class's override, which finishes the activity, and then still returns
                // the base class's result.
                onBackPressed(); // Handle the default back button click
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    public void registerAccount(
            String email,String password, String name,
            boolean newsletter,
            final RegisterCallback callback) {




        // The request goes to the register path under the application's hub base URL.
        String mURL = FoboApplication.hubBaseUrl + "/v1/register";
        String os = "Android";
        String androidVersion;
        // When the codename is "Baklava" the version is reported as "16" and RELEASE is not
        // parsed.
        if (Objects.equals(Build.VERSION.CODENAME, "Baklava")){
            androidVersion = String.valueOf(16);
        }
        else {
            // This parse is outside the try below. Only the part of RELEASE before the first dot
            // is parsed, so "8.1.0" gives the major version 8.
            androidVersion = String.valueOf(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]));
        }

        // Manufacturer and model are sent in upper case.
        String manufacturer = Build.MANUFACTURER.toUpperCase();
        String model = Build.MODEL.toUpperCase();
        Log.e ("RegisterActivity", "Url:" + mURL);

        try {
            JSONObject postDataParams = new JSONObject();
            postDataParams.put("email", email);
            postDataParams.put("password", password);
            postDataParams.put("name", name);
            postDataParams.put("os", os);
            postDataParams.put("manufacturer", manufacturer);
            postDataParams.put("model", model);
            postDataParams.put("os_version", androidVersion);
            // The keys are sent exactly as written, including the capital N of "Newsletter".
            postDataParams.put("Newsletter", newsletter);
            postDataParams.put("country", selectedCountry);

            // The password is left out of the log
            JSONObject loggedParams = new JSONObject(postDataParams.toString());
            loggedParams.remove("password");
            Log.e ("RegisterActivity", "Register: postDataParams = " + loggedParams);

            // The email is saved before the request is sent, so it stays stored even when
            // registration fails.
            FoboApplication.instance.putStringPreference("email", email);

            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());
            // Each path of the two listeners ends in exactly one callback call: onSuccess only
            // when "success" is true, otherwise onError.
            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(),mURL, postDataParams, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    handleResponse(response);
                }

                public void handleResponse(JSONObject response) {


                    try {
                        // The token is left out of the log
                        JSONObject loggedResponse = new JSONObject(response.toString());
                        loggedResponse.remove("token");
                        Log.e ("RegisterActivity", "Register: onResponse: " + loggedResponse.toString());
                        // A response without "success", or a true "success" without "token",
                        // throws here. The catch below then reports onError("").
                        boolean success = response.getBoolean("success");

                        if(success)
                        {
                            Log.e ("RegisterActivity", "Register: onResponse: successful");
                            String token = response.getString("token");
                            // The token is stored as APP_TOKEN before onSuccess runs.
                            FoboApplication.instance.putStringPreference("APP_TOKEN", token);

                            callback.onSuccess("", token);
                        }
                        else
                        {
                            Log.e ("RegisterActivity", "Register: onResponse: failed");
                            if(response.has("message")) {
                                String errorResult = response.getString("message");
                                callback.onError(errorResult);
                            }
                            else
                            {
                                callback.onError("");
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        Log.e("RegisterActivity", "Register: " + "Exception e " + e.getMessage());
                        callback.onError("");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e ("RegisterActivity", "Register: onErrorResponse ");

                    NetworkResponse networkResponse = error.networkResponse;
                    // A null networkResponse means no HTTP response came back, so there is no body
                    // to read and onError("") is reported.
                    if(networkResponse != null){

                        int statusCode = networkResponse.statusCode;
                        try {
                            // The body is decoded with the charset from the response headers,
                            // falling back to UTF-8. For example, a 422 reply whose body has
                            // "message":"Email taken" reaches onError("Email taken").
                            String htmlBody = new String(networkResponse.data, HttpHeaderParser.parseCharset(networkResponse.headers, "utf-8"));
                            Log.e ("RegisterActivity", "Register: onErrorResponse: ResponseCode = " + statusCode + ", JSON = " + htmlBody);

                            JSONObject result;
                            result = new JSONObject(htmlBody);
                            if(result.has("message")) {

                                String errorResult = result.getString("message");
                                callback.onError(errorResult);
                            }
                            else
                            {
                                callback.onError("");
                            }
                        }
                        catch(Exception e) {
                            Log.e ("RegisterActivity", "Register: onErrorResponse: " + "Exception e " + e.getMessage());
                            e.printStackTrace();
                            callback.onError("");
                        }
                    }
                    else
                    {
                        callback.onError("");
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
            callback.onError("");
        }
    }
}
