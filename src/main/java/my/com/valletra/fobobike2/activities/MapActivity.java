/*
 * Runs the group-ride map screen on an osmdroid MapView. It draws the ride's start and end pins, a
 * marker for each involved member, and a set of action buttons that has a large and a small
 * version for portrait and landscape. Every onResume fetches the ride profile and runs a chain of
 * dialog-driven checks: whether the event is active, who owns it, whether the user is a member and
 * whether the user's bike has sensors. The chain ends in starting the event, joining it, or
 * startGroupRide, which uploads the user's position and then draws the route and markers. Local
 * "serverData" broadcasts can later refresh the map or close it when the user is removed or the
 * group ends. Network callbacks switch to the UI thread with runOnUiThread before touching views,
 * dialogs or fields, and most failures show a dialog whose button finishes the activity.
 */
package my.com.valletra.fobobike2.activities;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.ButterKnife;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.dialogs.ActionSheetDialog;
import app.document.BluetoothHelper;
import app.document.CacheMemoryHelper;
import app.document.CrashLogReporter;
import app.document.DialogHelper;
import app.document.DocumentHelper;
import app.document.LocationHelper;
import app.document.ToastHelper;
import app.document.UserSession;
import app.document.VolleyRequestHelper;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import app.map.InfoBubble;
import app.map.TileSourceManager;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.maputils.TouchSurfaceCallback;
import my.com.valletra.fobobike2.maputils.UserTouchSurface;
import my.com.valletra.fobobike2.models.Bike;
import my.com.valletra.fobobike2.models.GroupMember;
import my.com.valletra.fobobike2.models.GroupRide;
import my.com.valletra.fobobike2.models.Sensor;
import my.com.valletra.fobobike2.services.GroupRideService;

import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;

/**
 * Implements View.OnClickListener so the toolbar back button and all fourteen action buttons are
 * routed through the single onClick switch.
 */
public class MapActivity extends FoboBaseActivity implements  View.OnClickListener {

    private String logTag = "MapActivity";

    /**
     * Static so the static animation helpers can reach the map. onCreate assigns the view of the
     * newest instance, and onDestroy sets it back to null.
     */
    private static MapView mapView;
    /**
     * Holds the map's scale bar. initUnitSetting sets its units, and resetOverlays and
     * clearUserMarkers add it back after they clear the overlay list.
     */
    private ScaleBarOverlay locationOverlay;

    /**
     * Chooses the map tile source. The listener passed in onCreate applies each choice to mapView,
     * and initUnitSetting restores the saved one.
     */
    private TileSourceManager mapSourceManager;
    private MapCoordinatesPickingActivity.DistanceUnitStrategy pickerListener;

    TextView toolbarTitle;
    TextView statusTextView;

    /**
     * Portrait uses these large buttons and landscape uses the *_small ones below. toggleFabMenu
     * hides whichever set does not match the portrait flag.
     */
    private FloatingActionButton recenterFab;
    private FloatingActionButton inviteFab;
    private FloatingActionButton shareFab;
    private FloatingActionButton routeFab;
    private FloatingActionButton menuFab;
    private FloatingActionButton leaveFab;
    private FloatingActionButton mapSourceFab;
    private FloatingActionButton recenterSmallFab;
    private FloatingActionButton inviteSmallFab;
    private FloatingActionButton shareSmallFab;
    private FloatingActionButton routeSmallFab;
    private FloatingActionButton menuSmallFab;
    private FloatingActionButton leaveSmallFab;
    private FloatingActionButton mapSourceSmallFab;

    /**
     * Receives touches over the map and forwards them to mapView through the callback set in
     * onCreate.
     */
    private UserTouchSurface touchSurface;

    /**
     * Set to true by openGroupSetting just before it launches GroupRideSettingActivity.
     */
    public static boolean groupSettingOpened = false;
    /**
     * Created once by startRefreshTask and reused, so cancelRefreshTask can remove it from the
     * handler by identity.
     */
    private PositionRefreshTask positionRefreshTask;

    /**
     * Created while the activity object is constructed on the main thread, so it posts to the main
     * looper and PositionRefreshTask may touch views.
     */
    private Handler refreshHandler = new Handler();
    private Handler idleHandler = new Handler();
    /**
     * Guards drawRoute so that one draw runs per reset. startGroupRide and checkRouteChanged set
     * it back to false to allow a redraw.
     */
    private boolean routeDrawn = false;
    String groupId, groupName, groupOwner;
    /**
     * Static and shared with hideInfoWindows. It holds Marker objects and outlives the
     * activity instance, so a new instance can see markers built by the previous one until
     * displayMemberMarkers clears it.
     */
    public static List memberMarkers = new ArrayList();
    /**
     * routeLocation keeps the last route map read by drawRoute or drawRouteFromServer.
     * currentRouteLocation keeps the one read by checkRouteChanged.
     */
    private Map routeLocation, currentRouteLocation;
    /**
     * Mirrors the current orientation. onCreate and onConfigurationChanged set it, and
     * toggleFabMenu reads it to pick a button set.
     */
    private boolean portrait = true;
    /**
     * Key of this user's GroupMember record. onCreate builds it as the group id, an underscore and
     * the email, which is the same key format the receiver uses when it removes cached records.
     */
    String myMemberId = "";
    /**
     * The last route strings that were drawn. Because they start empty, the first route that
     * checkRouteChanged sees always counts as changed and gets drawn.
     */
    private String lastOriginLat = "";
    private String lastOriginLng = "";
    private String lastDestLat = "";
    private String lastDestLng = "";
    /**
     * True means the next toggleFabMenu call shows the action buttons; each call flips the flag.
     * The toggle in onCreate therefore opens the menu and leaves this false.
     */
    private boolean fabMenuOpen = true;
    /**
     * Set by startGroupRide. While it is false, initGroupRide clears the settings flags that
     * prepareToStartMap would otherwise act on.
     */
    private boolean groupStarted = false;
    /**
     * Starts from the intent extra, and for the owner initGroupRide replaces it with the server
     * value. checkStartConditions branches on it, the start and join callbacks set it to true, and
     * removal or stop events set it to false.
     */
    private boolean eventActive = false;
    private boolean memberJoinAllowed = true;
    /**
     * While true, each PositionRefreshTask tick refreshes the connection status text. Both
     * branches of startMemberPositionUpdates set it, and removal events clear it.
     */
    private boolean positionSharing = false;

    /**
     * Loaded once in onCreate and shared by all buttons; toggleFabMenu starts the same Animation
     * object on several views at once.
     */
    Animation fabShowAnim, fabHideAnim, fabRotateAnim, fabRotateBackAnim;

    /**
     * Replaced in onCreate by the cached GroupRide for groupId, which can be null, so
     * startEventOnServer checks it before use.
     */
    private GroupRide groupRide = new GroupRide();
    /**
     * Cleared and refilled by displayMemberMarkers with each involved member of this group that it
     * visits.
     */
    List involvedMembers = new ArrayList();

    /**
     * Static so the static hideInfoWindows can close their bubbles. showStartAndEndMarkers creates
     * them on its first call and repositions them on later calls.
     */
    private static Marker startMarker;
    private static Marker endMarker;
    /**
     * Copied from GroupRideService when the activity object is constructed and never refreshed
     * afterwards. A zero in either coordinate makes startMemberPositionUpdates skip the position
     * upload.
     */
    private double initialLng = GroupRideService.longitude;
    private double initialLat = GroupRideService.latitude;
    /**
     * Set by displayMemberMarkers to this user's last uploaded position.
     */
    private double currentLat = 0;
    private double currentLng= 0;

