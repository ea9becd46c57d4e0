package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.ImageUploadHelper;
import app.document.LocationHelper;
import app.document.ToastHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;
import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;

/**
 * Settings of one group ride. With isNew and isOwner it creates a group; with isNew alone it joins
 * the group named by groupId (or joinGroupId); otherwise it edits the group: the owner changes the
 * name, the event, the route, the picture and removes riders, and every member picks the bike and,
 * when not the owner, whether they ride in the event. The static flags tell MapActivity and
 * GroupRidePagerFragment what the last save changed; they reset them after reading.
 */
public class GroupRideSettingActivity extends FoboBaseActivity implements View.OnClickListener {

    private static final String TAG = "GroupRideSettingActivity";

    /**
     * Request code of the ImagePickerActivity result, as the other picture screens use.
     */
    private static final int PICK_IMAGE_REQUEST = 4;

    /**
     * Set once a save, join or rider removal reached the server.
     */
    public static boolean groupSaving = false;

    /**
     * Set when that save changed the event or the user's own member entry, or removed a rider.
     */
    public static boolean memberUpdatedFlag = false;

    /**
     * Whether the group's event is running after the last save.
     */
    public static boolean groupEventActiveFlag = false;

    /**
     * Whether the user rides in the event after the last save of their member entry.
     */
    public static boolean involveFlag = false;

    /**
     * Set by showRouteAddresses when MapCoordinatesPickingActivity stored a new origin or
     * destination in ORIGIN_* / DESTINATION_*; onResume takes the values and clears the flags.
     */
    private static boolean originPicked = false;
    private static boolean destinationPicked = false;

    /**
     * Extras of the starter; the upload and rider classes of this screen read isNew and groupName.
     */
    boolean isNew;
    boolean isOwner;
    String groupId = "";
    String groupName = "";

    private GroupRide ride;
    private Map<String, Map<String, String>> routeLocation = new HashMap<>();
    private final List<Bike> bikes = new ArrayList<>();

    /**
     * Picture picked for a group that does not exist yet; it is uploaded once the group is created.
     */
    private String pendingImageName = "";

    /**
     * The owner's edits replace these on the cached group; a failed save puts them back.
     */
    private String savedName;
    private boolean savedEventActive;
    private Map<String, Map<String, String>> savedRoute;

    private String riderLatitude = "0";
    private String riderLongitude = "0";

    /**
     * Picasso keeps only a weak reference to its target, so the download target is held here.
     */
    private Target imageTarget;

    private ImageView groupImageView;
    private EditText nameInput;
    private Spinner bikeSpinner;
    private TextView originText;
    private TextView destinationText;
    private Button originButton;
    private Button destinationButton;
    private SwitchCompat eventSwitch;
    private SwitchCompat involveSwitch;
    private TextView ridersLabel;
    private LinearLayout ridersLayout;

