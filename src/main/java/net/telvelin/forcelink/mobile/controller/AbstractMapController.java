/*
 * Provides the shared map-screen behaviour that concrete map controllers extend. It tracks the
 * device location, centres a Google map on it, and overlays polygon layers fetched as GeoJSON from
 * ArcGIS layer URLs, alongside a satellite toggle and layers supplied by subclasses. Each
 * fused-location result stores the coordinates and calls getMapAsync, so onMapReady runs once per
 * update and chooses between first-time setup, a plain recentre, or a clear and redraw after a
 * move of more than 100 metres. Layer choices live in allLayers, are picked in a multi-choice
 * dialog, persisted per controller as a comma-separated index list, and rebuilt and restored on
 * every resume. Polygon data is loaded by an AsyncTask that prefers a per-layer cache file, parses
 * rings into PolygonInfoWithDistance entries kept on the layer object, and draws at most 100
 * in-view polygons nearest the user.
 */
package net.telvelin.forcelink.mobile.controller;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.telvelin.forcelink.mobile.LocationService;
import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.model.MobileArcGISLayer;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileSetting;
import net.telvelin.forcelink.mobile.model.MobileUser;
import net.telvelin.forcelink.mobile.model.PolygonInfoWithDistance;
import net.telvelin.forcelink.mobile.util.Container;
import net.telvelin.forcelink.mobile.util.ForcelinkUtils;
import net.telvelin.forcelink.mobile.util.Labels;
import net.telvelin.forcelink.mobile.util.MenuEnum;
import net.telvelin.forcelink.mobile.util.MobileStringUtils;
import net.telvelin.forcelink.mobile.util.StringItem;
import net.telvelin.forcelink.mobile.util.WebMercator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses provide the layout views looked up here (map fragment, header, progress bar, layers
 * button, linearLayout) and implement getAdditionalLayers and onMapCleared. The location fields
 * are written only by the location callback and read by onMapReady, by the envelope built in
 * LoadGeoJSONLayerTask and by the distance ranking in redrawARCGISLayer.
 */
public abstract class AbstractMapController extends AbstractController implements OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapLongClickListener {
    private static final String TAG = "AbstractMapController";
    /**
     * Sentinel distance given to polygons whose centroid is outside the visible region. It sorts
     * them after every on-screen polygon and marks them as not to be drawn.
     */
    private static final double MAX_DISTANCE = 1e17;
    protected LatLng currentLatLng;
    protected double currentLatitude;
    protected double currentLongitude;
    protected SupportMapFragment mapFragment;
    protected LatLng lastRefreshedLatLng;
    protected Location location;
    protected LocationCallback mLocationCallback;
    protected FusedLocationProviderClient fusedLocationProviderClient;
    protected boolean locationPermissionGranted;
    protected LocationRequest locationRequest;
    protected GoogleMap gMap;
    protected ProgressBar progressBar;
    protected ImageView layers;
    OkHttpClient client;
    /**
     * Stays true until a location is known and the first layer load has been started. While no
     * location is known, every onMapReady call repeats the first-time setup.
     */
    private boolean firstLoad = true;
    /**
     * Used once, after first load, to recentre the camera on the first update that lands within
     * 100 metres of the last refresh point.
     */
    private boolean firstLocationCallback = true;
    /**
     * Single list behind the layer dialog, the persisted selection and both layer loaders. A
     * MenuEnum's index is what gets saved, so the indices must stay distinct across satellite,
     * subclass and ArcGIS entries.
     */
    private List<MenuEnum> allLayers = new ArrayList<MenuEnum>();
    List<MobileArcGISLayer> allArcGISLayers;
    private CameraUpdate cameraUpdate;

    /**
     * Reused adapter for the long-press create menu; onMapLongClick clears and refills it on each
     * press.
     */
    ArrayAdapter<MenuEnum> menus;

    /**
     * Instance field with index -1, so its selected flag persists across createAllLayers calls and
     * is reset only by restoreSelectedLayers.
     */
    protected MenuEnum satelliteView = new MenuEnum(-1, "satelliteView");

    /**
     * Fixed menu entries for the long-press dialog; the click handler matches the chosen item
     * against these constants with equals.
     */
    private static final MenuEnum createWorkOrder = new MenuEnum(1, "createWorkOrder", R.drawable.createworkorder);
    private static final MenuEnum createWorkRequest = new MenuEnum(2, "createWorkRequest", R.drawable.createworkrequest);
    private static final MenuEnum createQuotation = new MenuEnum(3, "createQuotation", R.drawable.createquotation);
    private static final MenuEnum createAsset = new MenuEnum(4, "createAsset", R.drawable.asset_tree);
    private static final MenuEnum createCustomer = new MenuEnum(5, "createCustomer", R.drawable.createcustomer);
    private static final MenuEnum navigate = new MenuEnum(6, "navigate", R.drawable.navigation2);


