/*
 * Drives one card of the group ride pager: the card with id "add" opens group creation, while any
 * other id shows the cached group's name, image, status and members, plus a small osmdroid map
 * while the event is active and the user is involved. onCreateView fills the views, and onResume
 * fetches the group profile; when the event is active for this user it uploads the user's own
 * position, reloads member pins and draws the route. A local broadcast receiver, registered from
 * onStart to onStop, redraws or purges the group on push cases. Leaving, deleting and image upload
 * pass through a server version check and small callback classes that call back into this
 * fragment's package-level methods.
 */
package app.bikelist;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.imageview.ShapeableImageView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.activities.FoboBaseActivity;
import my.com.valletra.fobobike2.activities.FoboMainActivity;
import my.com.valletra.fobobike2.activities.GroupRideSettingActivity;
import my.com.valletra.fobobike2.activities.ImagePickerActivity;
import my.com.valletra.fobobike2.activities.MapActivity;
import my.com.valletra.fobobike2.activities.MapCoordinatesPickingActivity;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.GroupRideService;

import app.document.BluetoothHelper;
import app.document.BitmapUtils;
import app.document.CacheMemoryHelper;
import app.document.ConnectivityHelper;
import app.document.CrashLogReporter;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.ImageUploadHelper;
import app.document.ToastHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;

import app.map.InfoBubble;
import app.map.TileSourceManager;

import org.osmdroid.views.overlay.OverlayWithIW;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

public class GroupRidePagerFragment extends Fragment {
    /**
     * Captured in onCreateView from getActivity(). Host refreshes and pager swipe toggles cast it
     * to FoboMainActivity; the receiver and onResume test instanceof first, while deleteGroup,
     * removeMemberFromGroup, loadGroupRideData and the touch listeners cast it directly.
     */
    private Activity hostActivity;
    private View rootView;
    private RelativeLayout headerRowOwner;
    private RelativeLayout headerRowAdd;
    private RelativeLayout statusRow;
    private RelativeLayout mapPlaceholderRow;
    private RelativeLayout settingsRow;
    private ListView memberListView;
    private MapView mapView;
    private TileSourceManager tileSourceHelper;

    private ImageButton btnEditGroup;
    private ImageButton btnGroupOptions;
    private TextView tvGroupName;
    private TextView tvEventStatus;
    private TextView tvCreatedDate;
    private TextView tvOwnerName;
    private TextView tvBikeName;
    private TextView tvMemberCount;

    /**
     * Marker instances for members, rebuilt from scratch on each displayMemberMarkers call.
     */
    private List markerList = new ArrayList();
    /**
     * Scale bar overlay built in the active branch of refreshGroup, with its units set by
     * setupMapUnits. clearMapOverlays and restoreMapOverlays add it back after wiping the overlay
     * list, so it survives marker redraws.
     */
    private ScaleBarOverlay routeOverlay;
    private MapCoordinatesPickingActivity.DistanceUnitStrategy pickingListener;
    /**
     * One origin pin and one destination pin for this instance of the fragment.
     * drawRouteMarkers removes them from the current map before re-adding them.
     */
    private Marker startMarker;
    private Marker endMarker;

    /**
     * Route map read by checkRouteChange. routeLocationCache below is written by generateRoute and
     * drawRoute. Both hold the group's "origin" and "destination" maps, each keyed by "lat" and
     * "long" with string values.
     */
    private Map routeLocationData;
    private Map routeLocationCache;
    /**
     * Cached group for this card, reloaded by refreshGroup. It stays null for the "add" card and
     * for an id missing from GroupRide's cache; openMapActivity and the options button read it.
     */
    private GroupRide groupRide;
    /**
     * Involved members of this group, collected by displayMemberMarkers alongside markerList.
     * refreshGroup builds its own list for the adapter instead of using this one.
     */
    private List memberList = new ArrayList();
    /**
     * Set by newInstance, or from the saved "GroupIdState" entry when the fragment is recreated.
     * The value "add" marks the create card. Member keys are built as this id, an underscore and
     * the signed-in email.
     */
    private String groupId;
    /**
     * Last route coordinates seen by checkRouteChange, kept as the raw strings from the route map.
     * They start empty, so the first complete route always counts as a change and gets drawn and
     * zoomed.
     */
    private String originLat = "";
    private String originLong = "";
    private String destLat = "";
    private String destLong = "";
    /**
     * Owner email copied from the group in refreshGroup. displayMemberMarkers,
     * checkMemberInvolveStatus and updateOwnMemberLocation compare it with UserSession's email, so
     * refreshGroup must have run with a cached group before any of them.
     */
    private String ownerEmail;
    private String ownerMemberId = "";
    /**
     * Cleared when checkRouteChange sees new coordinates, and set by drawRoute once the route pins
     * are placed.
     */
    private boolean routeShown = false;
    /**
     * Becomes true in startGroupRide. Until then, every loadGroupRideData call resets the two
     * static flags on GroupRideSettingActivity.
     */
    private boolean groupInitialized = false;
    /**
     * Copied from the group after each successful profile fetch in loadGroupRideData.
     * startMapIfReady only proceeds when it is true.
     */
    private boolean eventActive = false;
    /**
     * Copied from GroupRideService when this object is created, and copied again before each
     * location upload. Zero in either one skips the location upload.
     */
    private double myLongitude = GroupRideService.longitude;
    private double myLatitude = GroupRideService.latitude;
    /**
     * Own position parsed from the member record during displayMemberMarkers. It is kept apart
     * from myLatitude and myLongitude, which come from GroupRideService.
     */
    private double myLat = 0.0d;
    private double myLong = 0.0d;
    private String groupName = "";
    /**
     * Starts empty. refreshGroup sets it to groupId + "_" + the signed-in email, the key that
     * GroupMember.getInstance uses. displayMemberMarkers fills it from the member record only
     * while it is still empty.
     */
    private String myMemberId = "";
    /**
     * True only for the "add" card. The refreshData broadcast and the owner settings click both
     * skip that card.
     */
    private boolean isAddNew = false;
    private boolean unusedFlag = false;
    /**
     * Decided in onCreateView by comparing the group's owner with the signed-in email. It hides
     * the leave icon, enables image picking on the settings row and, in removeMemberFromGroup,
     * also deletes the group image on the server.
     */
    private boolean isOwner = false;
    private boolean needsPositionSync = false;
    private int sensorPollCount = 1;
    private int unusedCounter = 0;
    String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    String displayDateTimeFormat = "dd-MMM-yyyy h:mm a";
    /**
     * Parse and display patterns for the group creation date in refreshGroup: a value stored in
     * "yyyy/MM/dd" form is shown in "MMM dd, yyyy" form.
     */
    private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    private SimpleDateFormat displayDateFormat = new SimpleDateFormat("MMM dd, yyyy");
    /**
     * Raised when image picking starts. Lowered when the upload is handed off, when the version
     * check fails, when the retry dialog is cancelled, or when an activity result with another
     * request code arrives.
     */
    private boolean awaitingImageResult = false;
    /**
     * Static, so it is shared by all pager cards. onResume compares it with the host's selected group
     * id.
     */
    private static String previousGroupId = "";
    private ImageView leaveIcon;
    private ImageView addIcon;
    private ShapeableImageView groupImageView;
    private ShapeableImageView bikeImageView;

