/*
 * Lets the user choose an origin or a destination point on an osmdroid map, by tapping the map,
 * searching a place name through the Android Geocoder, or jumping to the device's last known
 * location. onCreate reads the role and any previous coordinates from the intent, builds the map,
 * its overlays and the touch forwarding, and starts fused location updates that keep
 * currentLatitude/currentLongitude fresh. After an 800 ms delay it calls setInitialLocation to
 * place the first marker. Every way of picking a point writes selectedLatitude/selectedLongitude
 * and hasPickedLocation. On confirmation, saveSelectionAndFinish stores the selection in
 * application preferences and calls GroupRideSettingActivity.showRouteAddresses. animateToPoint
 * and its four frame helpers move the camera between points.
 */
package my.com.valletra.fobobike2.activities;

import app.dialogs.InputDialog;
import app.document.DialogHelper;
import app.document.LocationHelper;
import app.document.ToastHelper;
import app.document.VolleyRequestHelper;
import app.map.TileSourceManager;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.ButterKnife;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import my.com.valletra.fobobike2.FoboApplication;
import my.com.valletra.fobobike2.R;
import my.com.valletra.fobobike2.maputils.TouchSurfaceCallback;
import my.com.valletra.fobobike2.maputils.UserTouchSurface;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

public class MapCoordinatesPickingActivity extends FoboBaseActivity implements View.OnClickListener {

    /**
     * Taken from the "isOrigin" intent extra, which defaults to true. It picks the title, the
     * marker icon and title, the confirmation text, and whether the ORIGIN_ or the DESTINATION_
     * preference keys are written.
     */
    private boolean isOrigin;

    /**
     * Only chooses between the "new" and the "change/edit" title text in onCreate.
     */
    private boolean isNew;

    /**
     * Read from the "isOrigin_lat"/"isOrigin_long" extras. When both are non-empty,
     * setInitialLocation parses them with Double.parseDouble as the starting point.
     */
    private String originLatitude;

    private String originLongitude;

    /**
     * Read from the "isDestination_lat"/"isDestination_long" extras and used the same way as the
     * origin pair when picking a destination.
     */
    private String destinationLatitude;

    private String destinationLongitude;

    private String searchLatitudeText = "";

    private String searchLongitudeText = "";

    /**
     * Current choice as the String.valueOf of a double, for example "3.123456".
     * saveSelectionAndFinish writes these strings to preferences as they are.
     */
    private String selectedLatitude = "";

    private String selectedLongitude = "";

    /**
     * Overwritten by every fused location result. These starting values are used if no update has
     * arrived by the time setInitialLocation falls back to the device position.
     */
    private double currentLatitude = 4.53190;

    private double currentLongitude = 101.07830;

    /**
     * True once a point counts as a new choice: a map tap, a successful search, or the fallback to
     * the device position. It stays false when previously saved coordinates are only reloaded. It
     * decides whether confirming saves anything and whether back asks first.
     */
    private boolean hasPickedLocation = false;

    /**
     * Set before the delayed setInitialLocation is posted, so the post happens once per onCreate.
     */
    private boolean mapLoadScheduled = false;

    /**
     * View laid over the map that receives raw touches; its callback hands every event on to
     * mapView.
     */
    private UserTouchSurface touchSurface;

    /**
     * One marker is created lazily and reused for every placement.
     */
    private Marker markerOverlay;

    private ScaleBarOverlay scaleBarOverlay;

    private DistanceUnitStrategy unitSelector;

    /**
     * The client streams results into locationCallback. Updates are removed in onDestroy, in
     * saveSelectionAndFinish and in the back dialog's "no" branch.
     */
    private FusedLocationProviderClient locationClient;

    private LocationRequest locationRequest;

    private LocationCallback locationCallback;

    private Button searchButton;

    private FloatingActionButton locateButton;

    private TextView addressText;

    private TextView coordinatesText;

    private TextView titleText;

    private Button confirmButton;

    private MapView mapView;