    /**
     * Receives the local "serverData" broadcasts while the activity is started (see onStart and
     * onStop). The groupId comparisons below ignore events for any other group.
     */
    private BroadcastReceiver serverDataReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the "serverData" action is handled here; the filter registered in onStart
            // admits no other action.
            if (intent.getAction().equals("serverData")) {

                Log.e(logTag, "onReceive: serverData channel");
                // The "case" extra selects the event type. A missing groupId extra becomes empty
                // text and then fails the group comparisons.
                String msgType = intent.getExtras().getString("case");
                String eventGroupId = intent.getExtras().getString("groupId", "");
                Log.e(logTag, "onReceive: " + msgType);

                switch (msgType) {

                    // All three types re-read the cached ride and decide between removing the
                    // user, refreshing the map and stopping the event.
                    case "gr01":
                    case "gr02":
                    case "gr002":
                        if (eventGroupId.equals(groupId)) {
                            // A null ride ends the case without any action.
                            GroupRide ride = GroupRide.getInstance(groupId);
                            if (ride != null) {
                                if (ride.isEventActive()) {
                                    // The event is running but this user is missing from
                                    // rider_details. Sharing and the refresh chain stop, the
                                    // cached member and ride records and their repost copies are
                                    // removed, and the screen closes through an alert.
                                    if (!ride.getRider_details().contains(UserSession.getEmail())) {
                                        eventActive = false;
                                        positionSharing = false;
                                        // Stopping the refresh chain first keeps
                                        // PositionRefreshTask from firing while the closing alert
                                        // is shown.
                                        cancelRefreshTask();

                                        // Same key format as myMemberId.
                                        String prefKey = groupId + "_" + UserSession.getEmail();
                                        CacheMemoryHelper.removeGroupMemberFromList(prefKey);
                                        CacheMemoryHelper.removeGroupMemberRepost(prefKey);
                                        CacheMemoryHelper.removeGroupRideFromList(groupId);
                                        CacheMemoryHelper.removeGroupRideRepost(groupId);

                                        // Drops the ride and its image from the model store so
                                        // later lookups for this groupId find nothing.
                                        GroupRide.removeGroupRide(groupId);
                                        GroupRide.removeImage(groupId);

                                        String content = getString(R.string.you_have_been_removed_from_group);
                                        showFinishingAlert(content);
                                    } else {

                                        // The user is still listed, so the member record decides
                                        // whether the user takes part.
                                        final GroupMember member = GroupMember.getInstance(groupId + "_" + UserSession.getEmail());

                                        if (member != null) {
                                            // The record exists but is not involved: sharing stops
                                            // and the screen closes, and the cached records stay
                                            // as they are.
                                            if (!member.isInvolve()) {
                                                eventActive = false;
                                                positionSharing = false;
                                                cancelRefreshTask();

                                                String content = getString(R.string.removed_from_this_group);
                                                showFinishingAlert(content);
                                            } else {

                                                // Order matters. resetOverlays clears the old pins,
                                                // checkRouteChanged puts the start and end pins back
                                                // (it redraws and refits only when the strings
                                                // changed), and displayMemberMarkers adds the
                                                // members last so they are drawn above the route
                                                // pins.
                                                resetOverlays();
                                                checkRouteChanged();
                                                displayMemberMarkers();
                                            }
                                        } else {
                                            // A missing member record is handled the same way as a
                                            // member who is not involved.
                                            eventActive = false;
                                            positionSharing = false;
                                            cancelRefreshTask();

                                            String content = getString(R.string.removed_from_this_group);
                                            showFinishingAlert(content);
                                        }
                                    }
                                } else {
                                    // The event is not active. The owner is told the group was
                                    // removed and anyone else that the event stopped. The member
                                    // record is marked as not involved and cached before the
                                    // alert.
                                    eventActive = false;
                                    positionSharing = false;
                                    cancelRefreshTask();

                                    // The owner is recognised by comparing the groupOwner extra
                                    // with the session email, as everywhere else in this class.
                                    String content = groupOwner.equals(UserSession.getEmail()) ? getString(R.string.this_group_have_been_removed) : getString(R.string.member_group_event_stop_confirm);

                                    final GroupMember member = GroupMember.getInstance(groupId + "_" + UserSession.getEmail());
                                    if (member != null) {
                                        member.setInvolve(false);
                                    }
                                    CacheMemoryHelper.storeGroupMember(member);

                                    showFinishingAlert(content);
                                }
                            }
                        }

                        break;

                    case "gr03":
                        if (eventGroupId.equals(groupId)) {
                            // gr03 ends the group: the same cleanup as a removal, followed by the
                            // ended message.
                            eventActive = false;
                            positionSharing = false;
                            cancelRefreshTask();

                            String content = getString(R.string.the_group_have_been_ended);

                            String prefKey = groupId + "_" + UserSession.getEmail();
                            CacheMemoryHelper.removeGroupMemberFromList(prefKey);
                            CacheMemoryHelper.removeGroupMemberRepost(prefKey);
                            CacheMemoryHelper.removeGroupRideFromList(groupId);
                            CacheMemoryHelper.removeGroupRideRepost(groupId);

                            GroupRide.removeGroupRide(groupId);
                            GroupRide.removeImage(groupId);

                            showFinishingAlert(content);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Static twin of animateToPoint that uses the Alt helpers. A targetZoom of 0 keeps the current
     * zoom. goToZoom is the zoom at which the current center and the target both fit. When it is
     * lower than the current zoom, the map zooms out, pans, then zooms in; otherwise it pans and
     * zooms in one 500 ms step. Example: fromZoom 18 and goToZoom 12 differ by 6, so both zoom
     * phases take 500 ms and the whole run takes 1500 ms; a gap of 3 gives 250 ms zoom phases.
     */
    private static void animateToPointStatic(GeoPoint targetPoint, double targetZoom) {
        // Without a laid-out map, just set the center
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            // Before layout the width or height is zero, so getBoundingBoxZoom has no viewport to
            // fit; the map jumps straight to the target instead.
            mapView.getController().setCenter(targetPoint);
            return;
        }

        // The start point and zoom are captured once, and every frame interpolates from these
        // fixed values.
        final GeoPoint fromPoint = new GeoPoint(mapView.getMapCenter());
        final double fromZoom = mapView.getZoomLevelDouble();

        final double toZoom = (targetZoom == 0) ? fromZoom : targetZoom;

        List points = new ArrayList<>();
        points.add(fromPoint);
        points.add(targetPoint);

        BoundingBox boundingBox = BoundingBox.fromGeoPoints(points);
        // osmdroid's tile system returns the highest zoom at which the box still fits the view's
        // pixel size.
        final double goToZoom = MapView.getTileSystem().getBoundingBoxZoom(boundingBox, mapView.getWidth(), mapView.getHeight());

        if (goToZoom < fromZoom) {
            long duration = (fromZoom - goToZoom < 5) ? 250 : 500;

            // Animation 1: Zoom Out First
            ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(0, 1);
            valueAnimator1.setDuration(duration);
            // Each frame of this phase moves the zoom toward goToZoom and sets the center to
            // targetPoint.
            valueAnimator1.addUpdateListener(animation -> zoomAnimationStepAlt(fromZoom, goToZoom, targetPoint, animation));
            valueAnimator1.setInterpolator(new AccelerateInterpolator());

            // Animation 2: Move Center
            ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0, 1);
            // The pan phase always takes 500 ms, whatever the zoom gap.
            valueAnimator2.setDuration(500);
            // This phase moves the center from fromPoint to targetPoint in a straight line.
            valueAnimator2.addUpdateListener(animation -> interpolateCenterAlt(fromPoint, targetPoint, animation));
            valueAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            // Animation 3: Zoom In
            ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(0, 1);
            valueAnimator3.setDuration(duration);
            // The final phase zooms from goToZoom to toZoom while the center stays on the target.
            valueAnimator3.addUpdateListener(animation -> interpolateZoomAndCenterAlt(goToZoom, toZoom, targetPoint, animation));
            valueAnimator3.setInterpolator(new DecelerateInterpolator());

            // Sequential Animation
            AnimatorSet animatorSet = new AnimatorSet();
            // playSequentially starts each animator only after the previous one ends, so the
            // phases never overlap.
            animatorSet.playSequentially(valueAnimator1, valueAnimator2, valueAnimator3);
            animatorSet.start();
        } else {
            // If the zoom is increasing, do a single smooth animation
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            // The target already fits at the current zoom or a closer one, so one animator pans
            // and zooms together.
            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(animation -> interpolateCenterAndZoomAlt(fromPoint, targetPoint, toZoom, fromZoom, animation));
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Linear zoom step: zoom = zoomFrom + (zoomTo - zoomFrom) * fraction, where the fraction
     * already includes the animator's interpolator. Any exception from the controller is
     * swallowed, including one that occurs after onDestroy has set mapView to null, so a late
     * frame does nothing.
     */
    private static void safeInterpolateZoomAndCenter(final double zoomFrom, final double zoomTo, final GeoPoint targetCenter, ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();

        try {
            mapView.getController().setZoom(zoomFrom + ((zoomTo - zoomFrom) * fraction));
            mapView.getController().setCenter(targetCenter);
        } catch (Exception e) {
            // MapView has been destroyed, ignore zoom adjustment
        }
    }

    /**
     * Moves the center along a straight line in latitude and longitude. Example: from (3.0, 101.0)
     * to (3.2, 101.4) at fraction 0.5, the center is (3.1, 101.2).
     */
    private static void interpolateCenter(final GeoPoint sourceCenter, final GeoPoint targetCenter, ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();
        mapView.getController().setCenter(new GeoPoint(
                sourceCenter.getLatitude() + ((targetCenter.getLatitude() - sourceCenter.getLatitude()) * fraction),
                sourceCenter.getLongitude() + ((targetCenter.getLongitude() - sourceCenter.getLongitude()) * fraction)));
    }

    /**
     * Third-phase step: the zoom moves linearly from zoomFrom to zoomTo while the center stays on
     * the target.
     */
    private static void interpolateZoomAndCenter(final double zoomFrom, final double zoomTo, final GeoPoint targetCenter,
                                                 ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();
        mapView.getController().setZoom(zoomFrom + ((zoomTo - zoomFrom) * fraction));
        mapView.getController().setCenter(targetCenter);
    }

    /**
     * Single-step path: pans in a straight line and, unless the two zooms are equal, zooms
     * linearly too. Example: targetZoom 18 and currentZoom 16 at fraction 0.25 give zoom 16.5.
     */
    private static void interpolateCenterAndZoom(final GeoPoint sourceCenter, final GeoPoint targetCenter,
                                                 final double targetZoom, final double currentZoom, ValueAnimator animation) {
        float fraction = animation.getAnimatedFraction();

        mapView.getController().setCenter(new GeoPoint(
                sourceCenter.getLatitude() + ((targetCenter.getLatitude() - sourceCenter.getLatitude()) * fraction),
                sourceCenter.getLongitude() + ((targetCenter.getLongitude() - sourceCenter.getLongitude()) * fraction)));

        //interpolate zoom only if different
        if (targetZoom != currentZoom) {
            mapView.getController().setZoom(currentZoom + ((targetZoom - currentZoom) * fraction));
        }
    }

    /**
     * The same straight-line pan as interpolateCenter, used by the static animation.
     */
    private static void interpolateCenterAlt(final GeoPoint sourceCenter, final GeoPoint targetCenter, ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();
        mapView.getController().setCenter(new GeoPoint(sourceCenter.getLatitude() + (targetCenter.getLatitude() - sourceCenter.getLatitude()) * fraction,
                sourceCenter.getLongitude() + (targetCenter.getLongitude() - sourceCenter.getLongitude()) * fraction));
    }

    /**
     * The same as interpolateZoomAndCenter, used by the third phase of the static animation.
     */
    private static void interpolateZoomAndCenterAlt(final double zoomFrom, final double zoomTo, final GeoPoint targetCenter, ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();
        mapView.getController().setZoom(zoomFrom + (zoomTo - zoomFrom) * fraction);
        mapView.getController().setCenter(targetCenter);
    }

    /**
     * The same as interpolateCenterAndZoom, used by the single-step path of the static animation.
     */
    private static void interpolateCenterAndZoomAlt(
            final GeoPoint sourceCenter, final GeoPoint targetCenter, final double targetZoom, final double currentZoom,
            ValueAnimator animation) {
        final float fraction = animation.getAnimatedFraction();

        mapView.getController().setCenter(new GeoPoint(sourceCenter.getLatitude() + (targetCenter.getLatitude() - sourceCenter.getLatitude()) * fraction,
                sourceCenter.getLongitude() + (targetCenter.getLongitude() - sourceCenter.getLongitude()) * fraction));

        // Prevent unnecessary zoom calculations
        if (targetZoom != currentZoom) {
            mapView.getController().setZoom(currentZoom + (targetZoom - currentZoom) * fraction);
        }
    }

    /**
     * The same computation as safeInterpolateZoomAndCenter with the formula written inline;
     * exceptions are swallowed the same way.
     */
    private static void zoomFrame(double fromZoom, double toZoom, GeoPoint interpolatedPoint, ValueAnimator animation) {
        try {
            mapView.getController().setZoom(fromZoom + (toZoom - fromZoom) * animation.getAnimatedFraction());
            mapView.getController().setCenter(interpolatedPoint);
        } catch (Exception e) {
            // Ignore any exceptions during MapView destruction
        }
    }


    /**
     * Frame handler for the first phase of animateToPoint.
     */
    public static void zoomAnimationStep(double zFrom, double zTo, GeoPoint gp, ValueAnimator animation) {
        safeInterpolateZoomAndCenter(zFrom, zTo, gp, animation);
    }

    /**
     * Frame handler for the first phase of animateToPointStatic.
     */
    public static void zoomAnimationStepAlt(double zFrom, double zTo, GeoPoint gp, ValueAnimator animation) {
        zoomFrame(zFrom, zTo, gp, animation);
    }


    /**
     * Static entry that animates to a point at zoom 18. It takes longitude first, the reverse of
     * GeoPoint's order. A coordinate of exactly 0 counts as no position and leaves the map as it
     * is.
     */
    public static void centerOnPoint(double lng, double lat, String drawCircle, boolean dot) {
        if (lng != 0 && lat != 0) {
            GeoPoint gp = new GeoPoint(lat, lng);
            animateToPointStatic(gp, 18.0);
        }
    }

    /**
     * Pads the overlay container by the system bar insets on the left, right and bottom, keeps the
     * top padding at 0, and returns the insets unchanged.
     */
    private static WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        view.setPadding(sb.left, 0, sb.right, sb.bottom);
        return insets;
    }

    /**
     * Must run after mapSourceManager and locationOverlay exist, because it uses both. MAP_UNIT
     * defaults to "metric", and any value other than "imperial" also falls through to metric.
     */
    private void initUnitSetting() {
        mapSourceManager.loadSavedSource();
        String unit = FoboApplication.instance.getStringPreference("MAP_UNIT", "metric");
        switch (unit) {
            case "imperial":
                pickerListener = new MapCoordinatesPickingActivity.DistanceUnitStrategy() {
                };
                locationOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
                break;
            case "metric":
            default:
                pickerListener = new MapCoordinatesPickingActivity.DistanceUnitStrategy() {
                };
                locationOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);
        }
    }


    private void shareInvitation(String invitation) {

        // The invitation text goes into the invite_string resource through String.format. It is
        // then sent as plain text with ACTION_SEND, so the system lets the user pick the receiving
        // app.
        String invite = String.format(getString(R.string.invite_string), invitation);

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, invite);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "FOBO BIKE 2 - GROUP RIDE INVITATION");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Shows or hides the buttons of the current orientation only; the other orientation's set is
     * hidden first in every case. The invite button appears only for the group owner. Visibility
     * changes take effect at once while the scale animations play on top of them.
     */
    private void toggleFabMenu() {
        if (portrait) {
            leaveSmallFab.setVisibility(View.GONE);
            shareSmallFab.setVisibility(View.GONE);
            routeSmallFab.setVisibility(View.GONE);
            recenterSmallFab.setVisibility(View.GONE);
            mapSourceSmallFab.setVisibility(View.GONE);
            inviteSmallFab.setVisibility(View.GONE);

            if (fabMenuOpen) {

                fabMenuOpen = false;

                // Opening: the menu button rotates and every button in the set scales in.
                menuFab.startAnimation(fabRotateAnim);
                leaveFab.startAnimation(fabShowAnim);
                shareFab.startAnimation(fabShowAnim);
                inviteFab.startAnimation(fabShowAnim);
                routeFab.startAnimation(fabShowAnim);
                recenterFab.startAnimation(fabShowAnim);
                mapSourceFab.startAnimation(fabShowAnim);

                if (groupOwner.equals(UserSession.getEmail())) {
                    inviteFab.setVisibility(View.VISIBLE);
                } else {
                    inviteFab.setVisibility(View.GONE);
                }
                leaveFab.setVisibility(View.VISIBLE);
                shareFab.setVisibility(View.VISIBLE);
                routeFab.setVisibility(View.VISIBLE);
                recenterFab.setVisibility(View.VISIBLE);
                mapSourceFab.setVisibility(View.VISIBLE);
            } else {

                // Closing: the reverse animations play, then every button in the set is hidden.
                fabMenuOpen = true;

                menuFab.startAnimation(fabRotateBackAnim);
                leaveFab.startAnimation(fabHideAnim);
                shareFab.startAnimation(fabHideAnim);
                inviteFab.startAnimation(fabHideAnim);
                routeFab.startAnimation(fabHideAnim);
                recenterFab.startAnimation(fabHideAnim);
                mapSourceFab.startAnimation(fabHideAnim);
                leaveFab.setVisibility(View.GONE);
                shareFab.setVisibility(View.GONE);
                routeFab.setVisibility(View.GONE);
                inviteFab.setVisibility(View.GONE);
                recenterFab.setVisibility(View.GONE);
                mapSourceFab.setVisibility(View.GONE);

                if (groupOwner.equals(UserSession.getEmail())) {
                    inviteFab.setVisibility(View.GONE);
                } else {
                    inviteFab.setVisibility(View.GONE);
                }
            }
        } else {

            // Landscape mirrors the portrait branch with the small buttons and hides the large
            // set.
            routeFab.setVisibility(View.GONE);
            shareFab.setVisibility(View.GONE);
            recenterFab.setVisibility(View.GONE);
            leaveFab.setVisibility(View.GONE);
            mapSourceFab.setVisibility(View.GONE);
            inviteFab.setVisibility(View.GONE);

            if (fabMenuOpen) {

                fabMenuOpen = false;

                menuSmallFab.startAnimation(fabRotateAnim);
                leaveSmallFab.startAnimation(fabShowAnim);
                shareSmallFab.startAnimation(fabShowAnim);
                routeSmallFab.startAnimation(fabShowAnim);
                inviteSmallFab.startAnimation(fabShowAnim);
                recenterSmallFab.startAnimation(fabShowAnim);
                mapSourceSmallFab.startAnimation(fabShowAnim);

                if (groupOwner.equals(UserSession.getEmail())) {
                    inviteSmallFab.setVisibility(View.VISIBLE);
                } else {
                    inviteSmallFab.setVisibility(View.GONE);
                }
                leaveSmallFab.setVisibility(View.VISIBLE);
                shareSmallFab.setVisibility(View.VISIBLE);
                routeSmallFab.setVisibility(View.VISIBLE);
                recenterSmallFab.setVisibility(View.VISIBLE);
                mapSourceSmallFab.setVisibility(View.VISIBLE);

            } else {

                fabMenuOpen = true;

                menuSmallFab.startAnimation(fabRotateBackAnim);
                leaveSmallFab.startAnimation(fabHideAnim);
                shareSmallFab.startAnimation(fabHideAnim);
                routeSmallFab.startAnimation(fabHideAnim);
                inviteSmallFab.startAnimation(fabHideAnim);
                recenterSmallFab.startAnimation(fabHideAnim);
                mapSourceSmallFab.startAnimation(fabHideAnim);
                leaveSmallFab.setVisibility(View.GONE);
                shareSmallFab.setVisibility(View.GONE);
                routeSmallFab.setVisibility(View.GONE);
                inviteSmallFab.setVisibility(View.GONE);
                recenterSmallFab.setVisibility(View.GONE);
                mapSourceSmallFab.setVisibility(View.GONE);

                if (groupOwner.equals(UserSession.getEmail())) {
                    inviteSmallFab.setVisibility(View.GONE);
                } else {
                    inviteSmallFab.setVisibility(View.GONE);
                }
            }

        }
    }

