/*
 * Runs the home screen, which shows either a pager of bike pages or a pager of group-ride pages
 * above a bottom navigation bar, switched by a toggle button. onCreate sets the night mode and
 * then calls initialiseLayout, which resets the static selection state, handles any share-bike or
 * group-ride link in the launch intent, and builds both ViewPager2 adapters from page-id lists
 * that always end with an "add" entry. onResume calls refreshList to fetch data; its callbacks
 * call refreshPagers, which rebuilds the id lists, clamps the remembered page, redraws the dot
 * indicators, sends a local "refreshData" broadcast and updates the visible adapter. The toggle
 * only works after ensurePermissionsAndServices passes a chain of location checks, and every
 * dialog, permission result and settings return leads back into that method. The selected bike and
 * group-ride ids live in static fields that other classes read through the static getters.
 */
package my.com.valletra.fobobike2.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.bikelist.BikeListPagerFragment;
import app.bikelist.GroupRidePagerFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.dialogs.SelectionDialogFragment;
import app.document.BluetoothHelper;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.ToastHelper;
import app.document.UserSession;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupRide;

/**
 * Registered as a MySpinServerSDK connection listener in onResume and unregistered in onPause, so
 * connection events only arrive while this screen is in the foreground.
 */
public class FoboMainActivity extends FoboBaseActivity
        implements MySpinServerSDK.ConnectionStateListener {
    /** Bottom navigation: bike selection, support and profile */
    private BottomNavigationView bottomNav;
    /**
     * Flips between the bike and group-ride pagers; updateToggleIcon sets its image, and onResume
     * hides it when the GROUP_RIDE preference is false.
     */
    private ImageButton modeToggleButton;
    private ViewPager2 bikePager;
    private ViewPager2 groupRidePager;
    /**
     * Page ids for the bike pager, built by buildBikePageIds, so the last entry is always "add".
     * The list is raw, so every read casts to String. refreshPagers replaces this field with a new
     * list, while the adapter keeps its own list and receives the new contents through
     * updateItems.
     */
    private List bikeIds = new ArrayList<>();
    /**
     * Created once in initialiseLayout; refreshPagers skips the bike branch while this or
     * bikePager is null.
     */
    private BikePagerAdapter bikeAdapter;
    /**
     * Page ids for the group-ride pager, built by buildGroupRidePageIds; it always ends with "add"
     * and follows the same replace-then-copy pattern as bikeIds.
     */
    private List groupRideIds = new ArrayList<>();
    private GroupRidePagerAdapter groupRideAdapter;
    /**
     * Container for the page-indicator dots; refreshPagers clears it when the visible list has a
     * single page.
     */
    private LinearLayout indicatorLayout;
    /**
     * One dot per page of whichever list was visible when rebuildPageIndicators last ran. The
     * page-change callbacks recolour the dots only when this length equals the current list size,
     * so a stale array from the other mode is left alone.
     */
    private ImageView[] pageIndicators;

    /**
     * Static, so it outlives a single activity instance; initialiseLayout sets it true, and the
     * first refreshList completion clears it and moves to page 0.
     */
    private static boolean isInitialLoad = true;
    /**
     * Holds the Bundle passed to onCreate so that initialiseLayout can tell a recreation (restore
     * the mode from preferences) from a fresh launch (handle the intent's link).
     */
    private Bundle savedInstanceState = null;
    /**
     * Created lazily by ensureBroadcastManager and set back to null in initialiseLayout, so each
     * activity instance gets it again on its first broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * While false, refreshPagers logs and returns without touching the pagers. It is cleared when
     * the bottom navigation opens another screen and set again in onResume.
     */
    private static boolean isHomeActive = true;

    /**
     * Chooses which pager is visible and which list every refresh, selection and indicator method
     * works on; showGroupRideView stores it as SHOW_GROUP_RIDE_PAGE.
     */
    private static boolean showingGroupRide = false;
    /**
     * Last selected page in each pager. refreshPagers clamps it to the list size, and
     * rebuildPageIndicators uses it to pick the highlighted dot.
     */
    private static int bikePagePosition = 0;
    private static int groupRidePagePosition = 0;

    /**
     * Page id of the current page in each pager, read by other classes through the static getters.
     * It is empty after initialiseLayout until a refresh or a page change sets it, and it can hold
     * "add" when that page is current.
     */
    private static String selectedBikeId = "";
    private static String selectedGroupRideId = "";
    public static boolean hasPendingRequest = false;

    /**
     * Request codes for permission requests and settings screens. The two permission codes are
     * matched in onRequestPermissionsResult and the two settings codes in onActivityResult, so
     * each pair must stay distinct.
     */
    private int requestFineLocationPermission = 39;
    private int requestBackgroundLocationPermission = 19;
    private int requestLocationSettings = 20;
    private int requestAppSettings = 21;

    /**
     * The final step of ensurePermissionsAndServices. It returns true when the GPS or network
     * provider is on. Otherwise it shows a dialog whose positive button opens the system location
     * settings, and it returns false at once without waiting for the user. Coming back from
     * settings reaches onActivityResult, which runs the whole check chain again.
     */
    private boolean ensureLocationEnabled() {
        if (isLocationEnabled(this)) {
            Log.e("HomeActivity", "checkLocationEnabled: checkkk proceed");
            return true;
        } else {
            DialogHelper.showConfirmDialog(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.message_enable_location),
                    getString(R.string.label_settings),
                    getString(R.string.label_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    requestLocationSettings();
                                }
                            });
                        }
                    },
                    null
            );
            return false;
        }
    }

    /**
     * Shown after a location permission is denied. The positive button opens this app's details
     * page in system settings, and on return onActivityResult shows a toast if location is still
     * unavailable.
     */
    private void showPermissionDeniedDialog(String message) {
        DialogHelper.showConfirmDialog(
                this,
                getString(R.string.app_name),
                message,
                getString(R.string.label_go_to_settings),
                getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // ACTION_APPLICATION_DETAILS_SETTINGS expects a "package:" URI naming the
                        // app, built here from this app's own package name.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestAppSettings);
                    }
                },
                null);
    }

    /**
     * Used when the background-location setting check fails. Its button calls
     * enableBackgroundLocation, which stores a preference and opens location settings; the
     * settings result then reruns ensurePermissionsAndServices.
     */
    private void showBackgroundLocationDialog() {
        DialogHelper.showWarningInfo(
                this,
                getString(R.string.app_name),
                getString(R.string.message_always_allow_background_location),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                enableBackgroundLocation();
                            }
                        });
                    }
                }
        );
    }

    /**
     * Lazily fetches the process-local broadcast manager; both broadcast methods call this first,
     * because initialiseLayout resets the field to null.
     */
    private void ensureBroadcastManager() {
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
    }

    /**
     * Static, so it returns the id from the most recent activity instance, or an empty string
     * until a page has been selected or refreshed.
     */
    public static String getSelectedGroupRideId() {
        return selectedGroupRideId;
    }

    public static String getSelectedBikeId() {
        return selectedBikeId;
    }

    /**
     * Asks the system for background location; the answer arrives in onRequestPermissionsResult
     * under requestBackgroundLocationPermission.
     */
    private void requestBackgroundLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                requestBackgroundLocationPermission);
    }

    /**
     * Asks the system for fine location; the answer arrives in onRequestPermissionsResult under
     * requestFineLocationPermission.
     */
    private void requestFineLocationPermission2() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                requestFineLocationPermission);
    }

    /**
     * The message depends on whether the device runs Android 12 or later. Confirming closes any
     * open warning dialog from DialogHelper and then raises the system background-location
     * request.
     */
    private void showBackgroundLocationRationale() {
        String message;
        if (FoboBaseActivity.isAndroid12OrLater()) {
            message = getString(R.string.message_allow_background_location_enable);
        } else {
            message = getString(R.string.message_allow_background_location_enable_8_to_11);
        }
        DialogHelper.showConfirmDialog(
                this,
                getString(R.string.app_name),
                message,
                getString(R.string.label_allow),
                getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissWarningInfo();
                                requestBackgroundLocationPermission();
                            }
                        });
                    }
                },
                null
        );
    }

    /**
     * Picks its message by the same Android 12 test and from the same two strings as
     * showBackgroundLocationRationale, but confirming raises the fine-location request instead.
     */
    private void showFineLocationRationale() {
        String message;
        if (FoboBaseActivity.isAndroid12OrLater()) {
            message = this.getString(R.string.message_allow_background_location_enable);
        } else {
            message = getString(R.string.message_allow_background_location_enable_8_to_11);
        }
        Log.e("HomeActivity", "initFineLocationPermissionDialog: checkkk");
        DialogHelper.showConfirmDialog(
                this,
                getString(R.string.app_name),
                message,
                getString(R.string.label_allow),
                getString(R.string.label_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissWarningInfo();
                                requestFineLocationPermission2();
                            }
                        });
                    }
                },
                null
        );
    }

    /**
     * Builds the whole screen in a fixed order: content view, homepage flag, theme background,
     * insets, themed icon, bottom navigation, mode restore or link handling, reset of static
     * state, local data restore, both pagers, the visible mode, and the toggle. The static fields
     * are reset after the link handlers start, so their asynchronous callbacks see the reset
     * values.
     */
    private void initialiseLayout() {
        Log.e("HomeActivity", "initialise activity");
        setContentView(R.layout.activity_pager_bike_list);
        // Preference copy of isHomeActive, set true here and in onResume and false before opening
        // the profile or support screens.
        FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
        View mainLayout = this.findViewById(R.id.mainLayout);
        TypedValue typedValue = new TypedValue();
        // Passing resolveRefs as true makes typedValue.data hold the final colour value instead of
        // a reference to another resource.
        getTheme().resolveAttribute(R.attr.backgroundColor, typedValue, true);
        mainLayout.setBackgroundColor(typedValue.data);

        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(),
                getWindow().getDecorView());
        // Passing false asks for light status-bar icons over the dark top of this layout.
        controller.setAppearanceLightStatusBars(false);

        // Pads the root layout by the system bars and cutout; see applyWindowInsetsPadding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), (v, insets) -> {
            return applyWindowInsetsPadding(v, insets);
        });

        // The themed animation icon is only set when the new dark mode is off. THEME_COLOUR_ID 0,
        // 1 and 2 pick blue, green and orange; any other value keeps the image from the layout.
        if (FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false) == false) {
            ImageView animationIcon = findViewById(R.id.animation_icon);
            int selectedTheme = FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0);
            switch (selectedTheme) {
                case 0:
                    animationIcon.setImageResource(R.drawable.ic_animation_blue);
                    break;
                case 1:
                    animationIcon.setImageResource(R.drawable.ic_animation_green);
                    break;
                case 2:
                    animationIcon.setImageResource(R.drawable.ic_animation_orange);
                    break;
            }
        }

        // ======================= BOTTOM NAV MENU ======================
        bottomNav = findViewById(R.id.bottom_navigation);
        // A null tint list shows the menu icons in their own drawable colours instead of tinting
        // them.
        bottomNav.setItemIconTintList(null);
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int menuItemId = item.getItemId();
                // The middle item opens a grid dialog for the current mode. Index 0 creates a new
                // group ride or installs a new bike; any other index selects pager page index
                // minus one, so index 3 shows page 2.
                if (menuItemId == R.id.menuMid) {
                    DialogHelper.showBikeGrid(FoboMainActivity.this, showingGroupRide, new SelectionDialogFragment.OnSelectionListener() {
                        @Override
                        public void onSelected(int index) {
                            if (index == 0) {
                                if (showingGroupRide) {
                                    // Opens group-ride settings as the owner of a new group, which
                                    // has no id yet, hence the empty groupId.
                                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                                    intent.putExtra("isNew", true);
                                    intent.putExtra("isOwner", true);
                                    intent.putExtra("groupId", "");
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), InstallBikeActivity.class);
                                    startActivity(intent);
                                }
                            } else {
                                int pagePosition = index - 1;
                                selectPage(pagePosition);
                            }
                        }
                    });
                    return true;
                } else if (menuItemId == R.id.menuRight) {
                    // Marks home as inactive before leaving, so refresh callbacks that finish
                    // while the other screen is open skip the pager updates.
                    isHomeActive = false;
                    FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", false);
                    Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), ProfileActivity.class);
                    intent.putExtra("fromMain", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    return true;
                } else if (menuItemId == R.id.menuLeft) {
                    isHomeActive = false;
                    FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", false);
                    Intent intent = new Intent(FoboApplication.instance.getApplicationContext(), SupportActivity.class);
                    intent.putExtra("fromMain", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    return true;
                }
                return false;
            }
        });

        // A recreation restores the last mode saved by showGroupRideView. A fresh launch first
        // handles an ACTION_VIEW link by matching substrings in its data string and then always
        // starts in bike mode.
        if (savedInstanceState != null) {
            showingGroupRide = FoboApplication.instance.getBooleanPreference("SHOW_GROUP_RIDE_PAGE", false);
        } else {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Log.e("HomeActivity", "onCreate: " + intent.getDataString());
                if (intent.getDataString().contains("share-bike?")) {
                    handleShareBikeLink(intent.getDataString());
                } else if (intent.getDataString().contains("group-ride-invitation?")) {
                    handleGroupRideInvitation(intent.getDataString());
                }
            }
            showingGroupRide = false;
        }

        // These fields are static and survive recreation within the process, so every new layout
        // starts from the first page, no selection, a pending initial load and an active home.
        isInitialLoad = true;
        isHomeActive = true;
        bikePagePosition = 0;
        groupRidePagePosition = 0;
        selectedBikeId = "";
        selectedGroupRideId = "";
        broadcastManager = null;

        // Both calls run before the page ids are built below.
        BikeListPagerFragment.resetLastSelectedBikeId();
        DocumentHelper.restoreFromLocalMemory();

        Log.e("HomeActivity", "onCreate: isInit = " + isInitialLoad + ", itemPos = " + bikePagePosition);

        bikePager = findViewById(R.id.viewPagerBike);
        groupRidePager = findViewById(R.id.viewPagerGroupRide);
        indicatorLayout = findViewById(R.id.indicatorLayout);
        modeToggleButton = findViewById(R.id.modeToggleButton);

        // A copy of the built list. The offscreen limit equals the page count so every page stays
        // alive; ViewPager2 rejects 0, which the guard avoids.
        bikeIds = new ArrayList<>(buildBikePageIds());
        bikePager.setOffscreenPageLimit(bikeIds.size() == 0 ? 1 : bikeIds.size());
        // At this point the adapter's items and bikeIds are the same list object.
        bikeAdapter = new BikePagerAdapter(this, bikeIds);
        bikePager.setAdapter(bikeAdapter);
        // Stores the new page and its id, then moves the highlight to that dot. The dots are only
        // touched when their count matches the page count; for example, with 3 pages and 3 dots,
        // selecting page 1 sets dot 1 to selected and the others to unselected.
        bikePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.e("HomeActivity", "onPageSelected: " + position);
                bikePagePosition = position;
                selectedBikeId = (String) bikeIds.get(position);
                if (bikeIds != null && bikeIds.size() > 0) {
                    if (pageIndicators != null && pageIndicators.length > 0 && bikeIds.size() == pageIndicators.length) {
                        for (int i = 0; i < pageIndicators.length; i++) {
                            pageIndicators[i].setImageResource(R.drawable.tab_unselected);
                        }
                        pageIndicators[position].setImageResource(R.drawable.tab_selected);
                    }
                }
            }
        });

        // Built the same way as the bike pager: a copied id list, an offscreen limit equal to the
        // page count, and an adapter sharing the list.
        groupRideIds = new ArrayList<>(buildGroupRidePageIds());
        groupRidePager.setOffscreenPageLimit(groupRideIds.size() == 0 ? 1 : groupRideIds.size());
        groupRideAdapter = new GroupRidePagerAdapter(this, groupRideIds);
        groupRidePager.setAdapter(groupRideAdapter);
        // Records the selection in the group-ride fields while group mode is on; otherwise the
        // position and id go into the bike fields, checked against the bike list.
        groupRidePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Log.e("HomeActivity", "onPageSelected: " + position);
                if (showingGroupRide) {
                    groupRidePagePosition = position;
                    selectedGroupRideId = (String) groupRideIds.get(position);
                    if (groupRideIds != null && groupRideIds.size() > 0) {
                        if (pageIndicators != null && pageIndicators.length > 0 && groupRideIds.size() == pageIndicators.length) {
                            for (int i = 0; i < pageIndicators.length; i++) {
                                pageIndicators[i].setImageResource(R.drawable.tab_unselected);
                            }
                            pageIndicators[position].setImageResource(R.drawable.tab_selected);
                        }
                    }
                } else {
                    bikePagePosition = position;
                    selectedBikeId = (String) bikeIds.get(position);
                    if (bikeIds != null && bikeIds.size() > 0) {
                        if (pageIndicators != null && pageIndicators.length > 0 && bikeIds.size() == pageIndicators.length) {
                            for (int i = 0; i < pageIndicators.length; i++) {
                                pageIndicators[i].setImageResource(R.drawable.tab_unselected);
                            }
                            pageIndicators[position].setImageResource(R.drawable.tab_selected);
                        }
                    }
                }
            }
        });

        // Applies the restored or default mode: stores the preference, sets the toggle icon, shows
        // one pager and hides the other, then refreshes.
        showGroupRideView(showingGroupRide);

        modeToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flips only when every location check passes. Otherwise a dialog starts
                // the next step of the chain, and the mode stays as it is until the user taps
                // again.
                if (ensurePermissionsAndServices()) {
                    showingGroupRide = !showingGroupRide;
                    showGroupRideView(showingGroupRide);
                }
            }
        });
    }

    /**
     * Returns true if either the GPS or the network provider is enabled. An exception from either
     * query is swallowed, and that provider counts as off.
     */
    private boolean isLocationEnabled(Context mContext) {
        LocationManager lm = (LocationManager)
                mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled || network_enabled;
    }

    /**
     * The code is everything after the first "code=" in the link, so a link ending in "code=ABC"
     * gives "ABC", and any later parameters become part of the code. Without "code=" or with
     * nothing after it, nothing happens and no loading dialog is shown.
     */
    private void handleGroupRideInvitation(String url) {
        // The invitation code follows "code=" in the link

        String prefix = "code=";
        int codeStart = url.indexOf(prefix);
        String code = codeStart < 0 ? "" : url.substring(codeStart + prefix.length());

        if (!code.isEmpty()) {
            DialogHelper.showLoadingDialog(
                    this,
                    getString(R.string.title_loading),
                    getString(R.string.message_connecting_wait));
            // The callbacks may run off the main thread, so each one moves to a UI thread. Found
            // goes through this activity; the others go through the application's current activity
            // and do nothing if it is null.
            DocumentHelper.searchGroupRideProfile(code, new DocumentHelper.GroupRideCallback2() {
                @Override
                public void onGroupFound(String name, String groupId) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                            intent.putExtra("isNew", true);
                            intent.putExtra("isOwner", false);
                            intent.putExtra("groupId", groupId);
                            startActivity(intent);
                        }
                    });
                }

                @Override
                public void onGroupNotFound() {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(
                                        FoboMainActivity.this,
                                        getString(R.string.app_name),
                                        getString(R.string.error_group_ride_group_not_found),
                                        null);
                            }
                        });
                    }
                }

                // A forbidden reply stops the Bluetooth scan and logs out, through the current
                // activity, which must be a FoboBaseActivity for the cast to succeed.
                @Override
                public void onForbidden() {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                            }
                        });
                    }
                }

                // Shows the message from the callback unchanged in a warning dialog.
                @Override
                public void onError12(String message) {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(
                                        FoboMainActivity.this,
                                        getString(R.string.app_name),
                                        message,
                                        null);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Stores BACKGROUND_LOCATION_PERMISSION as true before opening location settings; the return
     * comes back under requestLocationSettings, which reruns ensurePermissionsAndServices.
     */
    private void enableBackgroundLocation() {
        FoboApplication.instance.putBooleanPreference("BACKGROUND_LOCATION_PERMISSION", true);
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, requestLocationSettings);
    }

    /**
     * Pads the view by the union of the system-bar and display-cutout insets. Returning CONSUMED
     * stops child views from also receiving and applying these insets.
     */
    private static WindowInsetsCompat applyWindowInsetsPadding(View view, WindowInsetsCompat insets) {
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
        return WindowInsetsCompat.CONSUMED; // consume insets
    }

    /**
     * Item ids are String.hashCode of the page ids, and containsItem uses the same hash, which
     * lets FragmentStateAdapter keep the fragments of ids that are still present after
     * notifyDataSetChanged. Two page ids with equal hashes would be treated as the same item.
     */
    private class BikePagerAdapter extends FragmentStateAdapter {
        List items = new ArrayList<>();

        public BikePagerAdapter(@NonNull FragmentActivity fragmentActivity, List pageIds) {
            super(fragmentActivity);
            // Keeps the caller's list itself, not a copy, so updateItems later changes that same
            // list.
            items = pageIds;
        }

        /**
         * Clears the stored list before copying, so the argument must be a different list object;
         * refreshPagers always passes a freshly built list.
         */
        public void updateItems(List list) {
            Log.e("HomeActivity", "updateAdapter: mBikeList size = " + list.size());
            this.items.clear();
            this.items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * If the lookup throws, for example on an index past the end, it falls back to the first
         * item's hash, which throws in turn if the list is empty.
         */
        @Override
        public long getItemId(int position) {
            try {
                return ((String) items.get(position)).hashCode();
            } catch (Exception e) {
                e.printStackTrace();
                return ((String) items.get(0)).hashCode();
            }
        }

        /**
         * A linear scan with the same hashing as getItemId; the adapter calls it after a data
         * change to decide which saved fragments to discard.
         */
        @Override
        public boolean containsItem(long itemId) {
            Log.e("HomeActivity", "containsItem: " + itemId);
            for (int i = 0; i < items.size(); i++) {
                if (((String) items.get(i)).hashCode() == itemId) {
                    Log.e("HomeActivity", "containsItem: true");
                    return true;
                }
            }
            Log.e("HomeActivity", "containsItem: false");
            return false;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.e("HomeActivity", "createFragment: " + position + " " + ((String) items.get(position)));
            return BikeListPagerFragment.newInstance((String) items.get(position));
        }
    }

    /**
     * Rebuilds only the visible pager, and only while home is active. It makes a new id list,
     * clamps the stored position, sets the selected id, rebuilds the dots when there is more than
     * one page or clears them otherwise, sends the refresh broadcast and then updates the adapter.
     * Any exception, including one from missing views, is logged and the refresh is dropped.
     */
    private void refreshPagers() {
        Log.e("HomeActivity", "refreshAdapter: ");

        try {
            if (isHomeActive) {
                if (showingGroupRide) {
                    Log.e("HomeActivity", "refreshAdapter isShowingGroupRide");
                    if (groupRidePager != null && groupRideAdapter != null) {
                        groupRideIds = new ArrayList<>(buildGroupRidePageIds());
                        // The limit cannot be 0 here, because the built list always holds at least
                        // "add".
                        groupRidePager.setOffscreenPageLimit(groupRideIds.size());

                        if (groupRideIds.size() > 1) {
                            // Clamps a position left over from a longer list; for example, 3 rides
                            // plus "add" gives 4 ids, so a stored position of 5 becomes 3.
                            if (groupRidePagePosition >= groupRideIds.size()) {
                                groupRidePagePosition = groupRideIds.size() - 1;
                            }
                            selectedGroupRideId = (String) groupRideIds.get(groupRidePagePosition);
                            rebuildPageIndicators();
                            Log.e("HomeActivity", "refreshAdapter: groupride sizee = " + groupRideIds.size());
                        } else {
                            groupRidePagePosition = 0;
                            selectedGroupRideId = (String) groupRideIds.get(0);
                            indicatorLayout.removeAllViews();
                        }

                        // The broadcast goes out before the adapter receives the new ids, so
                        // fragments that are already alive are told to refresh first.
                        broadcastGroupRefresh();

                        Log.e("HomeActivity", "refreshAdapter: pagerGroupRideList = " + groupRideIds);
                        // Copies the new ids into the adapter's own list and notifies it, which
                        // reuses fragments whose id hashes are still present.
                        groupRideAdapter.updateItems(groupRideIds);
                    } else {
                        Log.e("HomeActivity", "refreshAdapter: vpGroupRide or pagerGroupRideListAdapter is null");
                    }
                } else {
                    Log.e("HomeActivity", "refreshAdapter isShowingBike");
                    if (bikePager != null && bikeAdapter != null) {
                        bikeIds = new ArrayList<>(buildBikePageIds());
                        bikePager.setOffscreenPageLimit(bikeIds.size());

                        if (bikeIds.size() > 1) {
                            if (bikePagePosition >= bikeIds.size()) {
                                bikePagePosition = bikeIds.size() - 1;
                            }
                            selectedBikeId = (String) bikeIds.get(bikePagePosition);
                            rebuildPageIndicators();
                        } else {
                            bikePagePosition = 0;
                            selectedBikeId = (String) bikeIds.get(0);
                            indicatorLayout.removeAllViews();
                        }

                        broadcastBikeRefresh();

                        Log.e("HomeActivity", "refreshAdapter: pagerBikeList = " + bikeIds);
                        bikeAdapter.updateItems(bikeIds);
                    } else {
                        Log.e("HomeActivity", "refreshAdapter: vpBike or pagerBikeListAdapter is null");
                        if (bikePager != null) {
                            Log.e("HomeActivity", "refreshAdapter: vpBike not null");
                        } else {
                            Log.e("HomeActivity", "refreshAdapter: vpBike is null");
                        }
                        if (bikeAdapter != null) {
                            Log.e("HomeActivity", "refreshAdapter: pagerBikeListAdapter not null");
                        } else {
                            Log.e("HomeActivity", "refreshAdapter: pagerBikeListAdapter is null");
                        }
                    }
                }
            } else {
                Log.e("HomeActivity", "refreshAdapter: isActive is false");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("HomeActivity", "refreshAdapter error: " + e.getMessage());
        }
    }

    /**
     * The result arrives in onActivityResult under requestLocationSettings and reruns the check
     * chain.
     */
    private void requestLocationSettings() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(intent, requestLocationSettings);
    }

    /**
     * Works the same way as BikePagerAdapter, with hash-based ids and a list that updateItems
     * overwrites in place, but it creates group-ride fragments.
     */
    private class GroupRidePagerAdapter extends FragmentStateAdapter {
        List items = new ArrayList<>();

        public GroupRidePagerAdapter(@NonNull FragmentActivity fragmentActivity, List pageIds) {
            super(fragmentActivity);
            items = pageIds;
        }

        public void updateItems(List list) {
            Log.e("HomeActivity", "updateAdapter: mGroupRideList size = " + list.size());
            this.items.clear();
            this.items.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            try {
                return ((String) items.get(position)).hashCode();
            } catch (Exception e) {
                e.printStackTrace();
                return ((String) items.get(0)).hashCode();
            }
        }

        @Override
        public boolean containsItem(long itemId) {
            Log.e("HomeActivity", "containsItem: " + itemId);
            for (int i = 0; i < items.size(); i++) {
                if (((String) items.get(i)).hashCode() == itemId) {
                    Log.e("HomeActivity", "containsItem: true");
                    return true;
                }
            }
            Log.e("HomeActivity", "containsItem: false");
            return false;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Log.e("HomeActivity", "createFragment: " + position + " " + ((String) items.get(position)));
            // Each group page, including the final "add" page, gets a GroupRidePagerFragment for
            // its id.
            return GroupRidePagerFragment.newInstance((String) items.get(position));
        }
    }

    /**
     * In group mode it fetches the ride list and then each ride's profile, refreshing the pagers
     * once per finished profile except on a forbidden reply; an empty list refreshes once. In bike
     * mode it fetches the bike list and refreshes once. On the first load it also selects page 0,
     * and in bike mode it prefetches group rides and their profiles when GROUP_RIDE is on.
     */
    private void refreshList() {
        Log.e("HomeActivity", "refreshList: ");

        if (showingGroupRide) {
            DocumentHelper.fetchGroupRideList(new DocumentHelper.DoneCallback() {
                @Override
                public void onComplete() {
                    List<GroupRide> rideList = new ArrayList<>(GroupRide.listBy());
                    if (!rideList.isEmpty()) {
                        for (GroupRide ride : rideList) {
                            if (ride != null && ride.getGroupID() != null) {
                                // With 3 rides this starts 3 profile requests, and each
                                // non-forbidden reply calls refreshPagers, so the pager can be
                                // rebuilt up to 3 times.
                                DocumentHelper.getGroupRideProfile(ride.getGroupID(), new DocumentHelper.GroupRideCallback() {
                                    @Override
                                    public void onSuccess() {
                                        refreshPagers();
                                    }

                                    @Override
                                    public void onFailure(String message) {
                                        refreshPagers();
                                    }

                                    @Override
                                    public void onNotFound() {
                                        refreshPagers();
                                    }

                                    @Override
                                    public void onForbidden() {

                                    }

                                    @Override
                                    public void onNoInternetConnection() {
                                        refreshPagers();
                                    }
                                });
                            }
                        }
                    } else {
                        refreshPagers();
                    }

                    // Runs right after the profile requests start, so page 0 is selected before
                    // their refreshes arrive.
                    if (isInitialLoad) {
                        isInitialLoad = false;
                        selectPage(0);
                    }
                }
            });
        } else {
            DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                @Override
                public void onComplete() {
                    refreshPagers();

                    if (isInitialLoad) {
                        isInitialLoad = false;
                        selectPage(0);

                        if (FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false)) {
                            DocumentHelper.fetchGroupRideList(new DocumentHelper.DoneCallback() {
                                @Override
                                public void onComplete() {
                                    List<GroupRide> rideList = new ArrayList<>(GroupRide.listBy());
                                    if (!rideList.isEmpty()) {
                                        for (GroupRide ride : rideList) {
                                            if (ride != null && ride.getGroupID() != null) {
                                                // A prefetch with empty callbacks, so its replies do
                                                // not refresh the pager while bike mode is showing.
                                                DocumentHelper.getGroupRideProfile(ride.getGroupID(), new DocumentHelper.GroupRideCallback() {
                                                    @Override
                                                    public void onSuccess() {

                                                    }

                                                    @Override
                                                    public void onFailure(String message) {

                                                    }

                                                    @Override
                                                    public void onNotFound() {

                                                    }

                                                    @Override
                                                    public void onForbidden() {

                                                    }

                                                    @Override
                                                    public void onNoInternetConnection() {

                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Lists bike ids in the order Bike.listby returns them, skipping null bikes or ids, and always
     * appends "add" as the last page. For example, bikes A and B give [A, B, "add"], and no bikes
     * gives ["add"]. The local list shadows the field, which is left unchanged.
     */
    private List buildBikePageIds() {
        Log.e("HomeActivity", "refreshPagerBikeList");

        List bikeIds = new ArrayList<>();
        List<Bike> bikeList = new ArrayList<>(Bike.listby());
        if (bikeList.size() > 0) {
            for (Bike bike : bikeList) {
                if (bike != null && bike.getBikeId() != null) {
                    Log.e("HomeActivity", "refreshPagerBikeList: add " + bike.getBikeId());
                    bikeIds.add(bike.getBikeId());
                }
            }
        }
        bikeIds.add("add");
        return bikeIds;
    }

    /**
     * Builds group-ride ids the same way, from GroupRide.listBy, skipping null rides or ids and
     * ending with "add".
     */
    private List buildGroupRidePageIds() {
        List groupRideIds = new ArrayList<>();
        List<GroupRide> groupRideList = new ArrayList<>(GroupRide.listBy());
        if (groupRideList.size() > 0) {
            for (GroupRide ride : groupRideList) {
                if (ride != null && ride.getGroupID() != null) {
                    Log.e("HomeActivity", "refreshPagerGroupRideList: add " + ride.getGroupID());
                    groupRideIds.add(ride.getGroupID());
                }
            }
        }
        groupRideIds.add("add");
        return groupRideIds;
    }

    /**
     * Takes the share code the same way as handleGroupRideInvitation and does nothing when it is
     * empty. On success it reloads the bike list and then shows a congratulation using the
     * returned name; confirming opens NewSensorActivity for the returned bike id and name.
     */
    private void handleShareBikeLink(String url) {
        String prefix = "code=";
        int codeStart = url.indexOf(prefix);
        String code = codeStart < 0 ? "" : url.substring(codeStart + prefix.length());

        Log.e("HomeActivity", "saveShareBike: fobo share-bike code = " + code);

        if (!code.isEmpty()) {
            DialogHelper.showLoadingDialog(
                    this,
                    getString(R.string.title_loading),
                    getString(R.string.message_connecting_wait));
            DocumentHelper.saveSharee(code, "", true, new DocumentHelper.MapCallback() {
                @Override
                public void onResult(Map info) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DocumentHelper.getBikeList(new DocumentHelper.ActionCallback() {
                                @Override
                                public void onComplete() {
                                    DialogHelper.dismissLoadingDialog();
                                    DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                                            getString(R.string.title_congratulations),
                                            String.format(getString(R.string.success_share_to_friend), info.get("name")),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), NewSensorActivity.class);
                                                    // CLEAR_TASK only takes effect together with
                                                    // NEW_TASK; with both, the existing task is cleared
                                                    // and NewSensorActivity becomes its root.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                                    // The constructor argument is only a capacity hint;
                                                    // the bundle still holds the two entries below.
                                                    Bundle bd = new Bundle(1);
                                                    bd.putString("bikeId", (String) info.get("bikeId"));
                                                    bd.putString("bikeName", (String) info.get("name"));
                                                    intent.putExtras(bd);

                                                    startActivity(intent);
                                                }
                                            });
                                }
                            });
                        }
                    });
                }

                @Override
                public void onForbidden() {
                    if (FoboApplication.instance.getCurrentActivity() != null) {
                        FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissLoadingDialog();
                                BluetoothHelper.stopScan2();
                                ((FoboBaseActivity) FoboApplication.instance.getCurrentActivity()).logout();
                            }
                        });
                    }
                }

                // An empty failure message is replaced by a formatted error built from the current
                // user name.
                @Override
                public void onFailure(String message) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DialogHelper.dismissLoadingDialog();
                            String text = message;
                            if (text.isEmpty()) {
                                text = String.format(getString(R.string.error_me_unable_to_accept_request),
                                        UserSession.getUserName());
                            }
                            DialogHelper.showWarningInfo(
                                    FoboMainActivity.this,
                                    getString(R.string.title_error),
                                    text,
                                    null);
                        }
                    });
                }

                @Override
                public void onNoInternetConnection() {
                    DialogHelper.dismissLoadingDialog();
                    DialogHelper.showWarningInfo(
                            FoboMainActivity.this,
                            getString(R.string.app_name),
                            getString(R.string.message_make_sure_connected_to_the_internet),
                            null);
                }
            });
        }
    }

    /**
     * Sends an in-process broadcast with action "refreshData" and extra case "refreshBike"; only
     * receivers registered with the same LocalBroadcastManager get it.
     */
    private void broadcastBikeRefresh() {
        Log.e("HomeActivity", "sendBikeLocalBroadcastManager: ");
        ensureBroadcastManager();
        Intent bikeIntent = new Intent("refreshData");
        bikeIntent.putExtra("case", "refreshBike");
        broadcastManager.sendBroadcast(bikeIntent);
    }

    /**
     * Same action as the bike broadcast, with case "refreshGroup", so receivers tell the two apart
     * by the extra.
     */
    private void broadcastGroupRefresh() {
        Log.e("HomeActivity", "sendGroupLocalBroadcastManager: ");
        ensureBroadcastManager();
        Intent groupIntent = new Intent("refreshData");
        groupIntent.putExtra("case", "refreshGroup");
        broadcastManager.sendBroadcast(groupIntent);
    }

    /**
     * Runs the location checks in a fixed order: isLocationNotEnabled, isLocationServiceMissing,
     * isBackgroundLocationSettingOff, and then whether a provider is on. The first failing check
     * shows its dialog and returns false, and the result is true only when all four pass. Each
     * dialog eventually calls this method again, from a permission result or a settings return, so
     * the chain moves forward one step per user action. Those rechecks ignore the result, so the
     * toggle needs another tap afterwards.
     */
    public boolean ensurePermissionsAndServices() {
        if (!isLocationNotEnabled()) {
            if (!isLocationServiceMissing()) {
                if (!isBackgroundLocationSettingOff(FoboMainActivity.this)) {
                    Log.e("HomeActivity", "checkPermission: proceed");

                    if (!ensureLocationEnabled()) {
                        return false;
                    }

                    return true;
                } else {
                    Log.e("HomeActivity", "checkPermission: isLocationMode");
                    showBackgroundLocationDialog();

                    return false;
                }
            } else {
                Log.e("HomeActivity", "checkPermission: isBackgroundLocationForSettings");
                showBackgroundLocationRationale();

                return false;
            }
        } else {
            Log.e("HomeActivity", "checkPermission: isFineLocationForSettings");
            showFineLocationRationale();

            return false;
        }
    }

    /**
     * Green icons are used only when THEME_COLOUR_ID is 1; every other value, including the blue
     * and orange themes, uses the blue icons.
     */
    private void updateToggleIcon(boolean isGroup) {
        if (FoboApplication.instance.getIntPreference("THEME_COLOUR_ID", 0) != 1) {
            if (isGroup) {
                modeToggleButton.setImageResource(R.drawable.ic_home_group_bike_blue);
            } else {
                modeToggleButton.setImageResource(R.drawable.ic_home_single_bike_blue);
            }
        } else {
            if (isGroup) {
                modeToggleButton.setImageResource(R.drawable.ic_home_group_bike_green);
            } else {
                modeToggleButton.setImageResource(R.drawable.ic_home_single_bike_green);
            }
        }
    }

    /**
     * Moves only the visible pager; its page-change callback then updates the stored position, the
     * selected id and the dots. Positions count from 0 within that pager's id list.
     */
    private void selectPage(int position) {
        Log.e("HomeActivity", "setSelection: " + position);
        if (showingGroupRide) {
            if (groupRidePager != null) groupRidePager.setCurrentItem(position);
        } else {
            if (bikePager != null) bikePager.setCurrentItem(position);
        }
    }

    /**
     * Makes one dot for each page of the visible list and highlights the stored position. The
     * margins and padding of 5 are raw pixels, not dp. Calling bringToFront keeps the dot row
     * drawn above the pagers.
     */
    private void rebuildPageIndicators() {
        indicatorLayout.removeAllViews();

        if (showingGroupRide) {
            pageIndicators = new ImageView[groupRideIds.size()];
        } else {
            pageIndicators = new ImageView[bikeIds.size()];
        }

        for (int i = 0; i < pageIndicators.length; i++) {
            pageIndicators[i] = new ImageView(this);
            LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            pagerParams.setMargins(5, 0, 5, 0);
            pageIndicators[i].setLayoutParams(pagerParams);

            if (showingGroupRide) {
                if (groupRidePagePosition == i) {
                    pageIndicators[i].setImageResource(R.drawable.tab_selected);
                } else {
                    pageIndicators[i].setImageResource(R.drawable.tab_unselected);
                }
            } else {
                if (bikePagePosition == i) {
                    pageIndicators[i].setImageResource(R.drawable.tab_selected);
                } else {
                    pageIndicators[i].setImageResource(R.drawable.tab_unselected);
                }
            }

            pageIndicators[i].setPadding(5, 0, 5, 0);

            pageIndicators[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setAlpha(1);
                }
            });
            indicatorLayout.addView(pageIndicators[i]);
            indicatorLayout.bringToFront();
        }
    }

    /**
     * Lets a page fragment ask for either a full refetch through refreshList or just a rebuild of
     * the visible pager from data already loaded.
     */
    public void refreshFromFragment(boolean refreshList) {
        Log.e("HomeActivity", "refreshFromFragment: refreshList = " + refreshList);
        if (refreshList) {
            refreshList();
        } else {
            refreshPagers();
        }
    }

    /**
     * Stores SHOW_GROUP_RIDE_PAGE, which initialiseLayout reads back on recreation, swaps which
     * pager is visible, updates the toggle icon and refreshes the newly shown pager.
     */
    public void showGroupRideView(boolean isGroup) {
        Log.e("HomeActivity", "refreshView: showGroupRide = " + isGroup);
        if (isGroup) {
            FoboApplication.instance.putBooleanPreference("SHOW_GROUP_RIDE_PAGE", true);
            updateToggleIcon(true);
            if (bikePager != null) bikePager.setVisibility(View.GONE);
            if (groupRidePager != null) groupRidePager.setVisibility(View.VISIBLE);
            refreshPagers();
        } else {
            FoboApplication.instance.putBooleanPreference("SHOW_GROUP_RIDE_PAGE", false);
            updateToggleIcon(false);
            if (bikePager != null) bikePager.setVisibility(View.VISIBLE);
            if (groupRidePager != null) groupRidePager.setVisibility(View.GONE);
            refreshPagers();
        }
    }

    /**
     * Only the group-ride pager is affected; the bike pager keeps swipe input.
     */
    public void setPagerSwipeEnabled(boolean enabled) {
        Log.e("HomeActivity", "setPagerSwipeEnabled: " + enabled);
        groupRidePager.setUserInputEnabled(enabled);
    }

    /**
     * A return from location settings reruns the whole check chain. A return from app settings
     * shows a toast if location is still unavailable. Every request code is then passed on to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("HomeActivity", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (requestCode == requestLocationSettings) {
            ensurePermissionsAndServices();
        } else {
            if (requestCode == requestAppSettings) {
                if (!LocationHelper.isLocationAvailable(FoboApplication.instance.getCurrentActivity())) {
                    ToastHelper.showToast(FoboApplication.instance.getCurrentActivity(), getString(R.string.message_location_permission_denied), true);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On connect this screen is replaced by FoboMainMySpinActivity and finished; a disconnect does
     * nothing here.
     */
    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        if (isConnected) {
            startActivity(new Intent(this, FoboMainMySpinActivity.class));
            finish();
        }
    }

    /**
     * The night mode is set before super.onCreate and the layout inflate so the chosen theme
     * applies to this screen. A user who is not logged in, or has no user name, always gets light
     * mode. The Bundle is stored before initialiseLayout reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Select theme before setContentView()
        if (UserSession.isLoggedIn() && UserSession.getUserName() != null && !UserSession.getUserName().isEmpty()) {
            if (FoboApplication.instance.getBooleanPreference("NEW_DARK_MODE", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        Log.d("HomeActivity", "current country >> " + FoboApplication.instance.getStringPreference("PREFERENCE_COUNTRY_USER", ""));
        DocumentHelper.fetchUserCountry();

        this.savedInstanceState = savedInstanceState;
        super.onCreate(savedInstanceState);
        Log.e("HomeActivity", "onCreate: ");
        initialiseLayout();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Links delivered to a running instance are handled only for a logged-in user with a
        // non-empty name; the launch-intent path in initialiseLayout does not check this.
        if (UserSession.isLoggedIn() && UserSession.getUserName() != null && !UserSession.getUserName().equals("")) {
            String action = intent.getAction();
            if (Intent.ACTION_VIEW.equals(action)) {
                Log.e("HomeActivity", "onNewIntent: " + intent.getDataString());
                if (intent.getDataString().contains("share-bike?")) {
                    handleShareBikeLink(intent.getDataString());
                } else if (intent.getDataString().contains("group-ride-invitation?")) {
                    handleGroupRideInvitation(intent.getDataString());
                }
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume, so connection events stop
        // while the screen is paused.
        MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        super.onPause();
        Log.e("HomeActivity", "onPause: ");
    }

    /**
     * Both permission codes behave the same way: a grant reruns the check chain, and a denial, or
     * an empty result array from a cancelled request, opens the settings dialog with a message
     * chosen for Android 12 or later.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("HomeActivity", "onRequestPermissionsResult: requestCode = " + requestCode + ", grantResults[0] = " + (grantResults.length > 0 ? grantResults[0] : ""));
        if (requestCode == requestFineLocationPermission) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensurePermissionsAndServices();
            } else {
                String message = "";
                if (FoboBaseActivity.isAndroid12OrLater()) {
                    message = getString(R.string.message_allow_background_location_all_time);
                } else {
                    message = getString(R.string.message_allow_background_location_all_time_8_to_11);
                }
                showPermissionDeniedDialog(message);
            }
        } else if (requestCode == requestBackgroundLocationPermission) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ensurePermissionsAndServices();
            } else {
                String message = "";
                if (FoboBaseActivity.isAndroid12OrLater()) {
                    message = getString(R.string.message_allow_background_location_all_time);
                } else {
                    message = getString(R.string.message_allow_background_location_all_time_8_to_11);
                }
                showPermissionDeniedDialog(message);
            }
        }
    }

    /**
     * Re-registers the connection listener, marks home active and refetches data. For a logged-in
     * user, the toggle is shown only when GROUP_RIDE is on; otherwise the screen is forced back
     * into bike mode. Any exception is logged and the rest of the step is skipped.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.e("HomeActivity", "onResume: ");
        try {
            if (bottomNav != null) {
                // Makes menu group 0 non-checkable so that no bottom navigation item stays
                // highlighted when returning from the screen it opened.
                bottomNav.getMenu().setGroupCheckable(0, false, true);
            }
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
            isHomeActive = true;
            FoboApplication.instance.putBooleanPreference("_HOMEPAGE_IS_ACTIVE", true);
            refreshList();
            if (UserSession.isLoggedIn()) {
                if (FoboApplication.instance.getBooleanPreference("GROUP_RIDE", false)) {
                    if (modeToggleButton != null) {
                        modeToggleButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Without the group-ride feature, the mode is reset to bikes and the bike
                    // pager is shown and refreshed, even if the group pager was showing before.
                    showingGroupRide = false;
                    modeToggleButton.setVisibility(View.INVISIBLE);
                    showGroupRideView(showingGroupRide);
                }
            }
        } catch (Exception e) {
            Log.e("HomeActivity", "Exception e: " + e.getMessage());
        }
    }

}