    /**
     * Handles "serverData" push cases and "refreshData" requests. It is registered in onStart and
     * unregistered in onStop.
     */
    private final BroadcastReceiver serverDataReceiver = new BroadcastReceiver() {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Both actions arrive through the local broadcast manager. Every branch reads "case"
            // from the extras, so senders must attach an extras bundle.
            if (intent.getAction().equals("serverData")) {
                Log.e("PagerGroupRideFragment", "onReceive: serverData channel");
                String pushCase = intent.getExtras().getString("case");
                // Defaults to an empty id. In the gr01, gr02 and gr002 cases an empty id never
                // matches this card.
                String fcmGroupId = intent.getExtras().getString("groupId", "");
                Log.e("PagerGroupRideFragment", "pager group ride onReceive: " + pushCase);
                Log.e("PagerGroupRideFragment", "pager group ride fcmGroupId: " + fcmGroupId);
                // gr01, gr02 and gr002 share one path that re-reads the group from the cache; gr03
                // purges the group; any other code is only logged.
                switch (pushCase) {
                    case "gr01":
                    case "gr02":
                    case "gr002":
                        // A group that is missing from the cache skips the whole block and falls
                        // through to the plain host refresh below it.
                        if (!fcmGroupId.isEmpty() && fcmGroupId.equals(GroupRidePagerFragment.this.groupId)) {
                            GroupRide instance = GroupRide.getInstance(GroupRidePagerFragment.this.groupId);
                            if (instance != null) {
                                // Active event: an involved rider gets the map redrawn, while a
                                // user no longer listed in getRider_details() loses every local
                                // record of the group.
                                if (instance.isEventActive()) {
                                    if (instance.getRider_details().contains(UserSession.getEmail())) {
                                        GroupMember member = GroupMember.getInstance(GroupRidePagerFragment.this.groupId + "_" + UserSession.getEmail());
                                        // The redraw order matters. clearMapOverlays wipes markers
                                        // and pins; checkRouteChange puts the route pins back, or
                                        // redraws and zooms when the route moved;
                                        // displayMemberMarkers then adds fresh member pins.
                                        if (member != null && member.isInvolve()) {
                                            GroupRidePagerFragment.this.clearMapOverlays();
                                            GroupRidePagerFragment.this.checkRouteChange();
                                            GroupRidePagerFragment.this.displayMemberMarkers();
                                        }
                                    } else {
                                        // The user was dropped from the rider list. Their member
                                        // record and the group are removed from the in-memory
                                        // lists, the repost entries and the GroupRide cache,
                                        // together with the stored group image, before the toast.
                                        String memberKey = GroupRidePagerFragment.this.groupId + "_" + UserSession.getEmail();
                                        CacheMemoryHelper.removeGroupMemberFromList(memberKey);
                                        CacheMemoryHelper.removeGroupMemberRepost(memberKey);
                                        CacheMemoryHelper.removeGroupRideFromList(GroupRidePagerFragment.this.groupId);
                                        CacheMemoryHelper.removeGroupRideRepost(GroupRidePagerFragment.this.groupId);
                                        GroupRide.removeGroupRide(GroupRidePagerFragment.this.groupId);
                                        GroupRide.removeImage(GroupRidePagerFragment.this.groupId);
                                        ToastHelper.showToast(context, FoboApplication.instance.getString(R.string.toast_event_removed), false);
                                    }
                                    if (GroupRidePagerFragment.this.hostActivity != null && (GroupRidePagerFragment.this.hostActivity instanceof FoboMainActivity)) {
                                        ((FoboMainActivity) GroupRidePagerFragment.this.hostActivity).refreshFromFragment(false);
                                    }
                                } else {
                                    if (GroupRidePagerFragment.this.ownerEmail.equals(UserSession.getEmail())) {
                                        FoboApplication.instance.getString(R.string.toast_group_ride_event_canceled);
                                    } else {
                                        FoboApplication.instance.getString(R.string.toast_group_ride_event_stopped);
                                    }
                                    // Event no longer active: the user's member record is marked
                                    // as not involved and stored back through CacheMemoryHelper.
                                    GroupMember member = GroupMember.getInstance(GroupRidePagerFragment.this.groupId + "_" + UserSession.getEmail());
                                    if (member != null) {
                                        member.setInvolve(false);
                                    }
                                    CacheMemoryHelper.storeGroupMember(member);
                                }
                                if (GroupRidePagerFragment.this.hostActivity != null && (GroupRidePagerFragment.this.hostActivity instanceof FoboMainActivity)) {
                                    ((FoboMainActivity) GroupRidePagerFragment.this.hostActivity).refreshFromFragment(false);
                                }
                                break;
                            }
                        }
                        // Reached when the id did not match or the group was not cached; the host
                        // still refreshes the pager.
                        if (GroupRidePagerFragment.this.hostActivity != null && (GroupRidePagerFragment.this.hostActivity instanceof FoboMainActivity)) {
                            ((FoboMainActivity) GroupRidePagerFragment.this.hostActivity).refreshFromFragment(false);
                        }
                        break;
                    case "gr03":
                        // Only the matching card purges the group, but every gr03 push refreshes
                        // the host afterwards, matched or not.
                        if (fcmGroupId.equals(GroupRidePagerFragment.this.groupId)) {
                            ToastHelper.showToast(context, FoboApplication.instance.getString(R.string.toast_group_ride_removed), false);
                            String memberKey = GroupRidePagerFragment.this.groupId + "_" + UserSession.getEmail();
                            CacheMemoryHelper.removeGroupMemberFromList(memberKey);
                            CacheMemoryHelper.removeGroupMemberRepost(memberKey);
                            CacheMemoryHelper.removeGroupRideFromList(GroupRidePagerFragment.this.groupId);
                            CacheMemoryHelper.removeGroupRideRepost(GroupRidePagerFragment.this.groupId);
                            GroupRide.removeGroupRide(GroupRidePagerFragment.this.groupId);
                            GroupRide.removeImage(GroupRidePagerFragment.this.groupId);
                        }
                        if (GroupRidePagerFragment.this.hostActivity != null && (GroupRidePagerFragment.this.hostActivity instanceof FoboMainActivity)) {
                            ((FoboMainActivity) GroupRidePagerFragment.this.hostActivity).refreshFromFragment(false);
                        }
                        break;
                    default:
                        Log.e("PagerGroupRideFragment", "onReceive: pager group ride fragment unknown code " + pushCase);
                        break;
                }
            } else if (intent.getAction().equals("refreshData")) {
                // The refreshData action only knows the "refreshGroup" case. Only the card of the
                // currently selected group reacts, and the add card never does.
                String refreshCase = intent.getExtras().getString("case");
                String selectedGroupRideId = FoboMainActivity.getSelectedGroupRideId();
                if (!refreshCase.equals("refreshGroup")) {
                    Log.e("PagerGroupRideFragment", "onReceive: refresh data pager group unknown code " + refreshCase);
                } else if (!GroupRidePagerFragment.this.isAddNew && GroupRidePagerFragment.this.groupId.equals(selectedGroupRideId)) {
                    // The card redraws itself while the group is still cached; otherwise the host
                    // rebuilds the pager without it.
                    if (GroupRide.getGroupRideList().containsKey(GroupRidePagerFragment.this.groupId)) {
                        Log.e("PagerGroupRideFragment", "onReceive: refreshData: " + refreshCase + ":  groupId = " + GroupRidePagerFragment.this.groupId + ", selectedBikeId = " + selectedGroupRideId);
                        GroupRidePagerFragment.this.refreshGroup();
                    } else if (GroupRidePagerFragment.this.hostActivity != null && (GroupRidePagerFragment.this.hostActivity instanceof FoboMainActivity)) {
                        ((FoboMainActivity) GroupRidePagerFragment.this.hostActivity).refreshFromFragment(false);
                    }
                }
            }
        }
    };

    /**
     * The id is kept in a field, not in fragment arguments. After the system recreates the
     * fragment, it can only be recovered from the "GroupIdState" key saved in onSaveInstanceState.
     */
    public static GroupRidePagerFragment newInstance(String id) {
        GroupRidePagerFragment groupRidePagerFragment = new GroupRidePagerFragment();
        groupRidePagerFragment.groupId = id;
        return groupRidePagerFragment;
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.e("PagerGroupRideFragment", "onCreateView: groupId = " + this.groupId);
        String currentGroupId = this.groupId;
        // Restores the id only when the field is empty and a saved state exists. If the saved key
        // is absent, the id becomes "" and the group lookup below runs with an empty id.
        if ((currentGroupId == null || currentGroupId.isEmpty()) && bundle != null) {
            Log.e("PagerGroupRideFragment", "onCreateView: get groupId from savedInstanceState  = " + bundle.getString("GroupIdState"));
            this.groupId = bundle.getString("GroupIdState", "");
        }
        this.hostActivity = getActivity();
        View inflate = layoutInflater.inflate(R.layout.fragment_pager_group_ride_card, viewGroup, false);
        this.rootView = inflate;
        this.headerRowOwner = (RelativeLayout) inflate.findViewById(R.id.header_row_owner);
        this.headerRowAdd = (RelativeLayout) this.rootView.findViewById(R.id.header_row_add);
        this.settingsRow = (RelativeLayout) this.rootView.findViewById(R.id.settings_row);
        this.statusRow = (RelativeLayout) this.rootView.findViewById(R.id.status_row);
        this.mapPlaceholderRow = (RelativeLayout) this.rootView.findViewById(R.id.map_placeholder_row);
        this.memberListView = (ListView) this.rootView.findViewById(R.id.member_list_view);
        this.mapView = (MapView) this.rootView.findViewById(R.id.map);

        this.btnEditGroup = (ImageButton) this.rootView.findViewById(R.id.btn_edit_group);
        this.btnGroupOptions = (ImageButton) this.rootView.findViewById(R.id.btn_group_options);
        this.tvGroupName = (TextView) this.rootView.findViewById(R.id.tv_group_name);
        this.tvEventStatus = (TextView) this.rootView.findViewById(R.id.tv_group_status);
        this.tvCreatedDate = (TextView) this.rootView.findViewById(R.id.tv_date);
        this.tvOwnerName = (TextView) this.rootView.findViewById(R.id.tv_owner);
        this.tvBikeName = (TextView) this.rootView.findViewById(R.id.tv_owner_bike);
        this.tvMemberCount = (TextView) this.rootView.findViewById(R.id.tv_members);
        this.groupImageView = (ShapeableImageView) this.rootView.findViewById(R.id.groupImage_row);
        this.bikeImageView = (ShapeableImageView) this.rootView.findViewById(R.id.bikeImage_row);
        this.leaveIcon = (ImageView) this.rootView.findViewById(R.id.iv_leave);
        this.addIcon = (ImageView) this.rootView.findViewById(R.id.iv_add);
        // The sentinel id "add" turns the card into a create button. It starts
        // GroupRideSettingActivity with isNew and isOwner set and an empty groupId.
        if (this.groupId.equals("add")) {
            this.isAddNew = true;
            this.headerRowAdd.setVisibility(View.VISIBLE);
            this.headerRowOwner.setVisibility(View.GONE);
            this.groupName = FoboApplication.instance.getString(R.string.create_group_ride);
            // A THEME_COLOUR_ID preference of 1 picks the teal add icon; any other value,
            // including the default 0, picks the lite one.
            if (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) != 1) {
                this.addIcon.setImageResource(R.drawable.icon_group_add_lite);
            } else {
                this.addIcon.setImageResource(R.drawable.icon_group_add_teal);
            }
            this.headerRowAdd.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    Log.e("PagerGroupRideFragment", "onClick: new group ride profile!");
                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                    intent.putExtra("isNew", true);
                    intent.putExtra("isOwner", true);
                    intent.putExtra("groupId", "");
                    GroupRidePagerFragment.this.startActivity(intent);
                }
            });
        } else {
            // Existing group: ownership, button listeners and the first draw all depend on the
            // group being in GroupRide's cache.
            this.isAddNew = false;
            GroupRide groupRide = GroupRide.getInstance(this.groupId);
            this.groupRide = groupRide;
            // With no cached group under this id, neither header is switched and no listener is
            // attached, so the card stays as inflated.
            if (groupRide != null && groupRide.getGroupID() != null) {
                this.headerRowAdd.setVisibility(View.GONE);
                this.headerRowOwner.setVisibility(View.VISIBLE);
                Log.e("PagerGroupRideFragment", "onCreateView: groupRide " + this.groupName + ", owner " + this.groupRide.getOwner());
                // Ownership is fixed here for the card's lifetime. Owners get no leave icon, and
                // only owners get the settings row click that changes the group image.
                if (this.groupRide.getOwner().equals(UserSession.getEmail())) {
                    this.isOwner = true;
                    this.leaveIcon.setVisibility(View.GONE);
                } else {
                    this.isOwner = false;
                    this.leaveIcon.setVisibility(View.VISIBLE);
                }
                // The edit button passes the current isOwner flag, so the settings screen opens
                // the existing group in owner or member mode.
                this.btnEditGroup.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view) {
                        Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                        intent.putExtra("isNew", false);
                        intent.putExtra("isOwner", GroupRidePagerFragment.this.isOwner);
                        intent.putExtra("groupId", GroupRidePagerFragment.this.groupId);
                        GroupRidePagerFragment.this.startActivity(intent);
                    }
                });
                // Opens the leave or delete confirmation for the group held in the groupRide
                // field.
                this.btnGroupOptions.setOnClickListener(new View.OnClickListener() {
                    @Override // android.view.View.OnClickListener
                    public void onClick(View view) {
                        showLeaveOrDeleteDialog(GroupRidePagerFragment.this.groupRide);
                    }
                });
                // 主卡片點擊 → 打開 MapActivity
                this.headerRowOwner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openMapActivity();
                    }
                });
                // Only owners can start the image picking flow from the settings row.
                if (this.isOwner) {
                    this.settingsRow.setOnClickListener(new View.OnClickListener() {
                        @Override // android.view.View.OnClickListener
                        public void onClick(View view) {
                            // Shows a loading dialog before the permission and version checks.
                            // Later steps of the picking flow, such as openImagePicker and the
                            // failure warnings, close it.
                            if (isAddNew) {
                                return;
                            }
                            DialogHelper.showLoadingDialog(GroupRidePagerFragment.this.getContext(), FoboApplication.instance.getString(R.string.dialog_please_wait), FoboApplication.instance.getString(R.string.dialog_loading_data));
                            startGroupImagePicking();
                        }
                    });
                }
                // Fills texts, image, member list or map from the cached group; onResume later
                // fetches fresh data from the server.
                refreshGroup();
            }
        }
        // The inflated view is returned even when the group was not found.
        return this.rootView;
    }

    @Override // androidx.fragment.app.Fragment
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 4 is used by both launchCameraPicker and launchGalleryPicker. Results for
        // this code are handled here and do not reach super.
        if (requestCode == 4) {
            // RESULT_OK (-1) starts the delayed decode and upload; any other result, such as a
            // cancel, offers a retry.
            if (resultCode == -1) {
                handlePickedImage(intent);
                return;
            } else {
                showImageRetryDialog();
                return;
            }
        }
        // Any other request code means the picking flow is no longer waiting, so the flag drops
        // before the result is passed to Fragment.
        this.awaitingImageResult = false;
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Checks two permissions in order. Without camera permission, a confirm dialog offers the
     * camera request; without storage permission, another offers the storage request; with both it
     * restarts startGroupImagePicking. Neither dialog gets a cancel listener.
     */
    private void ensureConnectivity() {
        if (!ConnectivityHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.dialog_no_connectivity), FoboApplication.instance.getString(R.string.dialog_lb_ok), FoboApplication.instance.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int which) {
                    requestCameraPermission();
                }
            }, null);
        } else if (!ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity())) {
            DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.common_permission_needed), FoboApplication.instance.getString(R.string.dialog_lb_ok), FoboApplication.instance.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
                @Override // android.content.DialogInterface.OnClickListener
                public void onClick(DialogInterface dialogInterface, int which) {
                    requestStoragePermission();
                }
            }, null);
        } else {
            startGroupImagePicking();
        }
    }

    /**
     * Gate for startGroupImagePicking: camera permission is always required, and storage
     * permission only before Android 11.
     */
    private boolean hasConnectivityAndPermission() {
        if (!ConnectivityHelper.hasCameraPermission(FoboApplication.instance.getCurrentActivity())) {
            return false;
        }
        // Example: on Android 11 with camera granted and storage denied, this returns true, so
        // ensureConnectivity is not reached.
        return FoboBaseActivity.isAndroid11OrLater() || ConnectivityHelper.hasStoragePermission(FoboApplication.instance.getCurrentActivity());
    }

    private void requestCameraPermission() {
        // Closes the loading dialog before the system permission prompt. The answer arrives
        // through the activity's permission result callback under request code 15.
        DialogHelper.dismissLoadingDialog();
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 15);
    }

    /**
     * Camera mode (option 0) with a locked 1:1 crop and the bitmap capped at 1000 by 1000 pixels.
     * The result comes back to onActivityResult under code 4.
     */
    private void launchCameraPicker() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 0);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        intent.putExtra("set_bitmap_max_width_height", true);
        intent.putExtra("max_width", 1000);
        intent.putExtra("max_height", 1000);
        startActivityForResult(intent, 4);
    }

    /**
     * Requests WRITE_EXTERNAL_STORAGE under request code 14. Unlike requestCameraPermission, it
     * leaves the loading dialog open.
     */
    private void requestStoragePermission() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 14);
    }

    /**
     * Gallery mode (option 1) with a locked 1:1 crop and no size cap. It reports under the same
     * code 4 as the camera path.
     */
    private void launchGalleryPicker() {
        Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
        intent.putExtra("image_picker_option", 1);
        intent.putExtra("lock_aspect_ratio", true);
        intent.putExtra("aspect_ratio_x", 1);
        intent.putExtra("aspect_ratio_Y", 1);
        startActivityForResult(intent, 4);
    }

    /**
     * Uses Dexter to request camera plus write storage up to Android 10, and camera alone on later
     * versions.
     */
    private void requestCameraAndStorage() {
        if (FoboBaseActivity.isUpToAndroid10()) {
            Dexter.withActivity(getActivity()).withPermissions("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE").withListener(new MultiplePermissionsListener() {
                @Override // com.karumi.dexter.listener.multi.MultiplePermissionsListener
                public void onPermissionRationaleShouldBeShown(List list, PermissionToken permissionToken) {
                    // Continues the request at once, so no rationale is shown before the system
                    // prompt.
                    permissionToken.continuePermissionRequest();
                }

                @Override // com.karumi.dexter.listener.multi.MultiplePermissionsListener
                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    // All granted opens the camera or gallery chooser.
                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                        openImagePicker();
                    }
                    // A permanent denial falls back to requestCameraPermission, which closes the
                    // loading dialog and asks for the camera again.
                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                        requestCameraPermission();
                    }
                }
            }).check();
        } else {
            Dexter.withActivity(getActivity()).withPermissions("android.permission.CAMERA").withListener(new MultiplePermissionsListener() {
                @Override // com.karumi.dexter.listener.multi.MultiplePermissionsListener
                public void onPermissionRationaleShouldBeShown(List list, PermissionToken permissionToken) {
                    permissionToken.continuePermissionRequest();
                }

                @Override // com.karumi.dexter.listener.multi.MultiplePermissionsListener
                public void onPermissionsChecked(MultiplePermissionsReport multiplePermissionsReport) {
                    if (multiplePermissionsReport.areAllPermissionsGranted()) {
                        openImagePicker();
                    }
                    if (multiplePermissionsReport.isAnyPermissionPermanentlyDenied()) {
                        requestCameraPermission();
                    }
                }
            }).check();
        }
    }

    /**
     * Runs the image work in two delayed steps on the current thread's looper. The resize dialog
     * appears after 2 seconds, and the decode, save and upload start after 5 seconds.
     */
    private void handlePickedImage(final Intent intent) {
        // Each step gets its own Handler, so the two delays are counted from the same moment
        // rather than one after the other.
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_please_wait), FoboApplication.instance.getString(R.string.dialog_resize));
            }
        }, 2000L);
        new Handler().postDelayed(new Runnable() {
            @Override // java.lang.Runnable
            public void run() {
                Uri uri = (Uri) intent.getParcelableExtra("path");
                // The previous image file, named by the PROFILE_IMAGE<groupId> preference, is
                // deleted before the new one is written.
                File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupId, "") + ".png");
                if (file.exists()) {
                    file.delete();
                }
                try {
                    InputStream boundsStream = FoboApplication.instance.getCurrentActivity().getContentResolver().openInputStream(uri);
                    // The first pass only reads the image size. The second pass opens the URI
                    // again and decodes the reduced bitmap.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    try {
                        BitmapFactory.decodeStream(boundsStream, null, options);
                    } finally {
                        boundsStream.close();
                    }
                    // inSampleSize is chosen from the group image view's current width and height.
                    options.inSampleSize = BitmapUtils.calculateInSampleSize(options, groupImageView.getWidth(), groupImageView.getHeight());
                    options.inJustDecodeBounds = false;
                    InputStream inputStream = FoboApplication.instance.getCurrentActivity().getContentResolver().openInputStream(uri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                    } finally {
                        inputStream.close();
                    }
                    // The new name is groupId, an underscore and the time in whole seconds.
                    // Example: group "g1" at 12345678 ms becomes "g1_12345" and is saved as
                    // g1_12345.png.
                    String imageName = groupId + "_" + (new Date().getTime() / 1000);
                    File file2 = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                    FileOutputStream fileOutputStream = new FileOutputStream(file2);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        fileOutputStream.flush();
                    } finally {
                        fileOutputStream.close();
                    }
                    // The preference now points at the freshly written file. uploadGroupImage
                    // reads it back, so a retry or a later cleanup finds the same name.
                    FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + groupId, imageName);
                    DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.processing_please_wait), FoboApplication.instance.getString(R.string.dialog_loading_data));
                    // The processing dialog stays up until the upload listener answers.
                    uploadGroupImage(groupId, FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupId, ""));
                    awaitingImageResult = false;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showImageRetryDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                    showImageRetryDialog();
                }
            }
        }, 5000L);
    }

    /**
     * Leaves silently unless the host is FoboMainActivity and its ensurePermissionsAndServices
     * check passes.
     */
    private void openMapActivity() {
        if (hostActivity != null && hostActivity instanceof FoboMainActivity) {
            FoboMainActivity mainActivity = (FoboMainActivity) hostActivity;
            // A failed check returns here, before any extras are built.
            if (!mainActivity.ensurePermissionsAndServices()) {
                return;
            }
        } else {
            return;
        }

        // Both static flags on GroupRideSettingActivity are cleared before MapActivity starts.
        GroupRideSettingActivity.groupSaving = false;
        GroupRideSettingActivity.memberUpdatedFlag = false;
        Intent intent = new Intent(getActivity(), MapActivity.class);
        // The bundle is sized for the five extras that follow: id, name, owner, active flag and
        // allow-join flag.
        Bundle bundle = new Bundle(5);
        bundle.putString("groupId", groupRide.getGroupID());
        bundle.putString("groupName", groupRide.getName());
        bundle.putString("groupOwner", groupRide.getOwner());
        bundle.putBoolean("isEventActive", groupRide.isEventActive());
        bundle.putBoolean("isMemberAllowJoin", groupRide.isAllowJoin());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Deletion first passes a server version check. DeleteGroupPermissionCallback and
     * DeleteGroupPermissionTask bring the answer back to deleteGroup on the UI thread.
     */
    private void confirmDeleteGroup(GroupRide groupRide) {
        VolleyRequestHelper.checkServerVersion(getContext(), new DeleteGroupPermissionCallback(this, groupRide));
    }

    /**
     * Package-level so that DeleteGroupPermissionTask can call it. Every listener outcome hops to
     * the UI thread through getActivity() and closes the loading dialog opened in
     * leaveOrDeleteGroup; onForbidden also calls stopScan2 and logs the user out.
     */
    final void deleteGroup(final GroupRide groupRide) {
        DocumentHelper.removeGroupRide(groupRide.getGroupID(), new DocumentHelper.RemoveGroupRideListener() {
            @Override // app.document.DocumentHelper.RemoveGroupRideListener
            public void onError10(final String message) {
                // The message from onError10 is shown as it came from the server helper.
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), message, null);
                    }
                });
            }

            @Override // app.document.DocumentHelper.RemoveGroupRideListener
            public void onForbidden() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();
                        if (GroupRidePagerFragment.this.getActivity() != null) {
                            ((FoboBaseActivity) GroupRidePagerFragment.this.getActivity()).logout();
                        }
                    }
                });
            }

            @Override // app.document.DocumentHelper.RemoveGroupRideListener
            public void onNoInternetConnection() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_no_internet_connection), null);
                    }
                });
            }

            @Override // app.document.DocumentHelper.RemoveGroupRideListener
            public void onSuccess() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // The server copy of the group image is deleted with a listener that
                        // ignores every outcome, so the local cleanup below does not wait for it.
                        DocumentHelper.deleteGroupRideImage(groupRide.getGroupID(), new DocumentHelper.GroupRideImageDeleteListener() {
                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onError(String message) {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onAuthFailure() {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onNoInternetConnection() {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onSuccess() {
                            }
                        });
                        // Removes each rider's member record, keyed by group id, an underscore and
                        // the rider, from the cache lists, the repost entries and GroupMember
                        // before the group itself goes.
                        for (String rider : groupRide.getRider_details()) {
                            String memberKey = groupRide.getGroupID() + "_" + rider;
                            CacheMemoryHelper.removeGroupMemberFromList(memberKey);
                            CacheMemoryHelper.removeGroupMemberRepost(memberKey);
                            GroupMember.removeGroupMember(memberKey);
                        }
                        CacheMemoryHelper.removeGroupRideFromList(groupRide.getGroupID());
                        CacheMemoryHelper.removeGroupRideRepost(groupRide.getGroupID());
                        GroupRide.removeGroupRide(groupRide.getGroupID());
                        GroupRide.removeImage(groupRide.getGroupID());
                        DialogHelper.dismissLoadingDialog();
                        // The host then rebuilds the pager with refreshFromFragment(true); this
                        // cast requires hostActivity to be a FoboMainActivity.
                        ToastHelper.showToast(GroupRidePagerFragment.this.getContext(), FoboApplication.instance.getString(R.string.toast_group_ride_deleted), false);
                        ((FoboMainActivity) hostActivity).refreshFromFragment(true);
                    }
                });
            }
        });
    }

    /**
     * Package-level so that RemoveMemberPermissionTask can call it. The server removal is always
     * made for the signed-in email; only the group id of the passed member is used.
     */
    final void removeMemberFromGroup(final GroupMember groupMember) {
        DocumentHelper.removeGroupMember(UserSession.getEmail(), groupMember.getGroupId(), new DocumentHelper.GroupMemberCallback() {
            @Override // app.document.DocumentHelper.GroupMemberCallback
            public void onFailure(final String message) {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), message, null);
                    }
                });
            }

            @Override // app.document.DocumentHelper.GroupMemberCallback
            public void onForbidden() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();
                        if (GroupRidePagerFragment.this.getActivity() != null) {
                            ((FoboBaseActivity) GroupRidePagerFragment.this.getActivity()).logout();
                        }
                    }
                });
            }

            @Override // app.document.DocumentHelper.GroupMemberCallback
            public void onNoInternetConnection() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_no_internet_connection), null);
                    }
                });
            }

            @Override // app.document.DocumentHelper.GroupMemberCallback
            public void onSuccess() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        // For an owner, the group image on the server is also deleted, and every
                        // outcome of that call is ignored.
                        if (GroupRidePagerFragment.this.isOwner) {
                        DocumentHelper.deleteGroupRideImage(groupMember.getGroupId(), new DocumentHelper.GroupRideImageDeleteListener() {
                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onError(String message) {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onAuthFailure() {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onNoInternetConnection() {
                            }

                            @Override // app.document.DocumentHelper.GroupRideImageDeleteListener
                            public void onSuccess() {
                            }
                        });
                        }
                        // Leaving purges the whole group locally, including the other riders'
                        // member records, not just the user's own.
                        GroupRide groupRideItem = GroupRide.getInstance(groupMember.getGroupId());
                        if (groupRideItem != null) {
                            for (String rider : groupRideItem.getRider_details()) {
                                String memberKey = groupRideItem.getGroupID() + "_" + rider;
                                CacheMemoryHelper.removeGroupMemberFromList(memberKey);
                                CacheMemoryHelper.removeGroupMemberRepost(memberKey);
                                GroupMember.removeGroupMember(memberKey);
                            }
                        }
                        CacheMemoryHelper.removeGroupRideFromList(groupMember.getGroupId());
                        CacheMemoryHelper.removeGroupRideRepost(groupMember.getGroupId());
                        GroupRide.removeGroupRide(groupMember.getGroupId());
                        GroupRide.removeImage(groupMember.getGroupId());
                        DialogHelper.dismissLoadingDialog();
                        ToastHelper.showToast(GroupRidePagerFragment.this.getContext(), FoboApplication.instance.getString(R.string.toast_group_ride_left), false);
                        ((FoboMainActivity) hostActivity).refreshFromFragment(true);
                    }
                });
            }
        });
    }

    /**
     * Leaving passes the same server version check as deletion, through
     * RemoveMemberPermissionCallback and RemoveMemberPermissionTask.
     */
    private void confirmRemoveMember(GroupMember groupMember) {
        VolleyRequestHelper.checkServerVersion(getContext(), new RemoveMemberPermissionCallback(this, groupMember));
    }

    /**
     * Shows the loading dialog, then picks delete for the owner and leave for anyone else. The
     * dialog stays up across the asynchronous chain and is closed by its outcome, or right here
     * when the group or member record is missing or the action is blocked.
     */
    private void leaveOrDeleteGroup(String id, String owner) {
        DialogHelper.showLoadingDialog(getContext(), FoboApplication.instance.getString(R.string.dialog_please_wait), FoboApplication.instance.getString(R.string.dialog_loading_data));
        GroupRide groupRideInstance = GroupRide.getInstance(id);
        if (owner.equals(UserSession.getEmail())) {
            if (groupRideInstance != null) {
                // An owner cannot delete a group while its event is active.
                if (groupRideInstance.isEventActive()) {
                    DialogHelper.dismissLoadingDialog();
                    DialogHelper.showWarningInfo(getContext(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.toast_reg_unable_to_delete_active_event), null);
                    return;
                } else {
                    confirmDeleteGroup(groupRideInstance);
                    return;
                }
            }
            DialogHelper.dismissLoadingDialog();
            return;
        }
        GroupMember instance = GroupMember.getInstance(id + "_" + UserSession.getEmail());
        if (instance != null) {
            // A member who is still involved in a running event cannot leave.
            if (instance.isInvolve()) {
                DialogHelper.dismissLoadingDialog();
                DialogHelper.showWarningInfo(getContext(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.toast_reg_unable_to_leave_active_event), null);
            } else {
                confirmRemoveMember(instance);
            }
        } else {
            DialogHelper.dismissLoadingDialog();
        }
    }

    /**
     * Scales a drawable resource to a 48 dp square; for example, density 2.0 gives 96 by 96
     * pixels.
     */
    private Drawable getScaledIcon(int resId) {
        try {
            Bitmap bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), resId, null)).getBitmap();
            return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (getResources().getDisplayMetrics().density * 48.0f), (int) (getResources().getDisplayMetrics().density * 48.0f), true));
        } catch (Exception e) {
            e.printStackTrace();
            return FoboApplication.instance.getResources().getDrawable(resId);
        }
    }

    /**
     * Stores the group's route map and draws only when that map exists. drawRoute reads the group
     * again instead of using the stored map.
     */
    private void generateRoute() {
        Log.e("PagerGroupRideFragment", "is GeneratePath");
        if ((this.routeLocationCache = GroupRide.getInstance(this.groupId).getRoute_location()) != null) {
            Log.e("PagerGroupRideFragment", "route location is not null");
            drawRoute();
        }
    }

    /**
     * Gives each marker its own InfoBubble and invalidates the map after every addition. Earlier
     * markers are not removed here; clearMapOverlays or restoreMapOverlays handle that before.
     */
    private void addMarkersToMap() {
        if (this.mapView == null || this.markerList.size() == 0) {
            return;
        }
        Iterator iterator = this.markerList.iterator();
        while (iterator.hasNext()) {
            OverlayWithIW marker = (Marker) iterator.next();
            marker.setInfoWindow(new InfoBubble(this.mapView));
            this.mapView.getOverlays().add(marker);
            this.mapView.invalidate();
        }
    }

    /**
     * Rebuilds markerList from every cached member of this group that is involved and has both
     * coordinates, then adds the markers to the map. The pin colour depends on whether the member
     * is the user, the owner, both or neither. Each colour has a variant for members not seen for
     * more than five minutes.
     */
    private void displayMemberMarkers() {
        Log.e("PagerGroupRideFragment", "displayUserMarker: ");
        try {
            this.markerList.clear();
            this.memberList.clear();
            Iterator<GroupMember> it = GroupMember.listBy().iterator();
            while (it.hasNext()) {
                GroupMember member = it.next();
                // Members of other groups, or members who are not involved, are skipped and left
                // out of memberList as well.
                if (member.getGroupId() != null && member.getGroupId().equals(this.groupId) && member.isInvolve()) {
                    this.memberList.add(member);
                    Map<String, String> position = member.getPosition();
                    String lat = position.get("lat");
                    String lng = position.get("long");
                    // A member without a stored position stays in memberList but gets no marker.
                    if (lat == null || lat.equals("") || lng == null || lng.equals("")) {
                        Log.e("PagerGroupRideFragment", "This rider " + member.getName() + " error latitude and longtitude");
                        continue;
                    }
                    // For the user's own entry, the member id is filled in if still empty, and the
                    // own position is kept in myLat and myLong.
                    if (member.getEmail() != null && member.getEmail().equals(UserSession.getEmail())) {
                        Log.e("PagerGroupRideFragment", "This groupMember is yourself");
                        if (this.myMemberId.equals("")) {
                            this.myMemberId = member.getGroupMemberId();
                        }
                        this.myLat = Double.parseDouble(lat);
                        this.myLong = Double.parseDouble(lng);
                        // When the user owns the group, their own pin uses the peach icons.
                        if (this.ownerEmail.equals(UserSession.getEmail())) {
                            Log.e("PagerGroupRideFragment", "Your are groupOwner");
                            long lastSeenTimestamp = member.getLastSeenTimestamp();
                            Map<Integer, Map<String, String>> sensors = member.getSensors();
                            if (sensors != null) {
                                // Walks tire positions 1..4 until one carries an alert that is not ignored
                                int tirePosition = 0;
                                Map<String, String> sensor;
                                do {
                                    if (tirePosition >= 4) {
                                        break;
                                    }
                                    tirePosition++;
                                    sensor = sensors.get(tirePosition);
                                } while (sensor == null || sensor.get("alertType").equals("4")
                                        || sensor.get("alertType").equals("9")
                                        || sensor.get("alertType").equals("0") && !member.isGetZeroAlert());
                            }
                            // Staleness uses whole minutes since the last update. 359 seconds
                            // gives 5 and the normal pin; 360 seconds gives 6 and the
                            // icon_pin_peach_o variant.
                            if (((new Date().getTime() / 1000) - lastSeenTimestamp) / 60 > 5) {
                                Marker marker = new Marker(this.mapView);
                                marker.setIcon(getScaledIcon(R.drawable.icon_pin_peach_o));
                                marker.setTitle(member.getName());
                                marker.setId(member.getGroupMemberId());
                                marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                                this.markerList.add(marker);
                                continue;
                            }
                            Marker marker = new Marker(this.mapView);
                            marker.setIcon(getScaledIcon(R.drawable.icon_pin_peach));
                            marker.setTitle(member.getName());
                            marker.setId(member.getGroupMemberId());
                            marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                            this.markerList.add(marker);
                            continue;
                        }
                        Log.e("PagerGroupRideFragment", "Your are member");
                        long lastSeenTimestamp = member.getLastSeenTimestamp();
                        Map<Integer, Map<String, String>> sensors = member.getSensors();
                        if (sensors != null) {
                            // Walks tire positions 1..4 until one carries an alert that is not ignored
                            int tirePosition = 0;
                            Map<String, String> sensor;
                            do {
                                if (tirePosition >= 4) {
                                    break;
                                }
                                tirePosition++;
                                sensor = sensors.get(tirePosition);
                            } while (sensor == null || sensor.get("alertType").equals("4")
                                    || sensor.get("alertType").equals("9")
                                    || sensor.get("alertType").equals("0") && !member.isGetZeroAlert());
                        }
                        // A non-owner's own pin uses the purple icons, switching to
                        // icon_pin_purple_o after the same five-minute cutoff.
                        if (((new Date().getTime() / 1000) - lastSeenTimestamp) / 60 > 5) {
                            Marker marker = new Marker(this.mapView);
                            marker.setIcon(getScaledIcon(R.drawable.icon_pin_purple_o));
                            marker.setTitle(member.getName());
                            marker.setId(member.getGroupMemberId());
                            marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                            this.markerList.add(marker);
                            continue;
                        }
                        Marker marker = new Marker(this.mapView);
                        marker.setIcon(getScaledIcon(R.drawable.icon_pin_purple));
                        marker.setTitle(member.getName());
                        marker.setId(member.getGroupMemberId());
                        marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                        this.markerList.add(marker);
                        continue;
                    }
                    // Other riders: a stale owner gets icon_pin_blue_o and any other stale rider
                    // icon_pin_blue; a fresh owner gets icon_pin_orange and any other fresh rider
                    // icon_pin_green.
                    Log.e("PagerGroupRideFragment", "This groupMember is not yourself");
                    long lastSeenTimestamp = member.getLastSeenTimestamp();
                    Map<Integer, Map<String, String>> sensors = member.getSensors();
                    if (sensors != null) {
                        // Walks tire positions 1..4 until one carries an alert that is not ignored
                        int tirePosition = 0;
                        Map<String, String> sensor;
                        do {
                            if (tirePosition >= 4) {
                                break;
                            }
                            tirePosition++;
                            sensor = sensors.get(tirePosition);
                        } while (sensor == null || sensor.get("alertType").equals("4")
                                || sensor.get("alertType").equals("9")
                                || sensor.get("alertType").equals("0") && !member.isGetZeroAlert());
                    }
                    if (((new Date().getTime() / 1000) - lastSeenTimestamp) / 60 > 5) {
                        if (this.ownerEmail.equals(member.getEmail())) {
                            Marker marker = new Marker(this.mapView);
                            marker.setIcon(getScaledIcon(R.drawable.icon_pin_blue_o));
                            marker.setTitle(member.getName());
                            marker.setId(member.getGroupMemberId());
                            marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                            this.markerList.add(marker);
                            continue;
                        }
                        Marker marker = new Marker(this.mapView);
                        marker.setIcon(getScaledIcon(R.drawable.icon_pin_blue));
                        marker.setTitle(member.getName());
                        marker.setId(member.getGroupMemberId());
                        marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                        this.markerList.add(marker);
                        continue;
                    }
                    if (this.ownerEmail.equals(member.getEmail())) {
                        Marker marker = new Marker(this.mapView);
                        marker.setIcon(getScaledIcon(R.drawable.icon_pin_orange));
                        marker.setTitle(member.getName());
                        marker.setId(member.getGroupMemberId());
                        marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                        this.markerList.add(marker);
                        continue;
                    }
                    Marker marker = new Marker(this.mapView);
                    marker.setIcon(getScaledIcon(R.drawable.icon_pin_green));
                    marker.setTitle(member.getName());
                    marker.setId(member.getGroupMemberId());
                    marker.setPosition(new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng)));
                    this.markerList.add(marker);
                }
            }
            // Markers reach the map only after the whole loop has finished without an exception.
            addMarkersToMap();
        } catch (Exception e) {
            if (FoboApplication.instance.getCurrentActivity() != null) {
                CrashLogReporter.sendCrashReport(FoboApplication.instance.getCurrentActivity(), "MapActivity", "displayUserMarker", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                    @Override
                    public void onError() {
                    }

                    @Override
                    public void onNoInternetConnection() {
                    }

                    @Override
                    public void onNotAllowToSendInternalCrashLog() {
                    }

                    @Override
                    public void onSuccess() {
                    }
                });
            }
        }
    }

    /**
     * After a successful upload, fetches the group profile again so the new image URL is known.
     * ProfileImageCallback routes the result to one of the Upload tasks.
     */
    private void uploadGroupImageAndNotify(String id, String imageName) {
        DocumentHelper.getGroupRideProfile(id, new ProfileImageCallback(this, id, imageName));
    }

    /**
     * Resumes the map, strips old member markers, reconciles previousGroupId with the host's
     * selected group, and then reloads the group from the server.
     */
    @Override // androidx.fragment.app.Fragment
    public void onResume() {
        super.onResume();
        Log.e("PagerGroupRide", "onResume");
        // Pairs with mapView.onPause in onPause, as osmdroid's MapView lifecycle expects.
        mapView.onResume();
        // Removes old member pins so that reloadMemberMarkers can add a fresh set. With no
        // markers, it clears all overlays and keeps the scale bar.
        restoreMapOverlays();
        Log.e("PagerGroupRideFragment", "onResume: isAddNew = " + this.isAddNew + ", previousId = " + previousGroupId + ", selectedId = " + FoboMainActivity.getSelectedGroupRideId());
        // No selection clears the remembered id. The first non-add card to resume adopts the
        // current selection.
        if (FoboMainActivity.getSelectedGroupRideId().isEmpty()) {
            previousGroupId = "";
        } else if (previousGroupId.isEmpty() && !this.isAddNew) {
            previousGroupId = FoboMainActivity.getSelectedGroupRideId();
        } else if (!previousGroupId.isEmpty() && !GroupRide.getGroupRideList().containsKey(previousGroupId)) {
            previousGroupId = FoboMainActivity.getSelectedGroupRideId();
        } else if (!previousGroupId.isEmpty() && !previousGroupId.equals(FoboMainActivity.getSelectedGroupRideId())) {
            previousGroupId = FoboMainActivity.getSelectedGroupRideId();
            if (this.hostActivity != null && (this.hostActivity instanceof FoboMainActivity)) {
                ((FoboMainActivity) this.hostActivity).refreshFromFragment(false);
            }
        }
        // Runs on every resume, whichever branch above was taken.
        loadGroupRideData();
    }

    @Override // androidx.fragment.app.Fragment
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        Log.e("PagerGroupRideFragment", "onSaveInstanceState: " + this.groupId);
        // Pairs with the recovery of the id in onCreateView.
        bundle.putString("GroupIdState", this.groupId);
    }

    @Override // androidx.fragment.app.Fragment
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Paired with the unregistration in onStop. Both look up LocalBroadcastManager through the current
     * activity.
     */
    @Override // androidx.fragment.app.Fragment
    public void onStart() {
        super.onStart();
        Log.e("PagerGroupRide", "onStart");
        IntentFilter intentFilter = new IntentFilter("serverData");
        intentFilter.addAction("refreshData");
        LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).registerReceiver(this.serverDataReceiver, intentFilter);
    }

    @Override // androidx.fragment.app.Fragment
    public void onStop() {
        super.onStop();
        Log.e("PagerGroupRide", "onStop");
        LocalBroadcastManager.getInstance(FoboApplication.instance.getCurrentActivity()).unregisterReceiver(this.serverDataReceiver);
    }

    /**
     * Redraws and zooms to the route only when all four coordinates exist and any of them differs
     * from the remembered ones; otherwise only the pins are put back. Missing origin or destination maps, and other exceptions, are swallowed.
     */
    private void checkRouteChange() {
        Log.e("PagerGroupRideFragment", "CHECK ROUTE");
        try {
            this.routeLocationData = GroupRide.getInstance(this.groupId).getRoute_location();
            if (this.routeLocationData != null) {
                Log.e("PagerGroupRideFragment", "route location is not null");
                Map originMap = (Map) this.routeLocationData.get("origin");
                Map destinationMap = (Map) this.routeLocationData.get("destination");
                String newOriginLat = (String) originMap.get("lat");
                String newOriginLong = (String) originMap.get("long");
                String newDestLat = (String) destinationMap.get("lat");
                String newDestLong = (String) destinationMap.get("long");
                // Coordinates are compared as text. For example, a remembered "1.0" and a new
                // "1.5" differ, but so do "1.0" and "1", which triggers a full redraw and zoom.
                if (newOriginLat != null && newOriginLong != null && newDestLat != null && newDestLong != null && (!this.originLat.equals(newOriginLat) || !this.originLong.equals(newOriginLong) || !this.destLat.equals(newDestLat) || !this.destLong.equals(newDestLong))) {
                    Log.e("PagerGroupRideFragment", "CHANGE ROUTE");
                    this.originLat = newOriginLat;
                    this.originLong = newOriginLong;
                    this.destLat = newDestLat;
                    this.destLong = newDestLong;
                    this.routeShown = false;
                    generateRoute();
                } else if (newOriginLat != null && newOriginLong != null && newDestLat != null && newDestLong != null) {
                    // The caller cleared the overlays, so the pins go back without a new zoom.
                    drawRouteMarkers(new GeoPoint(Double.parseDouble(newOriginLat), Double.parseDouble(newOriginLong)),
                            new GeoPoint(Double.parseDouble(newDestLat), Double.parseDouble(newDestLong)));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the map's overlay list, which also drops the route pins and the pass-through overlay
     * added in refreshGroup, then re-adds only the scale bar.
     */
    private void clearMapOverlays() {
        mapView.getOverlays().clear();
        if (routeOverlay != null) {
            mapView.getOverlays().add(routeOverlay);
        }
    }

    /**
     * With no member markers, everything but the scale bar is cleared. Otherwise only this
     * fragment's member markers are removed, and the route pins and other overlays stay.
     */
    private void restoreMapOverlays() {
        if (this.markerList.isEmpty()) {
            mapView.getOverlays().clear();
            if (routeOverlay != null) {
                mapView.getOverlays().add(routeOverlay);
            }
        } else {
            // The markers stay in markerList; displayMemberMarkers clears that list when it
            // rebuilds it.
            for (Marker markerOverlay : (List<Marker>) this.markerList) {
                mapView.getOverlayManager().remove(markerOverlay);
                mapView.invalidate();
            }
        }
    }

    /**
     * Fetches the group's member locations through DocumentHelper, then rebuilds the member
     * markers from the cache once onComplete is called.
     */
    private void reloadMemberMarkers() {
        DocumentHelper.fetchGroupRideLocation(this.groupId, new DocumentHelper.GroupLocationCallback() {
            @Override // app.document.DocumentHelper.GroupLocationCallback
            public void onComplete() {
                displayMemberMarkers();
            }
        });
    }

    /**
     * Fetches the group profile. On success it stores whether the event is active and continues to
     * prepareToStartMap; failures and a lost connection are ignored.
     */
    private void loadGroupRideData() {
        Log.e("PagerGroupRideFragment", "initGroupRide");
        // Until the ride has started once on this card, the two static GroupRideSettingActivity
        // flags are reset to false.
        if (!this.groupInitialized) {
            if (GroupRideSettingActivity.groupSaving) {
                GroupRideSettingActivity.groupSaving = false;
            }
            if (GroupRideSettingActivity.memberUpdatedFlag) {
                GroupRideSettingActivity.memberUpdatedFlag = false;
            }
        }
        // The callback owns the only path into the map setup, so nothing starts until the fetch
        // answers.
        DocumentHelper.getGroupRideProfile(this.groupId, new DocumentHelper.GroupRideCallback() {
            @Override // app.document.DocumentHelper.GroupRideCallback
            public void onFailure(String message) {
            }

            @Override // app.document.DocumentHelper.GroupRideCallback
            public void onForbidden() {
                GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                    @Override // java.lang.Runnable
                    public void run() {
                        BluetoothHelper.stopScan2();
                        if (GroupRidePagerFragment.this.getActivity() != null) {
                            ((FoboBaseActivity) GroupRidePagerFragment.this.getActivity()).logout();
                        }
                    }
                });
            }

            // A group that the server no longer has makes the host rebuild the pager.
            @Override // app.document.DocumentHelper.GroupRideCallback
            public void onNotFound() {
                ((FoboMainActivity) hostActivity).refreshFromFragment(true);
            }

            @Override // app.document.DocumentHelper.GroupRideCallback
            public void onNoInternetConnection() {
            }

            // The group is read from the cache after the fetch, so eventActive reflects the
            // server's latest answer.
            @Override // app.document.DocumentHelper.GroupRideCallback
            public void onSuccess() {
                GroupRide instance = GroupRide.getInstance(groupId);
                if (instance != null) {
                    eventActive = instance.isEventActive();
                }
                prepareToStartMap();
            }
        });
    }

    private void prepareToStartMap() {
        Log.e("PagerGroupRideFragment", "prepareToStartMap");
        startMapIfReady();
    }

    /**
     * Redraws the card from the cached group: name, group image, status, and either the member
     * list with a map placeholder or the live map. Returns early, leaving the views untouched,
     * when the group is not cached.
     */
    private void refreshGroup() {
        Log.e("PagerGroupRideFragment", "refreshGroup: " + this.groupId);
        GroupRide group = GroupRide.getInstance(this.groupId);
        this.groupRide = group;
        if (group == null || group.getGroupID() == null) {
            return;
        }
        this.groupName = this.groupRide.getName();
        this.groupId = this.groupRide.getGroupID();
        // Builds the member key used by GroupMember.getInstance, replacing any id that
        // displayMemberMarkers stored.
        this.myMemberId = this.groupId + "_" + UserSession.getEmail();
        this.ownerEmail = this.groupRide.getOwner();
        this.tvGroupName.setText(this.groupName);
        // Image choice: with no stored image URL the default icon shows. A URL with no stored
        // local name triggers a download. Otherwise the local file is used only when its name
        // matches the URL's file name, and is downloaded again if not.
        if (!FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + this.groupId, "").equals("")) {
            String stringPreference = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + this.groupId, "");
            if (stringPreference.equals("")) {
                fetchProfileImageUrl(this.groupId);
            } else {
                // Takes the sixth "/"-separated part of the URL (index 5), strips everything but
                // letters, digits and dots, and compares the part before the first dot. Example: a
                // part "img-01.png" becomes "img01.png" and matches a stored name "img01". The
                // part must contain a dot.
                String urlImageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + this.groupId, "").split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                if (urlImageName.substring(0, urlImageName.indexOf(".")).equals(stringPreference)) {
                    loadGroupImage(this.groupId, stringPreference);
                } else {
                    fetchProfileImageUrl(this.groupId);
                }
            }
        } else {
            loadGroupImage(this.groupId, "");
        }
        boolean involved = false;
        GroupMember instance = GroupMember.getInstance(this.myMemberId);
        if (instance != null && instance.isInvolve()) {
            involved = true;
        }
        // The map shows only when the event is active and the user is involved. Any other state
        // shows the inactive status, the placeholder and the member list.
        if (!this.groupRide.isEventActive() || !involved) {
            this.tvEventStatus.setText(FoboApplication.instance.getString(R.string.event_status_inactive));
            this.statusRow.setBackgroundTintList(ColorStateList.valueOf(FoboApplication.instance.getResources().getColor(R.color.colorWarningTint)));
            this.mapPlaceholderRow.setVisibility(View.VISIBLE);
            this.mapView.setVisibility(View.GONE);
            try {
                // The creation date is re-formatted for display; an unparsable value leaves the
                // date blank.
                this.tvCreatedDate.setText(this.displayDateFormat.format(this.isoDateFormat.parse(this.groupRide.getGroup_created_date())));
            } catch (ParseException e) {
                e.printStackTrace();
                this.tvCreatedDate.setText("");
            }

            this.tvBikeName.setText("");
            List arrayList = new ArrayList();
            new ArrayList();
            // Starts as an empty member, so the check after the loop can tell from its null email
            // whether the owner was found.
            GroupMember groupMember = new GroupMember();
            for (GroupMember groupMember2 : GroupMember.listBy()) {
                if (groupMember2 != null && groupMember2.getGroupId() != null && groupMember2.getGroupId().equals(this.groupId) && groupMember2.getEmail() != null) {
                    // The owner is held back and put at the front of the list after the loop;
                    // everyone else keeps cache order.
                    if (groupMember2.getEmail().equals(this.groupRide.getOwner())) {
                        this.tvOwnerName.setText(groupMember2.getName());
                        groupMember = groupMember2;
                    } else {
                        arrayList.add(groupMember2);
                    }
                    // The signed-in user's row sets the bike name and bike image.
                    if (groupMember2.getEmail().equals(UserSession.getEmail())) {
                        Log.e("PagerGroupRideFragment", "refreshGroup: groupMember = " + groupMember2.getBikeId());
                        Bike myBike = Bike.getInstance(groupMember2.getBikeId());
                        if (myBike != null && myBike.getBikeId() != null) {
                            this.tvBikeName.setText(myBike.getName());
                            Log.e("PagerGroupRideFragment", "refreshGroup: tvBikeName = " + myBike.getName() + " " + myBike.getBikeId());
                            // The bike image falls back to the rider icon when its preference is
                            // empty or the file is missing or unreadable.
                            String stringPreference2 = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + groupMember2.getBikeId(), "");
                            if (!stringPreference2.isEmpty()) {
                                File file = new File(FoboApplication.instance.getExternalFilesDir(null), stringPreference2 + ".png");
                                if (file.exists()) {
                                    try (FileInputStream bikeStream = new FileInputStream(file)) {
                                        Bitmap bitmap = BitmapFactory.decodeStream(bikeStream);
                                        this.bikeImageView.setImageBitmap(bitmap);
                                    } catch (IOException e) {
                                        this.bikeImageView.setImageResource(R.drawable.icon_rider);
                                        e.printStackTrace();
                                    }
                                } else {
                                    this.bikeImageView.setImageResource(R.drawable.icon_rider);
                                }
                            } else {
                                this.bikeImageView.setImageResource(R.drawable.icon_rider);
                            }
                        }
                    }
                }
            }

            // Inserting the owner at index 0 makes the owner the first row.
            if (groupMember != null && groupMember.getEmail() != null) {
                arrayList.add(0, groupMember);
            }
            // The count includes the owner; an owner plus two riders gives "(3)".
            this.tvMemberCount.setText(FoboApplication.instance.getString(R.string.common_members) + " (" + arrayList.size() + ")");
            Log.e("PagerGroupRideFragment", "memberList update");
            Log.e("PagerGroupRideFragment", "memberList size: " + arrayList.size());
            if (arrayList.size() > 0) {
                Log.e("PagerGroupRideFragment", "adapter enter");
                MemberListAdapter memberListAdapter = new MemberListAdapter(this.hostActivity, arrayList);
                this.memberListView.setAdapter(memberListAdapter);
                // Attached only when the list has members. ACTION_DOWN stops the pager from
                // swiping while the list is touched. The listener always returns false, so the
                // list still scrolls.
                this.memberListView.setOnTouchListener(new View.OnTouchListener() {
                    long downTime = 0;
                    long upTime = 0;

                    @Override // android.view.View.OnTouchListener
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        if (motionEvent == null) {
                            return false;
                        }
                        int action = motionEvent.getAction();
                        // ACTION_UP re-enables swiping and treats a press shorter than 300 ms as a
                        // tap that opens the map.
                        if (action != 0) {
                            if (action == 1) {
                                upTime = System.currentTimeMillis();
                                ((FoboMainActivity) hostActivity).setPagerSwipeEnabled(true);
                                if (upTime - downTime < 300) {
                                    openMapActivity();
                                    return false;
                                }
                            }
                            return false;
                        }
                        this.downTime = System.currentTimeMillis();
                        ((FoboMainActivity) hostActivity).setPagerSwipeEnabled(false);
                        return false;
                    }
                });
                return;
            }
            Log.e("PagerGroupRideFragment", "adapter ignore");
            return;
        }

        // Active event with the user involved: the status follows the member's involve flag, and
        // the map is configured and shown.
        GroupMember myMember = GroupMember.getInstance(this.myMemberId);
        if (myMember != null) {
            if (myMember.isInvolve()) {
                this.tvEventStatus.setText(FoboApplication.instance.getString(R.string.event_status_active));
            } else {
                this.tvEventStatus.setText(FoboApplication.instance.getString(R.string.event_status_inactive));
            }
        } else {
            this.tvEventStatus.setText(FoboApplication.instance.getString(R.string.event_status_inactive));
        }
        this.statusRow.setBackgroundTintList(ColorStateList.valueOf(FoboApplication.instance.getResources().getColor(R.color.colorGreenTint)));
        this.mapPlaceholderRow.setVisibility(View.GONE);
        this.mapView.setVisibility(View.VISIBLE);
        // Zoom buttons are hidden; pinch zoom comes from multi-touch controls.
        this.mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        this.mapView.setMultiTouchControls(true);
        // Tiles are scaled to 0.8 times the screen density; for example, 2.0 gives 1.6.
        this.mapView.setTilesScaleFactor(getResources().getDisplayMetrics().density * 0.8f);
        // A new scale bar and a new tile source manager are made on each refresh, and
        // setupMapUnits needs both before it runs.
        this.routeOverlay = new ScaleBarOverlay(this.mapView);
        this.tileSourceHelper = new TileSourceManager(new TileSourceManager.TileSourceListener() {
            @Override
            public void onTileSourceChanged(ITileSource tileSource) {
                mapView.setTileSource(tileSource);
            }
        });
        setupMapUnits();
        this.mapView.getOverlays().add(this.routeOverlay);
        // An overlay at index 0 that passes taps and touches straight to the default Overlay
        // handling.
        this.mapView.getOverlays().add(0, new Overlay() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent motionEvent, MapView view) {
                return super.onSingleTapConfirmed(motionEvent, view);
            }

            @Override
            public boolean onTouchEvent(MotionEvent motionEvent, MapView view) {
                return super.onTouchEvent(motionEvent, view);
            }
        });
        // Both map events return false, so they do not consume scrolls or zooms.
        this.mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent scrollEvent) {
                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent zoomEvent) {
                return false;
            }
        });
        // Same swipe handling as the member list, but only a press under 100 ms counts as a tap
        // that opens the map, so drags and pinches keep working on the map.
        this.mapView.setOnTouchListener(new View.OnTouchListener() {
            long downTime = 0;
            long upTime = 0;

            @Override // android.view.View.OnTouchListener
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent == null) {
                    return false;
                }
                int action = motionEvent.getAction();
                if (action != 0) {
                    if (action == 1) {
                        upTime = System.currentTimeMillis();
                        ((FoboMainActivity) hostActivity).setPagerSwipeEnabled(true);
                        if (upTime - downTime < 100) {
                            openMapActivity();
                            return false;
                        }
                    }
                    return false;
                }
                this.downTime = System.currentTimeMillis();
                ((FoboMainActivity) hostActivity).setPagerSwipeEnabled(false);
                return false;
            }
        });
    }

    /**
     * Restores the saved tile source through the listener that sets it on the map, then chooses
     * the scale bar units.
     */
    private void setupMapUnits() {
        this.tileSourceHelper.loadSavedSource();
        // Only the exact value "imperial" switches to imperial units; any other value, including
        // the default "metric", gives metric units.
        String stringPreference = FoboApplication.instance.getStringPreference("MAP_UNIT", "metric");
        if (stringPreference.equals("imperial")) {
            this.pickingListener = new MapCoordinatesPickingActivity.DistanceUnitStrategy() {
            };
            this.routeOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
            return;
        }
        this.pickingListener = new MapCoordinatesPickingActivity.DistanceUnitStrategy() {
        };
        this.routeOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
    }

    /**
     * Only an active event moves on; otherwise loading stops here.
     */
    private void startMapIfReady() {
        Log.e("PagerGroupRideFragment", "startingMapActivity");
        if (this.eventActive) {
            checkMemberInvolveStatus();
        }
    }

    /**
     * The owner always starts the ride view; any other user starts it only when their member
     * record exists and is involved.
     */
    private void checkMemberInvolveStatus() {
        Log.e("PagerGroupRideFragment", "checkMemberInvolveStatus");
        if (!this.ownerEmail.equals(UserSession.getEmail())) {
            GroupMember instance = GroupMember.getInstance(this.myMemberId);
            if (instance != null && instance.isInvolve()) {
                startGroupRide();
                return;
            }
            return;
        }
        startGroupRide();
    }

    /**
     * Marks the card initialized, uploads the user's position and reloads members, then draws the
     * route.
     */
    private void startGroupRide() {
        Log.e("PagerGroupRideFragment", "startGroupRide");
        this.groupInitialized = true;
        updateOwnMemberLocation();
        Log.e("PagerGroupRideFragment", "Init ROUTE");
        generateRoute();
    }

    /**
     * Refreshes the position from GroupRideService. When both coordinates are non-zero, it writes
     * the position and the bike's sensor readings into the user's member record, caches the record
     * and uploads it. Member markers are reloaded afterwards in every case.
     */
    private void updateOwnMemberLocation() {
        this.myLatitude = GroupRideService.latitude;
        this.myLongitude = GroupRideService.longitude;
        // Non-owner path: the upload goes ahead even without a bike. A bike id that no longer
        // resolves resets the bike fields, and an empty one leaves them as they are.
        if (!this.ownerEmail.equals(UserSession.getEmail())) {
            this.needsPositionSync = true;
            // A zero latitude or longitude counts as no position. Nothing is uploaded; only the
            // markers are reloaded.
            if (this.myLatitude == 0.0d || this.myLongitude == 0.0d) {
                reloadMemberMarkers();
                return;
            }
            final GroupMember instance = GroupMember.getInstance(this.myMemberId);
            if (instance != null) {
                // Coordinates are stored as Java's decimal strings of the doubles, e.g. 3.1
                // becomes "3.1", the form displayMemberMarkers parses back.
                Map<String, String> map = new HashMap<>();
                map.put("lat", String.valueOf(this.myLatitude));
                map.put("long", String.valueOf(this.myLongitude));
                instance.setPosition(map);
                // Sensor readings are keyed by tire position, so if two sensors share a position
                // only the one iterated last remains. All values are strings, with "lastSeen" set
                // to the signed-in email.
                final Map<Integer, Map<String, String>> sensorMap = new HashMap<>();
                if (instance.getBikeId() != null && !instance.getBikeId().equals("")) {
                    Bike bike = Bike.getInstance(instance.getBikeId());
                    if (bike != null) {
                        instance.setBikeId(bike.getBikeId());
                        instance.setFoboUser(true);
                        instance.setBikeType(bike.getBikeType());
                        instance.setGetZeroAlert(bike.isGetZeroAlert());
                        if (!bike.getSensors().isEmpty()) {
                            instance.setFoboUser(true);
                            for (String sensorId : bike.getSensors().values()) {
                                Sensor sensor = Sensor.getInstance(sensorId);
                                if (sensor != null) {
                                    Map<String, String> sensorReading = new HashMap<>();
                                    sensorReading.put("tirePosition", String.valueOf(sensor.getTirePosition()));
                                    sensorReading.put("tireId", String.valueOf(sensor.getTireId()));
                                    sensorReading.put("alertType", String.valueOf(sensor.getAlertType()));
                                    sensorReading.put("temperature", String.valueOf(sensor.getTemperature()));
                                    sensorReading.put("pressure", String.valueOf(sensor.getPressure()));
                                    sensorReading.put("status", String.valueOf(sensor.getStatus()));
                                    sensorReading.put("battery", String.valueOf(sensor.getBattery()));
                                    sensorReading.put("lastSeen", UserSession.getEmail());
                                    sensorReading.put("lastSync", String.valueOf(sensor.getLastSync()));
                                    sensorReading.put("sensorType", sensor.getType());
                                    sensorMap.put(sensor.getTirePosition(), sensorReading);
                                }
                            }
                        } else {
                            instance.setFoboUser(false);
                        }
                    } else {
                        // The bike no longer resolves, so bike type, zero-alert flag and the bike
                        // id are reset.
                        instance.setBikeId("");
                        instance.setFoboUser(false);
                        instance.setBikeType(0);
                        instance.setGetZeroAlert(false);
                    }
                }

                // The record is marked involved and tied to this card's group before caching.
                instance.setGroupId(this.groupId);
                instance.setSensors(sensorMap);
                instance.setInvolve(true);
                // The timestamp is in whole seconds, the unit that displayMemberMarkers compares
                // against for its five-minute cutoff.
                instance.setLastSeenTimestamp(new Date().getTime() / 1000);
                // Cached before the upload so that the local view already has the new position.
                CacheMemoryHelper.storeGroupMember(instance);
                DocumentHelper.saveGroupMemberLocation(instance.getGroupId(), String.valueOf(this.myLatitude), String.valueOf(this.myLongitude), sensorMap, instance.getLastSeenTimestamp(), new DocumentHelper.GroupMemberLocationListener() {
                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onError(String message) {
                        // A failed or offline upload keeps the record for a later repost. A
                        // missing group is ignored.
                        CacheMemoryHelper.storeGroupMemberRepost(instance);
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onAuthFailure() {
                        BluetoothHelper.stopScan2();
                        if (GroupRidePagerFragment.this.getActivity() != null) {
                            ((FoboBaseActivity) GroupRidePagerFragment.this.getActivity()).logout();
                        }
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onGroupRideNotFound() {
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.storeGroupMemberRepost(instance);
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onSuccess() {
                    }
                });
            }
            reloadMemberMarkers();
            return;
        }
        // Owner path: unlike the member path, nothing is written unless the owner's member record
        // and its bike both exist.
        this.needsPositionSync = true;
        if (this.myLatitude == 0.0d || this.myLongitude == 0.0d) {
            reloadMemberMarkers();
            return;
        }
        final GroupMember ownMember = GroupMember.getInstance(this.myMemberId);
        if (ownMember != null) {
            // A missing bike skips the whole write, but the markers are still reloaded below.
            Bike bike = Bike.getInstance(ownMember.getBikeId());
            if (bike != null) {
                Map<String, String> position = new HashMap<>();
                position.put("lat", String.valueOf(this.myLatitude));
                position.put("long", String.valueOf(this.myLongitude));
                ownMember.setPosition(position);
                final Map<Integer, Map<String, String>> sensorMap2 = new HashMap<>();
                ownMember.setBikeId(bike.getBikeId());
                ownMember.setFoboUser(true);
                ownMember.setBikeType(bike.getBikeType());
                ownMember.setGetZeroAlert(bike.isGetZeroAlert());

                if (!bike.getSensors().isEmpty()) {
                    ownMember.setFoboUser(true);
                    for (String sensorId : bike.getSensors().values()) {
                        Sensor sensor = Sensor.getInstance(sensorId);
                        if (sensor != null) {
                            Map<String, String> sensorReading = new HashMap<>();
                            sensorReading.put("tirePosition", String.valueOf(sensor.getTirePosition()));
                            sensorReading.put("tireId", String.valueOf(sensor.getTireId()));
                            sensorReading.put("alertType", String.valueOf(sensor.getAlertType()));
                            sensorReading.put("temperature", String.valueOf(sensor.getTemperature()));
                            sensorReading.put("pressure", String.valueOf(sensor.getPressure()));
                            sensorReading.put("status", String.valueOf(sensor.getStatus()));
                            sensorReading.put("battery", String.valueOf(sensor.getBattery()));
                            sensorReading.put("lastSeen", UserSession.getEmail());
                            sensorReading.put("lastSync", String.valueOf(sensor.getLastSync()));
                            sensorReading.put("sensorType", sensor.getType());
                            sensorMap2.put(sensor.getTirePosition(), sensorReading);
                        }
                    }
                } else {
                    ownMember.setFoboUser(false);
                }
                ownMember.setGroupId(this.groupId);
                ownMember.setSensors(sensorMap2);
                ownMember.setInvolve(true);
                ownMember.setLastSeenTimestamp(new Date().getTime() / 1000);
                CacheMemoryHelper.storeGroupMember(ownMember);
                DocumentHelper.saveGroupMemberLocation(ownMember.getGroupId(), String.valueOf(this.myLatitude), String.valueOf(this.myLongitude), sensorMap2, ownMember.getLastSeenTimestamp(), new DocumentHelper.GroupMemberLocationListener() {
                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onError(String message) {
                        CacheMemoryHelper.storeGroupMemberRepost(ownMember);
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onAuthFailure() {
                        GroupRidePagerFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                BluetoothHelper.stopScan2();
                                if (GroupRidePagerFragment.this.getActivity() != null) {
                                    ((FoboBaseActivity) GroupRidePagerFragment.this.getActivity()).logout();
                                }
                            }
                        });
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onGroupRideNotFound() {
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onNoInternetConnection() {
                        CacheMemoryHelper.storeGroupMemberRepost(ownMember);
                    }

                    @Override // app.document.DocumentHelper.GroupMemberLocationListener
                    public void onSuccess() {
                    }
                });
            }
        }
        reloadMemberMarkers();
    }

    /**
     * Closes the loading dialog and asks whether to retry. Yes restarts the whole picking flow,
     * including the permission and version checks.
     */
    private void showImageRetryDialog() {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_warning_title), FoboApplication.instance.getString(R.string.common_ask_retry), FoboApplication.instance.getString(R.string.common_yes), FoboApplication.instance.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                startGroupImagePicking();
            }
        }, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                // Cancel ends the picking flow.
                awaitingImageResult = false;
                DialogHelper.dismissConfirmDialog();
            }
        });
    }

    /**
     * Closes the loading dialog and lets the user choose camera or gallery; both pickers report
     * back to onActivityResult.
     */
    private void openImagePicker() {
        DialogHelper.dismissLoadingDialog();
        ImagePickerActivity.showImagePickerOptions(getActivity(), new ImagePickerActivity.ImagePickerCallback() {
            @Override // my.com.valletra.fobobike2.activities.ImagePickerActivity.ImagePickerCallback
            public void onCameraSelected() {
                launchCameraPicker();
            }

            @Override // my.com.valletra.fobobike2.activities.ImagePickerActivity.ImagePickerCallback
            public void onGallerySelected() {
                launchGalleryPicker();
            }
        });
    }

    /**
     * Builds the confirmation for the options button, with the group name formatted into the
     * message. Proceed runs leaveOrDeleteGroup; no cancel listener is passed.
     */
    private void showLeaveOrDeleteDialog(GroupRide groupRide) {
        final String groupID = groupRide.getGroupID();
        final String owner = groupRide.getOwner();
        String title;
        String message;
        final String name = groupRide.getName();
        // Owners are asked to delete the group, and everyone else to leave it.
        if (owner.equals(UserSession.getEmail())) {
            title = FoboApplication.instance.getString(R.string.dialog_title_delete_group);
            message = String.format(FoboApplication.instance.getString(R.string.dialog_remarks_delete_group), name);
        } else {
            title = FoboApplication.instance.getString(R.string.dialog_title_leave_group_ride);
            message = String.format(FoboApplication.instance.getString(R.string.dialog_remarks_leave_group), name);
        }
        DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), title, message, FoboApplication.instance.getString(R.string.dialog_lb_proceed), FoboApplication.instance.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                leaveOrDeleteGroup(groupID, owner);
            }
        }, null);
    }

    /**
     * Called by UploadSuccessTask with the new URL. Renames the local file so that refreshGroup's
     * name check matches the URL and loads the local copy.
     */
    final void applyUploadedImage(String id, String imageName, String imageUrl) {
        String[] urlParts = imageUrl.split("/");
        String newImageName = urlParts[5].replaceAll("[^a-zA-Z0-9\\.]", "");
        // Example: imageName "g1_12345" and a URL part "a-b.png" rename g1_12345.png to ab.png,
        // and the preference stores "ab".
        new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png").renameTo(new File(FoboApplication.instance.getExternalFilesDir(null), urlParts[5].replaceAll("[^a-zA-Z0-9\\.]", "")));
        FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + id, newImageName.substring(0, newImageName.indexOf(".")));
        refreshGroup();
    }

    /**
     * Used by the upload failure paths to drop the local image after a failed or rejected upload;
     * an empty name skips the file step.
     */
    final void deleteProfileImageFile(String imageName) {
        if (!imageName.equals("")) {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
            if (file.exists()) {
                file.delete();
            }
        }
        FoboApplication.instance.removePreference("PROFILE_IMAGE");
    }

    /**
     * After a passed version check, downloads the stored image URL again. A failed check does
     * nothing.
     */
    private void fetchProfileImageUrl(final String id) {
        VolleyRequestHelper.checkServerVersion(FoboApplication.instance.getCurrentActivity(), new VolleyRequestHelper.BooleanCallback() {
            @Override // app.document.VolleyRequestHelper.BooleanCallback
            public void onVersionChecked(boolean ready) {
                // Deletes the local file named by the preference before downloading, so the
                // download replaces it.
                if (ready) {
                    String imageUrl = FoboApplication.instance.getStringPreference("PROFILE_IMAGE_URL" + id, "");
                    String imageName = FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "");
                    File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
                    if (file.exists()) {
                        file.delete();
                    }
                    // With no stored URL, the default icon shows.
                    if (!imageUrl.equals("")) {
                        loadProfileImage(id, imageUrl);
                    } else {
                        groupImageView.setImageResource(R.drawable.icon_joinguide);
                    }
                }
            }
        });
    }

    /**
     * Uploads the saved PNG, then on success fetches the profile again to learn the new URL.
     */
    private void uploadGroupImage(final String id, final String imageName) {
        // Without a non-empty APP_TOKEN preference, nothing is uploaded: the loading dialog closes
        // and the session warning shows.
        if (!FoboApplication.instance.getStringPreference("APP_TOKEN", "").equals("")) {
            ImageUploadHelper.uploadGroupRideImage(getActivity(), id, imageName, imageName + ".png", new ImageUploadHelper.GroupRideUploadListener() {
                @Override // app.document.ImageUploadHelper.GroupRideUploadListener
                public void onFailure(String message) {
                    DialogHelper.dismissLoadingDialog();
                    showUploadFailedDialog(id, FoboApplication.instance.getString(R.string.toast_image_upload_failed), imageName);
                }

                // Forbidden deletes the local file and warns that the session is invalid, with no
                // retry.
                @Override // app.document.ImageUploadHelper.GroupRideUploadListener
                public void onForbidden() {
                    deleteProfileImageFile(imageName);
                    DialogHelper.dismissLoadingDialog();
                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_session_invalid), null);
                }

                @Override // app.document.ImageUploadHelper.GroupRideUploadListener
                public void onNoInternetConnection() {
                    DialogHelper.dismissLoadingDialog();
                    showUploadFailedDialog(id, FoboApplication.instance.getString(R.string.toast_image_upload_failed), imageName);
                }

                // Failure and a lost connection offer a retry through showUploadFailedDialog;
                // success closes the dialog and continues with the profile fetch.
                @Override // app.document.ImageUploadHelper.GroupRideUploadListener
                public void onSuccess() {
                    DialogHelper.dismissLoadingDialog();
                    uploadGroupImageAndNotify(id, imageName);
                }
            });
            return;
        }

        DialogHelper.dismissLoadingDialog();
        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_session_invalid), null);
    }

    /**
     * Entry point of group image picking. With permissions in place it checks the server version
     * before asking Dexter for permissions; otherwise ensureConnectivity reports which permission
     * is missing.
     */
    private void startGroupImagePicking() {
        // Raised first, so every exit of the flow below is expected to lower it again.
        this.awaitingImageResult = true;
        if (hasConnectivityAndPermission()) {
            VolleyRequestHelper.checkServerVersion(getActivity(), new VolleyRequestHelper.BooleanCallback() {
                @Override // app.document.VolleyRequestHelper.BooleanCallback
                public void onVersionChecked(boolean ready) {
                    if (ready) {
                        requestCameraAndStorage();
                    } else {
                        // A failed version check ends the flow: the flag drops and the loading
                        // dialog closes before the warning.
                        awaitingImageResult = false;
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_error_title), FoboApplication.instance.getString(R.string.err_connection_check_failed), null);
                    }
                }
            });
        } else {
            ensureConnectivity();
        }
    }

    /**
     * Downloads the image with Picasso into a Target.
     */
    private void loadProfileImage(final String id, final String imageUrl) {
        Picasso
                .get()
                .load(imageUrl)
                .into(new Target() {
                    @Override // com.squareup.picasso.Target
                    public void onPrepareLoad(Drawable drawable) {
                        // The default icon shows while loading and again on failure.
                        groupImageView.setImageResource(R.drawable.icon_joinguide);
                    }

                    @Override // com.squareup.picasso.Target
                    public void onBitmapFailed(Exception e, Drawable drawable) {
                        Log.e("PagerGroupRideFragment", "OnBitmapFailed Exception: " + e.getMessage());
                        groupImageView.setImageResource(R.drawable.icon_joinguide);
                    }

                    @Override // com.squareup.picasso.Target
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        try {
                            // The file name comes from the URL in the same way as in refreshGroup,
                            // so the saved PNG and the preference use matching names. Example: a
                            // part "x_1.png" becomes "x1.png" and is saved as x1.png.
                            String imageName = imageUrl.split("/")[5].replaceAll("[^a-zA-Z0-9\\.]", "");
                            Log.e("DownloadImage", "New Image URL: " + imageUrl);
                            Log.e("DownloadImage", "New Image Name: " + imageName);
                            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName.substring(0, imageName.indexOf(".")) + ".png");
                            FileOutputStream fileOutputStream = new FileOutputStream(file);
                            try {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                                fileOutputStream.flush();
                            } finally {
                                fileOutputStream.close();
                            }
                            // The preference keeps the name without its extension, matching the
                            // comparison in refreshGroup.
                            FoboApplication.instance.putStringPreference("PROFILE_IMAGE" + id, imageName.substring(0, imageName.indexOf(".")));
                            // The displayed image is read back from the saved file; if that file
                            // is missing, the default icon shows.
                            File file2 = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "") + ".png");
                            if (file2.exists()) {
                                try (FileInputStream storedStream = new FileInputStream(file2)) {
                                    Bitmap storedBitmap = BitmapFactory.decodeStream(storedStream);
                                    groupImageView.setImageBitmap(storedBitmap);
                                    return;
                                } catch (FileNotFoundException e) {
                                    groupImageView.setImageResource(R.drawable.icon_joinguide);
                                    e.printStackTrace();
                                    return;
                                }
                            }
                            groupImageView.setImageResource(R.drawable.icon_joinguide);
                        } catch (IOException e) {
                            groupImageView.setImageResource(R.drawable.icon_joinguide);
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Offers a retry after a failed upload.
     */
    private void showUploadFailedDialog(final String id, String message, final String imageName) {
        DialogHelper.dismissLoadingDialog();
        DialogHelper.showConfirmDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.dialog_warning_title), message + "\n\n" + FoboApplication.instance.getString(R.string.common_ask_retry), FoboApplication.instance.getString(R.string.common_yes), FoboApplication.instance.getString(R.string.common_cancel), new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                // Yes shows the processing dialog and uploads the same file again under the same
                // name.
                DialogHelper.showLoadingDialog(FoboApplication.instance.getCurrentActivity(), FoboApplication.instance.getString(R.string.processing_please_wait), FoboApplication.instance.getString(R.string.dialog_loading_data));
                uploadGroupImage(id, imageName);
            }
        }, new DialogInterface.OnClickListener() {
            @Override // android.content.DialogInterface.OnClickListener
            public void onClick(DialogInterface dialogInterface, int which) {
                DialogHelper.dismissConfirmDialog();
                // Cancel deletes the local file named by the preference and removes both image
                // preferences for the group, so the next refreshGroup shows the default icon.
                File file = new File(FoboApplication.instance.getExternalFilesDir(null), FoboApplication.instance.getStringPreference("PROFILE_IMAGE" + id, "") + ".png");
                if (file.exists()) {
                    file.delete();
                }
                FoboApplication.instance.removePreference("PROFILE_IMAGE" + id);
                FoboApplication.instance.removePreference("PROFILE_IMAGE_URL" + id);
            }
        });
    }

    /**
     * Shows the local image for a non-empty name. An empty or null name shows the default icon.
     */
    private void loadGroupImage(final String id, String imageName) {
        if (imageName != null && !imageName.equals("")) {
            File file = new File(FoboApplication.instance.getExternalFilesDir(null), imageName + ".png");
            if (file.exists()) {
                try (FileInputStream imageStream = new FileInputStream(file)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
                    this.groupImageView.setImageBitmap(bitmap);
                    return;
                } catch (IOException e) {
                    this.groupImageView.setImageResource(R.drawable.icon_joinguide);
                    e.printStackTrace();
                    return;
                }
            }
            // A missing file triggers a download through fetchProfileImageUrl.
            fetchProfileImageUrl(id);
            return;
        }
        this.groupImageView.setImageResource(R.drawable.icon_joinguide);
    }

    private void drawRouteMarkers(GeoPoint origin, GeoPoint destination) {
        // Both markers are created on first use and bound to this map view; titles and scaled
        // icons are set again on every call.
        if (startMarker == null) {
            startMarker = new Marker(this.mapView);
        } else {
            this.mapView.getOverlays().remove(startMarker);
        }
        if (endMarker == null) {
            endMarker = new Marker(this.mapView);
        } else {
            this.mapView.getOverlays().remove(endMarker);
        }
        startMarker.setPosition(origin);
        startMarker.setTitle(FoboApplication.instance.getString(R.string.map_marker_origin));
        startMarker.setIcon(getScaledIcon(R.drawable.icon_pin_origin));
        this.mapView.getOverlays().add(startMarker);
        endMarker.setPosition(destination);
        endMarker.setTitle(FoboApplication.instance.getString(R.string.map_marker_destination));
        endMarker.setIcon(getScaledIcon(R.drawable.icon_pin_destination));
        this.mapView.getOverlays().add(endMarker);
        this.mapView.invalidate();
    }

    /**
     * Reads the route again from the cached group.
     */
    private void drawRoute() {
        GroupRide instance = GroupRide.getInstance(this.groupId);
        if (instance != null) {
            Map<String, Map<String, String>> routeLocation = instance.getRoute_location();
            this.routeLocationCache = routeLocation;
            if (routeLocation != null) {
                Map<String, String> originMap = routeLocation.get("origin");
                Map destinationMap = (Map) this.routeLocationCache.get("destination");
                String originLatValue = originMap.get("lat");
                String originLongValue = originMap.get("long");
                String destLatValue = (String) destinationMap.get("lat");
                String destLongValue = (String) destinationMap.get("long");
                // A missing coordinate ends the method without zooming or placing pins.
                if (originLatValue == null || originLongValue == null || destLatValue == null || destLongValue == null) {
                    return;
                }

                double originLatitude = Double.parseDouble(originLatValue);
                double originLongitude = Double.parseDouble(originLongValue);
                double destLatitude = Double.parseDouble(destLatValue);
                double destLongitude = Double.parseDouble(destLongValue);
                GeoPoint origin = new GeoPoint(originLatitude, originLongitude);
                GeoPoint destination = new GeoPoint(destLatitude, destLongitude);
                // The map is zoomed to both points before the pins are placed.
                zoomToBounds(origin, destination);
                drawRouteMarkers(origin, destination);
                this.routeShown = true;
                Log.e("PagerGroupRideFragment", "Route showing complete");
            }
        }
    }

    /**
     * Builds a box from the larger and smaller getLongitude() and getLatitude() values of the points, zooms to it, then
     * steps back half a level, e.g. from 14.0 to 13.5. Null points are skipped; if both are null,
     * the map does not move.
     */
    private void zoomToBounds(GeoPoint origin, GeoPoint destination) {
        ArrayList<GeoPoint> arrayList = new ArrayList<>();
        arrayList.add(origin);
        arrayList.add(destination);
        Double east = null;
        Double west = null;
        Double north = null;
        Double south = null;
        for (GeoPoint point : arrayList) {
            if (point == null) {
                continue;
            }
            if (east == null || point.getLongitude() > east) {
                east = point.getLongitude();
            }
            if (west == null || point.getLongitude() < west) {
                west = point.getLongitude();
            }
            if (north == null || point.getLatitude() > north) {
                north = point.getLatitude();
            }
            if (south == null || point.getLatitude() < south) {
                south = point.getLatitude();
            }
        }
        // north, south and west are set in the same pass as east, so they are non-null whenever
        // east is.
        if (east != null) {
            BoundingBox boundingBox = new BoundingBox(north.doubleValue(), east.doubleValue(), south.doubleValue(), west.doubleValue());
            this.mapView.getController().setCenter(boundingBox.getCenterWithDateLine());
            this.mapView.zoomToBoundingBox(boundingBox, false);
            double zoomLevelDouble = this.mapView.getZoomLevelDouble() - 0.5d;
            this.mapView.getController().setZoom(zoomLevelDouble);
        }
    }

    /**
     * Adapter for the inactive card's member list: one row per member showing only the name,
     * reusing the recycled row view when one is given.
     */
    public class MemberListAdapter extends BaseAdapter {
        private Context context;
        private List members;

        public MemberListAdapter(Context context, List list) {
            new ArrayList();
            this.context = context;
            this.members = list;
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.members.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.members.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        @Override // android.widget.Adapter
        public View getView(int position, View view, ViewGroup viewGroup) {
            View itemView = view;
            // Inflates a row only when the ListView has no recycled view to reuse.
            if (itemView == null) {
                itemView = LayoutInflater.from(this.context).inflate(R.layout.item_group_ride_member, viewGroup, false);
            }
            GroupMember groupMember = (GroupMember) this.members.get(position);
            ((TextView) itemView.findViewById(R.id.member_name)).setText(groupMember.getName());
            return itemView;
        }

        /**
         * Rows are never enabled, so item clicks do not fire; the list's touch listener handles
         * taps.
         */
        @Override // android.widget.ListAdapter
        public boolean isEnabled(int position) {
            return false;
        }
    }
}
