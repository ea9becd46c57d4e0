/*
 * Lets a user request a password reset by email. submitEmail checks the input against a pattern
 * and shows inline errors. When the input is valid and a network is available, it calls
 * requestPasswordReset, which posts a JSON body with the email to hubBaseUrl +
 * "/v1/forget-password" through VolleyRequestHelper and reports the outcome through
 * ResultCallback. The activity turns success into a non-cancelable dialog whose button closes the
 * screen, and turns errors into a dialog showing the server's message, or an empty message when
 * there is none. attachBaseContext pins display density and font scale, and onCreate sets up an
 * edge-to-edge toolbar layout.
 */
package my.com.valletra.fobobike2.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.Volley;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import java.util.regex.Pattern;

import app.dialogs.MessageDialog;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;

import app.document.VolleyRequestHelper;

import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONObject;

import com.android.volley.NetworkResponse;

public class ForgotPasswordActivity extends AppCompatActivity {

    /**
     * onSuccess gets a localized message. onError gets the server's "message" field, or ""
     * whenever no message could be read.
     */
    public interface ResultCallback {
        void onSuccess(String successMessage);
        void onError(String errorMessage);
    }

    private TextInputEditText emailInput;

    private String email;
    private DialogFragment dialog;

    /**
     * Static and independent of any activity instance: it takes its contexts from
     * FoboApplication.instance. prepareContext receives the current activity before the request is
     * sent. If building the JSON or sending the request throws, the outer catch reports
     * onError("").
     */
    public static void requestPasswordReset(final String email, final ResultCallback resultCallback) {
        String postUrl = FoboApplication.hubBaseUrl + "/v1/forget-password";
        Log.e("ForgotPasswordAct", "Url:" + postUrl);
        try {
            JSONObject postDataParam = new JSONObject();

            postDataParam.put("email", email);
            Log.e("ForgotPasswordAct", "Forgot Password: postDataParams = " + postDataParam);
            VolleyRequestHelper.prepareContext(FoboApplication.instance.getCurrentActivity());

            VolleyRequestHelper.sendPostRequest(FoboApplication.instance.getApplicationContext(), postUrl, postDataParam, new Response.Listener() {

                              @Override
                              public void onResponse(Object response) {
                                  handleResponse((JSONObject)response);
                              }

                              // A missing or non-boolean "success" key throws and ends in
                              // onError(""). For example, {"success":false,"message":"m"} yields
                              // onError("m"), and {"success":true} yields onSuccess with the
                              // localized text.
                              public void handleResponse(JSONObject response)
                              {
                                  try {
                                      Log.e("ForgotPasswordAct", "Forgot Password: onResponse: " + response.toString());
                                      boolean success = response.getBoolean("success");

                                      if (success) {
                                          Log.e("ForgotPasswordAct", "Forgot Password: onResponse: request successful");
                                          resultCallback.onSuccess(FoboApplication.instance.getString(R.string.reset_password_requested_success_message));
                                      } else {
                                          Log.e("ForgotPasswordAct", "Forgot Password: onResponse: request failed");
                                          if (response.has("message")) {
                                              String errorMessage = response.getString("message");
                                              resultCallback.onError(errorMessage);
                                          } else {
                                              resultCallback.onError("");
                                          }
                                      }

                                  } catch (Exception e) {
                                      Log.e("ForgotPasswordAct", "Forgot Password: Exception e " + e.getMessage());
                                      resultCallback.onError("");
                                  }
                              }
                          },
                    new Response.ErrorListener() {

                              // With no network response, as on a timeout or a failed connection,
                              // the result is onError(""). Otherwise the error body is parsed. For
                              // example, a status 400 with body {"message":"m"} yields
                              // onError("m").
                              @Override
                              public void onErrorResponse(VolleyError error) {
                                  //Error Volley
                                  Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse ");

                                  if (error.networkResponse != null) {
                                      NetworkResponse response = error.networkResponse;

                                      int responseCode = response.statusCode;

                                      try {
                                          // The bytes are decoded with the charset
                                          // HttpHeaderParser.parseCharset picks, falling back to
                                          // "utf-8". A body that is not a JSON object throws and
                                          // yields onError("").
                                          String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                                          Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse: ResponseCode = " + responseCode + ", JSON = " + json);

                                          JSONObject jsonObject = new JSONObject(json);
                                          if (jsonObject.has("message")) {
                                              String errorMessage = jsonObject.getString("message");
                                              resultCallback.onError(errorMessage);
                                          } else {
                                              resultCallback.onError("");
                                          }

                                      } catch (Exception e) {
                                          Log.e("ForgotPasswordAct", "Forgot Password: onErrorResponse: Exception e " + e.getMessage());
                                          e.printStackTrace();
                                          resultCallback.onError("");
                                      }
                                  } else {
                                      resultCallback.onError("");
                                  }
                              }
                          }
            );
        } catch (Exception e) {
            e.printStackTrace();
            resultCallback.onError("");
        }
    }