    /**
     * Its listener applies each new tile source to mapView. applyDistanceUnit triggers the load of
     * the saved source.
     */
    private TileSourceManager tileSourceManager;

    /**
     * Has no members. applyDistanceUnit assigns an anonymous instance per unit to unitSelector,
     * while the scale bar units are set directly.
     */
    public interface DistanceUnitStrategy {
    }




    /**
     * Moves the single marker to the given point. The role decides its title and its icon: green
     * for origin, default for destination.
     */
    private void placeMarker(double latitude, double longitude) {
        if (markerOverlay == null) {
            markerOverlay = new Marker(mapView);
        }
        else {
            // Removing the marker before adding it again keeps exactly one copy in the overlay
            // list and puts it at the end of that list.
            mapView.getOverlays().remove(markerOverlay);
        }
        markerOverlay.setPosition(new GeoPoint(latitude, longitude));

        // Use different icons based on whether we're selecting origin or destination
        if (isOrigin) {
            markerOverlay.setTitle(getString(R.string.label_origin));
            markerOverlay.setIcon(loadMarkerIcon(R.drawable.ic_map_marker_green));
        } else {
            markerOverlay.setTitle(getString(R.string.label_destination));
            markerOverlay.setIcon(loadMarkerIcon(R.drawable.ic_map_marker));
        }

        // Closes any info window still open from the marker's previous position.
        markerOverlay.closeInfoWindow();
        mapView.getOverlays().add(markerOverlay);
        // Forces a redraw so the moved marker and new icon appear at once.
        mapView.invalidate();
    }

