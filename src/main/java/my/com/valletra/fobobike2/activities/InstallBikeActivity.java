/*
 * Runs a four-step flow that creates a bike. The user picks a type from a grid, enters a name with
 * optional make, model and year, sets min, recommended and max pressure for up to three rows, and
 * then chooses the zero alert and saves. stepIndex decides which layouts showStep reveals, and
 * advanceStep validates step 1, moves forward and calls saveBike after step 3. saveBike maps the
 * three pressure rows onto FL, FR, RL and RR by bike type and hands the Bike to DocumentHelper
 * with a BikeSaveCallback. A profile image is picked after a server version check and permission
 * grants, and is decoded into a PNG in the app's external files directory; the callback runnables
 * read imageName and imageSelected to upload, rename or delete that file after the save.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import adapters.BikeTypeAdapter;

import app.dialogs.PressureRangeDialog;

import app.document.BitmapUtils;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.ImageUploadHelper;
import app.document.ToastHelper;
import app.document.UnitHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;

import com.google.android.material.color.MaterialColors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.Sensor;

/**
 * A single onClick switch handles the profile image, the three pressure rows and the back and next
 * buttons, dispatching on the view id.
 */
public class InstallBikeActivity extends FoboBaseActivity implements View.OnClickListener{
    private TextView instructionText;
    private EditText bikeNameField;
    /**
     * Kept as a field so the selection callback in onCreate can hand the updated entries back to
     * the adapter.
     */
    private BikeTypeAdapter typeAdapter;
    private AppCompatButton nextButton;
    private AppCompatButton backButton;
    private RelativeLayout pressureSummaryLayout;
    private RelativeLayout vehicleLayout;
    private RelativeLayout extraLayout;
    private RelativeLayout profileLayout;
    private RelativeLayout typeSelectionLayout;
    private TextView titleText;
    private TextView subtitleText;
    private EditText makeField;
    private EditText modelField;
    private EditText yearField;
    private RelativeLayout typeDetailLayout;
    private RelativeLayout pressureLayout;
    private RelativeLayout confirmLayout;
    /**
     * Request code shared by the camera and gallery launches; onActivityResult handles only
     * results carrying it and passes any other code to the superclass.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 4;
    private ImageView profileImageView;
    private LinearLayout pressureRow1;
    private LinearLayout pressureRow2;
    private LinearLayout pressureRow3;
    /**
     * Bound to the same view id, step1_instruction, as the selected-type hint in onCreate, so
     * hiding that hint also hides the text showStep writes here.
     */
    private TextView detailText;
    private TextView pressureLabel1;
    private TextView frontMinValue;
    private TextView frontRecValue;
    private TextView frontMaxValue;
    private TextView pressureLabel2;
    private TextView rearMinValue;
    private TextView rearRecValue;
    private TextView rearMaxValue;
    private TextView pressureLabel3;
    private TextView thirdMinValue;
    private TextView thirdRecValue;
    private TextView thirdMaxValue;
    /**
     * Hidden on step 0 and shown on steps 1 and 3; step 2 leaves it as it was.
     */
    private ScrollView scrollView;
    /**
     * Read by showStep(0): while false, returning to step 0 hides the profile layout.
     */
    private boolean typeSelected = false;
    /**
     * Package-private because SaveSuccessRunnable reads it. It becomes true once a picked image
     * has been written to disk, and it decides whether a successful save is followed by an upload.
     */
    boolean imageSelected = false;
    /**
     * Base name, without the .png extension, of the image file in the external files directory; an
     * empty value means no image. SaveSuccessRunnable reads it, and deleteProfileImage falls back
     * to it.
     */
    String imageName = "";
    /**
     * Type code from the grid, 0 until a selection is made. It selects the visible pressure rows,
     * their labels, the description text and the FL/FR/RL/RR mapping in saveBike.
     */
    private int bikeType;
    /**
     * Read only in saveBike, where it becomes the bike's zero-alert flag.
     */
    private SwitchCompat zeroAlertSwitch;

    /** Current step of the install flow, from 0 to 3. */
    private int stepIndex;
    /**
     * Raw pressure values for row 1, which setPressureText converts with UnitHelper for display.
     * The defaults 180, 200 and 250 are painted in onCreate before any edit.
     */
    private int frontMinPressure = 180;
    private int frontRecPressure = 200;
    private int frontMaxPressure = 250;
    /**
     * Row 2 values; for most types saveBike stores them at the rear positions.
     */
    private int rearMinPressure = 180;
    private int rearRecPressure = 200;
    private int rearMaxPressure = 250;
    /**
     * Row 3 values; saveBike reads them only for types 5, 6, 10 and 18, the types that show a
     * third row.
     */
    private int thirdMinPressure = 180;
    private int thirdRecPressure = 200;
    private int thirdMaxPressure = 250;