    private void onRouteReady(GeoPoint origin, GeoPoint destination) {
        // no-op
    }

    /**
     * A ride without a route (an empty route_location) draws nothing. Non-numeric text makes
     * parseDouble throw out of this method. When all four strings are present, the view is fitted
     * to both points and the start and end markers are placed.
     */
    private void drawRouteFromServer(){

        GroupRide ride = GroupRide.getInstance(groupId);

        if(ride != null) {
            Map location = ride.getRoute_location();
            routeLocation = location;

            if(routeLocation != null && routeLocation.get("origin") != null && routeLocation.get("destination") != null){
                // Unchecked casts: origin and destination must themselves be maps whose "lat" and
                // "long" values are strings; any other type throws ClassCastException here.
                Map<String, String> origin = (Map<String, String>) routeLocation.get("origin");
                Map<String, String> destination = (Map<String, String>) routeLocation.get("destination");

                String originLat = origin.get("lat");
                String originLng = origin.get("long");

                String destLat = destination.get("lat");
                String destLng = destination.get("long");

                if(originLat != null && destLat != null && originLng != null && destLng != null){

                    double origLat = Double.parseDouble(originLat);
                    double origLng = Double.parseDouble(originLng);
                    double destLats = Double.parseDouble(destLat);
                    double destLngs = Double.parseDouble(destLng);

                    GeoPoint start = new GeoPoint(origLat, origLng);
                    GeoPoint end = new GeoPoint(destLats, destLngs);

                    onRouteReady(start, end);
                    // Fits the view to both points before pinning them. showStartAndEndMarkers
                    // also dismisses any loading dialog.
                    zoomToFitPoints(start, end);
                    onRouteReady(start, end);
                    showStartAndEndMarkers(start, end);
                }
            }
        }
    }