    /**
     * Called by MapCoordinatesPickingActivity after it stored the picked side in the preferences.
     * The screen shows the new value when it comes back to the front.
     */
    public static void showRouteAddresses(boolean isOrigin) {
        if (isOrigin) {
            originPicked = true;
        } else {
            destinationPicked = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_ride_setting);

        isNew = getIntent().getBooleanExtra("isNew", false);
        isOwner = getIntent().getBooleanExtra("isOwner", false);
        String extraGroupId = getIntent().getStringExtra("groupId");
        String joinGroupId = getIntent().getStringExtra("joinGroupId");
        groupId = extraGroupId == null ? "" : extraGroupId;
        if (joinGroupId != null && !joinGroupId.isEmpty()) {
            groupId = joinGroupId;
        }
        originPicked = false;
        destinationPicked = false;

        ImageButton backButton = findViewById(R.id.btnBack);
        TextView titleText = findViewById(R.id.txtTitle);
        groupImageView = findViewById(R.id.iv_group_image);
        nameInput = findViewById(R.id.et_group_name);
        bikeSpinner = findViewById(R.id.sp_group_bike);
        originText = findViewById(R.id.tv_group_origin);
        destinationText = findViewById(R.id.tv_group_destination);
        originButton = findViewById(R.id.btn_group_origin);
        destinationButton = findViewById(R.id.btn_group_destination);
        eventSwitch = findViewById(R.id.sw_group_event);
        involveSwitch = findViewById(R.id.sw_group_involve);
        ridersLabel = findViewById(R.id.tv_group_riders);
        ridersLayout = findViewById(R.id.ll_group_riders);
        Button saveButton = findViewById(R.id.btn_group_save);

        backButton.setOnClickListener(this);
        groupImageView.setOnClickListener(this);
        originButton.setOnClickListener(this);
        destinationButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Only the owner edits the group's own fields; members change their bike and involvement.
        nameInput.setEnabled(isOwner);
        originButton.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        destinationButton.setVisibility(isOwner ? View.VISIBLE : View.GONE);
        eventSwitch.setVisibility(!isNew && isOwner ? View.VISIBLE : View.GONE);
        involveSwitch.setVisibility(!isNew && !isOwner ? View.VISIBLE : View.GONE);
        ridersLabel.setVisibility(isNew ? View.GONE : View.VISIBLE);
        ridersLayout.setVisibility(isNew ? View.GONE : View.VISIBLE);

        List<String> bikeNames = new ArrayList<>();
        for (Bike bike : Bike.listby()) {
            bikes.add(bike);
            bikeNames.add(bike.getName());
        }
        bikeSpinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, bikeNames));

        // The rider's position goes with a create or a join; it stays 0 when no fix arrives.
        LocationHelper.getLastLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location, double latitude, double longitude, double accuracy) {
                riderLatitude = String.valueOf(latitude);
                riderLongitude = String.valueOf(longitude);
            }
        });

        if (isNew && isOwner) {
            titleText.setText(getString(R.string.group_setting_title_new));
            saveButton.setText(getString(R.string.group_btn_create));
            ride = new GroupRide();
            ride.setOwner(UserSession.getEmail());
            ride.setAllowJoin(true);
            showRoute();
        } else {
            if (isNew) {
                titleText.setText(getString(R.string.group_setting_title_join));
                saveButton.setText(getString(R.string.text_join));
            }
            // A group the user is not in yet is not cached; loadGroup fetches it.
            ride = GroupRide.getGroupRideList().get(groupId);
            if (ride != null && ride.getGroupID() != null) {
                showGroup();
            }
            loadGroup();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (originPicked) {
            originPicked = false;
            routeLocation.put("origin", pickedLocation("ORIGIN_LATITUDE", "ORIGIN_LONGITUDE"));
        }
        if (destinationPicked) {
            destinationPicked = false;
            routeLocation.put("destination", pickedLocation("DESTINATION_LATITUDE", "DESTINATION_LONGITUDE"));
        }
        showRoute();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            finish();
        } else if (id == R.id.iv_group_image) {
            if (isOwner) {
                choosePicture();
            }
        } else if (id == R.id.btn_group_origin) {
            pickRoutePoint(true);
        } else if (id == R.id.btn_group_destination) {
            pickRoutePoint(false);
        } else if (id == R.id.btn_group_save) {
            saveGroup();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                handlePickedImage(data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Fetches the group and its members, then shows them. A group that cannot be had closes the
     * screen after the warning; an expired session logs out.
     */
    private void loadGroup() {
        DialogHelper.showLoadingDialog(this, getString(R.string.group_ride), getString(R.string.loading_message));
        DocumentHelper.getGroupRideProfile(groupId, new DocumentHelper.GroupRideCallback() {
            @Override
            public void onSuccess() {
                DialogHelper.dismissLoadingDialog();
                ride = GroupRide.getInstance(groupId);
                showGroup();
            }

            @Override
            public void onFailure(String message) {
                showErrorAndFinish(message);
            }

            @Override
            public void onForbidden() {
                DialogHelper.dismissLoadingDialog();
                logout();
            }

            @Override
            public void onNotFound() {
                showErrorAndFinish(getString(R.string.error_group_ride_group_not_found));
            }

            @Override
            public void onNoInternetConnection() {
                showErrorAndFinish(getString(R.string.no_internet_connection));
            }
        });
    }

    private void showErrorAndFinish(String message) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this, getString(R.string.general_error), message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    /**
     * Fills the screen from the cached group and the user's member entry.
     */
    private void showGroup() {
        groupName = ride.getName() == null ? "" : ride.getName();
        nameInput.setText(groupName);
        routeLocation = new HashMap<>(ride.getRoute_location() == null
                ? new HashMap<String, Map<String, String>>() : ride.getRoute_location());
        showRoute();
        eventSwitch.setChecked(ride.isEventActive());

        GroupMember me = GroupMember.getGroupMemberList().get(groupId + "_" + UserSession.getEmail());
        if (me != null) {
            involveSwitch.setChecked(me.isInvolve());
            for (int i = 0; i < bikes.size(); i++) {
                if (bikes.get(i).getBikeId().equals(me.getBikeId())) {
                    bikeSpinner.setSelection(i);
                }
            }
        }

        ridersLayout.removeAllViews();
        List<String> riders = ride.getRider_details() == null ? new ArrayList<String>() : ride.getRider_details();
        for (String email : riders) {
            View row = getLayoutInflater().inflate(R.layout.layout_group_setting_rider, ridersLayout, false);
            GroupMember member = GroupMember.getGroupMemberList().get(groupId + "_" + email);
            ((TextView) row.findViewById(R.id.tv_rider_name)).setText(member != null ? member.getName() : email);
            ((TextView) row.findViewById(R.id.tv_rider_email)).setText(email);
            View deleteButton = row.findViewById(R.id.btn_rider_delete);
            // The owner removes other riders; nobody removes the owner here.
            if (isOwner && !isNew && !email.equals(ride.getOwner())) {
                deleteButton.setOnClickListener(new DeleteClickListener(this, email, row));
            } else {
                deleteButton.setVisibility(View.GONE);
            }
            ridersLayout.addView(row);
        }
        loadGroupImage();
    }

    private Map<String, String> pickedLocation(String latitudeKey, String longitudeKey) {
        Map<String, String> point = new HashMap<>();
        point.put("lat", FoboApplication.instance.getStringPreference(latitudeKey, "0"));
        point.put("long", FoboApplication.instance.getStringPreference(longitudeKey, "0"));
        return point;
    }

    private void showRoute() {
        originText.setText(describePoint(routeLocation.get("origin")));
        destinationText.setText(describePoint(routeLocation.get("destination")));
    }

    private String describePoint(Map<String, String> point) {
        if (point == null || point.get("lat") == null || point.get("long") == null) {
            return getString(R.string.value_not_set);
        }
        return point.get("lat") + ", " + point.get("long");
    }

    /**
     * Opens MapCoordinatesPickingActivity on the current value of one side of the route.
     */
    private void pickRoutePoint(boolean isOrigin) {
        Map<String, String> point = routeLocation.get(isOrigin ? "origin" : "destination");
        String prefix = isOrigin ? "isOrigin" : "isDestination";
        Intent intent = new Intent(this, MapCoordinatesPickingActivity.class);
        intent.putExtra("isOrigin", isOrigin);
        intent.putExtra("isNew", point == null);
        // The picker reads "" as a side that was never set.
        intent.putExtra(prefix + "_lat", point == null ? "" : point.get("lat"));
        intent.putExtra(prefix + "_long", point == null ? "" : point.get("long"));
        startActivity(intent);
    }

    private Bike selectedBike() {
        int position = bikeSpinner.getSelectedItemPosition();
        if (position < 0 || position >= bikes.size()) {
            return null;
        }
        return bikes.get(position);
    }

    /**
     * Create, join, owner edit or member edit, as the extras chose.
     */
    private void saveGroup() {
        if (ride == null) {
            // The group is still loading.
            return;
        }
        String name = nameInput.getText().toString().trim();
        final Bike bike = selectedBike();
        if (isOwner && name.isEmpty()) {
            DialogHelper.showWarningInfo(this, getString(R.string.general_error), getString(R.string.group_name_empty_error), null);
            return;
        }
        if (bike == null) {
            DialogHelper.showWarningInfo(this, getString(R.string.general_error),
                    getString(isOwner ? R.string.owner_not_pair_bike_in_this_group : R.string.member_not_pair_bike_in_this_group), null);
            return;
        }

        if (isNew && isOwner) {
            DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
            ride.setName(name);
            ride.setRoute_location(routeLocation);
            // The create reply carries only the groupId, so the new group is dated today in the
            // list's yyyy/MM/dd, which its home card reads.
            ride.setGroup_created_date(new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()));
            saveGroupDocument(bike);
        } else if (isNew) {
            DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
            joinGroup(bike);
        } else if (isOwner) {
            // Starting the event needs the owner to ride in no other group.
            if (eventSwitch.isChecked() && !ride.isEventActive()) {
                checkNotInvolvedThen(new Runnable() {
                    @Override
                    public void run() {
                        updateGroup(bike);
                    }
                });
            } else {
                DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
                updateGroup(bike);
            }
        } else {
            if (involveSwitch.isChecked() && !isMemberInvolved()) {
                if (!ride.isEventActive()) {
                    DialogHelper.showWarningInfo(this, getString(R.string.general_error), getString(R.string.error_group_event_not_active), null);
                    return;
                }
                checkNotInvolvedThen(new Runnable() {
                    @Override
                    public void run() {
                        updateMember(bike, 1);
                    }
                });
            } else {
                DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
                updateMember(bike, involveSwitch.isChecked() ? 1 : 0);
            }
        }
    }

    /**
     * Runs next only when the user rides in none of their groups; otherwise warns. Only the first
     * answer counts: checkInvolve may report once per group. The listener is cleared only after
     * the final "not involved" answer, as MapActivity does, since a later reply would still call it.
     */
    private void checkNotInvolvedThen(final Runnable next) {
        DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
        final boolean[] answered = {false};
        DocumentHelper.setLoadingCallback(true, new DocumentHelper.ConnectionListener() {
            @Override
            public void onLoadingChanged(boolean isInvolved) {
                if (!isInvolved) {
                    DocumentHelper.setLoadingCallback(false, null);
                }
                if (answered[0]) {
                    return;
                }
                answered[0] = true;
                if (isInvolved) {
                    showSaveError(getString(R.string.group_already_involved));
                } else {
                    next.run();
                }
            }

            @Override
            public void onComplete() {
                if (!answered[0]) {
                    answered[0] = true;
                    showSaveError(getString(R.string.msg_group_status_unknown));
                }
            }

            @Override
            public void onNoInternetConnection() {
                if (!answered[0]) {
                    answered[0] = true;
                    showSaveError(getString(R.string.no_internet_connection));
                }
            }
        });
        DocumentHelper.checkInvolvedGroups();
    }

    /**
     * Creates the group (isNew) or saves the owner's changes. A new group's picture is uploaded
     * after the create; an owner edit that changed the bike goes on to the owner's member entry.
     */
    private void saveGroupDocument(final Bike bike) {
        DocumentHelper.saveGroupRideDocument(isNew, ride, UserSession.getUserName(), riderLatitude, riderLongitude, bike.getBikeId(),
                new DocumentHelper.GroupRideSaveListener() {
                    @Override
                    public void onResult(boolean created, String rider, String latitude, String longitude, String newGroupId) {
                        groupSaving = true;
                        groupEventActiveFlag = ride.isEventActive();
                        if (!created && ride.isEventActive() != savedEventActive) {
                            memberUpdatedFlag = true;
                        }
                        if (created) {
                            groupId = newGroupId;
                            if (!pendingImageName.isEmpty()) {
                                FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + groupId, pendingImageName);
                                uploadGroupImage(groupId, pendingImageName);
                            } else {
                                finishSave(getString(R.string.group_ride_saved));
                            }
                        } else if (!bike.getBikeId().equals(memberBikeId())) {
                            updateMember(bike, isMemberInvolved() ? 1 : 0);
                        } else {
                            finishSave(getString(R.string.group_ride_saved));
                        }
                    }

                    @Override
                    public void onError(String message) {
                        restoreGroup();
                        showSaveError(message);
                    }

                    @Override
                    public void onAuthFailure() {
                        restoreGroup();
                        DialogHelper.dismissLoadingDialog();
                        logout();
                    }

                    @Override
                    public void onNoInternetConnection() {
                        restoreGroup();
                        showSaveError(getString(R.string.no_internet_connection));
                    }
                });
    }

    /**
     * Puts the owner's edits on the cached group and saves it; restoreGroup undoes them when the
     * save fails.
     */
    private void updateGroup(Bike bike) {
        savedName = ride.getName();
        savedEventActive = ride.isEventActive();
        savedRoute = ride.getRoute_location();
        ride.setName(nameInput.getText().toString().trim());
        ride.setEventActive(eventSwitch.isChecked());
        ride.setRoute_location(routeLocation);
        saveGroupDocument(bike);
    }

    private void restoreGroup() {
        if (!isNew) {
            ride.setName(savedName);
            ride.setEventActive(savedEventActive);
            ride.setRoute_location(savedRoute);
        }
    }

    private boolean isMemberInvolved() {
        GroupMember me = GroupMember.getGroupMemberList().get(groupId + "_" + UserSession.getEmail());
        return me != null && me.isInvolve();
    }

    private String memberBikeId() {
        GroupMember me = GroupMember.getGroupMemberList().get(groupId + "_" + UserSession.getEmail());
        return me == null || me.getBikeId() == null ? "" : me.getBikeId();
    }

    /**
     * Saves the user's bike and involvement in the group.
     */
    private void updateMember(final Bike bike, final int involve) {
        DocumentHelper.updateGroupMember(groupId, bike.getBikeId(), involve, UserSession.getUserName(), new DocumentHelper.NoticeCallback() {
            @Override
            public void onSuccess() {
                GroupMember me = GroupMember.getInstance(groupId + "_" + UserSession.getEmail());
                me.setBikeId(bike.getBikeId());
                me.setInvolve(involve == 1);
                groupSaving = true;
                memberUpdatedFlag = true;
                involveFlag = involve == 1;
                groupEventActiveFlag = ride.isEventActive();
                finishSave(getString(R.string.group_ride_saved));
            }

            @Override
            public void onError(String message) {
                showSaveError(message);
            }

            @Override
            public void onAuthFailed() {
                DialogHelper.dismissLoadingDialog();
                logout();
            }

            @Override
            public void onNoInternetConnection() {
                showSaveError(getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * Joins the group with the chosen bike at the rider's position.
     */
    private void joinGroup(Bike bike) {
        DocumentHelper.postGroupRideMember(groupId, bike.getBikeId(), Double.parseDouble(riderLatitude),
                Double.parseDouble(riderLongitude), UserSession.getUserName(), new DocumentHelper.JoinCallback() {
                    @Override
                    public void onSuccess() {
                        groupSaving = true;
                        memberUpdatedFlag = true;
                        involveFlag = false;
                        groupEventActiveFlag = ride != null && ride.isEventActive();
                        finishSave(getString(R.string.group_ride_joined_on_server));
                    }

                    @Override
                    public void onError(String message) {
                        showSaveError(message);
                    }

                    @Override
                    public void onForbidden() {
                        DialogHelper.dismissLoadingDialog();
                        logout();
                    }

                    @Override
                    public void onNoInternetConnection() {
                        showSaveError(getString(R.string.no_internet_connection));
                    }
                });
    }

    private void showSaveError(String message) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(this, getString(R.string.general_error), message, null);
    }

    private void finishSave(String message) {
        DialogHelper.dismissLoadingDialog();
        ToastHelper.showToast(this, message, false);
        finish();
    }

    /**
     * Removes one rider from the group (DeleteClickListener asks first) and drops their row.
     */
    void removeRider(final String riderId, final View view) {
        DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
        DocumentHelper.removeGroupMember(riderId, groupId, new DocumentHelper.GroupMemberCallback() {
            @Override
            public void onSuccess() {
                DialogHelper.dismissLoadingDialog();
                ridersLayout.removeView(view);
                ride.getRider_details().remove(riderId);
                GroupMember.removeGroupMember(groupId + "_" + riderId);
                groupSaving = true;
                memberUpdatedFlag = true;
                groupEventActiveFlag = ride.isEventActive();
                ToastHelper.showToast(GroupRideSettingActivity.this, getString(R.string.rider_removed_from_group), false);
            }

            @Override
            public void onFailure(String message) {
                showSaveError(message);
            }

            @Override
            public void onForbidden() {
                DialogHelper.dismissLoadingDialog();
                logout();
            }

            @Override
            public void onNoInternetConnection() {
                showSaveError(getString(R.string.no_internet_connection));
            }
        });
    }

    /**
     * The owner picks a new picture; an existing group with a picture may also have it removed.
     */
    private void choosePicture() {
        if (isNew || FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + groupId, "").isEmpty()) {
            requestImagePermissions();
            return;
        }
        String[] options = {getString(R.string.group_photo_change), getString(R.string.group_photo_remove)};
        new AlertDialog.Builder(this).setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    requestImagePermissions();
                } else {
                    removeGroupImage();
                }
            }
        }).show();
    }

    private void requestImagePermissions() {
        String[] permissions;
        if (isUpToAndroid10()) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else if (isAndroid13OrLater()) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};
        } else {
            permissions = new String[]{Manifest.permission.CAMERA};
        }
        Dexter.withActivity(this).withPermissions(permissions).withListener(new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.areAllPermissionsGranted()) {
                    openImagePicker();
                } else {
                    DialogHelper.showWarningInfo(GroupRideSettingActivity.this, getString(R.string.general_error),
                            getString(R.string.common_permission_needed), null);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                token.continuePermissionRequest();
            }
        }).check();
    }

    private void openImagePicker() {
        ImagePickerActivity.showImagePickerOptions(this, new ImagePickerActivity.ImagePickerCallback() {
            @Override
            public void onCameraSelected() {
                Intent intent = new Intent(GroupRideSettingActivity.this, ImagePickerActivity.class);
                intent.putExtra("image_picker_option", 0);
                intent.putExtra("lock_aspect_ratio", true);
                intent.putExtra("aspect_ratio_x", 1);
                intent.putExtra("aspect_ratio_Y", 1);
                intent.putExtra("set_bitmap_max_width_height", true);
                intent.putExtra("max_width", 1000);
                intent.putExtra("max_height", 1000);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }

            @Override
            public void onGallerySelected() {
                Intent intent = new Intent(GroupRideSettingActivity.this, ImagePickerActivity.class);
                intent.putExtra("image_picker_option", 1);
                intent.putExtra("lock_aspect_ratio", true);
                intent.putExtra("aspect_ratio_x", 1);
                intent.putExtra("aspect_ratio_Y", 1);
                startActivityForResult(intent, PICK_IMAGE_REQUEST);
            }
        });
    }

    /**
     * Writes the picked picture as a PNG named after the group and the time in seconds. A new
     * group keeps it until it is created; an existing one asks before uploading it.
     */
    private void handlePickedImage(Intent data) {
        Uri uri = data.getParcelableExtra("path");
        String name = (groupId.isEmpty() ? "group" : groupId) + "_" + (new Date().getTime() / 1000);
        try (InputStream inputStream = getContentResolver().openInputStream(uri);
             FileOutputStream outputStream = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png"))) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            groupImageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            Log.e(TAG, "handlePickedImage: " + e.getMessage());
            DialogHelper.showWarningInfo(this, getString(R.string.general_error), getString(R.string.image_not_saved_error), null);
            return;
        }

        if (isNew) {
            if (!pendingImageName.isEmpty()) {
                deleteProfileImage(pendingImageName);
            }
            pendingImageName = name;
            return;
        }
        // As on the group cards, the picture in use is replaced by the new file before the upload.
        deleteProfileImage(FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupId, ""));
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + groupId, name);
        final String newName = name;
        DialogHelper.showConfirmDialog(this, getString(R.string.confirm), getString(R.string.group_photo_upload_confirm),
                getString(R.string.popup_yes), getString(R.string.popup_no),
                new ConfirmUploadClickListener(this, groupId, newName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProfileImage(newName);
                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + groupId);
                        loadGroupImage();
                    }
                });
    }

    /**
     * Uploads a picture file of this group; LoadCallback takes each result.
     */
    void uploadGroupImage(String groupId, String fileName) {
        ImageUploadHelper.uploadGroupRideImage(this, groupId, fileName, fileName + ".png", new LoadCallback(this, groupId, fileName));
    }

    /**
     * Last step after an upload: reloads the group so its new picture URL is stored;
     * ProfileImageCallback goes on from there.
     */
    void leaveGroupRide(String groupId, String fileName) {
        DocumentHelper.getGroupRideProfile(groupId, new ProfileImageCallback(this, groupId, fileName));
    }

    /**
     * A failed upload of an existing group's picture: retry it, or leave it and keep the stored
     * picture.
     */
    void confirmLeaveGroup(final String groupId, String message, final String fileName) {
        DialogHelper.showConfirmDialog(this, getString(R.string.general_error), message, getString(R.string.btn_retry),
                getString(R.string.text_leave), new ConfirmUploadClickListener(this, groupId, fileName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteProfileImage(fileName);
                        FoboApplication.instance.removePreference("PROFILE_IMAGE" + groupId);
                        loadGroupImage();
                    }
                });
    }

    /**
     * Deletes a local picture file; an empty name deletes nothing.
     */
    void deleteProfileImage(String fileName) {
        if (fileName != null && !fileName.isEmpty()) {
            GroupRide.deleteImage(fileName + ".png");
        }
    }

    /**
     * Gives the uploaded file the name the server's URL carries, so the name check of the group
     * cards matches, then shows it. A new group is done after this.
     */
    void renameUploadedImage(String groupId, String fileName, String imageUrl) {
        String urlFileName = urlImageName(imageUrl);
        File directory = FoboApplication.instance.getExternalFilesDir(null);
        new File(directory, fileName + ".png").renameTo(new File(directory, urlFileName + ".png"));
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + groupId, urlFileName);
        showImageFile(urlFileName);
        if (isNew) {
            finishSave(getString(R.string.group_ride_saved));
        } else {
            DialogHelper.dismissLoadingDialog();
        }
    }

    /**
     * Downloads the group's picture, stores it under the URL's name and shows it.
     */
    void downloadProfileImage(final String groupId, final String imageUrl) {
        imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                try {
                    String name = urlImageName(imageUrl);
                    FileOutputStream outputStream = new FileOutputStream(new File(FoboApplication.instance.getExternalFilesDir(null), name + ".png"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + groupId, name);
                } catch (Exception e) {
                    Log.e(TAG, "downloadProfileImage: " + e.getMessage());
                }
                groupImageView.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                groupImageView.setImageResource(R.drawable.icon_joinguide);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Picasso.get().load(imageUrl).into(imageTarget);
    }

    /**
     * Shows the stored picture when its file matches the group's URL; otherwise fetches it through
     * ImageCheckCallback, or shows the default icon when the group has no picture.
     */
    private void loadGroupImage() {
        String imageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + groupId, "");
        String fileName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupId, "");
        if (imageUrl.isEmpty()) {
            groupImageView.setImageResource(R.drawable.icon_joinguide);
        } else if (!fileName.isEmpty() && urlImageName(imageUrl).equals(fileName)
                && new File(FoboApplication.instance.getExternalFilesDir(null), fileName + ".png").exists()) {
            showImageFile(fileName);
        } else {
            VolleyRequestHelper.checkServerVersion(this, new ImageCheckCallback(this, groupId));
        }
    }

    private void showImageFile(String fileName) {
        Bitmap bitmap = BitmapFactory.decodeFile(new File(FoboApplication.instance.getExternalFilesDir(null), fileName + ".png").getPath());
        if (bitmap != null) {
            groupImageView.setImageBitmap(bitmap);
        } else {
            groupImageView.setImageResource(R.drawable.icon_joinguide);
        }
    }

    /**
     * The file name part of a picture URL: path segment 5 with everything but letters, digits and
     * dots dropped, cut at the first dot.
     */
    private static String urlImageName(String imageUrl) {
        String name = imageUrl.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
        return name.substring(0, name.indexOf("."));
    }

    /**
     * Removes the group's picture on the server and here.
     */
    private void removeGroupImage() {
        DialogHelper.showLoadingDialog(this, getString(R.string.settings_please_wait), getString(R.string.loading_message));
        DocumentHelper.deleteGroupRideImage(groupId, new DocumentHelper.GroupRideImageDeleteListener() {
            @Override
            public void onSuccess() {
                DialogHelper.dismissLoadingDialog();
                GroupRide.removeImage(groupId);
                ride.setImage("");
                groupImageView.setImageResource(R.drawable.icon_joinguide);
            }

            @Override
            public void onError(String message) {
                showSaveError(message);
            }

            @Override
            public void onAuthFailure() {
                DialogHelper.dismissLoadingDialog();
                logout();
            }

            @Override
            public void onNoInternetConnection() {
                showSaveError(getString(R.string.no_internet_connection));
            }
        });
    }
}