    /**
     * Binds every view, wires the listeners, shows step 0, builds the type grid and paints the
     * default pressures. The field lookups must finish before showStep(0), because showStep writes
     * to those views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install_bike);

        // Resolves the theme's gBackground attribute and paints the root with it; typedValue.data
        // holds the colour when the attribute resolves to a colour value.
        View rootView = findViewById(R.id.more_option_root);
        TypedValue typedValue = new TypedValue();
        getTheme().resolveAttribute(R.attr.gBackground, typedValue, true);
        rootView.setBackgroundColor(typedValue.data);
        // Turns off the light-status-bar appearance, so the status bar icons are drawn for a dark
        // background.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setAppearanceLightStatusBars(false);

        // The root receives its window insets through applyWindowInsets, which pads it for the
        // system bars and the display cutout.
        ViewCompat.setOnApplyWindowInsetsListener(
                rootView,
                InstallBikeActivity::applyWindowInsets
        );

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.title_txt_view);
        // The action bar title is blanked so that only the custom title text view inside the
        // toolbar shows a title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        toolbarTitle.setText(getString(R.string.title_install_new_bike));


        GridView bikeGrid = findViewById(R.id.gridView);
        // This view and detailText both bind step1_instruction. Hiding it when a type is picked
        // also hides the step text, until showStep makes detailText visible again.
        TextView selectedTypeHint = findViewById(R.id.step1_instruction);
        TextView selectedNameText = findViewById(R.id.step1_preview_name);
        TextView selectedDescText = findViewById(R.id.step1_preview_desc);

        pressureRow1 = findViewById(R.id.pressureRow1);
        pressureRow2 = findViewById(R.id.pressureRow2);
        pressureRow3 = findViewById(R.id.pressureRow3);
        profileLayout = findViewById(R.id.profileLayout);
        typeSelectionLayout = findViewById(R.id.typeSelectionLayout);
        vehicleLayout = findViewById(R.id.vehicleLayout);
        extraLayout = findViewById(R.id.extraLayout);
        typeDetailLayout = findViewById(R.id.typeDetailLayout);
        pressureLayout = findViewById(R.id.pressureLayout);
        pressureSummaryLayout = findViewById(R.id.pressureSumLayout);
        confirmLayout = findViewById(R.id.confirmationLayout);
        scrollView = findViewById(R.id.scrollView);
        profileImageView = findViewById(R.id.userProfileImage);
        titleText = findViewById(R.id.step_title);
        subtitleText = findViewById(R.id.step_subtitle);
        instructionText = findViewById(R.id.step_instruction);
        detailText = findViewById(R.id.step1_instruction);
        pressureLabel1 = findViewById(R.id.pressureLabel1);
        frontMinValue = findViewById(R.id.frontMinValue);
        frontRecValue = findViewById(R.id.frontRecValue);
        frontMaxValue = findViewById(R.id.frontMaxValue);
        pressureLabel2 = findViewById(R.id.pressureLabel2);
        rearMinValue = findViewById(R.id.rearMinValue);
        rearRecValue = findViewById(R.id.rearRecValue);
        rearMaxValue = findViewById(R.id.rearMaxValue);
        pressureLabel3 = findViewById(R.id.pressureLabel3);
        thirdMinValue = findViewById(R.id.thirdMinValue);
        thirdRecValue = findViewById(R.id.thirdRecValue);
        thirdMaxValue = findViewById(R.id.thirdMaxValue);
        bikeNameField = findViewById(R.id.bikeNameInput);
        makeField = findViewById(R.id.makeInput);
        modelField = findViewById(R.id.modelInput);
        yearField = findViewById(R.id.yearInput);
        backButton = findViewById(R.id.backButton);
        nextButton = findViewById(R.id.nextButton);
        zeroAlertSwitch = findViewById(R.id.zero_alert_switch);

        // This activity is the single listener for all six views, and onClick dispatches on the
        // view id.
        profileImageView.setOnClickListener(this);
        pressureRow1.setOnClickListener(this);
        pressureRow2.setOnClickListener(this);
        pressureRow3.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Next stays disabled, tinted with gDisabled, until onTypeSelected receives a positive
        // type code. Step 0 therefore cannot be left forward without a type.
        nextButton.setEnabled(false);
        nextButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(this, R.attr.gDisabled, Color.BLACK)));

        // The checks run only on the keyboard's Done action. Returning true consumes the action so
        // the error stays in view; returning false lets the default handling continue. advanceStep
        // repeats both checks for taps on Next.
        bikeNameField.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if(actionId == EditorInfo.IME_ACTION_DONE){
                            if(bikeNameField.getText().toString().trim().isEmpty()) {
                                bikeNameField.setError(getString(R.string.bike_name_empty_error));
                                bikeNameField.requestFocus();
                                return true;
                            }
                            if(bikeNameField.getText().toString().contains(",")) {
                                bikeNameField.setError(getString(R.string.bike_contain_comma_format_error));
                                bikeNameField.requestFocus();
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );

        // Sets stepIndex to 0 and shows the type-selection layout before the grid adapter exists.
        showStep(0);

        // Each grid entry is a map holding the type code, its label from
        // Bike.convertTypeIntToLabel and a selected flag. The grid offers these 13 codes, so codes
        // 12 to 17, which other switches handle, never come from it.
        final ArrayList<Map<String, Object>> gridBikeList = new ArrayList<>();
        final int[] loadedBikeType = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 18, 19};
        for (int drawableResource : loadedBikeType) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("type", drawableResource);
            hashMap.put("typeString", Bike.convertTypeIntToLabel(drawableResource));
            hashMap.put("selected", false);
            gridBikeList.add(hashMap);
        }
        Log.e("checkk", "onCreate: gridBikeList = " + gridBikeList);

        // On a tap, records the type, reveals the profile layout and enables Next. It then shows
        // the quoted type name and the matching description from getTypeDescription.
        typeAdapter = new BikeTypeAdapter(this, gridBikeList, new BikeTypeAdapter.OnTypeClickListener() {
            @Override
            public void onTypeSelected(int position, int type, String typeString, String typeText) {
                bikeType = type;
                if (bikeType > 0) {
                    selectedTypeHint.setVisibility(View.GONE);
                    profileLayout.setVisibility(View.VISIBLE);
                    nextButton.setEnabled(true);
                    nextButton.setBackgroundTintList(ColorStateList.valueOf(MaterialColors.getColor(InstallBikeActivity.this, R.attr.gEnabled, Color.BLACK)));
                }
                String quoted = "\"" + typeText + "\"";
                selectedNameText.setText(quoted);
                selectedDescText.setText(getTypeDescription(type));

                // Replaces every entry with a new map in which only the tapped position is
                // flagged, so exactly one cell ends up selected. For example, tapping position 2
                // after position 0 clears the flag at 0 and sets it at 2.
                for (int i = 0; i < gridBikeList.size(); i++) {
                    HashMap<String, Object> hash = new HashMap<>((Map<String, Object>) gridBikeList.get(i));
                    if (i == position) {
                        hash.put("selected", true);
                    } else {
                        hash.put("selected", false);
                    }
                    gridBikeList.set(i, hash);
                }
                typeAdapter.updateTypes(gridBikeList);
                Log.e("checkk", "onSelectedType: pos = " + position + " " + gridBikeList);
            }
        });
        bikeGrid.setAdapter(typeAdapter);

        // Stretches the grid to the parent width and lays it out in two columns.
        ViewGroup.LayoutParams gridLayoutParams = bikeGrid.getLayoutParams();
        gridLayoutParams.width = GridView.LayoutParams.MATCH_PARENT;
        bikeGrid.setLayoutParams(gridLayoutParams);
        bikeGrid.setNumColumns(2);

        // Paints all nine pressure cells with their default values before the user edits any row.
        setPressureText(frontMinPressure, frontMinValue);
        setPressureText(frontRecPressure, frontRecValue);
        setPressureText(frontMaxPressure, frontMaxValue);
        setPressureText(rearMinPressure, rearMinValue);
        setPressureText(rearRecPressure, rearRecValue);
        setPressureText(rearMaxPressure, rearMaxValue);
        setPressureText(thirdMinPressure, thirdMinValue);
        setPressureText(thirdRecPressure, thirdRecValue);
        setPressureText(thirdMaxPressure, thirdMaxValue);
    }

    /**
     * Sets stepIndex, writes the title, subtitle, instruction and detail texts, and toggles the
     * layouts for the step. Any value other than 1, 2 or 3 takes the default branch and is treated
     * as step 0.
     */
    private void showStep(int s) {
        Log.e("InstallBikeActivity", "setState: " + s);
        switch (s) {
            default:
                // Step 0 shows the type grid and hides the scroll view that steps 1 and 3 show.
                stepIndex = 0;
                titleText.setText(R.string.title_bike_type);
                subtitleText.setText(R.string.step_count_4);
                instructionText.setText(R.string.max_file_size_text);
                detailText.setText(R.string.select_a_bike_type);
                detailText.setVisibility(View.VISIBLE);
                typeSelectionLayout.setVisibility(View.VISIBLE);
                scrollView.setVisibility(View.GONE);
                // When typeSelected is false the profile layout is hidden here, and onTypeSelected
                // shows it again on the next positive selection.
                if (!typeSelected)
                    profileLayout.setVisibility(View.GONE);
                break;
            case 1:
                stepIndex = 1;
                titleText.setText(R.string.title_bike_details);
                subtitleText.setText(R.string.step_count_4);
                instructionText.setText(R.string.bike_name_input_text);
                detailText.setText(R.string.optional_vehicle_information);
                // The back button reads as btn_change on this step, and step 2 switches it to
                // btn_back.
                backButton.setText(getString(R.string.btn_change));
                detailText.setVisibility(View.VISIBLE);
                typeSelectionLayout.setVisibility(View.GONE);
                profileLayout.setVisibility(View.GONE);
                typeDetailLayout.setVisibility(View.VISIBLE);
                pressureLayout.setVisibility(View.GONE);
                pressureSummaryLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                break;
            // Step 2 does not touch scrollView, so the view stays as step 1 or step 3 left it,
            // which is visible.
            case 2:
                stepIndex = 2;
                titleText.setText(R.string.title_tire_pressure);
                subtitleText.setText(R.string.step_count_4);
                instructionText.setText(R.string.pressure_config_text);
                detailText.setText(R.string.tap_each_pressure_row_pos_info_text);
                nextButton.setText(R.string.btn_continue);
                backButton.setText(getString(R.string.btn_back));
                detailText.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.VISIBLE);
                typeDetailLayout.setVisibility(View.GONE);
                pressureLayout.setVisibility(View.VISIBLE);
                pressureSummaryLayout.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                // Rows and labels are refreshed each time this step is entered, so a type changed
                // by going back to step 0 is picked up.
                updateSectionVisibility(bikeType);
                break;
            case 3:
                stepIndex = 3;
                titleText.setText(R.string.title_recharge_zero_alert);
                subtitleText.setText(R.string.step_count_4);
                instructionText.setText(R.string.step2_instruction);
                detailText.setText(R.string.will_alert_when_bike_stops_moving);
                nextButton.setText(R.string.save);
                detailText.setVisibility(View.VISIBLE);
                // Back is hidden on the last step, which leaves Save; advanceStep turns that tap
                // into saveBike.
                backButton.setVisibility(View.GONE);
                typeDetailLayout.setVisibility(View.GONE);
                pressureLayout.setVisibility(View.GONE);
                pressureSummaryLayout.setVisibility(View.VISIBLE);
                confirmLayout.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                break;
        }
    }

    /** Shows the pressure rows used by the given bike type. */
    private void updateSectionVisibility(int type) {
        // Types 1 to 4, 7 to 9 and 12 to 17 use two rows; 5, 6, 10 and 18 use three; 11 and 19 use
        // one. Any other code, such as 0, shows all three rows.
        switch (type) {
            case 1: case 2: case 3: case 4: case 7: case 8: case 9:
            case 12: case 13: case 14: case 15: case 16: case 17:
                showView(pressureRow1);
                showView(pressureRow2);
                hideView(pressureRow3);
                break;
            case 5: case 6: case 10: case 18:
                showView(pressureRow1);
                showView(pressureRow2);
                showView(pressureRow3);
                break;
            case 11: case 19:
                showView(pressureRow1);
                hideView(pressureRow2);
                hideView(pressureRow3);
                break;
            default:
                showView(pressureRow1);
                showView(pressureRow2);
                showView(pressureRow3);
                break;
        }
        // Labels are set after the visibility, and rows hidden for the type keep whatever label
        // text they last had.
        updatePressureLabels(type);
    }

    /** Sets the labels of the pressure rows for the given bike type. */
    private void updatePressureLabels(int type) {
        // Writes only the labels of rows the type shows; for example, type 11 sets label 1 and
        // leaves labels 2 and 3 unchanged. Unknown codes change nothing. The label text is later
        // passed to the pressure picker in onClick.
        switch (type) {
            case 1: case 2: case 12: case 13: case 14: case 15: case 16:
                pressureLabel1.setText(getString(R.string.front_up_to));
                pressureLabel2.setText(getString(R.string.front_above));
                break;
            case 3:
                pressureLabel1.setText(getString(R.string.front_recommend));
                pressureLabel2.setText(getString(R.string.rear_below));
                break;
            case 4: case 17:
                pressureLabel1.setText(getString(R.string.up_to_all));
                pressureLabel2.setText(getString(R.string.even_if));
                break;
            case 5:
                pressureLabel1.setText(getString(R.string.rear_left));
                pressureLabel2.setText(getString(R.string.rear_right));
                pressureLabel3.setText(getString(R.string.spare_rear));
                break;
            case 6:
                pressureLabel1.setText(getString(R.string.front_left));
                pressureLabel2.setText(getString(R.string.front_right));
                pressureLabel3.setText(getString(R.string.rear_mod));
                break;
            case 7: case 9:
                pressureLabel1.setText(getString(R.string.up_to_all));
                pressureLabel2.setText(getString(R.string.rear_below));
                break;
            case 8:
                pressureLabel1.setText(getString(R.string.supports_more_axles));
                pressureLabel2.setText(getString(R.string.rear_per_axle));
                break;
            case 10:
                pressureLabel1.setText(getString(R.string.up_to_all));
                pressureLabel2.setText(getString(R.string.even_if));
                pressureLabel3.setText(getString(R.string.spare));
                break;
            case 11:
                pressureLabel1.setText(getString(R.string.specialty_bike_modes));
                break;
            case 18:
                pressureLabel1.setText(getString(R.string.front_up_to));
                pressureLabel2.setText(getString(R.string.front_above));
                pressureLabel3.setText(getString(R.string.spare));
                break;
            case 19:
                pressureLabel1.setText(getString(R.string.single_wheel_desc));
                break;
            default:
                break;
        }
    }

    public void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    /**
     * GONE also removes the row from the layout, so visible rows close up instead of leaving a
     * blank space.
     */
    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Builds the Bike from the form, shows the loading dialog and hands the bike to
     * saveBikeDocument. The result handlers dismiss the dialog later, reached through
     * BikeSaveCallback and the upload runnables.
     */
    private void saveBike(){
        Log.e("InstallBikeActivity", "saveSetting: ");
        final Bike bike = new Bike();
        // advanceStep checked the name at step 1 for being non-empty and free of commas; it is
        // stored untrimmed.
        bike.setName(bikeNameField.getText().toString());
        bike.setBikeId("");
        bike.setKey("");
        bike.setMode(0);
        bike.setBikeType(bikeType);
        bike.setGetZeroAlert(zeroAlertSwitch.isChecked());

        String vMake = makeField.getText().toString().trim();
        String vModel = modelField.getText().toString().trim();
        // The year was validated at step 1 as empty or four characters with no leading zero. An
        // empty field gives 0, and "2019" gives 2019.
        int vYear = !yearField.getText().toString().trim().isEmpty()
                ? Integer.parseInt(yearField.getText().toString()) : 0;

        DialogHelper.showLoadingDialog(this, getString(R.string.updating), getString(R.string.msg_loading));
        // Keyed by wheel position FL, FR, RL and RR, with one map of settings per position.
        final Map<String, Map<String, Integer>> pressureSettings = new HashMap<>();

        Map<String, Integer> hash;

        // Maps the three pressure rows onto four positions by type. An unused position gets a
        // seven-key all-zero map, and a used one gets min, rec and max passed through
        // Sensor.calculateAlertLevel, whose returned map is stored. A code that matches no case,
        // such as 0, leaves the map empty.
        switch (bikeType) {
            // Type 3: FL unused, FR from row 1, and both RL and RR from row 2.
            case 3:
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FL", hash);
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FR", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                break;
            // Types 4 and 17: FL and FR from row 1, RL from row 2, and RR unused.
            case 4:
            case 17:
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FR", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("RR", hash);
                break;
            // Types 1, 2, 8 and 12 to 16: FL and FR unused, row 1 goes to RL and row 2 to RR.
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 1:
            case 2:
            case 8:
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FL", hash);
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FR", hash);
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                break;
            // Types 5 and 18: FL unused, FR from row 1, RL from row 3 and RR from row 2.
            case 5:
            case 18:
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FL", hash);
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FR", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", thirdMaxPressure);
                hash.put("min", thirdMinPressure);
                hash.put("rec", thirdRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(thirdMaxPressure, thirdMinPressure, thirdRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                break;
            // Type 6: FL from row 1, FR unused, RL from row 2 and RR from row 3.
            case 6:
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FR", hash);
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", thirdMaxPressure);
                hash.put("min", thirdMinPressure);
                hash.put("rec", thirdRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(thirdMaxPressure, thirdMinPressure, thirdRecPressure, hash));
                break;

            // Types 11 and 19 show a single row, which is stored at RL; the other three positions
            // are zeroed.
            case 11:
            case 19:
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FL", hash);
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("FR", hash);
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", 0);
                hash.put("maxL2", 0);
                hash.put("maxL3", 0);
                hash.put("min", 0);
                hash.put("minL2", 0);
                hash.put("minL3", 0);
                hash.put("rec", 0);
                pressureSettings.put("RR", hash);
                break;
            // Types 7 and 9: row 1 fills both front positions and row 2 both rear ones.
            case 7:
            case 9:
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FR", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                break;
            // Type 10: row 1 fills FL and FR, row 2 fills RL and row 3 fills RR.
            case 10:
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FL", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", frontMaxPressure);
                hash.put("min", frontMinPressure);
                hash.put("rec", frontRecPressure);
                pressureSettings.put("FR", Sensor.calculateAlertLevel(frontMaxPressure, frontMinPressure, frontRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", rearMaxPressure);
                hash.put("min", rearMinPressure);
                hash.put("rec", rearRecPressure);
                pressureSettings.put("RL", Sensor.calculateAlertLevel(rearMaxPressure, rearMinPressure, rearRecPressure, hash));
                hash = new HashMap<>();
                hash.put("max", thirdMaxPressure);
                hash.put("min", thirdMinPressure);
                hash.put("rec", thirdRecPressure);
                pressureSettings.put("RR", Sensor.calculateAlertLevel(thirdMaxPressure, thirdMinPressure, thirdRecPressure, hash));
                break;
        }

        bike.setVehicleMake(vMake);
        bike.setVehicleModel(vModel);
        bike.setVehicleYear(vYear);
        bike.setPressureSettings(pressureSettings);
        // Fixed values for a new entry: a personal profile that is not a share, with empty id,
        // image and share link, owned by the signed-in user.
        bike.setProfileType("personal");
        bike.setIsSharee(false);
        bike.setId("");
        bike.setImage("");
        bike.setShareeLink("");
        // Order matters here: lastSeen copies whatever createdTimestamp the new Bike holds, and
        // only afterwards is createdTimestamp replaced with the current time in seconds.
        bike.setLastSeenTimestamp(bike.getCreatedTimestamp());
        bike.setCreatedTimestamp(new Date().getTime() / 1000);
        // The version is one more than the starting value of the freshly built Bike.
        bike.setVersion(bike.getVersion() + 1);
        bike.setOwner(UserSession.getUserId());

        saveBikeDocument(bike);
    }

    /**
     * BikeSaveCallback keeps both this activity and the bike, so the result handlers can reach the
     * activity's methods and the bike's name.
     */
    private void saveBikeDocument(Bike bike) {
        Log.e("InstallBikeActivity", "saveBikeDocumentSetting: ");
        DocumentHelper.saveBikeDocument(bike, true, new BikeSaveCallback(this, bike));
    }

    /** Shows a pressure value with its last digit replaced by 0. */
    public static void setPressureText(int psi, TextView view) {
        // Converts the raw value with UnitHelper, formats it rounded, then overwrites the final
        // character with '0'; a formatted "33.4" would show as "33.0". The formatted string must
        // be non-empty. Because the method is static, it reads no activity state.
        Log.e("InstallBikeActivity", "setPressure: " + psi);
        double value = UnitHelper.convertPressure(psi);
        String prefValue = UnitHelper.formatPressureRounded(value);
        StringBuilder maxStr = new StringBuilder(prefValue);
        maxStr.setCharAt(maxStr.length() - 1, '0');
        view.setText(maxStr.toString());
    }

    /** Returns the description of the given bike type. */
    private String getTypeDescription(int type) {
        // Joins, with ", ", the same label strings that updatePressureLabels uses for the type, so
        // the two switches must be changed together. Type 5, for example, gives the rear-left,
        // rear-right and spare-rear texts, and unknown codes give an empty string.
        switch (type) {
            case 1: case 2: case 12: case 13: case 14: case 15: case 16:
                return getString(R.string.front_up_to) + ", " + getString(R.string.front_above);
            case 3:
                return getString(R.string.front_recommend) + ", " + getString(R.string.rear_below);
            case 4: case 17:
                return getString(R.string.up_to_all) + ", " + getString(R.string.even_if);
            case 5:
                return getString(R.string.rear_left) + ", " + getString(R.string.rear_right) + ", " + getString(R.string.spare_rear);
            case 6:
                return getString(R.string.front_left) + ", " + getString(R.string.front_right) + ", " + getString(R.string.rear_mod);
            case 7: case 9:
                return getString(R.string.up_to_all) + ", " + getString(R.string.rear_below);
            case 8:
                return getString(R.string.supports_more_axles) + ", " + getString(R.string.rear_per_axle);
            case 10:
                return getString(R.string.up_to_all) + ", " + getString(R.string.even_if) + ", " + getString(R.string.spare);
            case 11:
                return getString(R.string.specialty_bike_modes);
            case 18:
                return getString(R.string.front_up_to) + ", " + getString(R.string.front_above) + ", " + getString(R.string.spare);
            case 19:
                return getString(R.string.single_wheel_desc);
            default:
                return "";
        }
    }

    /**
     * Pads the left, top and right edges by the union of system-bar and display-cutout insets and
     * keeps the existing bottom padding. Returning CONSUMED stops the insets from reaching child
     * views.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars =
                insets.getInsets(WindowInsetsCompat.Type.systemBars()
                        | WindowInsetsCompat.Type.displayCutout());
        v.setPadding(bars.left, bars.top, bars.right, v.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Asks ImagePickerActivity for option 0 with a locked 1:1 crop and a bitmap capped at 1000 by
     * 1000. The result arrives in onActivityResult under REQUEST_CODE_PICK_IMAGE.
     */
    private void openCamera() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);

        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);

        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);

        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }
    /**
     * Option 1 uses the same 1:1 lock but sets no size cap. It shares the request code, so
     * onActivityResult treats images from both sources the same way.
     */
    private void openGallery() {
        Intent intent = new Intent(this, ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    /** Lets the user choose between the camera and the gallery. */
    private void openImagePicker() {
        // The chooser callback routes to openCamera or openGallery. The chooser is reached only
        // from requestImagePermissions once every requested permission is granted.
        ImagePickerActivity.showImagePickerOptions(
                this,
                new ImagePickerActivity.ImagePickerCallback() {
                    @Override
                    public void onCameraSelected() {
                        openCamera();
                    }

                    @Override
                    public void onGallerySelected() {
                        openGallery();
                    }
                }
        );
    }

    /**
     * Dismisses any loading dialog first, because decode failures arrive while one may be showing.
     * Retry restarts the whole chain from the server version check, and cancel only closes this
     * dialog.
     */
    private void showImageRetryDialog() {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(
                this,
                getString(R.string.title_error),
                getString(R.string.msg_file_add_error),
                getString(R.string.btn_retry),
                getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        InstallBikeActivity.this.checkCameraPermission();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissConfirmDialog();
                            }
                        });

                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e("InstallBikeActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Any picker result other than RESULT_OK, including a cancel, opens the retry dialog.
        if(requestCode == REQUEST_CODE_PICK_IMAGE){
            if(resultCode == RESULT_OK){
                processPickedImage(data);
            } else {
                showImageRetryDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the picked image, writes a downscaled PNG copy under a new imageName, and then shows
     * it. Both runnables go to Handlers created on this thread, the UI thread when called from
     * onActivityResult: the loading dialog appears after 300 ms and the decode runs after 5000 ms.
     */
    private void processPickedImage(final Intent data) {
        Log.e("InstallBikeActivity", "getImageFromIntent: ");
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DialogHelper.showLoadingDialog(InstallBikeActivity.this, getString(R.string.processing_image), getString(R.string.msg_loading));
            }
        }, 300);

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // get the Uri object of the image and store as bitmap
                Uri uri = data.getParcelableExtra("path");
                try {
                    InputStream inputStream = getContentResolver().openInputStream(uri);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions into options, so no pixel
                    // memory is allocated.
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        inputStream.close();
                    }
                    options.inJustDecodeBounds = false;
                    // The second pass subsamples toward the image view's current size. The stream
                    // is reopened because the first pass consumed it.
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, profileImageView.getWidth(), profileImageView.getHeight());
                    inputStream = getContentResolver().openInputStream(uri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        inputStream.close();
                    }
                    // The name is "bike2_" plus the current epoch seconds, so a time of 1000
                    // seconds gives bike2_1000. loadProfileImage and the upload code rebuild the
                    // path from this name.
                    imageName = "bike2_" + (new Date().getTime() / 1000);
                    File f = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                    FileOutputStream out = new FileOutputStream(f);
                    try {
                        // PNG is lossless, so Bitmap.compress ignores the quality value of 100 for
                        // it.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                    } finally {
                        out.close();
                    }

                    // Set only after the file has been written, so an exception earlier in this
                    // block leaves it unchanged and no upload follows the save.
                    imageSelected = true;
                    loadProfileImage();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showImageRetryDialog();
                } catch (Exception e){
                    e.printStackTrace();
                    showImageRetryDialog();
                }
            }
        }, 5000);
    }

    /**
     * Dismisses the loading dialog, then shows the file named by imageName. An empty name shows
     * the default image, a missing file shows a not-found toast, and otherwise the decoded bitmap,
     * normalized by BitmapUtils, is center-cropped into the view.
     */
    private void loadProfileImage() {
        DialogHelper.dismissLoadingDialog();
        String currentImageName = this.imageName;
        Log.e("InstallBikeActivity", "initProfileImage: " + currentImageName);
        if (!currentImageName.equals("")) {
            // This path must match the one processPickedImage writes: the external files directory
            // plus the name and ".png".
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), currentImageName + ".png");
            if (file.exists()) {
                try {
                    FileInputStream fileStream = new FileInputStream(file);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapUtils.normalizeBitmap(BitmapFactory.decodeStream(fileStream));
                    } finally {
                        try {
                            fileStream.close();
                        } catch (IOException closeError) {
                            closeError.printStackTrace();
                        }
                    }
                    profileImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    profileImageView.setImageBitmap(bitmap);
                } catch (FileNotFoundException e) {
                    profileImageView.setImageResource(R.drawable.default_bike_image);
                    deleteProfileImage(currentImageName, false);
                    e.printStackTrace();
                }
            } else {
                ToastHelper.showToast(this, getString(R.string.msg_image_not_found), false);
            }
        } else {
            profileImageView.setImageResource(R.drawable.default_bike_image);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nextButton:
                advanceStep();
                break;
            case R.id.backButton:
                // Back on step 0 closes the screen; on any other step it lowers stepIndex by one
                // and shows that step. Step 3 hides the back button, so in practice this moves
                // from 2 to 1 or from 1 to 0.
                if (stepIndex == 0) {
                    finish();
                } else if (stepIndex >= 2) {
                    // Return to the previous step
                    stepIndex--;
                    showStep(stepIndex);
                } else {
                    stepIndex--;
                    showStep(stepIndex);
                }
                break;
            case R.id.userProfileImage:
                // Tapping the image starts the server check and permission chain that ends in the
                // image picker.
                checkCameraPermission();
                break;
            case R.id.pressureRow1:
            case R.id.pressureRow2:
            case R.id.pressureRow3:
                Log.e("InstallBikeActivity", "onClick: here!");
                String label;
                int pressureMin, pressureRec, pressureMax;
                // Row 1 edits the front fields, row 2 the rear fields and row 3 the third ones.
                // The row's current label text is passed to the picker.
                if (view.getId() == R.id.pressureRow1) {
                    label = pressureLabel1.getText().toString();
                    pressureMin = frontMinPressure;
                    pressureRec = frontRecPressure;
                    pressureMax = frontMaxPressure;
                } else if (view.getId() == R.id.pressureRow2) {
                    label = pressureLabel2.getText().toString();
                    pressureMin = rearMinPressure;
                    pressureRec = rearRecPressure;
                    pressureMax = rearMaxPressure;
                } else {
                    label = pressureLabel3.getText().toString();
                    pressureMin = thirdMinPressure;
                    pressureRec = thirdRecPressure;
                    pressureMax = thirdMaxPressure;
                }

                // The picker is seeded with the row's current values. onRangeSet then checks the
                // same view id, writes the three fields back and repaints that row's three cells.
                DialogHelper.showPressurePicker(this, pressureMin, pressureRec, pressureMax, label, new PressureRangeDialog.PressureRangeListener() {
                    @Override
                    public void onRangeSet(int min, int rec, int max) {
                        if (view.getId() == R.id.pressureRow1) {
                            frontMinPressure = min;
                            frontRecPressure = rec;
                            frontMaxPressure = max;
                            setPressureText(frontMinPressure, frontMinValue);
                            setPressureText(frontRecPressure, frontRecValue);
                            setPressureText(frontMaxPressure, frontMaxValue);
                        } else if (view.getId() == R.id.pressureRow2) {
                            rearMinPressure = min;
                            rearRecPressure = rec;
                            rearMaxPressure = max;
                            setPressureText(rearMinPressure, rearMinValue);
                            setPressureText(rearRecPressure, rearRecValue);
                            setPressureText(rearMaxPressure, rearMaxValue);
                        } else {
                            thirdMinPressure = min;
                            thirdRecPressure = rec;
                            thirdMaxPressure = max;
                            setPressureText(thirdMinPressure, thirdMinValue);
                            setPressureText(thirdRecPressure, thirdRecValue);
                            setPressureText(thirdMaxPressure, thirdMaxValue);
                        }
                    }
                });
                break;
        }
    }

    /** Advance to the next step, or save if on the last step. */
    private void advanceStep() {
        // These checks repeat the editor-action checks from onCreate, so tapping Next cannot skip
        // them.
        if (stepIndex == 1) {
            // Validate bike name before advancing
            if (bikeNameField.getText().toString().trim().isEmpty()) {
                bikeNameField.setError(getString(R.string.bike_name_empty_error));
                bikeNameField.requestFocus();
                return;
            }
            if (bikeNameField.getText().toString().contains(",")) {
                bikeNameField.setError(getString(R.string.bike_contain_comma_format_error));
                bikeNameField.requestFocus();
                return;
            }
        }
        if (stepIndex == 1) {
            // Year must be empty or four digits without a leading zero
            if (yearField.getText().length() == 0 || yearField.getText().length() == 4) {
                // The length is measured on the untrimmed text and the content checked after
                // trimming: "" and "1998" pass, while "0998" and "199" fail and keep the user on
                // step 1.
                if (yearField.getText().toString().trim().equals("0000") || yearField.getText().toString().trim().startsWith("0")) {
                    yearField.setError(getString(R.string.bike_year_format_error));
                    yearField.requestFocus();
                    return;
                }
            } else {
                yearField.setError(getString(R.string.bike_year_format_error));
                yearField.requestFocus();
                return;
            }
        }

        // From step 3 this reaches 4 and saves.
        stepIndex++;
        // After the save starts, stepIndex stays at 4 and showStep is not called, so the step 3
        // screen remains under the loading dialog.
        if (stepIndex > 3) {
            // Past the last step, save
            saveBike();
        } else {
            showStep(stepIndex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 comes from requestCameraPermission. A granted first result restarts the version
        // check and the permission request.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCameraPermission();
            }
        }
    }
    private void checkCameraPermission() {
        // Asks the server whether this app version is supported and handles the answer through
        // runOnUiThread before touching any dialog. A supported version leads to the permission
        // request; an unsupported one shows a warning on the activity FoboApplication reports as
        // current.
        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(final boolean isSupported) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSupported) {
                            requestImagePermissions();
                        } else {
                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), InstallBikeActivity.this.getString(R.string.title_warning), InstallBikeActivity.this.getString(R.string.mobile_unavailable), null);
                        }
                    }
                });
            }
        });
    }

    private void requestCameraPermission(){
        // A platform request for CAMERA alone with code 3, answered in onRequestPermissionsResult.
        // requestImagePermissions uses it when the library reports a permanent denial.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
    }
    private void requestImagePermissions() {
        // isUpToAndroid10 comes from the base activity. On that branch, storage write permission
        // is requested along with the camera; otherwise only the camera is requested.
        if(isUpToAndroid10()){
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues the request without showing any rationale to the user.
                            token.continuePermissionRequest();
                        }

                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The picker opens only when every permission in this request has been
                            // granted.
                            if(report.areAllPermissionsGranted()) {
                                openImagePicker();
                            }

                            // check for permanent denial of any permission
                            if (report.isAnyPermissionPermanentlyDenied()) {
                                // A permanent denial of any listed permission falls back to the
                                // direct CAMERA request with code 3.
                                requestCameraPermission();
                            }
                        }
                    }).check();
        } else {
            Dexter.withActivity(this)
                    .withPermissions(Manifest.permission.CAMERA)
                    .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }

                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if(report.areAllPermissionsGranted()) {
                        openImagePicker();
                    }

                    // check for permanent denial of any permission
                    if (report.isAnyPermissionPermanentlyDenied()) {
                        requestCameraPermission();
                    }
                }
            }).check();
        }
    }

    /**
     * Called by SaveSuccessRunnable after a successful save when an image was picked. It needs the
     * stored APP_TOKEN; with no token, the local image is deleted and a session-expired warning
     * appears, and the screen stays open.
     */
    void uploadProfileImage(final String bikeId, final String profileName, String imageFileName) {
        String token = FoboApplication.instance.getStringPreference("APP_TOKEN", "");
        if(!token.equals("")){
            // The file name goes in both bare and with ".png". ImageUploadCallback keeps the bare
            // name and sends 200, 400 and 502 to their own runnables, and 500 and any other status
            // to ServerErrorRunnable.
            ImageUploadHelper.uploadImageWithSizeCheck(this, token, profileName, imageFileName, imageFileName + ".png", new ImageUploadCallback(this, bikeId, imageFileName));
        } else {
            deleteProfileImage(imageName, true);
            DialogHelper.dismissLoadingDialog();
            DialogHelper.showWarningInfo(this, getString(R.string.title_warning), getString(R.string.msg_session_expired), null);
        }
    }

    /**
     * With withReset true, a null or empty name falls back to the imageName field; with withReset
     * false, the name must be non-null. An empty name deletes nothing. Only the .png file is
     * removed, and imageName and imageSelected keep their values.
     */
    void deleteProfileImage(String imageFileName, boolean withReset) {
        if(withReset && (imageFileName == null || imageFileName.isEmpty())){
            imageFileName = imageName;
        }
        if(!imageFileName.equals("")) {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName + ".png");
            if (file.exists()) file.delete();
        }
    }

    /**
     * Dismisses the loading dialog, then toasts either the msg_save_bike text formatted with the
     * bike name or the server error text. The screen closes in either case.
     */
    void showSaveResult(boolean success, String serverError, String bikeName) {
        DialogHelper.dismissLoadingDialog();
        if (success) {
            String msg = String.format(getString(R.string.msg_save_bike), bikeName);
            ToastHelper.showToast(this, msg, false);
        } else {
            ToastHelper.showToast(this, serverError, false);
        }
        finish();
    }
    void renameProfileImage(String bikeId, String imageFileName, String imageURL) {
        Log.e("InstallBikeActivity", "changeImageName: imageURL = " + imageURL);
        Log.e("InstallBikeActivity", "changeImageName: oldProfileName = " + imageFileName);
        Log.e("InstallBikeActivity", "changeImageName: bikeId = " + bikeId);
        String[] pieces = imageURL.split("/");
        String newImageName = pieces[5].replaceAll("[^a-zA-Z0-9\\.]", "");// keep only letters, digits and dots
        File profileImage = new File(FoboApplication.instance.getExternalFilesDir(null), imageFileName + ".png");
        // The local file is renamed to the full cleaned name, extension included, so it no longer
        // follows the bike2_ pattern that deleteProfileImage and loadProfileImage expect.
        profileImage.renameTo(new File(FoboApplication.instance.getExternalFilesDir(null), pieces[5].replaceAll("[^a-zA-Z0-9\\.]", "")));
        // Stores the cleaned name up to its first dot, so "abc123.png" is saved as "abc123"; the
        // name must contain a dot.
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + bikeId, newImageName.substring(0, newImageName.indexOf(".")));
        DialogHelper.dismissLoadingDialog();
        ToastHelper.showToast(this, getString(R.string.msg_save_profile_success), false);
        finish();
    }

}