    /**
     * Reverse-geocodes the point synchronously with at most one result and shows its first address
     * line plus the raw coordinates. With hideProgress false, a loading dialog is shown first. Any
     * exception, including an IOException from the geocoder or an IndexOutOfBoundsException from
     * an empty result list, lands in the catch. That path shows an error toast, hides the address
     * and still shows the coordinates.
     */
    private void showAddress(double latitude, double longitude, boolean hideProgress) {
        if (!hideProgress) {
            DialogHelper.showLoadingDialog(this, getString(R.string.title_loading), getString(R.string.msg_please_wait));
        }

        try {
            DialogHelper.dismissLoadingDialog();

            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            addresses = geocoder.getFromLocation(latitude, longitude, 1);

            //in here we get the address
            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getAddressLine(1);
            String country = addresses.get(0).getAddressLine(2);


            coordinatesText.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.VISIBLE);
            addressText.setText(address);
            // Built from String.valueOf of each double; for latitude 3.1 and longitude 101.6 this
            // reads "(3.1,101.6)".
            coordinatesText.setText("(" + String.valueOf(latitude) + "," + String.valueOf(longitude)+")");

        } catch (Exception e) {
            DialogHelper.dismissLoadingDialog();
            ToastHelper.showToast(this, getString(R.string.msg_fetch_address_error),false);

            coordinatesText.setVisibility(View.VISIBLE);
            addressText.setVisibility(View.GONE);
            // The coordinates stay visible even when no address could be resolved.
            coordinatesText.setText("(" + String.valueOf(latitude) + "," + String.valueOf(longitude) + ")");
        }
    }

    /**
     * Returns the drawable rescaled to a 48 dp square, so at density 2.0 the icon becomes 96 x 96
     * px. If the resource is not a BitmapDrawable, the cast throws. Any exception falls back to
     * the unscaled drawable loaded through the application's resources.
     */
    private Drawable loadMarkerIcon(int resourceId) {
        try {
            Bitmap bitmap = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(), resourceId, null)).getBitmap();
            return new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, (int) (48.f * getResources().getDisplayMetrics().density), (int) (48.f * getResources().getDisplayMetrics().density), true));
        } catch (Exception e) {
            e.printStackTrace();
            return FoboApplication.instance.getResources().getDrawable(resourceId);
        }
    }

    /**
     * Asks LocationHelper for the last location and moves the camera on the UI thread of the
     * current activity. If either reported coordinate is exactly 0, the result counts as no fix.
     * In that case the camera moves to a fixed point only when failSilent is true; otherwise
     * nothing happens. The locate button passes false.
     */
    private void moveToCurrentLocation(boolean failSilent) {
        LocationHelper.getLastLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onLocation(Location location, double latitude, double longitude, double elevation) {
                FoboApplication.instance.getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (latitude != 0 && longitude != 0) {
                            GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());

                            // Zoom 18 matches the zoom used everywhere else a point is focused.
                            animateToPoint(point, 18.0f);

                        } else if (failSilent) {
                            GeoPoint point = new GeoPoint(4.53, 101.08);
                            animateToPoint(point, 18.0f);
                        }
                    }
                });
            }
        });
    }

    /**
     * Set initial Marker Location (received coordinates, else the current device location) and move the camera there
     */
    private void setInitialLocation() {

        // Show locate button
        locateButton.setVisibility(View.VISIBLE);

        // Every branch places the marker, shows the address without a loading dialog and animates
        // to zoom 18. Received non-empty coordinates leave hasPickedLocation false, so an
        // untouched confirm only closes the screen. The fallback to the device position sets it
        // true, so that position gets saved.
        if (isOrigin) {
            if (!originLatitude.equals("") && !originLongitude.equals("")) {//if there's origin previous set

                hasPickedLocation = false;
                // set received origin coordinates as initial marker location
                double initialLat = Double.parseDouble(originLatitude);
                double initialLng = Double.parseDouble(originLongitude);

                // set as current selected coordinates
                selectedLatitude = String.valueOf(initialLat);
                selectedLongitude = String.valueOf(initialLng);

                // place marker on map
                placeMarker(initialLat, initialLng);
                showAddress(initialLat, initialLng, true);

                // move camera to the marker
                GeoPoint point = new GeoPoint(initialLat, initialLng);
                animateToPoint(point, 18f);

            } else {// nothing was set, take this activity as new origin

                //auto assign current position
                hasPickedLocation = true;

                // place current GPS location on map
                selectedLatitude = String.valueOf(currentLatitude);
                selectedLongitude = String.valueOf(currentLongitude);

                // set current device as initial marker location
                double initialLat = currentLatitude;
                double initialLng = currentLongitude;

                placeMarker(initialLat, initialLng);
                showAddress(initialLat, initialLng, true);

                // move camera to the marker
                GeoPoint point = new GeoPoint(initialLat, initialLng);
                animateToPoint(point, 18f);
            }

        } else {// destination selected

            if (!destinationLatitude.equals("") && !destinationLongitude.equals("")) {// continue from previous destination
                hasPickedLocation = false;

                // set received destination coordinates as initial marker location
                double initialLat = Double.parseDouble(destinationLatitude);
                double initialLng = Double.parseDouble(destinationLongitude);

                // set as current selected coordinates
                selectedLatitude = String.valueOf(initialLat);
                selectedLongitude = String.valueOf(initialLng);

                // place marker on map
                placeMarker(initialLat, initialLng);
                showAddress(initialLat, initialLng, true);

                // move camera to the marker
                GeoPoint point = new GeoPoint(initialLat, initialLng);
                animateToPoint(point, 18f);
            } else {//if has no destination, auto assign current position

                //auto assign current position
                hasPickedLocation = true;

                // place current GPS location on map
                selectedLatitude = String.valueOf(currentLatitude);
                selectedLongitude = String.valueOf(currentLongitude);

                // set current device as initial marker location
                double initialLat = currentLatitude;
                double initialLng = currentLongitude;

                placeMarker(initialLat, initialLng);
                showAddress(initialLat, initialLng, true);

                // move camera to the marker
                GeoPoint point = new GeoPoint(initialLat, initialLng);
                animateToPoint(point, 18f);
            }
        }

        // Closes the loading dialog that onCreate opened before posting this method.
        DialogHelper.dismissLoadingDialog();
    }


    /**
     * Animate the map to a point; a target zoom of 0 keeps the current zoom
     */
    private void animateToPoint(GeoPoint targetPoint, double targetZoom) {
        // Without a laid out view only center the map
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            // With a zero width or height, getBoundingBoxZoom below has no viewport to fit, so the
            // map is only centred and no animation runs.
            mapView.getController().setCenter(targetPoint);
            return;
        }
        GeoPoint lastCenter = new GeoPoint(mapView.getMapCenter());
        double lastZoom = mapView.getZoomLevelDouble();

        double newZoom = targetZoom;
        // A target zoom of 0 keeps the current zoom; the final stage or the single pan then keeps
        // the map at lastZoom.
        if (newZoom == 0) {
            newZoom = lastZoom;
        }

        // check animation bounds
        List<GeoPoint> gp = new ArrayList<>();
        gp.add(lastCenter);
        gp.add(targetPoint);
        BoundingBox bb = BoundingBox.fromGeoPoints(gp);
        // n is the zoom at which both the old centre and the target fit in the view. If n is below
        // lastZoom, the two points are not both visible now. In that case the map zooms out to n,
        // pans, then zooms in to newZoom.
        double n = MapView.getTileSystem().getBoundingBoxZoom(bb, mapView.getWidth(), mapView.getHeight());
        if (n < lastZoom) {
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            // A zoom gap under 5 levels gives 250 ms zoom stages, otherwise 500 ms. For example,
            // lastZoom 18 and n 15 give 250 ms, while n 12 gives 500 ms. The pan between them
            // always takes 500 ms.
            final long duration = (lastZoom - n) < 5 ? 250 : 500;
            anim.setDuration(duration);
            anim.addUpdateListener((ValueAnimator animation) -> MapCoordinatesPickingActivity.this.zoomAndCenterFrame(
                    lastZoom,
                    n,
                    targetPoint,
                    animation));
            anim.setInterpolator(new AccelerateInterpolator());

            ValueAnimator anim2 = ValueAnimator.ofFloat(0f, 1f);
            anim2.setDuration(500);
            anim2.addUpdateListener((ValueAnimator animation) -> MapCoordinatesPickingActivity.this.panFrame(
                    lastCenter,
                    targetPoint,
                    animation));
            anim2.setInterpolator(new AccelerateDecelerateInterpolator());

            ValueAnimator anim3 = ValueAnimator.ofFloat(0f, 1f);
            anim3.setDuration(duration);
            final double finalNewZoom = newZoom;
            anim3.addUpdateListener((ValueAnimator animation) -> MapCoordinatesPickingActivity.this.zoomToCenterFrame(
                    n,
                    finalNewZoom,
                    targetPoint,
                    animation));
            anim3.setInterpolator(new DecelerateInterpolator());

            AnimatorSet animSetXY = new AnimatorSet();
            // The stages run one after another. Each frame helper reads only its own animator's
            // fraction, so the three do not overlap.
            animSetXY.playSequentially(anim, anim2, anim3);
            animSetXY.start();
        } else {
            // Both points already fit at the current zoom, so one 500 ms animation pans and zooms
            // together.
            ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
            anim.setDuration(500);
            final double finalNewZoom1 = newZoom;
            anim.addUpdateListener((ValueAnimator animation) -> MapCoordinatesPickingActivity.this.panAndZoomFrame(
                    lastCenter,
                    targetPoint,
                    finalNewZoom1,
                    lastZoom,
                    animation));
            anim.setInterpolator(new AccelerateDecelerateInterpolator());
            anim.start();
        }
    }





    /**
     * First stage of the long move: interpolates zoom from lastZoom to newZoom with the animator's
     * interpolated fraction and centres on the target each frame. Any exception from the
     * controller is caught and only that frame is skipped.
     */
    private void zoomAndCenterFrame(double lastZoom, double newZoom, GeoPoint targetPoint, ValueAnimator animation) {
        float frac = animation.getAnimatedFraction();
        try {
            mapView.getController().setZoom(lastZoom + (newZoom - lastZoom) * frac);
            mapView.getController().setCenter(targetPoint);
        } catch (Exception e) {
        }
    }

    /**
     * Moves latitude and longitude linearly by the interpolated fraction. Going from (4.0, 101.0)
     * to (5.0, 102.0), a fraction of 0.5 centres on (4.5, 101.5).
     */
    private void panFrame(GeoPoint lastCenter, GeoPoint targetPoint, ValueAnimator animation) {
        float frac = animation.getAnimatedFraction();
        mapView.getController().setCenter(new GeoPoint(
                lastCenter.getLatitude() + (targetPoint.getLatitude() - lastCenter.getLatitude()) * frac,
                lastCenter.getLongitude() + (targetPoint.getLongitude() - lastCenter.getLongitude()) * frac));
    }

    /**
     * Final stage: zooms from the fitted zoom n to the requested zoom while holding the target
     * centred.
     */
    private void zoomToCenterFrame(double lastZoom, double newZoom, GeoPoint targetPoint,
                                  final ValueAnimator animation) {
        float frac = animation.getAnimatedFraction();
        mapView.getController().setZoom(lastZoom + (newZoom - lastZoom) * frac);
        mapView.getController().setCenter(targetPoint);
    }

    /**
     * Pans like panFrame. Zoom is only touched when it changes, so a target zoom of 0 (keep
     * current) results in a pure pan.
     */
    private void panAndZoomFrame(GeoPoint lastCenter, GeoPoint targetPoint, double newZoom, double lastZoom,
                                final ValueAnimator animation) {
        float frac = animation.getAnimatedFraction();
        mapView.getController().setCenter(new GeoPoint(
                lastCenter.getLatitude() + (targetPoint.getLatitude() - lastCenter.getLatitude()) * frac,
                lastCenter.getLongitude() + (targetPoint.getLongitude() - lastCenter.getLongitude()) * frac));
        if (newZoom != lastZoom) {
            mapView.getController().setZoom(lastZoom + (newZoom - lastZoom) * frac);
        }
    }


    //////////////////////////////////////////
    //
    //
    //  Overriden Methods
    //
    //
    ////////////////////////////////////////


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_coordinates_picking);

        // Pads the bottom navigation area by the system bars on the left, right and bottom, with
        // no top padding, so its controls clear the bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mapNavigation), (v, insets) ->
        {
            final Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, 0, systemBars.right, systemBars.bottom);
            return insets;
        });


        Toolbar bar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(bar);
        titleText = (TextView) bar.findViewById(R.id.titleText);
        ImageButton btnBack = (ImageButton) bar.findViewById(R.id.btnBack);
        ImageButton btnExtra = (ImageButton) bar.findViewById(R.id.btnHome);


        btnBack.setOnClickListener(this);
        btnExtra.setVisibility(View.GONE);


        // Clear the action bar title
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        VolleyRequestHelper.prepare(FoboApplication.instance);

        // Prepare location utilities
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = new LocationRequest();
        // Each result replaces the stored device coordinates with its last location. These values
        // are only read when setInitialLocation falls back to the device position.
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult result)
            {
                super.onLocationResult(result);
                if(result != null) {
                    currentLatitude = result.getLastLocation().getLatitude();
                    currentLongitude = result.getLastLocation().getLongitude();
                    Log.e("Coordinates", "Current Lat: " + String.valueOf(currentLatitude));
                    Log.e("Coordinates", "Current Long: " + String.valueOf(currentLongitude));

                }
            }
        };

        // The later setInterval call replaces this one. Updates are requested every 10 minutes
        // (600000 ms) and accepted no faster than every 5 minutes (300000 ms).
        locationRequest.setInterval(100);
        locationRequest.setFastestInterval(5 * 60 * 1000);
        locationRequest.setInterval(10 * 60 * 1000);

        // If neither fine nor coarse location permission is granted, onCreate returns here. In
        // that case the intent extras, views, map setup and initial marker placement below do not
        // run.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Using the main looper delivers results on the UI thread, where the fields are read.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, getMainLooper());


        // Receive customized arguments
        isOrigin = getIntent().getBooleanExtra("isOrigin", true);
        isNew = getIntent().getBooleanExtra("isNew", true);


        if (isOrigin) {

            if (isNew) {
                titleText.setText(getString(R.string.title_origin));
            }
            else {
                titleText.setText(getString(R.string.origin_change_label));
            }

            originLatitude = getIntent().getStringExtra("isOrigin_lat");
            originLongitude = getIntent().getStringExtra("isOrigin_long");

            // The received coordinates are stored at once, so leaving without a new pick keeps
            // these values in preferences.
            FoboApplication.instance.putStringPreference("ORIGIN_LATITUDE", originLatitude);
            FoboApplication.instance.putStringPreference("ORIGIN_LONGITUDE", originLongitude);

        }
        else {

            if (isNew) {
                titleText.setText(getString(R.string.n_destination));
            }
            else {
                titleText.setText(getString(R.string.edit_destination));
            }

            destinationLatitude = getIntent().getStringExtra("isDestination_lat");
            destinationLongitude = getIntent().getStringExtra("isDestination_long");


            FoboApplication.instance.putStringPreference("DESTINATION_LATITUDE", destinationLatitude);
            FoboApplication.instance.putStringPreference("DESTINATION_LONGITUDE", destinationLongitude);

        }


        // Injects components
        addressText = (TextView) findViewById(R.id.addressText);
        coordinatesText = (TextView) findViewById(R.id.coordinatesText);
        searchButton = (Button) findViewById(R.id.searchButton);
        confirmButton = (Button) findViewById(R.id.add_btn);
        locateButton = (FloatingActionButton) findViewById(R.id.locateButton);
        mapView = (MapView) findViewById(R.id.mapView);
        touchSurface = (UserTouchSurface) findViewById(R.id.touchSurface);

        if (FoboApplication.instance.getCurrentActivity() != null) {
            ButterKnife.bind(FoboApplication.instance.getCurrentActivity());
        }

        // Prepare map view components

        // disables default +- button for zooming
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);

        mapView.setMultiTouchControls(true);
        // Scales tiles by 0.8 times the screen density; at density 3.0 the factor is 2.4.
        mapView.setTilesScaleFactor(0.8f* getResources().getDisplayMetrics().density);

        scaleBarOverlay = new ScaleBarOverlay(mapView);

        tileSourceManager = new TileSourceManager(new TileSourceManager.TileSourceListener() {
            @Override
            public void onTileSourceChanged(ITileSource newTileSource) {
                mapView.setTileSource(newTileSource);
            }
        });

        // Check distance units
        applyDistanceUnit();
        mapView.getOverlays().add(scaleBarOverlay);

        // Overlay to handle tap
        Overlay touchOverlay = new Overlay() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event, MapView view) {
                hasPickedLocation = true;

                GeoPoint p = (GeoPoint) view.getProjection().fromPixels(
                        (int) event.getX(),
                        (int) event.getY());

                // Going through the E6 integers limits each coordinate to six decimals; 3.1234567
                // becomes 3.123456.
                double longitude = p.getLongitudeE6() / 1E6;
                double latitude = p.getLatitudeE6() / 1E6;
                selectedLatitude = String.valueOf(latitude);
                selectedLongitude = String.valueOf(longitude);

                // Passing false shows the loading dialog while the address is resolved.
                showAddress(latitude, longitude, false);

                InfoWindow.closeAllInfoWindowsOn(view);
                placeMarker(latitude, longitude);

                return super.onSingleTapConfirmed(event, view);
            }
        };
        // Inserted at index 0, so it sits before the scale bar and the marker in the overlay list.
        mapView.getOverlays().add(0, touchOverlay);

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

        // Every event the touch surface receives is forwarded to mapView, so pan, pinch and taps
        // still reach the map underneath. onTouch only reads the action.
        touchSurface.setCallback(new TouchSurfaceCallback(this,
                new TouchSurfaceCallback.TouchEventListener() {
                    @Override
                    public void dispatchTouch(MotionEvent event) {
                        mapView.dispatchTouchEvent(event);
                    }

                    @Override
                    public void onTouch(MotionEvent event) {
                        if (event == null) return;

                        event.getAction();
                    }
                }));

        // place the initial marker once, after the map had time to lay out
        if (!mapLoadScheduled) {

            mapLoadScheduled = true;

             DialogHelper.showLoadingDialog(this, getString(R.string.title_loading), getString(R.string.msg_please_wait));
            // The Handler is created on the main thread in onCreate. The 800 ms delay gives the
            // map time to lay out, so animateToPoint can use its real size.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            setInitialLocation();
                        }
                    }, 800);
        }


        searchButton.setOnClickListener(this);
        locateButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu has no items.
        return true;
    }

    @Override
    protected void onDestroy() {
        // Stops the fused updates that onCreate requested.
        locationClient.removeLocationUpdates(locationCallback);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar home item runs the same leave logic as the back key.
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // mapView can still be null here if onCreate returned at the permission check.
        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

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
     * Loads the saved tile source, whose listener applies it to the map, then reads "MAP_UNIT"
     * (default "metric"). "imperial" switches the scale bar to imperial; any other value, "metric"
     * included, gives metric.
     */
    private void applyDistanceUnit() {

        tileSourceManager.loadSavedSource();

        String unit = FoboApplication.instance.getStringPreference("MAP_UNIT", "metric");
        switch (unit) {
            case "imperial" :
                unitSelector = new DistanceUnitStrategy() {
                };
                scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.imperial);
                break;

            case "metric" :
            default :

                // fall back distance unit
                unitSelector = new DistanceUnitStrategy() {
                };

                scaleBarOverlay.setUnitsOfMeasure(ScaleBarOverlay.UnitsOfMeasure.metric);

                break;
        }
    }

    //////////////////////////////////////////
    //
    //
    //  Methods
    //
    //
    ////////////////////////////////////////

    private void showSearchDialog() {
        // Opens the coordinate search input. The first click listener does nothing, and the second
        // only dismisses the dialog. Empty input shows a toast, while submitted text closes the
        // dialog and is passed to searchLocation. Each callback posts its work with runOnUiThread,
        // so the dialog and views are touched on the UI thread.
        DialogHelper.showEditTextDialog(
                this,
                getString(R.string.coordinates_search_msg),
                getString(R.string.hint_coordinates),
                getString(R.string.search),
                getString(R.string.cancel),

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissEditTextDialog();
                                    }
                                }
                        );
                    }
                },

                new InputDialog.InputCallback() {
                    @Override
                    public void onEmpty() {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.showToast(MapCoordinatesPickingActivity.this,getString(R.string.err_search_needs_input), false);
                                    }
                                }
                        );
                    }

                    @Override
                    public void onSubmit(final String text) {
                        runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        DialogHelper.dismissEditTextDialog();
                                        searchLocation(text);
                                    }
                                }
                        );
                    }
                }
        );
    }


    /**
     * With a pick, writes the selected strings under the ORIGIN_ or the DESTINATION_ keys, calls
     * GroupRideSettingActivity.showRouteAddresses with the role, shows a toast, stops location
     * updates and finishes. Without a pick, a warning dialog is shown and the screen stays open.
     */
    private void saveSelectionAndFinish() {
        if (hasPickedLocation) {
            if (isOrigin) {

                FoboApplication.instance.putStringPreference("ORIGIN_LATITUDE", selectedLatitude);
                FoboApplication.instance.putStringPreference("ORIGIN_LONGITUDE", selectedLongitude);

                GroupRideSettingActivity.showRouteAddresses(isOrigin);

                ToastHelper.showToast(this,getString(R.string.routeSettings_setOrigin), false);

            }
            else {
                FoboApplication.instance.putStringPreference("DESTINATION_LATITUDE", selectedLatitude);
                FoboApplication.instance.putStringPreference("DESTINATION_LONGITUDE", selectedLongitude);

                GroupRideSettingActivity.showRouteAddresses(isOrigin);
                ToastHelper.showToast(this,getString(R.string.change_destination_dialog_title), false);
            }

            locationClient.removeLocationUpdates(locationCallback);
            finish();


        } else {
            DialogHelper.showWarningInfo(
                    this,
                    getString(R.string.title_info),
                    getString(R.string.text_error_select_location),
                    null
            );
        }
    }



    /**
     * Forward-geocodes the name synchronously and takes only the first match. A match marks the
     * point as picked, places the marker, describes it, animates to zoom 18 and prompts via toast.
     * An empty result or an IOException closes the loading dialog and shows "not found".
     */
    private void searchLocation(String name) {

        DialogHelper.showLoadingDialog(this, getString(R.string.title_loading), getString(R.string.msg_please_wait));

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        // try to get the location
        try {

            List<Address> addressList = geocoder.getFromLocationName(name, 1);
            if (!addressList.isEmpty()) {

                hasPickedLocation = true;
                double latitude = addressList.get(0).getLatitude();
                double longitude = addressList.get(0).getLongitude();

                selectedLatitude = String.valueOf(latitude);
                selectedLongitude = String.valueOf(longitude);

                placeMarker(latitude, longitude);
                // showAddress dismisses the loading dialog opened at the start of this method, on
                // success and on failure alike.
                showAddress(latitude, longitude, false);

                animateToPoint(new GeoPoint(latitude, longitude), 18.f);

                ToastHelper.showToast(MapCoordinatesPickingActivity.this,getString(R.string.dialog_select_map_marker), false);
            } else {
                DialogHelper.dismissLoadingDialog();
                ToastHelper.showToast(MapCoordinatesPickingActivity.this,getString(R.string.msg_location_not_found), false);
            }

        } catch (IOException e) {
            e.printStackTrace();
            DialogHelper.dismissLoadingDialog();

            ToastHelper.showToast(MapCoordinatesPickingActivity.this,getString(R.string.msg_location_not_found), false);
        }
    }


    //////////////////////////////////////////
    //
    //
    //  Listeners and Callbacks
    //
    //
    ////////////////////////////////////////

    @Override
    public void onBackPressed() {


        // Let user leave without changing anything by pressing back
        if (hasPickedLocation) {


            // "OK" saves the pick and finishes. "No" stops updates and finishes without writing,
            // which leaves the preferences holding what onCreate stored. Without a pick, the
            // screen just finishes, and updates are then removed in onDestroy.
            DialogHelper.showConfirmDialog(
                    this,
                    getString(R.string.title_info),
                    getString(R.string.text_confirm_leave),
                    getString(R.string.ok),
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveSelectionAndFinish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            locationClient.removeLocationUpdates(locationCallback);
                            MapCoordinatesPickingActivity.this.finish();
                        }
                    }
            );
        }
        else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {

        String message;

        switch (v.getId()) {
            case R.id.searchButton:

                showSearchDialog();
                break;

            case R.id.locateButton:

                // Passing false means no fallback move happens when no location fix is available.
                moveToCurrentLocation(false);
                break;

            case R.id.add_btn:

                if (isOrigin) {
                    // Puts the currently shown address text into the role-specific confirmation
                    // message.
                    message = String.format(getString(R.string.confirm_set_address_msg), addressText.getText().toString());
                } else {
                    message = String.format((getString(R.string.destination_set_location_msg)),addressText.getText().toString());
                }

                DialogHelper.showConfirmDialog(MapCoordinatesPickingActivity.this,
                        getString(R.string.confirm_set_address_title),
                        message,
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // With no new pick, confirming only closes the screen, and the
                                // preferences keep the values onCreate wrote from the intent.
                                if (hasPickedLocation) {
                                    saveSelectionAndFinish();

                                } else {
                                    finish();
                                }
                            }
                        },
                        null
                );
                break;

            case R.id.btnBack:
                // The toolbar back button goes through onBackPressed, so it gets the same
                // unsaved-pick confirmation.
                MapCoordinatesPickingActivity.this.onBackPressed();
                break;
        }
    }

}