    /**
     * The connect timeout is 60 seconds, and the client is built only on Lollipop and later.
     * Location updates are requested every 15 seconds, no faster than every 5 seconds, and only
     * after a move of at least 2 metres, at high accuracy. initialize runs last because it needs
     * the header and progress views found just above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .build();
        }
        blueBlockTitle = findViewById(R.id.header_title);
        blueBlockSubtitle = findViewById(R.id.header_desc);
        progressBar = findViewById(R.id.progressBar);
        // Keeps the display on for as long as this screen's window is showing, so the map stays
        // visible while location updates arrive.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        menus = new ArrayAdapter<MenuEnum>(this, android.R.layout.select_dialog_item);

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setInterval(TimeUnit.SECONDS.toMillis(15));
        locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(5));
        locationRequest.setSmallestDisplacement(2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        initialize(savedInstanceState);
    }

    /**
     * Handles only the layers button. The dialog's checkbox array is built in allLayers order, so
     * an index chosen in the dialog maps straight back to allLayers in selectLayers.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(layers)) {
            // Multi-Select Items Option
            Log.d(TAG, "allLayers=" + allLayers);
            final String[] layerLabels = new String[allLayers.size()];
            final boolean[] allChecked = new boolean[allLayers.size()];
            int i = 0;
            for (MenuEnum menu : allLayers) {
                // An ArcGIS entry is labelled with its layer description. Other entries use their
                // own description, falling back to the label looked up by their name.
                if (menu.getArcGISLayer() != null) {
                    layerLabels[i] = menu.getArcGISLayer().getDescription();
                } else {
                    layerLabels[i] = menu.getDescription() != null ? menu.getDescription() : getLabel(menu.getName());
                }
                allChecked[i] = menu.isSelected();
                i++;
            }
            Log.d(TAG, "layerLabels=" + Arrays.toString(layerLabels));
            alert = new AlertDialog.Builder(this)
                    .setTitle(getLabel("selectLayers"))
                    .setMultiChoiceItems(layerLabels, allChecked, new DialogInterface.OnMultiChoiceClickListener() {
                        // indexSelected contains the index of item (of which checkbox checked)
                        @Override
                        public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                            // Toggles only the local array; nothing is applied until Submit or
                            // Refresh runs selectLayers, so Cancel discards the changes.
                            allChecked[indexSelected] = isChecked;
                        }
                    })
                    .setPositiveButton(Labels.get("SUBMIT"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Submit reloads the chosen layers but lets each layer use its cached
                            // file when one exists. Refresh, in the next button, forces a server
                            // fetch.
                            selectLayers(allChecked, false);
                        }
                    })
                    .setNeutralButton(Labels.get("REFRESH"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectLayers(allChecked, true);
                        }
                    }).setNegativeButton(Labels.get("CANCEL"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            alert.show();
        }
    }

    /**
     * Copies the dialog state onto each MenuEnum, then persists the selected indices. For example,
     * satellite (-1) plus the first and third ArcGIS layers (100 and 102) are saved as
     * "-1,100,102" under a key that ends with the controller name. It then redraws the map.
     */
    private void selectLayers(boolean[] allChecked, boolean isRefresh) {
        StringBuilder selectedMapLayerIdsString = new StringBuilder();
        for (int i = 0; i < allLayers.size(); i++) {
            MenuEnum menu = allLayers.get(i);
            menu.setSelected(allChecked[i]);
            if (allChecked[i]) {
                if (selectedMapLayerIdsString.length() > 0) selectedMapLayerIdsString.append(",");
                selectedMapLayerIdsString.append(menu.getIndex());
            }
        }

        Log.d(TAG, "selectedMapLayerIdsString=" + selectedMapLayerIdsString);
        MobileLocalSetting.saveSetting("selectedMapLayers" + getControllerName(), selectedMapLayerIdsString.toString());
        loadArcGISLayers(isRefresh);
        loadAdditionalLayers(isRefresh);
    }

    /**
     * Clears the whole map, then starts one asynchronous load per selected ArcGIS layer.
     * onMapCleared runs right after the tasks start, before their polygons arrive, so subclass
     * content is drawn first and polygons are added later by each task's onPostExecute.
     */
    private void loadArcGISLayers(boolean isRefresh) {
        gMap.clear();
        for (MenuEnum menu : allLayers) {
            if (menu.isSelected()) {
                if (menu.getArcGISLayer() != null) {
                    loadArcGISLayer(menu.getArcGISLayer(), isRefresh);
                }
            }
        }
        onMapCleared();
    }