    /**
     * Pads the left, top and right sides by the larger of the system-bar and display-cutout
     * insets, and keeps the existing bottom padding. For example, a 24 px status bar gives a top
     * padding of 24 px. Returning CONSUMED stops child views from receiving the insets.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(statusBarInsets.left, statusBarInsets.top, statusBarInsets.right, v.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Does nothing when the context is null. Any earlier dialog is dismissed first, so at most one
     * dialog from this method is showing. Failures while dismissing or showing are caught and
     * logged rather than crashing the screen.
     */
    private void showDialog(Context context, String title, String message, DialogInterface.OnClickListener callbackListener){
        if(context != null) {
            if(dialog != null){
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            dialog = MessageDialog.newInstance(message, title, callbackListener);
            // Without this, a tap outside the dialog or the back key could close the success
            // dialog and skip its finish() listener.
            dialog.setCancelable(false);
            try {
                dialog.show(getSupportFragmentManager(), "WarningInfoDialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies a copied configuration to the activity's base context. It sets densityDpi to the
     * device's stable density when the current density differs, which undoes a user display-size
     * change, and forces fontScale to 1.0 so the system font size is ignored. For example, a
     * current density of 480 with a stable density of 420 renders at 420.
     */
    @Override
    protected void attachBaseContext(Context newBase){
        if(newBase != null){
            Configuration override = new Configuration(newBase.getResources().getConfiguration());
            int defaultDensity = newBase.getResources().getDisplayMetrics().densityDpi;

            if(defaultDensity != DisplayMetrics.DENSITY_DEVICE_STABLE){
                override.densityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE;
            }

            override.fontScale = 1.0f;
            Context newContext = newBase.createConfigurationContext(override);
            super.attachBaseContext(newContext);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge is enabled before the layout is set, so the insets listener below must pad
        // the base view itself.
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_forgot_password);
        Toolbar toolbar = findViewById(R.id.forgot_password_toolbar);
        setSupportActionBar(toolbar);

        TextView title = toolbar.findViewById(R.id.title_text_view);
        ImageButton backButton = toolbar.findViewById(R.id.back_button);
        ImageButton closeButton = toolbar.findViewById(R.id.close_button);

        title.setText(getString(R.string.forgot_password));

        if (getSupportActionBar() != null) {
            // The toolbar's own title text view shows the title, so the action bar title is
            // cleared to avoid showing it twice.
            getSupportActionBar().setTitle("");
        }

        backButton.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

        View baseView = findViewById(R.id.sign_in_base_view);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.data holds the resolved color of the theme's
        // toolbarBackground attribute, which then fills the area behind the system bars.
        getTheme().resolveAttribute(R.attr.toolbarBackground, typedValue, true);
        baseView.setBackgroundColor(typedValue.data);

        // false requests light status-bar icons, drawn over the toolbar-colored background.
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView())
                .setAppearanceLightStatusBars(false);

        ViewCompat.setOnApplyWindowInsetsListener(baseView, ForgotPasswordActivity::applyWindowInsets);

        // Initialize Input fields
        emailInput  = findViewById(R.id.lvmyspin_username_edittext);
        // Initialize button objects for clicking
        AppCompatButton submitButton =  findViewById(R.id.button_submit);

        // Click Listener for Buttons
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                submitEmail();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routing the close button through the back dispatcher makes it behave the same as
                // a system back.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home item triggers back navigation and is still passed to super afterwards.
        if(item.getItemId() == android.R.id.home) {
            //Handle back navigation
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitEmail() {
        email = emailInput.getText().toString().trim();
        Pattern emailPattern = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@([a-zA-Z0-9_\\-\\.]+)\\.([a-zA-Z]{2,})$");
        if (email.isEmpty() || !emailPattern.matcher(email).matches()) {
            if (email.isEmpty()) {
                emailInput.setError(getString(R.string.checkoutform_emailisblank));
            } else {
                emailInput.setError(getString(R.string.loginaccountdetailerror3));
            }
        } else {
            emailInput.setError(null);
        }

        // A new watcher is attached on every submit. Each one clears the error as soon as the
        // field holds any text, even text that is still invalid.
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (emailInput.getText().length() > 0 ) {
                    emailInput.setError(null);
                }
            }
        });

        // Only input that passed validation, leaving no error, reaches the network step.
        if (emailInput.getError() == null) {
            // Check for an internet connection
            if(VolleyRequestHelper.isNetworkConnected(this)) {
                requestPasswordReset(email, new ResultCallback() {
                    @Override
                    public void onSuccess(String successMessage) {
                        // The success dialog's button finishes the activity and returns the user
                        // to the previous screen.
                        showDialog(ForgotPasswordActivity.this, getString(R.string.success_information), successMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // The error dialog has no click listener, so the user stays on this
                        // screen. The message may be "", leaving only the title.
                        showDialog(ForgotPasswordActivity.this, getString(R.string.reset_password_dialog_title), errorMessage, null);
                    }
                });
            } else {
                // When there is no connection, a warning dialog is shown instead and no request is
                // made.
                showDialog(this, getString(R.string.network_warning_message), getString(R.string.network_issue_message), null);
            }
        }
    }
}