    /**
     * Owner path, reached through checkLocationAndStart(true). It asks DocumentHelper to mark the
     * event active for groupId, and every callback switches to the UI thread before it touches
     * dialogs or fields.
     */
    private void startEventOnServer() {

        Log.e(logTag, "startEvent");

        DocumentHelper.setEventStatus(true, groupId, new DocumentHelper.EventStatusCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The local ride and member are updated to match the server and cached.
                        // eventActive is set before checkStartConditions so that call goes on to
                        // checkMemberInvolveStatus instead of asking the owner to start the event
                        // again.
                        if (groupRide != null) {
                            groupRide.setEventActive(true);
                        }
                        CacheMemoryHelper.storeGroupRide(groupRide);

                        final GroupMember member = GroupMember.getInstance(myMemberId);

                        if (member != null) {
                            member.setInvolve(true);
                        }

                        CacheMemoryHelper.storeGroupMember(member);

                        eventActive = true;

                        GroupRideService.startTracking();

                        // Markers built before the event started are dropped; a later
                        // displayMemberMarkers call rebuilds them.
                        if (memberMarkers != null) {
                            memberMarkers.clear();
                        }

                        checkStartConditions();

                        DialogHelper.dismissLoadingDialog();

                        String content = getString(R.string.group_ride_started_on_server);

                        // The confirmation is shown on whichever activity is current, not
                        // necessarily this one.
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.start_event), content, null);
                    }
                });
            }

            @Override
            public void onForbidden() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        // A forbidden reply stops the Bluetooth scan and logs the user out, as
                        // every forbidden or auth-failure callback in this class does.
                        BluetoothHelper.stopScan2();

                        if (MapActivity.this != null) {
                            logout();
                        }
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // No connection and server failure both show an error whose button closes
                        // the map.
                        DialogHelper.dismissLoadingDialog();

                        String content = getString(R.string.no_internet_connection);

                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                content, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure(final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                reason, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Final step of the start chain, reached once the event is active and the user's bike has
     * sensors. groupStarted keeps initGroupRide from clearing the settings flags on later resumes,
     * and routeDrawn is reset so the next drawRoute draws again.
     */
    private void startGroupRide() {

        Log.e(logTag, "startGroupRide");

        DialogHelper.dismissLoadingDialog();
        groupStarted = true;
        routeDrawn = false;

        updateStatusText();

        // Uploads this user's position, then draws the route and member markers.
        startMemberPositionUpdates();

        GroupRideService.startTracking();
    }

    /**
     * Creates the task on first use and posts it to run at once; the task then reposts itself
     * every 30 seconds.
     */
    private void startRefreshTask() {

        if (positionRefreshTask == null) {
            positionRefreshTask = new PositionRefreshTask();
        }
        refreshHandler.post(positionRefreshTask);
    }

    /**
     * Handler.removeCallbacks drops every pending post of this runnable, which ends the 30-second
     * chain.
     */
    private void cancelRefreshTask() {

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(positionRefreshTask);
        }
    }

    /**
     * Compares the server's route strings with the last ones drawn. Example: lastOriginLat is
     * empty at first and the server sends "3.1", so the route counts as changed and is drawn. Any
     * exception shows the group-closed toast and finishes, for instance a null from
     * GroupRide.getInstance or an unparsable coordinate.
     */
    private void checkRouteChanged() {

        Log.e(logTag, "CHECK ROUTE");

        try {
            currentRouteLocation = GroupRide.getInstance(groupId).getRoute_location();

            if (currentRouteLocation != null && currentRouteLocation.get("origin") != null
                    && currentRouteLocation.get("destination") != null) {

                Log.e(logTag, "route location is not null");

                Map<String, String> origin = (Map<String, String>) currentRouteLocation.get("origin");
                Map<String, String> destination = (Map<String, String>) currentRouteLocation.get("destination");

                String originLat = origin.get("lat");
                String originLng = origin.get("long");

                String destLat = destination.get("lat");
                String destLng = destination.get("long");

                if (originLat != null && originLng != null
                        && destLat != null && destLng != null) {

                    boolean isOriginLatChanged = lastOriginLat.equals(originLat) ? false : true;
                    boolean isOriginLngChanged = lastOriginLng.equals(originLng) ? false : true;
                    boolean isDestLatChanged = lastDestLat.equals(destLat) ? false : true;
                    boolean isDestLngChanged = lastDestLng.equals(destLng) ? false : true;

                    // if any route changes on server side, re-generate route
                    if (isOriginLatChanged || isOriginLngChanged
                            || isDestLatChanged || isDestLngChanged) {

                        Log.e(logTag, "CHANGE ROUTE");

                        // The new strings are stored before drawing, so the next broadcast with
                        // the same route takes the else branch.
                        lastOriginLat = originLat;
                        lastOriginLng = originLng;
                        lastDestLat = destLat;
                        lastDestLng = destLng;

                        // Cleared so that drawRoute's guard lets this draw through.
                        routeDrawn = false;

                        drawRoute();
                    } else {
                        // resetOverlays took the pins off; the same route gets them back unzoomed
                        showStartAndEndMarkers(new GeoPoint(Double.parseDouble(originLat), Double.parseDouble(originLng)),
                                new GeoPoint(Double.parseDouble(destLat), Double.parseDouble(destLng)));
                    }
                }
            }
        } catch (Exception e) {

            ToastHelper.showToast(this, getString(R.string.group_ride_closed), false);
            finish();
        }
    }

    /**
     * Runs at most once until routeDrawn is cleared. The flag is set before any other work, so a
     * second call in the same cycle returns at once. A ride without route_location closes the
     * screen with the group-closed toast.
     */
    private void drawRoute() {

        if (!routeDrawn) {

            routeDrawn = true;

            GroupRide currentRide = GroupRide.getInstance(groupId);
            routeLocation = currentRide.getRoute_location();

            if (routeLocation != null) {

                Log.e(logTag, "route location is not null");

                drawRouteFromServer();
            }
            else {
                DialogHelper.dismissLoadingDialog();
                ToastHelper.showToast(this, getString(R.string.group_ride_closed), false);
                finish();
            }
        }
    }

    /**
     * Bounds the two points, zooms so both fit, then backs off half a zoom level for margin. Null
     * points are skipped; if both are null, north stays null and the map is left unchanged.
     */
    private void zoomToFitPoints(GeoPoint origin, GeoPoint destination) {

        List waypoints = new ArrayList<>();
        waypoints.add(origin);
        waypoints.add(destination);

        Double north = null;
        Double south = null;
        Double west = null;
        Double east = null;

        for (GeoPoint point : (List<GeoPoint>) waypoints) {

            if (point == null) continue;

            if (north == null || point.getLongitude() > north) {
                north = point.getLongitude();
            }

            if (south == null || point.getLongitude() < south) {
                south = point.getLongitude();
            }

            if (east == null || point.getLatitude() > east) {
                east = point.getLatitude();
            }

            if (west == null || point.getLatitude() < west) {
                west = point.getLatitude();
            }
        }
        if (north != null) {

            // The variable names swap the axes, but the argument order passes the maximum
            // latitude, maximum longitude, minimum latitude and minimum longitude. That matches
            // osmdroid's BoundingBox(north, east, south, west).
            BoundingBox box = new BoundingBox(east, north, west, south);
            mapView.getController().setCenter(box.getCenterWithDateLine());
            mapView.zoomToBoundingBox(box, false);

            // Example: if zoomToBoundingBox leaves the zoom at 14.3, the final zoom is 13.8.
            double zoom = mapView.getZoomLevelDouble() - 0.5;
            mapView.getController().setZoom(zoom);
        }
    }

    /**
     * Alert whose button stops the refresh chain and finishes the activity. It is used when the
     * user is removed or the group ends.
     */
    private void showFinishingAlert(String message) {

        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_alert), message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        cancelRefreshTask();
                        finish();
                    }
                });
    }

    /**
     * Error dialog that finishes the activity on OK. It also clears the loading callback, so the
     * listener from checkLocationAndStart gets no further status changes.
     */
    private void showErrorAndExit(String message) {

        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error), message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissWarningInfo();
                        finish();
                    }
                });

        DocumentHelper.setLoadingCallback(false, null);
    }

    /**
     * Acts on the static flags that GroupRideSettingActivity leaves after saving. Each flag is
     * reset when it is read, so a later resume does not act on it twice. After a saved member
     * change, the owner needs the event active and any other member needs to be involved;
     * otherwise an error closes the screen. Every other path continues to checkStartConditions.
     */
    private void prepareToStartMap() {

        Log.e(logTag, "prepareToStartMap");

        if (GroupRideSettingActivity.groupSaving) {

            GroupRideSettingActivity.groupSaving = false;

            //check if member got any update
            if (GroupRideSettingActivity.memberUpdatedFlag) {

                GroupRideSettingActivity.memberUpdatedFlag = false;

                if (groupOwner.equals(UserSession.getEmail())) {

                    DialogHelper.dismissLoadingDialog();

                    if (!GroupRideSettingActivity.groupEventActiveFlag) {

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.error_group_event_not_active),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();

                                        // Cleared before leaving because the list is static; see
                                        // memberMarkers.
                                        if (memberMarkers != null) {
                                            memberMarkers.clear();
                                        }

                                        finish();
                                    }
                                });
                    } else {

                        checkStartConditions();
                    }
                } else {

                    DialogHelper.dismissLoadingDialog();

                    if (!GroupRideSettingActivity.involveFlag) {

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.error_rider_not_involve_in_this_group),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        DialogHelper.dismissWarningInfo();

                                        if (memberMarkers != null) {
                                            memberMarkers.clear();
                                        }

                                        finish();
                                    }
                                });
                    } else {

                        checkStartConditions();
                    }
                }
            } else {
                checkStartConditions();
            }
        } else {

            checkStartConditions();
        }
    }

    /**
     * Member path into checkLocationAndStart; false makes it call joinEvent.
     */
    private void startJoinEvent() {

        Log.e(logTag, "checkJoinEventFunction");

        checkLocationAndStart(false);
    }

    /**
     * Member path: marks this user as involved on the server. On success it mirrors that in the
     * cached member, sets eventActive, restarts tracking and clears the old markers. It then
     * reruns checkStartConditions, which with eventActive true goes on to
     * checkMemberInvolveStatus.
     */
    private void joinEvent() {

        Log.e(logTag, "joinEvent");

        DocumentHelper.setMemberInvolved(true, groupId, new DocumentHelper.MemberStatusCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        final GroupMember member = GroupMember.getInstance(myMemberId);

                        if (member != null) {
                            member.setInvolve(true);
                        }

                        CacheMemoryHelper.storeGroupMember(member);

                        eventActive = true;

                        GroupRideService.startTracking();

                        if (memberMarkers != null) {
                            memberMarkers.clear();
                        }

                        checkStartConditions();

                        DialogHelper.dismissLoadingDialog();

                        String content = getString(R.string.group_ride_joined_on_server);

                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.join_event), content, null);
                    }
                });
            }

            @Override
            public void onForbidden() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();

                        if (MapActivity.this != null) {
                            logout();
                        }
                    }
                });

            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        String content = getString(R.string.no_internet_connection);

                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                content, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure(final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                reason, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Reuses the two static markers. Each is created on the first call; on later calls it is
     * removed from the overlays so the add below does not put it there twice. Icons are scaled by
     * loadMarkerIcon, and the method ends by dismissing the loading dialog.
     */
    private void showStartAndEndMarkers(GeoPoint start, GeoPoint end) {

        // Start marker
        if (startMarker == null) {
            startMarker = new Marker(mapView);
        } else {
            mapView.getOverlays().remove(startMarker);
        }

        if (endMarker == null) {
            endMarker = new Marker(mapView);
        } else {
            mapView.getOverlays().remove(endMarker);
        }

        startMarker.setPosition(start);
        startMarker.setTitle(getString(R.string.start_point));
        startMarker.setIcon(loadMarkerIcon(R.drawable.ic_start));
        mapView.getOverlays().add(startMarker);

        // End marker
        endMarker.setPosition(end);
        endMarker.setTitle(getString(R.string.end_point));
        endMarker.setIcon(loadMarkerIcon(R.drawable.ic_back_to_start));
        mapView.getOverlays().add(endMarker);

        mapView.invalidate();

        DialogHelper.dismissLoadingDialog();
    }

    /**
     * Adds every marker in memberMarkers to the map, each with a new InfoBubble bound to the
     * current mapView. It only adds; removing the previous set is left to callers such as
     * resetOverlays and clearUserMarkers.
     */
    private void addMemberOverlays(){

        if (mapView != null) {
            if(memberMarkers.size() !=0) {
                for (Object member : memberMarkers) {
                    Marker memberOverlay = (Marker) member;
                    memberOverlay.setInfoWindow(new InfoBubble(mapView));
                    mapView.getOverlays().add(memberOverlay);
                    mapView.invalidate();
                }
            }
        }
    }

    /**
     * Scales a bitmap resource to a 48 dp square. Example: density 2.0 gives 96 px on each side. A
     * resource that is not a BitmapDrawable fails the cast, and the catch block returns it
     * unscaled.
     */
    private Drawable loadMarkerIcon(int resId) {
        try {

            BitmapDrawable originalDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(getResources(), resId, null);
            Bitmap originalBitmap = originalDrawable.getBitmap();

            int targetSizePx = (int) (48 * getResources().getDisplayMetrics().density);

            Bitmap resized = Bitmap.createScaledBitmap(originalBitmap, targetSizePx, targetSizePx, true);
            return new BitmapDrawable(getResources(), resized);

        } catch (Exception e) {
            e.printStackTrace();

            return FoboApplication.instance.getResources().getDrawable(resId);
        }
    }

    /**
     * Asks LocationHelper for the last known location and animates there at zoom 18. A zero
     * latitude or longitude counts as no fix, and the map then fits the server route instead.
     */
    private void centerOnMyLocation() {

        LocationHelper.getLastLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location, double latitude, double longitude, double altitude) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (latitude != 0 && longitude != 0) {

                            // Center on the user's location

                            GeoPoint gp = new GeoPoint(location.getLatitude(), location.getLongitude());

                            animateToPoint(gp, 18.0);
                        } else {
                            drawRouteFromServer();
                        }
                    }
                });
            }
        });
    }

    /**
     * Moves to the next tile source; the listener set in onCreate applies it to mapView.
     */
    private void openMapSourcePicker() {
        mapSourceManager.nextSource();
    }

    /**
     * Uses the server version check as a connectivity probe before opening
     * GroupRideSettingActivity for this group. The loading dialog shown here is dismissed only on
     * the offline branch.
     */
    private void openGroupSetting() {

        DialogHelper.showLoadingDialog(this, getString(R.string.group_ride), getString(R.string.progress_dialog_text));

        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean hasConnection) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (hasConnection) {

                            groupSettingOpened = true;

                            // The owner flag is passed along so the settings screen knows whether
                            // this user is the owner.
                            boolean isPrimaryOwner = groupOwner.equals(UserSession.getEmail()) ? true : false;

                            Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                            intent.putExtra("isNew", false);
                            intent.putExtra("isOwner", isPrimaryOwner);
                            intent.putExtra("joinGroupId", "");
                            intent.putExtra("groupId", groupId);
                            startActivity(intent);
                        } else {

                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(),
                                    getString(R.string.text_error),
                                    getString(R.string.no_internet_connection),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissWarningInfo();
                                            finish();
                                        }
                                    });
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs on every onResume. Before the ride has started it clears the settings flags, so
     * prepareToStartMap in the fetch callback acts on them only after startGroupRide. The profile
     * is fetched again each time, and the server's event state replaces eventActive only for the
     * owner.
     */
    private void initGroupRide() {

        Log.e(logTag, "initGroupRide");

        DialogHelper.showLoadingDialog(this, getString(R.string.group_ride), getString(R.string.please_wait_message));

        if (!groupStarted) {

            if (GroupRideSettingActivity.groupSaving) {
                GroupRideSettingActivity.groupSaving = false;
            }

            if (GroupRideSettingActivity.memberUpdatedFlag) {
                GroupRideSettingActivity.memberUpdatedFlag = false;
            }
        }

        DocumentHelper.getGroupRideProfile(groupId, new DocumentHelper.GroupRideCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        GroupRide ride = GroupRide.getInstance(groupId);

                        if (ride != null) {
                            if (ride.getOwner().equals(UserSession.getEmail())) {
                                // Members keep the isEventActive value from the intent.
                                eventActive = ride.isEventActive();
                            }
                        }

                        prepareToStartMap();
                    }
                });
            }

            @Override
            public void onForbidden() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();

                        if (MapActivity.this != null) {
                            logout();
                        }
                    }
                });
            }

            // A missing group shows the ended message and closes the map.
            @Override
            public void onNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.the_group_have_been_ended),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();

                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.no_internet_connection),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();

                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onFailure(String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), reason,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();

                                        finish();
                                    }
                                });
                    }
                });
            }
        });
    }

    /**
     * Asks a member who is not yet involved whether to join. Join rechecks connectivity and the
     * member's bike, settings opens GroupRideSettingActivity, and no closes the map.
     */
    private void checkJoinEventDialog() {

        Log.e(logTag, "checkJoinEventDialog");

        DialogHelper.showGroupEventDialog(this, getString(R.string.event_join_title), getString(R.string.event_join_message),
                getString(R.string.text_join), getString(R.string.text_settings), getString(R.string.text_no),
                new ActionSheetDialog.ActionSheetCallback() {
                    @Override
                    public void onSettings() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogHelper.dismissGroupEventDialog();
                                openGroupSetting();
                            }
                        });
                    }

                    @Override
                    public void onNegative() {

                        DialogHelper.dismissGroupEventDialog();
                        finish();
                    }

                    @Override
                    public void onConfirm() {

                        DialogHelper.dismissGroupEventDialog();

                        DialogHelper.showLoadingDialog(MapActivity.this, getString(R.string.join_event), getString(R.string.progress_dialog_text));

                        VolleyRequestHelper.checkServerVersion(MapActivity.this, new VolleyRequestHelper.BooleanCallback() {
                            @Override
                            public void onVersionChecked(boolean hasConnection) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (hasConnection) {

                                            final GroupMember member = GroupMember.getInstance(myMemberId);

                                            // A null member, or one with no bike id, is told they
                                            // are not a member. A member whose bike record is
                                            // missing, has no id or has no sensors falls through
                                            // to the settings prompt below.
                                            if (member != null && member.getBikeId() != null && !member.getBikeId().isEmpty()) {

                                                // Bike exists
                                                Bike bike = Bike.getInstance(member.getBikeId());

                                                if (bike != null && bike.getBikeId() != null && !bike.getBikeId().isEmpty() && bike.getSensors() != null &&
                                                        bike.getSensors().size() > 0) {
                                                    // Valid bike with sensors
                                                    startJoinEvent();
                                                    return;
                                                }
                                            } else {

                                                DialogHelper.dismissLoadingDialog();
                                                DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.you_are_not_a_member_in_this_group),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                finish();
                                                            }
                                                        });
                                                return;
                                            }

                                            // Bike missing or without sensors

                                            DialogHelper.dismissLoadingDialog();
                                            // Labels and listeners are passed in the same order,
                                            // so "go to settings" opens settings and "no" closes
                                            // the map.
                                            DialogHelper.showConfirmDialog(MapActivity.this, getString(R.string.confirmation), getString(R.string.error_rider_bike_not_found),
                                                    getString(R.string.go_to_settings), getString(R.string.text_no),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            openGroupSetting();
                                                        }
                                                    }, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            finish();
                                                        }
                                                    });
                                        } else {

                                            DialogHelper.dismissLoadingDialog();
                                            DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error),
                                                    getString(R.string.no_internet_connection),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            DialogHelper.dismissWarningInfo();
                                                            finish();
                                                        }
                                                    });
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Owner counterpart of the join checks. It needs connectivity and an own member record whose
     * bike has sensors, then calls checkLocationAndStart(true).
     */
    private void checkEventStart() {

        Log.e(logTag, "checkEventStartFunction");

        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean hasConnection) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (hasConnection) {

                            final GroupMember member = GroupMember.getInstance(myMemberId);

                            if (member != null && member.getBikeId() != null && !member.getBikeId().isEmpty()) {
                                // Bike exists
                                Bike bike = Bike.getInstance(member.getBikeId());

                                if (bike != null && bike.getBikeId() != null && !bike.getBikeId().isEmpty() && bike.getSensors() != null &&
                                        bike.getSensors().size() > 0) {
                                    // Valid bike with sensors
                                    checkLocationAndStart(true);
                                    return;
                                }
                            } else {

                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.you_are_not_a_member_in_this_group),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                finish();
                                            }
                                        });
                                return;
                            }

                            // Bike missing or without sensors

                            DialogHelper.dismissLoadingDialog();
                            // The labels are in the reverse order of checkJoinEventDialog, and the
                            // listeners are swapped to match, so "no" still closes the map and
                            // settings still opens settings.
                            DialogHelper.showConfirmDialog(MapActivity.this, getString(R.string.confirmation), getString(R.string.error_rider_bike_not_found),
                                    getString(R.string.text_no), getString(R.string.go_to_settings), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    }, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            openGroupSetting();
                                        }
                                    });
                        } else {

                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                    getString(R.string.no_internet_connection),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialogHelper.dismissWarningInfo();
                                            finish();
                                        }
                                    });
                        }
                    }
                });
            }
        });

    }

    /**
     * Subscribes only when the connectivity probe succeeds; offline, nothing happens and no dialog
     * appears.
     */
    private void requireLocationThenSubscribe() {

        VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
            @Override
            public void onVersionChecked(boolean hasConnection) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (hasConnection) {

                            subscribeGroupUpdates();
                        }
                    }
                });
            }
        });
    }

    /**
     * Fetches the ride profile again and closes the screen if this user is no longer in
     * rider_details or the group is gone. No-connection and failure results are ignored, so a
     * member keeps the map through a dropout.
     */
    private void subscribeGroupUpdates() {

        DocumentHelper.getGroupRideProfile(groupId, new DocumentHelper.GroupRideCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        GroupRide ride = GroupRide.getInstance(groupId);

                        if (ride != null) {
                            if (!ride.getRider_details().contains(UserSession.getEmail())) {

                                cancelRefreshTask();

                                String content = getString(R.string.rider_removed_from_group);

                                DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), content,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();
                                            }
                                        });
                            }
                        }
                    }
                });
            }

            @Override
            public void onForbidden() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();

                        if (MapActivity.this != null) {
                            logout();
                        }
                    }
                });
            }

            @Override
            public void onNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        cancelRefreshTask();
                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.the_group_have_been_ended),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                //ignore
            }

            @Override
            public void onFailure(String reason) {
                //ignore
            }
        });
    }

    /**
     * needPermission true starts the event on the server, as the owner path from checkEventStart
     * does. False joins it, as the member path from startJoinEvent does. The listener is
     * registered before checkInvolvedGroups so the first status report is not missed. It is
     * removed after a completed check so later status changes do not start the flow twice.
     */
    private void checkLocationAndStart(boolean needPermission) {

        DocumentHelper.setLoadingCallback(true, new DocumentHelper.ConnectionListener() {
            @Override
            public void onLoadingChanged(boolean isLoading) {

                if (!isLoading) {

                    DocumentHelper.setLoadingCallback(false, null);
                    // start process here

                    if (needPermission) {

                        startEventOnServer();
                    } else {

                        joinEvent();
                    }

                } else {

                    if (needPermission) {

                        showErrorAndExit(getString(R.string.error_location_permission_required));
                    } else {

                        showErrorAndExit(getString(R.string.error_location_permission));
                    }
                }
            }

            // The no-connection and onComplete results both end in showErrorAndExit, which also
            // clears this listener.
            @Override
            public void onNoInternetConnection() {
                showErrorAndExit(getString(R.string.no_internet_connection));
            }

            @Override
            public void onComplete() {
                showErrorAndExit(getString(R.string.error_location_location_service));
            }
        });

        DocumentHelper.checkInvolvedGroups();
    }

    /**
     * Hidden while a network is connected; otherwise it shows a red connection-lost text. Called
     * by startGroupRide and on every refresh tick while sharing.
     */
    private void updateStatusText() {

        if (VolleyRequestHelper.isNetworkConnected(this)) {

            statusTextView.setVisibility(View.GONE);
            statusTextView.setText("");
            statusTextView.setTextColor(getResources().getColor(R.color.green));
        } else {

            statusTextView.setVisibility(View.VISIBLE);
            statusTextView.setText(getString(R.string.connection_lost));
            statusTextView.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Branch point of the start chain. With the event inactive, the owner can start it through
     * checkEventStart or open settings, while any other member can only leave. With the event
     * active, the membership and bike checks follow.
     */
    private void checkStartConditions() {

        Log.e(logTag, "startingMapActivity");

        if (!eventActive) {

            if (groupOwner.equals(UserSession.getEmail())) {  // groupOwner is the user

                DialogHelper.dismissLoadingDialog();
                DialogHelper.showGroupEventDialog(this, getString(R.string.text_alert), getString(R.string.owner_group_event_stop_confirm),
                        getString(R.string.text_yes), getString(R.string.text_settings), getString(R.string.text_no),
                        new ActionSheetDialog.ActionSheetCallback() {
                            @Override
                            public void onSettings() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissGroupEventDialog();
                                        openGroupSetting();
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {

                                DialogHelper.dismissGroupEventDialog();
                                finish();
                            }

                            @Override
                            public void onConfirm() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissGroupEventDialog();

                                        // The loading dialog stays up until checkEventStart or the
                                        // start request dismisses it.
                                        DialogHelper.showLoadingDialog(MapActivity.this,getString(R.string.start_event), getString(R.string.progress_dialog_text));

                                        checkEventStart();
                                    }
                                });
                            }
                        });
            } else {

                // groupOwner is not the user
                DialogHelper.dismissLoadingDialog();

                // A non-owner cannot start the event, so the only button closes the map.
                DialogHelper.showConfirmDialog(this, getString(R.string.text_alert), getString(R.string.member_group_event_stop_confirm),
                        getString(R.string.text_leave), null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        }, null);
            }
        } else { //event Active so checkMemberInvolveStatus

            checkMemberInvolveStatus();
        }
    }

    /**
     * Decides whether this user can ride. A member who is not involved is offered to join. An
     * involved member, or the owner, needs a bike record with a non-empty id and at least one
     * sensor to reach startGroupRide; anything less shows a settings prompt whose confirm does
     * nothing. A non-owner without a member record is sent away; the owner without one gets the
     * settings prompt.
     */
    private void checkMemberInvolveStatus() {

        Log.e(logTag, "checkMemberInvolveStatus");

        if (!groupOwner.equals(UserSession.getEmail())) { // user is not the groupOwner

            final GroupMember selfMember = GroupMember.getInstance(myMemberId);

            if (selfMember != null) {  // youAreMember

                if (!selfMember.isInvolve()) {

                    // The connectivity probe runs before the join dialog so that an offline member
                    // gets an error instead.
                    VolleyRequestHelper.checkServerVersion(this, new VolleyRequestHelper.BooleanCallback() {
                        @Override
                        public void onVersionChecked(boolean hasConnection) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DialogHelper.dismissLoadingDialog();

                                    if (hasConnection) {

                                        checkJoinEventDialog();
                                    } else {

                                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                                getString(R.string.no_internet_connection),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        DialogHelper.dismissWarningInfo();
                                                        finish();
                                                    }
                                                });
                                    }
                                }
                            });
                        }
                    });
                } else {

                    // Each failure in this bike check shows the same prompt, where the user can
                    // only pick settings or no.
                    if (selfMember.getBikeId() != null && !selfMember.getBikeId().isEmpty()){

                        Bike bike = Bike.getInstance(selfMember.getBikeId());

                        if (bike != null) {
                            if (bike.getBikeId() != null && !bike.getBikeId().isEmpty() && bike.getSensors() != null &&
                                    bike.getSensors().size() > 0) {

                                //valid bike with sensors
                                startGroupRide();
                            } else {

                                DialogHelper.dismissLoadingDialog();
                                DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.member_not_pair_bike_in_this_group),
                                        "", getString(R.string.text_settings), getString(R.string.text_no),
                                        new ActionSheetDialog.ActionSheetCallback() {
                                            @Override
                                            public void onSettings() {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        DialogHelper.dismissGroupEventDialog();
                                                        openGroupSetting();
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onNegative() {

                                                DialogHelper.dismissGroupEventDialog();
                                                finish();
                                            }

                                            @Override
                                            public void onConfirm() {

                                            }
                                        });
                            }
                        } else {

                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.member_not_pair_bike_in_this_group),
                                    "", getString(R.string.text_settings), getString(R.string.text_no),
                                    new ActionSheetDialog.ActionSheetCallback() {
                                        @Override
                                        public void onSettings() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.dismissGroupEventDialog();
                                                    openGroupSetting();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onNegative() {

                                            DialogHelper.dismissGroupEventDialog();
                                            finish();
                                        }

                                        @Override
                                        public void onConfirm() {

                                        }
                                    });
                        }

                    } else {

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.member_not_pair_bike_in_this_group),
                                "", getString(R.string.text_settings), getString(R.string.text_no),
                                new ActionSheetDialog.ActionSheetCallback() {
                                    @Override
                                    public void onSettings() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.dismissGroupEventDialog();
                                                openGroupSetting();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNegative() {

                                        DialogHelper.dismissGroupEventDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {

                                    }
                                });
                    }
                }
            } else {

                // youAreNotMember
                DialogHelper.dismissLoadingDialog();
                DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.you_are_not_a_member_in_this_group),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        });
            }
        } else { //member is the owner

            // The owner skips the involvement check and goes straight to the bike check.
            final GroupMember ownerMember = GroupMember.getInstance(myMemberId);

            if (ownerMember != null) {  // youAreMember

                if (ownerMember.getBikeId() != null && !ownerMember.getBikeId().isEmpty()) {

                    // Bike exists
                    Bike bike = Bike.getInstance(ownerMember.getBikeId());

                    if (bike != null) {

                        if (bike.getBikeId() != null && !bike.getBikeId().isEmpty() && bike.getSensors() != null
                                && bike.getSensors().size() > 0) {

                            //valid bike with sensors
                            startGroupRide();
                        } else {

                            DialogHelper.dismissLoadingDialog();
                            DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.owner_not_pair_bike_in_this_group),
                                    "", getString(R.string.text_settings), getString(R.string.text_no),
                                    new ActionSheetDialog.ActionSheetCallback() {
                                        @Override
                                        public void onSettings() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    DialogHelper.dismissGroupEventDialog();
                                                    openGroupSetting();
                                                }
                                            });
                                        }

                                        @Override
                                        public void onNegative() {

                                            DialogHelper.dismissGroupEventDialog();
                                            finish();
                                        }

                                        @Override
                                        public void onConfirm() {

                                        }
                                    });
                        }
                    } else {

                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.owner_not_pair_bike_in_this_group),
                                "", getString(R.string.text_settings), getString(R.string.text_no),
                                new ActionSheetDialog.ActionSheetCallback() {
                                    @Override
                                    public void onSettings() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                DialogHelper.dismissGroupEventDialog();
                                                openGroupSetting();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNegative() {

                                        DialogHelper.dismissGroupEventDialog();
                                        finish();
                                    }

                                    @Override
                                    public void onConfirm() {

                                    }
                                });
                    }

                } else {

                    DialogHelper.dismissLoadingDialog();
                    DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.owner_not_pair_bike_in_this_group),
                            "", getString(R.string.text_settings), getString(R.string.text_no),
                            new ActionSheetDialog.ActionSheetCallback() {
                                @Override
                                public void onSettings() {

                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.dismissGroupEventDialog();
                                            openGroupSetting();
                                        }
                                    });
                                }

                                @Override
                                public void onNegative() {

                                    DialogHelper.dismissGroupEventDialog();
                                    finish();
                                }

                                @Override
                                public void onConfirm() {

                                }
                            });
                }
            }
            else {

                // owner has no member record
                DialogHelper.dismissLoadingDialog();
                DialogHelper.showGroupEventDialog(MapActivity.this, getString(R.string.text_error), getString(R.string.owner_not_pair_bike_in_this_group),
                        "", getString(R.string.text_settings), getString(R.string.text_no),
                        new ActionSheetDialog.ActionSheetCallback() {
                            @Override
                            public void onSettings() {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissGroupEventDialog();
                                        openGroupSetting();
                                    }
                                });
                            }

                            @Override
                            public void onNegative() {

                                DialogHelper.dismissGroupEventDialog();
                                finish();
                            }

                            @Override
                            public void onConfirm() {

                            }
                        });
            }
        }
    }

    /**
     * Uploads this user's first position and sensor snapshot, then draws the route and fetches
     * member markers. Both roles set positionSharing, but only non-owners also subscribe to group
     * updates. Without an initial fix (a zero coordinate) the upload is skipped and drawing starts
     * at once.
     */
    private void startMemberPositionUpdates() {

        if (!groupOwner.equals(UserSession.getEmail())) {

            positionSharing = true;

            // Starts the removal and ended watch for non-owners, in parallel with the upload
            // below.
            requireLocationThenSubscribe();

            if (initialLat != 0 && initialLng !=0) {

                final GroupMember selfMember = GroupMember.getInstance(myMemberId);

                if (selfMember != null) {

                    // Position values are stored as strings under "lat" and "long", the keys
                    // displayMemberMarkers reads back.
                    Map<String, String> position = new HashMap<>();
                    position.put("lat", String.valueOf(initialLat));
                    position.put("long", String.valueOf(initialLng));
                    selfMember.setPosition(position);

                    //get sensor information , so that it can be post to server
                    Map<Integer, Map<String, String>> sensors = new HashMap<>();

                    // With no bike id the bike fields keep their values. With an id but no cached
                    // bike, they are reset to empty, 0 and false.
                    if(selfMember.getBikeId() != null && !selfMember.getBikeId().equals("")) {

                        // Bike exist, so can send info regarding bike
                        Bike selfBike = Bike.getInstance(selfMember.getBikeId());

                        if (selfBike != null) {
                            selfMember.setBikeId(selfBike.getBikeId());
                            selfMember.setFoboUser(true);
                            selfMember.setBikeType(selfBike.getBikeType());
                            selfMember.setGetZeroAlert(selfBike.isGetZeroAlert());

                            //get all sensor information, so that it can be post to server

                            if (!selfBike.getSensors().isEmpty()) {

                                selfMember.setFoboUser(true);

                                // The map is keyed by tire position, so when two sensors report
                                // the same position only the last one stays.
                                for (String id : selfBike.getSensors().values()) {
                                    Sensor selfSensor = Sensor.getInstance(id);

                                    if (selfSensor != null) {
                                        Map<String, String> map = new HashMap<>();
                                        map.put("tirePosition", String.valueOf(selfSensor.getTirePosition()));
                                        map.put("tireId", String.valueOf(selfSensor.getTireId()));
                                        map.put("alertType", String.valueOf(selfSensor.getAlertType()));
                                        map.put("temperature", String.valueOf(selfSensor.getTemperature()));
                                        map.put("pressure", String.valueOf(selfSensor.getPressure()));
                                        map.put("status", String.valueOf(selfSensor.getStatus()));
                                        map.put("battery", String.valueOf(selfSensor.getBattery()));
                                        map.put("lastSeen", UserSession.getEmail());    //by app user
                                        map.put("lastSync", String.valueOf(selfSensor.getLastSync()));
                                        map.put("sensorType", selfSensor.getType());
                                        sensors.put(selfSensor.getTirePosition(), map);
                                    }
                                }
                            } else {
                                // A bike without sensors marks the member as not a FoboUser,
                                // overriding the true set just above.
                                selfMember.setFoboUser(false);
                            }
                        } else {

                            selfMember.setBikeId("");
                            selfMember.setFoboUser(false);
                            selfMember.setBikeType(0);
                            selfMember.setGetZeroAlert(false);
                        }
                    }

                    // The group id, sensor snapshot, involvement and timestamp are set on the
                    // record before it is cached and posted.
                    selfMember.setGroupId(groupId);
                    selfMember.setSensors(sensors);
                    selfMember.setInvolve(true);
                    // Seconds since the epoch, the unit that displayMemberMarkers compares
                    // against.
                    selfMember.setLastSeenTimestamp(new Date().getTime() / 1000);

                    // Cached before the upload so the local record is current even if the post
                    // fails.
                    CacheMemoryHelper.storeGroupMember(selfMember);

                    DocumentHelper.saveGroupMemberLocation(selfMember.getGroupId(), String.valueOf(initialLat),
                            String.valueOf(initialLng), sensors, selfMember.getLastSeenTimestamp(),
                            new DocumentHelper.GroupMemberLocationListener() {
                                @Override
                                public void onSuccess() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // After a successful post the route is drawn and
                                            // member locations are fetched for the markers.
                                            drawRoute();

                                            scheduleMarkerRefresh();
                                        }
                                    });
                                }

                                @Override
                                public void onAuthFailure() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            DialogHelper.dismissLoadingDialog();
                                            BluetoothHelper.stopScan2();

                                            if (MapActivity.this != null) {
                                                logout();
                                            }
                                        }
                                    });
                                }

                                @Override
                                public void onError(final String warning) {
                                    // A failed post keeps a repost copy and carries on drawing, so
                                    // the map still works without the upload.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // keep the member for a later repost
                                            CacheMemoryHelper.storeGroupMemberRepost(selfMember);

                                            drawRoute();

                                            scheduleMarkerRefresh();
                                        }
                                    });
                                }

                                // A missing group stops the refresh chain and closes the map with
                                // the ended message.
                                @Override
                                public void onGroupRideNotFound() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            DialogHelper.dismissLoadingDialog();

                                            cancelRefreshTask();

                                            DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.the_group_have_been_ended),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                            DialogHelper.dismissWarningInfo();
                                                            finish();
                                                        }
                                                    });
                                        }
                                    });
                                }

                                @Override
                                public void onNoInternetConnection() {
                                    // Offline is handled like an error: store a repost copy and
                                    // keep drawing.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // keep the member for a later repost
                                            CacheMemoryHelper.storeGroupMemberRepost(selfMember);

                                            drawRoute();

                                            scheduleMarkerRefresh();
                                        }
                                    });
                                }
                            });
                } else {

                    // No member record for this user: error, then finish.
                    DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.you_are_not_a_member_in_this_group),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogHelper.dismissWarningInfo();
                                    finish();
                                }
                            });
                }
            } else {

                // No initial fix, so the upload is skipped and only the drawing steps run.
                drawRoute();

                scheduleMarkerRefresh();
            }
        } else {

            positionSharing = true;

            if (initialLat != 0 && initialLng !=0) {

                final GroupMember selfMember = GroupMember.getInstance(myMemberId);

                if (selfMember != null) {

                    // The owner path needs a cached bike for the member's bike id; a missing bike
                    // shows an error and closes the map.
                    final Bike bike = Bike.getInstance(selfMember.getBikeId());

                    if (bike != null) {

                        Map<String, String> position = new HashMap<>();
                        position.put("lat", String.valueOf(initialLat));
                        position.put("long", String.valueOf(initialLng));
                        selfMember.setPosition(position);

                        //get sensor information , so that it can be post to server
                        Map<Integer, Map<String, String>> sensors = new HashMap<>();

                        // Unlike the member path, the bike fields are always copied here because
                        // the bike was found.
                        selfMember.setBikeId(bike.getBikeId());
                        selfMember.setFoboUser(true);
                        selfMember.setBikeType(bike.getBikeType());
                        selfMember.setGetZeroAlert(bike.isGetZeroAlert());

                        //get all sensor information, so that it can be post to server

                        if (!bike.getSensors().isEmpty()) {

                            selfMember.setFoboUser(true);

                            for (String id : bike.getSensors().values()) {
                                Sensor selfSensor = Sensor.getInstance(id);

                                if (selfSensor != null) {
                                    Map<String, String> map = new HashMap<>();
                                    map.put("tirePosition", String.valueOf(selfSensor.getTirePosition()));
                                    map.put("tireId", String.valueOf(selfSensor.getTireId()));
                                    map.put("alertType", String.valueOf(selfSensor.getAlertType()));
                                    map.put("temperature", String.valueOf(selfSensor.getTemperature()));
                                    map.put("pressure", String.valueOf(selfSensor.getPressure()));
                                    map.put("status", String.valueOf(selfSensor.getStatus()));
                                    map.put("battery", String.valueOf(selfSensor.getBattery()));
                                    map.put("lastSeen", UserSession.getEmail());    //by app user
                                    map.put("lastSync", String.valueOf(selfSensor.getLastSync()));
                                    map.put("sensorType", selfSensor.getType());
                                    sensors.put(selfSensor.getTirePosition(), map);
                                }
                            }
                        } else {
                            selfMember.setFoboUser(false);
                        }

                        selfMember.setGroupId(groupId);
                        selfMember.setSensors(sensors);
                        selfMember.setInvolve(true);
                        selfMember.setLastSeenTimestamp(new Date().getTime() / 1000);

                        CacheMemoryHelper.storeGroupMember(selfMember);

                        // Same upload and the same callback handling as the member path above.
                        DocumentHelper.saveGroupMemberLocation(selfMember.getGroupId(), String.valueOf(initialLat),
                                String.valueOf(initialLng), sensors, selfMember.getLastSeenTimestamp(),
                                new DocumentHelper.GroupMemberLocationListener() {
                                    @Override
                                    public void onSuccess() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                drawRoute();

                                                scheduleMarkerRefresh();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAuthFailure() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DialogHelper.dismissLoadingDialog();
                                                BluetoothHelper.stopScan2();

                                                if (MapActivity.this != null) {
                                                    logout();
                                                }
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(final String warning) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // keep the member for a later repost
                                                CacheMemoryHelper.storeGroupMemberRepost(selfMember);

                                                drawRoute();

                                                scheduleMarkerRefresh();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onGroupRideNotFound() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {

                                                DialogHelper.dismissLoadingDialog();

                                                cancelRefreshTask();

                                                DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.the_group_have_been_ended),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {

                                                                DialogHelper.dismissWarningInfo();
                                                                finish();
                                                            }
                                                        });
                                            }
                                        });
                                    }

                                    @Override
                                    public void onNoInternetConnection() {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // keep the member for a later repost
                                                CacheMemoryHelper.storeGroupMemberRepost(selfMember);

                                                drawRoute();

                                                scheduleMarkerRefresh();
                                            }
                                        });
                                    }
                                });
                    } else {

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.error_owner_bike_not_exist),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        DialogHelper.dismissWarningInfo();

                                        finish();
                                    }
                                });
                    }
                } else {

                    DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.you_are_not_a_member_in_this_group),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            DialogHelper.dismissWarningInfo();

                                            finish();
                                        }
                                    });
                                }
                            });
                }
            } else {

                drawRoute();

                scheduleMarkerRefresh();
            }
        }
    }

    /**
     * Fetches member locations for the group once per call and rebuilds the markers on the UI
     * thread when the fetch completes.
     */
    private void scheduleMarkerRefresh() {

        DocumentHelper.fetchGroupRideLocation(groupId, new DocumentHelper.GroupLocationCallback() {
            @Override
            public void onComplete() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        displayMemberMarkers();
                    }
                });
            }
        });
    }

    /**
     * Clears every overlay, including the tap overlay added in onCreate and the start and end
     * pins, and adds back only the scale bar.
     */
    private void resetOverlays() {
        mapView.getOverlays().clear();
        if (locationOverlay != null) {
            mapView.getOverlays().add(locationOverlay);
        }
    }

    /**
     * Removes just the member markers when there are any. When the list is empty it resets the
     * overlays to the scale bar alone.
     */
    private void clearUserMarkers() {
        if (!memberMarkers.isEmpty()) {
            for (Object marker : memberMarkers) {
                Marker userMarker = (Marker) marker;
                mapView.getOverlayManager().remove(userMarker);
                mapView.invalidate();
            }
        }
        else {
            mapView.getOverlays().clear();
            if (locationOverlay != null) {
                mapView.getOverlays().add(locationOverlay);
            }
        }
    }

    /**
     * Rebuilds memberMarkers from every cached GroupMember of this group that is involved and has
     * a non-empty position, then adds them to the map and posts the refresh task. Any exception,
     * such as an unparsable coordinate or a null position map, is sent as a crash report, and then
     * no markers are added.
     */
    private void displayMemberMarkers() {

        try {
            memberMarkers.clear();
            involvedMembers.clear();
            // Iterates every cached member, and the group filter below keeps only this group's
            // records.
            List<?> allMembers = GroupMember.listBy();

            for (Object object : allMembers) {

                GroupMember groupMember = (GroupMember) object;

                if (groupMember.getGroupId() != null && groupMember.getGroupId().equals(groupId)) {

                    if (groupMember.isInvolve()) {

                        involvedMembers.add(groupMember);

                        Map<String, String> memberPosition = groupMember.getPosition();

                        String lastLatitude = memberPosition.get("lat");
                        String lastLongitude = memberPosition.get("long");

                        // Members without a usable position are logged and skipped.
                        if (lastLatitude != null && !lastLatitude.equals("") && lastLongitude != null && !lastLongitude.equals("")) {

                            // Get last seen timestamp
                            Date currentDate = new Date();
                            long lastUpdateTimeStamp= groupMember.getLastSeenTimestamp();
                            long currentTimeStamp = currentDate.getTime() / 1000;

                            if (groupMember.getEmail() != null && groupMember.getEmail().equals(UserSession.getEmail())) {

                                // This group member is yourself

                                Log.e(logTag, "This groupMember is yourself");

                                // Initialise your own groupMemberID
                                if (myMemberId.equals("")) {
                                    myMemberId = groupMember.getGroupMemberId();
                                }

                                //update your zoomIn point
                                currentLat = Double.parseDouble(lastLatitude);
                                currentLng = Double.parseDouble(lastLongitude);

                                if (groupOwner.equals(UserSession.getEmail())) {

                                    Log.e(logTag, "Your are groupOwner");

                                    Map<Integer, Map<String, String>> memberSensors = groupMember.getSensors();

                                    if (memberSensors != null) {

                                        // stop at the first sensor that is not lost (4), without information (9) or an ignored zero alert (0)
                                        for (int x = 1; x <= 4; x++) {
                                            Map<String, String> sensorMap = memberSensors.get(x);

                                            if (sensorMap != null && !sensorMap.get("alertType").equals("4") && !sensorMap.get("alertType").equals("9")
                                                    && !(sensorMap.get("alertType").equals("0") && !groupMember.isGetZeroAlert())) {
                                                break;
                                            }
                                        }
                                    }

                                    // Convert to minutes
                                    long lastSeenDuration = (currentTimeStamp - lastUpdateTimeStamp) / 60;

                                    //mark as offline (if greater than 5 mins)
                                    boolean offline = lastSeenDuration > 5;

                                    // This user is the owner: lead icons, offline or online.
                                    if (offline) {

                                        Marker userOnline = new Marker(mapView);

                                        userOnline.setIcon(loadMarkerIcon(R.drawable.ic_marker_group_lead_offline));

                                        userOnline.setTitle(groupMember.getName());

                                        // The member id becomes the marker id, so each marker can
                                        // be traced back to its member.
                                        userOnline.setId(groupMember.getGroupMemberId());

                                        userOnline.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOnline);

                                    } else {

                                        Marker userOnline = new Marker(mapView);

                                        userOnline.setIcon(loadMarkerIcon(R.drawable.ic_marker_group_lead_online));

                                        userOnline.setTitle(groupMember.getName());

                                        userOnline.setId(groupMember.getGroupMemberId());

                                        userOnline.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOnline);
                                    }

                                } else {

                                    Log.e(logTag, "Your are member");

                                    Map<Integer, Map<String, String>> memberSensors = groupMember.getSensors();  //get sensor

                                    if (memberSensors != null) {

                                        // stop at the first sensor that is not lost (4), without information (9) or an ignored zero alert (0)
                                        for (int x = 1; x <= 4; x++) {

                                            Map<String, String> sensorMap = memberSensors.get(x); //get sensor based on x position

                                            if (sensorMap != null && !sensorMap.get("alertType").equals("4") && !sensorMap.get("alertType").equals("9")
                                                    && !(sensorMap.get("alertType").equals("0") && !groupMember.isGetZeroAlert())) {
                                                break;
                                            }
                                        }
                                    }

                                    // Convert to minutes
                                    long lastSeenDuration = (currentTimeStamp - lastUpdateTimeStamp) / 60;

                                    //mark as offline (if greater than 5 mins)
                                    boolean offline = lastSeenDuration > 5;

                                    // This user is a member: current-user icons, offline or
                                    // online.
                                    if (offline) {

                                        Marker userOnline = new Marker(mapView);

                                        userOnline.setIcon(loadMarkerIcon(R.drawable.ic_marker_current_user_offline));

                                        userOnline.setTitle(groupMember.getName());

                                        userOnline.setId(groupMember.getGroupMemberId());

                                        userOnline.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOnline);

                                    } else { //online

                                        Marker userOnline = new Marker(mapView);

                                        userOnline.setIcon(loadMarkerIcon(R.drawable.ic_marker_current_user_online));

                                        userOnline.setTitle(groupMember.getName());

                                        userOnline.setId(groupMember.getGroupMemberId());

                                        userOnline.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOnline);
                                    }
                                }
                            } else {

                                // Member is not yourself

                                Log.e(logTag, "This groupMember is not yourself");

                                Map<Integer, Map<String, String>> memberSensors = groupMember.getSensors();  //get sensor

                                if (memberSensors != null) {

                                    // stop at the first sensor that is not lost (4), without information (9) or an ignored zero alert (0)
                                    for (int x = 1; x <= 4; x++) {

                                        Map<String, String> sensorMap = memberSensors.get(x); //get sensor based on x position

                                        if (sensorMap != null && !sensorMap.get("alertType").equals("4") && !sensorMap.get("alertType").equals("9")
                                                && !(sensorMap.get("alertType").equals("0") && !groupMember.isGetZeroAlert())) {
                                            break;
                                        }
                                    }
                                }

                                // Convert to minutes
                                long lastSeenDuration = (currentTimeStamp - lastUpdateTimeStamp) / 60;

                                //mark as offline (if greater than 5 mins)
                                boolean offline = lastSeenDuration > 5;

                                // Other riders: the owner gets owner or lead icons, and everyone
                                // else gets lost-connection or rider icons.
                                if (offline) {

                                    // Marker Offline
                                    if(groupOwner.equals(groupMember.getEmail())) {

                                        Marker userOfflineMarker = new Marker(mapView);

                                        userOfflineMarker.setIcon(loadMarkerIcon(R.drawable.ic_marker_group_owner_offline));

                                        userOfflineMarker.setTitle(groupMember.getName());

                                        userOfflineMarker.setId(groupMember.getGroupMemberId());

                                        userOfflineMarker.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOfflineMarker);

                                    } else {

                                        Marker userOfflineMarker = new Marker(mapView);

                                        userOfflineMarker.setIcon(loadMarkerIcon(R.drawable.ic_marker_lost_connection));

                                        userOfflineMarker.setTitle(groupMember.getName());

                                        userOfflineMarker.setId(groupMember.getGroupMemberId());

                                        userOfflineMarker.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOfflineMarker);
                                    }

                                } else {

                                    // Marker online

                                    if(groupOwner.equals(groupMember.getEmail())) {

                                        Marker userOfflineMarker = new Marker(mapView);

                                        userOfflineMarker.setIcon(loadMarkerIcon(R.drawable.ic_marker_group_lead));

                                        userOfflineMarker.setTitle(groupMember.getName());

                                        userOfflineMarker.setId(groupMember.getGroupMemberId());

                                        userOfflineMarker.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOfflineMarker);


                                    } else {

                                        Marker userOfflineMarker = new Marker(mapView);

                                        userOfflineMarker.setIcon(loadMarkerIcon(R.drawable.ic_marker_rider));

                                        userOfflineMarker.setTitle(groupMember.getName());

                                        userOfflineMarker.setId(groupMember.getGroupMemberId());

                                        userOfflineMarker.setPosition(new GeoPoint(Double.parseDouble(lastLatitude), Double.parseDouble(lastLongitude)));

                                        memberMarkers.add(userOfflineMarker);
                                    }
                                }
                            }
                        } else { // no latitude and longtitude

                            Log.e(logTag, "This rider " + groupMember.getName() + " error latitude and longtitude");
                        }
                    }
                }
            }

            // The markers are added in one pass after the list is complete, then the refresh task
            // is posted.
            addMemberOverlays();

            startRefreshTask();

        } catch (Exception e) {

            // A crash report is sent only when an activity is current, and every outcome of the
            // report is ignored.
            if (FoboApplication.instance.getCurrentActivity() != null) {

                CrashLogReporter.sendCrashReport(
                        FoboApplication.instance.getCurrentActivity(), "MapActivity",
                        "displayUserMarker", e.getMessage(), new CrashLogReporter.CrashReportListener() {
                            @Override
                            public void onNoInternetConnection() {
                                //ignore
                            }

                            @Override
                            public void onNotAllowToSendInternalCrashLog() {
                                //ignore
                            }

                            @Override
                            public void onError() {
                                //ignore
                            }

                            @Override
                            public void onSuccess() {
                                //ignore
                            }

                        });
            }
        }
    }

    /**
     * Instance twin of animateToPointStatic that uses the non-Alt helpers, with the same phases
     * and timings. Only its first phase catches exceptions, through zoomAnimationStep.
     */
    private void animateToPoint(GeoPoint targetPoint, double targetZoom) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            mapView.getController().setCenter(targetPoint);
            return;
        }

        final GeoPoint fromPoint = new GeoPoint(mapView.getMapCenter());
        final double fromZoom = mapView.getZoomLevelDouble();

        final double toZoom = (targetZoom == 0) ? fromZoom : targetZoom;

        List points = new ArrayList<>();
        points.add(fromPoint);
        points.add(targetPoint);

        BoundingBox boundingBox = BoundingBox.fromGeoPoints(points);
        final double goToZoom = MapView.getTileSystem().getBoundingBoxZoom(boundingBox, mapView.getWidth(), mapView.getHeight());

        if (goToZoom < fromZoom) {

            long duration = (fromZoom - goToZoom < 5) ? 250 : 500;

            ValueAnimator valueAnimator1 = ValueAnimator.ofFloat(0, 1);
            valueAnimator1.setDuration(duration);
            valueAnimator1.addUpdateListener(animation -> zoomAnimationStep(fromZoom, goToZoom, targetPoint, animation));
            valueAnimator1.setInterpolator(new AccelerateInterpolator());

            ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0, 1);
            valueAnimator2.setDuration(500);
            valueAnimator2.addUpdateListener(animation -> interpolateCenter(fromPoint, targetPoint, animation));
            valueAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());

            ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(0, 1);
            valueAnimator3.setDuration(duration);
            valueAnimator3.addUpdateListener(animation -> interpolateZoomAndCenter(goToZoom, toZoom, targetPoint, animation));
            valueAnimator3.setInterpolator(new DecelerateInterpolator());

            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(valueAnimator1, valueAnimator2, valueAnimator3);
            animatorSet.start();
        } else {

            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(500);
            valueAnimator.addUpdateListener(animation -> interpolateCenterAndZoom(fromPoint, targetPoint, toZoom, fromZoom, animation));
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.start();
        }
    }

    /**
     * Each map button first closes any open info bubble, so an old bubble does not stay over the
     * map after the action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                onBackPressed();
                break;

            case R.id.leaveFab:
            case R.id.leaveFab_small:
                hideInfoWindows();
                // The leave dialog is owned by DialogHelper, and this method does not finish the
                // activity itself.
                DialogHelper.showLeaveDialog(this);
                break;

            case R.id.recenterFab:
            case R.id.recenterFab_small:
                hideInfoWindows();
                centerOnMyLocation();
                break;


            case R.id.fabMenuType2:
            case R.id.fabMenuType2_small:

                hideInfoWindows();
                // Opens or closes the button menu for the current orientation.
                toggleFabMenu();
                break;
            case R.id.shareFab:
            case R.id.shareFab_small:
                hideInfoWindows();
                DialogHelper.showShareDialog(this, groupId);
                break;

            case R.id.inviteFab:
            case R.id.inviteFab_small:
                hideInfoWindows();
                fetchAndShareInvitation();
                break;


            case R.id.routeFab:
            case R.id.routeFab_small:
                hideInfoWindows();
                // Fits and pins the route again on every press, whatever the value of routeDrawn.
                drawRouteFromServer();
                break;


            case R.id.mapSourceFab:
            case R.id.mapSourceFab_small:
                hideInfoWindows();
                openMapSourcePicker();
                break;

            default:
                break;
        }
    }

    /**
     * Fetches the ride profile again so that the shared invitation is the server's current one.
     * Errors show a dialog but keep the map open, except a missing group, which closes it.
     */
    private void fetchAndShareInvitation(){

        DialogHelper.showLoadingDialog(this, getString(R.string.progress_dialog_text), getString(R.string.loading_message));

        DocumentHelper.getGroupRideProfile(groupId, new DocumentHelper.GroupRideCallback() {
            @Override
            public void onSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        GroupRide ride = GroupRide.getInstance(groupId);

                        if (ride != null) {

                            String invitation = ride.getInvitation();

                            shareInvitation(invitation);
                        } else {

                            DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                    getString(R.string.invite_link_error), null);
                        }
                    }
                });
            }

            @Override
            public void onForbidden() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        BluetoothHelper.stopScan2();

                        if (MapActivity.this != null) {
                            logout();
                        }
                    }
                });
            }

            @Override
            public void onNotFound() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        cancelRefreshTask();

                        DialogHelper.showWarningInfo(MapActivity.this, getString(R.string.text_error), getString(R.string.the_group_have_been_ended),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        DialogHelper.dismissWarningInfo();
                                        finish();
                                    }
                                });
                    }
                });
            }

            @Override
            public void onNoInternetConnection() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();

                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error),
                                getString(R.string.no_internet_connection), null);
                    }
                });
            }

            @Override
            public void onFailure(final String reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DialogHelper.dismissLoadingDialog();
                        DialogHelper.showWarningInfo(FoboApplication.instance.getCurrentActivity(), getString(R.string.text_error), reason, null);
                    }
                });
            }
        });
    }

    /**
     * Switches between the large and small button sets. Both branches call toggleFabMenu, which
     * acts on fabMenuOpen and flips it: if the flag is true the new set's buttons are shown, and
     * if it is false they are hidden. The assignments before each call leave the flag unchanged.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            portrait = false;

            menuFab.setVisibility(View.GONE);
            menuSmallFab.setVisibility(View.VISIBLE);

            if (fabMenuOpen) {
                fabMenuOpen = true;
                toggleFabMenu();
            } else {

                fabMenuOpen = false;
                toggleFabMenu();
            }
        } else {
            portrait = true;

            menuFab.setVisibility(View.VISIBLE);
            menuSmallFab.setVisibility(View.GONE);

            if (fabMenuOpen) {
                fabMenuOpen = true;
                toggleFabMenu();
            } else {

                fabMenuOpen = false;
                toggleFabMenu();
            }
        }
    }

    /**
     * Reads the group extras, binds the views, and sets up the map, overlays, tile source, units,
     * touch forwarding and button listeners. Group data is loaded later, in onResume through
     * initGroupRide.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            Log.e(logTag, "bundle is null");
        } else {

            groupId = extras.getString("groupId");
            groupName = extras.getString("groupName");
            groupOwner = extras.getString("groupOwner");
            // The event state and join permission default to false and true when their extras are
            // missing.
            eventActive = extras.getBoolean("isEventActive", false);
            memberJoinAllowed = extras.getBoolean("isMemberAllowJoin", true);
        }

        setContentView(R.layout.activity_map);

        // Insets go to the overlay container through applyWindowInsets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapViewOverlay), (v, in) -> applyWindowInsets(v, in));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        ImageButton back = (ImageButton) toolbar.findViewById(R.id.back_button);
        ImageButton exit = (ImageButton) toolbar.findViewById(R.id.exit_button);
        back.setOnClickListener(this);
        // This screen hides the toolbar's exit button and uses only back.
        exit.setVisibility(View.GONE);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        toolbarTitle.setText(getString(R.string.group_ride_map));

        // Sets the starting orientation flag before toggleFabMenu reads it below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portrait = false;
        } else {
            portrait = true;
        }

        mapView = findViewById(R.id.mapView);
        touchSurface = findViewById(R.id.touch_surface);
        statusTextView = findViewById(R.id.status_text);
        recenterFab = (FloatingActionButton) findViewById(R.id.recenterFab);
        inviteFab = (FloatingActionButton) findViewById(R.id.inviteFab);
        shareFab = (FloatingActionButton) findViewById(R.id.shareFab);
        routeFab = (FloatingActionButton) findViewById(R.id.routeFab);
        menuFab = (FloatingActionButton) findViewById(R.id.fabMenuType2);
        leaveFab = (FloatingActionButton) findViewById(R.id.leaveFab);
        mapSourceFab = (FloatingActionButton) findViewById(R.id.mapSourceFab);
        recenterSmallFab = (FloatingActionButton) findViewById(R.id.recenterFab_small);
        inviteSmallFab = (FloatingActionButton) findViewById(R.id.inviteFab_small);
        shareSmallFab = (FloatingActionButton) findViewById(R.id.shareFab_small);
        routeSmallFab = (FloatingActionButton) findViewById(R.id.routeFab_small);
        menuSmallFab = (FloatingActionButton) findViewById(R.id.fabMenuType2_small);
        leaveSmallFab = (FloatingActionButton) findViewById(R.id.leaveFab_small);
        mapSourceSmallFab = (FloatingActionButton) findViewById(R.id.mapSourceFab_small);

        // myMemberId has to be set before the initGroupRide chain in onResume looks up GroupMember
        // records.
        groupRide = GroupRide.getInstance(groupId);
        myMemberId = groupId + "_" + UserSession.getEmail();

        // The animations are loaded before toggleFabMenu, which starts them.
        fabShowAnim = AnimationUtils.loadAnimation(this, R.anim.fab_scale_up);
        fabHideAnim = AnimationUtils.loadAnimation(this, R.anim.fab_scale_down);
        fabRotateBackAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_anim_back);
        fabRotateAnim = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_anim);

        groupStarted = false;

        // fabMenuOpen starts true, so this first call opens the menu for the current orientation.
        toggleFabMenu();

        DialogHelper.dismissWarningInfo();

        if (FoboApplication.instance.getCurrentActivity() != null) {

            ButterKnife.bind(FoboApplication.instance.getCurrentActivity());
        }

        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);

        // Tiles are drawn at 80% of the screen density: density 3.0 gives a factor of 2.4.
        float density = getResources().getDisplayMetrics().density;
        float scaleFactor = 0.80f;
        mapView.setTilesScaleFactor(density * scaleFactor);

        // The scale bar and the tile manager must exist before initUnitSetting, which uses both.
        locationOverlay = new ScaleBarOverlay(mapView);
        mapSourceManager = new TileSourceManager(new TileSourceManager.TileSourceListener() {
            @Override
            public void onTileSourceChanged(org.osmdroid.tileprovider.tilesource.ITileSource tileSource) {

                // Set the map tile source
                mapView.setTileSource(tileSource);
            }
        });
        initUnitSetting();

        mapView.getOverlays().add(locationOverlay);

        // Inserted at index 0, below the other overlays. It closes info bubbles on any tap or
        // touch and returns the superclass result, so the map still handles the gesture.
        mapView.getOverlays().add(0, new Overlay() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
                hideInfoWindows();
                return super.onSingleTapConfirmed(e, mapView);
            }

            @Override
            public boolean onTouchEvent(MotionEvent e, MapView mapView) {
                hideInfoWindows();
                return super.onTouchEvent(e, mapView);
            }
        });

        mapView.addMapListener(new MapListener() {
            @Override
            public boolean onScroll(ScrollEvent event) {

                return false;
            }

            @Override
            public boolean onZoom(ZoomEvent event) {

                return false;
            }
        });

        // Touches on the surface view are passed straight to mapView, so panning and pinching
        // reach the map.
        TouchSurfaceCallback callback = new TouchSurfaceCallback(this, new TouchSurfaceCallback.TouchEventListener() {
            @Override
            public void dispatchTouch(MotionEvent event) {
                mapView.dispatchTouchEvent(event);
            }

            @Override
            public void onTouch(MotionEvent event) {
                if (event != null) {
                    event.getAction();
                }
            }
        });
        touchSurface.setCallback(callback);

        // Every button, large or small, shares the onClick switch above.
        recenterFab.setOnClickListener(this);
        inviteFab.setOnClickListener(this);
        shareFab.setOnClickListener(this);
        routeFab.setOnClickListener(this);
        leaveFab.setOnClickListener(this);
        menuFab.setOnClickListener(this);
        mapSourceFab.setOnClickListener(this);
        recenterSmallFab.setOnClickListener(this);
        inviteSmallFab.setOnClickListener(this);
        shareSmallFab.setOnClickListener(this);
        routeSmallFab.setOnClickListener(this);
        leaveSmallFab.setOnClickListener(this);
        menuSmallFab.setOnClickListener(this);
        mapSourceSmallFab.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    /**
     * Closes bubbles and stops the refresh chain before dropping the static map reference.
     */
    @Override
    protected void onDestroy() {

        hideInfoWindows();
        cancelRefreshTask();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The settings item opens GroupRideSettingActivity without the connectivity probe that
     * openGroupSetting runs. The superclass result is returned for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.group_setting:

                boolean isOwner = groupOwner.equals(UserSession.getEmail());
                Intent intent = new Intent(FoboApplication.instance.getCurrentActivity(), GroupRideSettingActivity.class);
                intent.putExtra("isNew", false);
                intent.putExtra("isOwner", isOwner);
                intent.putExtra("groupId", groupId);
                startActivity(intent);
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen may sleep again once the map is no longer in front.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mapView.onPause();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Keeps the screen on while the map is visible. The member markers are cleared, then
     * initGroupRide restarts the whole load and check chain. This happens on every resume,
     * including a return from settings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mapView.onResume();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        clearUserMarkers();

        initGroupRide();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so events sent while the activity is stopped
        // are not received; the reload in onResume catches up afterwards.
        IntentFilter intentFilter = new IntentFilter("serverData");
        LocalBroadcastManager.getInstance(this).registerReceiver(serverDataReceiver, intentFilter);
    }

    @Override
    protected void onStop() {

        // Unregistered before super.onStop, matching the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(serverDataReceiver);
        super.onStop();
    }

    /**
     * Static so the tap overlay, the buttons and the refresh task can all call it. Closes the
     * bubbles of the member markers and of the start and end pins, and skips null entries.
     */
    public static void hideInfoWindows() {

        if (!memberMarkers.isEmpty()) {

            for (Object marker : memberMarkers) {

                Marker memberMarker = (Marker) marker;

                if (memberMarker != null) {

                    memberMarker.closeInfoWindow();
                }
            }
        }

        if (startMarker != null) {
            startMarker.closeInfoWindow();
        }
        if (endMarker != null) {
            endMarker.closeInfoWindow();
        }
    }

    /**
     * Runs on refreshHandler every 30 seconds until cancelRefreshTask removes it. Each tick
     * refreshes the connection text while positionSharing is true and closes any open info bubble.
     */
    private class PositionRefreshTask implements Runnable {
        @Override
        public void run() {

            if (positionSharing) {

                Log.e(logTag, "Changing Rider Position");

                updateStatusText();
            }

            hideInfoWindows();

            // run again after 30 seconds
            if (refreshHandler != null) {

                // Reposts itself, so a single post keeps the chain running until it is removed.
                refreshHandler.postDelayed(this, 30000);
            }
        }
    }
}