    /**
     * Switches between satellite and normal map type according to whether the satellite entry is
     * selected. It calls setMapType only when the type actually differs. The method is protected,
     * so subclasses can override it to draw their own layers.
     */
    protected void loadAdditionalLayers(boolean isRefresh) {
        boolean useSatellite = false;
        for (final MenuEnum menu : allLayers) {
            if (menu.isSelected() && menu.getIndex() == satelliteView.getIndex()) {
                useSatellite = true;
            }
        }
        if (useSatellite && gMap.getMapType() != GoogleMap.MAP_TYPE_SATELLITE) {
            gMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (!useSatellite && gMap.getMapType() != GoogleMap.MAP_TYPE_NORMAL) {
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Runs on every location update through getMapAsync. The distance is measured from the point
     * of the last full refresh to the current location. The first call with a known location does
     * the one-off setup and full load. Later calls within 100 metres only recentre once, and a
     * move beyond 100 metres clears the map and redraws the cached polygons without a network
     * fetch.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;

        float results[] = new float[1];
        Double distance = null;
        if (lastRefreshedLatLng != null) {
            Location.distanceBetween(lastRefreshedLatLng.latitude, lastRefreshedLatLng.longitude, currentLatitude, currentLongitude, results);
            distance = (double) results[0];
            Log.d(TAG, "distance=" + distance);
        }

        if (firstLoad) {
            // Set before the null check. If the location is still unknown, the early return leaves
            // firstLoad true, so the whole block runs again on the next call.
            lastRefreshedLatLng = currentLatLng;

            gMap.setOnMapLongClickListener(this);
            gMap.setOnMarkerClickListener(this);
            gMap.setMyLocationEnabled(true);
            gMap.getUiSettings().setCompassEnabled(false);
            gMap.getUiSettings().setMapToolbarEnabled(false);
            gMap.getUiSettings().setZoomControlsEnabled(true);
            gMap.setOnPolygonClickListener(polygon -> showPolygonInfo(polygon));

            gMap.clear();
            if (currentLatLng == null) return; // current location not known yet

            // The first centring uses zoom 12. Later recentring keeps whatever zoom the user has
            // set.
            cameraUpdate = CameraUpdateFactory.newLatLngZoom(currentLatLng, 12);
            gMap.moveCamera(cameraUpdate);
            gMap.animateCamera(cameraUpdate);

            // Passes true so that the first load of each selected ArcGIS layer queries the server
            // around the newly known location instead of using the cached file.
            loadArcGISLayers(true);
            loadAdditionalLayers(true);
            firstLoad = false;

            onMapCleared();
        } else if (distance == null || distance <= 100) {
            if (firstLocationCallback) {
                cameraUpdate = CameraUpdateFactory.newLatLng(currentLatLng);
                gMap.moveCamera(cameraUpdate);
                gMap.animateCamera(cameraUpdate);
                firstLocationCallback = false;
            }
        } else {
            lastRefreshedLatLng = currentLatLng;
            gMap.clear();
            cameraUpdate = CameraUpdateFactory.newLatLng(currentLatLng);
            gMap.moveCamera(cameraUpdate);
            gMap.animateCamera(cameraUpdate);
            for (MenuEnum menu : allLayers) {
                if (menu.isSelected()) {
                    if (menu.getArcGISLayer() != null) {
                        // Redraws from the polygons already held on each layer, ranked again
                        // against the new position and view. No new query is made, so the area
                        // covered by the data stays the one centred on the last server load.
                        redrawARCGISLayer(menu.getArcGISLayer());
                    }
                }
            }

            onMapCleared();
        }
    }

    /**
     * The polygon's tag holds the PolygonInfoWithDistance set by drawPolygon; every polygon added
     * by this class carries one. Each attribute is shown as a selectable label and value pair.
     */
    private void showPolygonInfo(Polygon polygon) {
        PolygonInfoWithDistance polygonInfo = (PolygonInfoWithDistance) polygon.getTag();
        ScrollView scrollView = new ScrollView(this);
        Container container = new Container(this);
        container.setPadding(30, 30, 30, 30);
        scrollView.addView(container);
        for (Map.Entry<String, String> entry : polygonInfo.getAttributes().entrySet()) {
            StringItem stringItem = new StringItem(this, entry.getKey(), entry.getValue());
            Log.d(TAG, "adding " + entry.getKey() + "=" + entry.getValue());
            stringItem.setLabelSelectable(true);
            stringItem.setValueSelectable(true);
            container.append(stringItem);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getLabel("layerInfo", polygonInfo.getLayer().getDescription()))
                .setView(scrollView)
                .setNegativeButton(Labels.get("CLOSE"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // The work-order button appears only when that action has a label. It starts a new work
        // document at the polygon centroid with the attributes as its description; for example
        // {Zone=A, Ref=7} becomes lines such as "Zone:A\nRef:7\n", in HashMap order. Unlike
        // createWorkDoc, it sends no docType extra.
        if (!isLabelBlank(createWorkOrder.getName())) {
            builder.setPositiveButton(getLabel(createWorkOrder.getName()), (dialog, which) -> {
                dialog.dismiss();
                final Intent intent = new Intent(this, WorkDocFormController.class);
                intent.putExtra("isNew", true);
                intent.putExtra("latitude", polygonInfo.getCentroid().latitude);
                intent.putExtra("longitude", polygonInfo.getCentroid().longitude);
                StringBuilder description = new StringBuilder();
                for (Map.Entry<String, String> entry : polygonInfo.getAttributes().entrySet()) {
                    description.append(entry.getKey()).append(":").append(entry.getValue()).append("\n");
                }
                intent.putExtra("description", description.toString());
                startActivityForResult(intent, 0);
            });
        }
        alert = builder.create();
        alert.show();
    }

    /**
     * Each call starts a new AsyncTask. The task reads the current location when it starts, so the
     * query is centred on the position known at that moment.
     */
    private void loadArcGISLayer(MobileArcGISLayer arcGISLayer, boolean refreshFromServer) {
        new LoadGeoJSONLayerTask(arcGISLayer, refreshFromServer).execute();
    }

    /**
     * Returns the arithmetic mean of the vertices, not an area centroid. A closed ring repeats its
     * first point, so that vertex counts twice: the ring (0,0),(0,2),(2,2),(2,0),(0,0) gives (0.8,
     * 0.8) rather than (1, 1).
     */
    public static LatLng getCentroid(List<LatLng> points) {
        double[] centroid = {0.0, 0.0};
        for (int i = 0; i < points.size(); i++) {
            centroid[0] += points.get(i).latitude;
            centroid[1] += points.get(i).longitude;
        }
        int totalPoints = points.size();
        centroid[0] = centroid[0] / totalPoints;
        centroid[1] = centroid[1] / totalPoints;
        return new LatLng(centroid[0], centroid[1]);
    }

    /**
     * Skips a ring with no points. Each drawn polygon is made clickable and tagged with its info
     * object, which is what showPolygonInfo later reads.
     */
    protected void drawPolygon(PolygonInfoWithDistance polygonInfo, int strokeColor, int strokeWidth, int fillColor, MobileArcGISLayer layer) {
        PolygonOptions polygonOptions = new PolygonOptions();
        polygonOptions.strokeColor(strokeColor);
        polygonOptions.strokeWidth(strokeWidth);
        polygonOptions.fillColor(fillColor);

        for (LatLng point : polygonInfo.getCoordinates()) {
            polygonOptions.add(point);
        }
        if (!polygonOptions.getPoints().isEmpty()) {
            Polygon polygon = gMap.addPolygon(polygonOptions);
            polygon.setTag(polygonInfo);
            polygon.setClickable(true);
        }
    }

    /**
     * Called from onCreate. The layer list must be built before restoreSelectedLayers, because
     * restoring matches saved indices against allLayers.
     */
    @Override
    public void initialize(Bundle savedInstanceState) {

        Log.d(TAG, "initializing map");
        blueBlockTitle.setText(getLabel("title"));
        progressBar = findViewById(R.id.progressBar);

        createAllLayers();
        restoreSelectedLayers();

        // Every location result stores the new position and asks the fragment for the map again,
        // which is how onMapReady ends up running once per update.
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                location = locationResult.getLastLocation();
                currentLatitude = location.getLatitude();
                currentLongitude = location.getLongitude();
                currentLatLng = new LatLng(currentLatitude, currentLongitude);
                mapFragment.getMapAsync(AbstractMapController.this);
            }
        };
    }

    /**
     * Rebuilds the layer list in a fixed order: satellite (only when its label is not blank), then
     * subclass layers, then one entry per active ArcGIS layer.
     */
    private void createAllLayers() {
        allLayers.clear();
        // get Mobile ArcGIS Layers
        allArcGISLayers = MobileArcGISLayer.getAllActive();
        Log.d(TAG, "createAllLayers:allArcGISLayers=" + allArcGISLayers);

        // create Mobile Layer for satellite view
        if (!isLabelBlank(satelliteView.getName())) {
            satelliteView.setDescription(getLabel(satelliteView.getName()));
            allLayers.add(satelliteView);
        }

        List<MenuEnum> additionalLayers = getAdditionalLayers();
        if (additionalLayers != null) allLayers.addAll(additionalLayers);

        // add the ArcGIS Layers into the menu for selection
        int i = 100;
        // ArcGIS entries take indices 100, 101 and so on in the order getAllActive returns them.
        // The saved selection is therefore positional and refers to whichever active layer now
        // holds that position.
        for (MobileArcGISLayer arcGISLayer : allArcGISLayers) {
            MenuEnum menu = new MenuEnum(i, arcGISLayer.getDescription());
            menu.setArcGISLayer(arcGISLayer);
            allLayers.add(menu);
            i++;
        }
        Log.d(TAG, "createAllLayers:allLayers=" + allLayers);

        layers = findViewById(R.id.layers);
        // The layers button is hidden when there is nothing to choose from.
        layers.setVisibility(allLayers.size() > 0 ? View.VISIBLE : View.GONE);
        layers.setOnClickListener(this);
    }

    /**
     * First clears every selection, so entries missing from the saved string start unselected. A
     * blank or missing setting leaves all layers off.
     */
    private void restoreSelectedLayers() {
        String selectedMapLayerIds = MobileLocalSetting.getSettingValue("selectedMapLayers" + getControllerName());
        Log.d(TAG, "restoring selectedMapLayerIds=" + selectedMapLayerIds);
        for (MenuEnum layer : allLayers) {
            layer.setSelected(false);
        }
        if (!StringUtils.isBlank(selectedMapLayerIds)) {
            // For example, " -1, 100 ," yields "-1" and "100" after trimming; each selects the
            // first entry with that index, and indices that match nothing are ignored.
            for (String selectedMapLayerId : StringUtils.split(selectedMapLayerIds, ',')) {
                String trimmedId = selectedMapLayerId.trim();
                if (!StringUtils.isBlank(trimmedId)) {
                    for (MenuEnum layer : allLayers) {
                        if (layer.getIndex() == Integer.parseInt(trimmedId)) {
                            layer.setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds and restores the layers on every resume, so ArcGIS layers activated while the
     * screen was away appear in the list. It then asks for the location permissions again before
     * updates resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        createAllLayers();
        restoreSelectedLayers();
        requestLocationUpdates();
    }

    /**
     * Start location updates. Requires ACCESS_FINE_LOCATION permission.
     * When the location is updated, a new {@link LatLng} is created and is
     * used to center the map on the newly acquired latlng coordinates.
     */
    //noinspection MissingPermission
    protected void startLocationUpdates() {
        // A null looper makes the fused provider deliver callbacks on the calling thread's looper,
        // which here is the main thread, so the callback can touch the map directly.
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, mLocationCallback, null);
    }

    /**
     * Location updates are stopped on pause unless tracking is running; see stopLocationUpdates.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopLocationUpdates();
    }

    @Override
    protected void onDestroy() {
        // the updates kept while tracking (stopLocationUpdates) end with the screen
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        super.onDestroy();
    }

    /**
     * While tracking is active, updates keep arriving after onPause so the callback continues to
     * receive positions; onDestroy removes them in every case.
     */
    protected void stopLocationUpdates() {
        if (!LocationService.isTracking()) {
            fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
    }

    /**
     * Builds two permission-gated actions and runs the fine-location one. The background action
     * must be assigned first, because on Android Q and later the granted branch of the
     * fine-location action runs it. Below Q, updates start only when GPS is on. A denial or GPS
     * being off shows a snackbar whose action explains why.
     */
    protected void requestLocationUpdates() {
        Log.d(TAG, "requestLocationUpdates() called");
        locationTrackingInBackgroundAction = performPermissionBasedAction(() -> {
            startLocationUpdates();
        }, () -> {
            if (!isGpsOn()) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.linearLayout), "Some map functions are disabled.", Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.see_why), view -> {
                    showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title));
                });
                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.linearLayout), "Some map functions are disabled.", Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.see_why), view -> {
                    showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"), getString(R.string.location_tracking_denied_title));
                });
                snackbar.show();
            }
        }, "android.permission.ACCESS_BACKGROUND_LOCATION", LOCATION_TRACKING_BACKGROUND_REQUEST, "", getString(R.string.location_tracking_message));
        startLocationTrackingAction = performPermissionBasedAction(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                locationTrackingInBackgroundAction.run();
            } else if (!isGpsOn()) {
                Snackbar snackbar = Snackbar
                        .make(findViewById(R.id.linearLayout), "Some map functions are disabled.", Snackbar.LENGTH_LONG);
                snackbar.setAction(getString(R.string.see_why), view -> {
                    showAlert(getString(R.string.gps_off_message), getString(R.string.gps_off_title));
                });
                snackbar.show();
            } else {
                startLocationUpdates();
            }
        }, () -> {
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.linearLayout), "Some map functions are disabled.", Snackbar.LENGTH_LONG);
            snackbar.setAction(getString(R.string.see_why), view -> {
                showAlert(getString(R.string.location_tracking_denied_message, Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "Select \"All the time\"" : "Enable Location"), getString(R.string.location_tracking_denied_title));
            });
            snackbar.show();
        }, "android.permission.ACCESS_FINE_LOCATION", LOCATION_TRACKING_REQUEST, "", getString(R.string.location_tracking_message));
        startLocationTrackingAction.run();
    }

    /**
     * Returns quietly when the layer has no parsed polygons yet, for example when the first load
     * has not finished or the response had no polygon features. Colours that fail to parse fall
     * back to dark grey for the stroke and grey for the fill. It must run after the map has a
     * projection, because it ranks against the visible region.
     */
    private void redrawARCGISLayer(MobileArcGISLayer arcGISLayer) {
        long start = System.currentTimeMillis();

        if (arcGISLayer.getAllPolygonInfo() == null) {
            Log.d(TAG, "layer PolygonInfo not yet loaded, skipping");
            return;
        }

        int strokeColor;
        try {
            strokeColor = Color.parseColor(arcGISLayer.getStrokeColor());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to parse strokeColor expression '" + arcGISLayer.getStrokeColor() + "'");
            strokeColor = Color.DKGRAY;
        }
        int strokeWidth = arcGISLayer.getStrokeWidth();
        int fillColor;
        try {
            fillColor = Color.parseColor(arcGISLayer.getFillColor());
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to parse fillColor expression '" + arcGISLayer.getFillColor() + "'");
            fillColor = Color.GRAY;
        }

        Log.d(TAG, "redrawARCGISLayer: strokeColor=" + strokeColor + ",strokeWidth=" + strokeWidth + ",fillColor=" + fillColor);

        VisibleRegion visibleRegion = gMap.getProjection().getVisibleRegion();
        LatLngBounds latLngBounds = visibleRegion.latLngBounds;
        // Only centroids inside the current view get a real distance from the device; all others
        // are pushed to MAX_DISTANCE, so the sort places every on-screen polygon first.
        for (PolygonInfoWithDistance polygonInfo : arcGISLayer.getAllPolygonInfo()) {
            if (latLngBounds.contains(polygonInfo.getCentroid())) {
                float results[] = new float[1];
                Location.distanceBetween(polygonInfo.getCentroid().latitude, polygonInfo.getCentroid().longitude, currentLatitude, currentLongitude, results);
                polygonInfo.setDistanceFromCentre((double) results[0] + 0.0);
            } else {
                polygonInfo.setDistanceFromCentre(MAX_DISTANCE);
            }
        }
        // Sorts the layer's own list in place, so the order persists until the next redraw.
        // Distances are compared after rounding the difference, so polygons less than half a metre
        // apart in distance count as equal.
        Collections.sort(arcGISLayer.getAllPolygonInfo(),
                (p1, p2) -> (int) Math.round(p1.getDistanceFromCentre() - p2.getDistanceFromCentre()));

        // The count covers off-screen entries too, but since they sort last, the 100 slots go to
        // on-screen polygons first. For example, with 40 in view only 40 are drawn; with 150 in
        // view the nearest 100 are drawn.
        int polygonCount = 0;
        for (PolygonInfoWithDistance polygonInfo : arcGISLayer.getAllPolygonInfo()) {
            // only display the first 100 closest polygons
            if (polygonCount++ >= 100) break;
            if (polygonInfo.getDistanceFromCentre() < MAX_DISTANCE) {
                drawPolygon(polygonInfo, strokeColor, strokeWidth, fillColor, arcGISLayer);
            }
        }
        Log.d(TAG, "redrew ARCGIS layer in " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Builds one entry for a single ring. GeoJSON positions are [longitude, latitude], so index 1
     * becomes the latitude. The layer's list is created on first use after onPostExecute reset it.
     * Every property value is stored as a string, and the distance starts at 0 until a redraw
     * ranks it.
     */
    private void addPolygonInfoWithDistance(JSONArray coords, JSONObject properties, MobileArcGISLayer arcGISLayer) throws JSONException {
        List<LatLng> points = new ArrayList<LatLng>();
        for(int k = 0; k < coords.length(); k++) {
            JSONArray xa = coords.getJSONArray(k);
            LatLng point = new LatLng(xa.getDouble(1), xa.getDouble(0));
            points.add(point);
        }
        LatLng centroid = getCentroid(points);
        if (arcGISLayer.getAllPolygonInfo() == null) {
            arcGISLayer.setAllPolygonInfo(new ArrayList<PolygonInfoWithDistance>());
        }
        Iterator<String> keys = properties.keys();
        Map<String, String> propertiesMap = new HashMap<String, String>();
        while (keys.hasNext()) {
            String key = keys.next();
            propertiesMap.put(key, properties.getString(key));
        }
        arcGISLayer.getAllPolygonInfo().add(new PolygonInfoWithDistance(points, propertiesMap, centroid, 0.0, arcGISLayer));
    }

    /**
     * The displayed text comes from the label for the menu's name, refreshed each time the menu is
     * added.
     */
    private void addMenu(MenuEnum menu) {
        menu.setDescription(getLabel(menu.getName()));
        menus.add(menu);
    }

    /**
     * Offers only the actions whose role check passes and whose label is not blank; Navigate needs
     * a label only. Nothing is shown when the "createOptions" label is blank.
     */
    @Override
    public void onMapLongClick(final LatLng latLng) {
        Log.d(TAG, "starting onMapLongClick()");
        menus.clear();
        if (MobileUser.getCurrentUser().hasRole(13L) && !isLabelBlank(createWorkOrder.getName())) {
            addMenu(createWorkOrder);
        }
        if (MobileUser.getCurrentUser().hasRole(14L) && !isLabelBlank(createWorkRequest.getName())) {
            addMenu(createWorkRequest);
        }
        if (MobileUser.getCurrentUser().hasRole(15L) && !isLabelBlank(createQuotation.getName())) {
            addMenu(createQuotation);
        }
        if (MobileUser.getCurrentUser().hasRole(59L) && !isLabelBlank(createAsset.getName())) {
            addMenu(createAsset);
        }
        if (MobileUser.getCurrentUser().hasRole(21L) && !isLabelBlank(createCustomer.getName())) {
            addMenu(createCustomer);
        }
        if (!isLabelBlank(navigate.getName())) {
            addMenu(navigate);
        }
        if (!isLabelBlank("createOptions")) {
            alert = new AlertDialog.Builder(this)
                    .setTitle(getLabel("createOptions"))
                    .setAdapter(menus, (dialog, item) -> {
                        MenuEnum createItem = menus.getItem(item);
                        if (createWorkOrder.equals(createItem)) {
                            createWorkDoc(0, latLng);
                        } else if (createWorkRequest.equals(createItem)) {
                            createWorkDoc(1, latLng);
                        } else if (createQuotation.equals(createItem)) {
                            createWorkDoc(2, latLng);
                        } else if (createAsset.equals(createItem)) {
                            final Intent intent = new Intent(this, AssetFormController.class);
                            intent.putExtra("isNewRoot", true);
                            intent.putExtra("latitude", latLng.latitude);
                            intent.putExtra("longitude", latLng.longitude);
                            startActivityForResult(intent, 0);
                        } else if (createCustomer.equals(createItem)) {
                            final Intent intent = new Intent(this, CustomerFormController.class);
                            intent.putExtra("createNew", true);
                            intent.putExtra("latitude", latLng.latitude);
                            intent.putExtra("longitude", latLng.longitude);
                            startActivityForResult(intent, 0);
                        } else if (navigate.equals(createItem)) {
                            // Opens a turn-by-turn navigation intent to the pressed point.
                            // Coordinates are joined as "lat,lng", for example
                            // "google.navigation:q=-25.7,28.2".
                            Uri gmmIntentUri = Uri.parse("google.navigation:q="+latLng.latitude+","+latLng.longitude);
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                            startActivity(mapIntent);
                        }

                    }).setNegativeButton(Labels.get("CANCEL"), (dialog, which) -> dialog.dismiss()).create();
            alert.show();
        }

    }

    /**
     * The typeId is passed as the docType extra: the long-press menu uses 0 for a work order, 1
     * for a work request and 2 for a quotation.
     */
    private void createWorkDoc(final int typeId, LatLng latLng) {
        final Intent intent = new Intent(this, WorkDocFormController.class);
        intent.putExtra("isNew", true);
        intent.putExtra("docType", typeId);
        intent.putExtra("latitude", latLng.latitude);
        intent.putExtra("longitude", latLng.longitude);
        startActivityForResult(intent, 0);
    }

    /**
     * Returning false leaves the map's default marker behaviour in place.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }

    /**
     * Loads ARCGIS layer polygons
     */
    private class LoadGeoJSONLayerTask extends AsyncTask<Void, Void, String> {

        private static final String TAG = "LoadGisPlotTask";

        /**
         * Built on the main thread in onPreExecute and read in doInBackground, so the query uses
         * the location known when the task started.
         */
        String url;
        boolean refreshFromServer = false;
        MobileArcGISLayer arcGISLayer;

        /**
         * The flag chooses between serving a non-blank cached file and always querying the server
         * first.
         */
        LoadGeoJSONLayerTask(MobileArcGISLayer arcGISLayer, boolean refreshFromServer) {
            this.arcGISLayer = arcGISLayer;
            this.refreshFromServer = refreshFromServer;
        }

        /**
         * One cache file per layer id, written after every server answer and read when no refresh
         * is forced.
         */
        private String getLayerFilename() {
            return "ArcGISLayer_" + arcGISLayer.getId() + ".json";
        }

        /**
         * Converts the current position to Web Mercator metres and builds a square envelope of
         * plus or minus the radius. The radius defaults to 10000 when the setting is 0; for
         * example x = 3,100,000 gives xmin 3,090,000 and xmax 3,110,000. The query asks for every
         * field as GeoJSON.
         */
        @Override
        protected void onPreExecute() {
            double latitude = WebMercator.latitudeToY(currentLatitude);
            double longitude = WebMercator.longitudeToX(currentLongitude);

            double radiusMeters = MobileSetting.getIntValue("ARCGIS_LAYERS_RADIUS_METERS");
            if (radiusMeters == 0) radiusMeters = 10000;
            double xmin = longitude - radiusMeters;
            double ymin = latitude - radiusMeters;
            double xmax = longitude + radiusMeters;
            double ymax = latitude + radiusMeters;

            Log.d(TAG, "Lat: " + currentLatitude + "; Lng: " + currentLongitude);
            Log.d(TAG, "LatMeters: " + latitude + "; LngMeters: " + longitude);
            Log.d(TAG, "xmin: " + xmin + "; ymin: " + ymin + "xmax: " + xmax + "; ymax: " + ymax);

            url = arcGISLayer.getUrl() + "/query?where=1%3D1&geometry={\"xmin\": " + xmin
                    + ", \"ymin\":" + ymin + ", \"xmax\":" + xmax + ", \"ymax\":" + ymax + ", \"spatialReference\" : {\"wkid\" : 102100}}"
                    + "&geometryType=esriGeometryEnvelope&spatialRel=esriSpatialRelContains&units=esriSRUnit_Kilometer&returnGeometry=true&outFields=*"
                    + "&returnDistinctValues=false&returnIdsOnly=false&returnCountOnly=false&returnExtentOnly=false"
                    + "&returnZ=false&returnM=false&token=" + arcGISLayer.getAuthenticationToken()
                    + "&f=geojson";
            // braces are not allowed unencoded in a URI (RFC 3986): strict servers refuse the request
            url = url.replace("{", "%7B").replace("}", "%7D");

            // Shown here on the main thread and hidden in onPostExecute, so the bar reflects the
            // most recently finished task.
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * Returns the cached text when it exists and no refresh is asked for. Otherwise it
         * fetches, and on success caches and returns the body. A failed call or a non-success
         * status returns the cached text instead, which may itself be blank. Below Lollipop no
         * request is made and an empty string is written and returned.
         */
        @Override
        protected String doInBackground(Void... args) {
            try {
                String cachedString = ForcelinkUtils.getInstance(AbstractMapController.this).readFromFile(getLayerFilename());
                if (!MobileStringUtils.isBlank(cachedString) && !refreshFromServer) {
                    return cachedString;
                }
                Log.d(TAG, "refreshing layer '" + arcGISLayer.getDescription() + "' from server");

                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .addHeader("Cache-Control", "no-cache")
                        .build();

                // Logs the URL without the token query parameter, so the credential never reaches
                // the log.
                Log.d(TAG, "loadGisPlots [URL]: " + request.url().newBuilder().removeAllQueryParameters("token").build());
                try {
                    String responseString = "";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Response response = client.newCall(request).execute();
                        // an error answer (e.g. an expired token) falls back to the cache below
                        if (!response.isSuccessful()) throw new IOException("layer server answered " + response.code());
                        responseString = response.body().string();
                    }
                    Log.d(TAG, "responseString=" + responseString);
                    ForcelinkUtils.getInstance(AbstractMapController.this).writeToFile(responseString, getLayerFilename());
                    return responseString;
                } catch (Exception e) {
                    // Any failure while fetching or caching is logged, and the cached text is
                    // returned so the layer can still be drawn.
                    e.printStackTrace();
                    // fall back to the cached layer
                    return cachedString;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread. If the response cannot be parsed or lacks a "features" array,
         * it returns early and the layer keeps its earlier polygons.
         */
        @Override
        protected void onPostExecute(String responseString) {
            progressBar.setVisibility(View.GONE);
            if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
                showAlert("Forcelink requires Android 5.1 or higher to display ArcGIS Layers");
            }
            long start = System.currentTimeMillis();
            JSONArray dataArray;
            try {
                Log.d(TAG, "onPostExecute: " + responseString);
                JSONObject obj = new JSONObject(responseString);
                dataArray = obj.getJSONArray("features");
            } catch (JSONException e) {
                Log.e(TAG, "JSONException when reading layer", e);
                return;
            } catch (Exception e) {
                Log.e(TAG, "Exception when reading layer", e);
                return;
            }
            // Cleared only after a successful parse, so a bad response leaves the earlier polygons
            // in place. If no polygon ring is added, the list stays null and redrawARCGISLayer
            // skips the layer.
            arcGISLayer.setAllPolygonInfo(null); // the response replaces what an earlier load gave
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    JSONObject dataObj = dataArray.getJSONObject(i);
                    JSONObject properties = (JSONObject) dataObj.get("properties");
                    final JSONObject geometry = (JSONObject) dataObj.get("geometry");
                    String type = geometry.getString("type");
                    Log.d(TAG, "onPostExecute: Type=" + type);
                    // A MultiPolygon holds polygons that in turn hold rings, and each ring, holes
                    // included, becomes its own entry sharing the feature's properties. A Polygon
                    // holds rings directly. Any other geometry type is ignored.
                    if (type.equalsIgnoreCase("MultiPolygon")) {
                        JSONArray coordsArray = geometry.getJSONArray("coordinates");
                        for (int j = 0; j < coordsArray.length(); j++) {
                            JSONArray coords = coordsArray.getJSONArray(j);
                            JSONArray coords2;
                            if (coords != null) {
                                for (int l = 0; l < coords.length(); l++) {
                                    coords2 = coords.getJSONArray(l);
                                    addPolygonInfoWithDistance(coords2, properties, arcGISLayer);
                                }
                            }
                        }
                    } else if (type.equalsIgnoreCase("Polygon")) {
                        int k;
                        JSONArray coords = geometry.getJSONArray("coordinates");
                        if (coords != null) {
                            for (k = 0; k < coords.length(); k++) {
                                JSONArray coordsInner = coords.getJSONArray(k);
                                addPolygonInfoWithDistance(coordsInner, properties, arcGISLayer);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed feature is logged and skipped; the remaining features are still
                    // read.
                    Log.e(TAG, "Exception when reading feature i=" + i, e);
                }
            }
            Log.d(TAG, "re-loaded ARCGIS layer in " + (System.currentTimeMillis() - start) + "ms");
            // Draws right after parsing, using the map's current view and location.
            redrawARCGISLayer(arcGISLayer);
        }
    }

    /**
     * Returns the live list, so changes made by a caller are seen by the dialog and both loaders.
     */
    public List<MenuEnum> getAllLayers() {
        return allLayers;
    }

    /**
     * Subclasses must override to add any additional layers
     * @return the additional layers, or null if there are none
     */
    public abstract List<MenuEnum> getAdditionalLayers();

    /**
     * Subclasses must override to perform any actions after the map has reloaded (eg. reloading map markers)
     */
    public abstract void onMapCleared();
}
