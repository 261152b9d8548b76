/*
 * Shows car wash locations both as pins on a Google map and as a scrollable list, with a floating
 * button to switch between the two views. onCreate inflates the views and asks for the map
 * asynchronously. If location permission is granted, it builds a Google API client; once that
 * client connects, it checks location settings and takes fused location fixes for one minute. The
 * first fix centres the camera. When the camera comes to rest, the locations API is called with
 * that fix. The response fills one shared list of CarWashLocation objects, which feeds both the
 * list adapter and the map markers. Tapping a marker or a list item opens a bottom sheet that gets
 * the chosen location and the user's coordinates.
 */
package com.zensarel.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.R;
import com.zensarel.adapter.CarWashLocationAdapter;
import com.zensarel.data.CarWashLocation;
import com.zensarel.fragment.BottomSheetFragment;
import com.zensarel.utility.ActivityUtils;
import com.zensarel.utility.CheckInternet;
import com.zensarel.utility.CustomProgressBar;
import com.zensarel.utility.DialogConstant;
import com.zensarel.utility.HTTPKeys;
import com.zensarel.utility.HelperMethods;
import com.zensarel.utility.IntentKeys;
import com.zensarel.webservice.APIFactoryWLM;
import com.zensarel.webservice.EndPointInterfaceWLM;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;

import retrofit2.Call;
import retrofit2.Response;

public class MapActivity extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only reacts when it
     * gets this same value back.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * Preferred interval between location updates, in milliseconds (30 seconds).
     */
    private final static long POLLING_FREQ = 30000;
    /**
     * The fastest rate for active location updates. Updates will never be more frequent than this value
     */
    private final static long FASTEST_UPDATE_FREQ = 5000;
    /**
     * Set in onMapReady; every marker, camera and my-location call in this class goes through it.
     */
    private GoogleMap googleMapObject;
    /**
     * Markers currently on the map, each tagged with its CarWashLocation; onMarkerClick walks this
     * list to recolour pins.
     */
    ArrayList<Marker> listOfMarker;
    private SupportMapFragment map;
    /**
     * Built by buildGoogleApiClient only after location permission is held, so it stays null while
     * permission is missing.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Shared between requestLocationUpdates and the location settings check in onConnected, so it
     * must be created before the client connects.
     */
    private LocationRequest mLocationRequest;
    private BottomSheetDialogFragment bottomSheetDialogFragment;
    private Toolbar toolBar;
    private ImageView moveBack, moveToHome;
    /**
     * Holds the first fix only; onLocationChanged ignores later updates once locationChanged is
     * set.
     */
    private Location mLastLocation;
    private RelativeLayout mapView;
    private RecyclerView recyclerViewLocations;
    /**
     * Same list instance the adapter was built with, so clearing and refilling it in place
     * followed by notifyDataSetChanged refreshes the list view.
     */
    private ArrayList<CarWashLocation> locations;
    private CarWashLocationAdapter carWashLocationAdapter;
    private TextView noLocations;
    /**
     * Becomes true on the first location update, so only one fix ever moves the camera and sets
     * mLastLocation.
     */
    private boolean locationChanged = false;
    private FloatingActionButton floatingActionButton;
    private LinearLayoutManager linearLayoutManager;
    private TextView textCarWashName, textCarWashAddress;
    private RelativeLayout listView;
    private RelativeLayout border;
    private Button textDirection, textHours;
    private LinearLayout linear_map;
    private ViewGroup infoWindow;
    /**
     * Scratch values for one parsed record; they are reset to empty at the start of each loop pass
     * so one record's fields never carry over to the next.
     */
    String strLocation_id = "", strAddress1 = "", strAddress2 = "", strCity = "", strState = "", strLatitude = "", strLongitude = "", strDistance = "", strContact = "";
    String startTime = "", endTime = "", day = "";

    /**
     * One minute in milliseconds (1000 * 60 = 60000), after which location updates are removed.
     */
    private static final long ONE_MIN = 1000 * 60;
    /**
     * Request code for the location settings resolution dialog, matched in onActivityResult.
     */
    private static final int REQ_CODE_START_RES_FOR_RESULT = 456;

    /**
     * whether an API for list of car wash location is called successfully or not
     */
    boolean isAPiCalled = false;
    /**
     * Set when a locations request starts and cleared in onFailure; onCameraIdle skips new
     * requests while it is true.
     */
    private boolean isCallingAPI = false;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so layout inflation for this activity passes through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views are set up before the permission check, so the map is already requested even when
        // the client is not built yet. The progress bar shown at the end is hidden by the API
        // response, by its failure, or when the location settings dialog is cancelled.
        super.onCreate(savedInstanceState);
        /**Refer to activity_map.xml the layout for the current screen.*/
        setContentView(R.layout.activity_map);
        /**
         * Method to initialize all Views of current screen..
         */
        initViews();

        /**
         * From Marshmallow onwards the Google API client is built only once the location permission
         * is granted; otherwise the permission is requested first.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Returns false after launching the permission request, so in that case the client is
            // built later in onRequestPermissionsResult.
            if (checkLocationPermission()) {
                buildGoogleApiClient();
            }
        } else {
            buildGoogleApiClient();
        }

        CustomProgressBar.showProgressBar(this, false);
    }

    /**
     * Completes the permission flow started in checkLocationPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // An empty grantResults means the request was interrupted, and it is handled the
                // same way as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        // Only builds the client if none exists, so a client is not built twice if
                        // onCreate already made one.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        // The permission has just been granted here, so the my-location layer can
                        // be turned on without a SecurityException.
                        googleMapObject.setMyLocationEnabled(true);
                    }
                } else {
                    // On denial there is no fix, so the API is called with an empty Location whose
                    // latitude and longitude are both 0.0. The response handler treats 0.0, 0.0 as
                    // having no position and centres on the first result instead.
                    callGetCarWashLocationsAPI(new Location(""));
                }

            }

        }
    }

    /**
     * Must run on a permission-granted path. connect() is asynchronous and reports back through
     * onConnected or onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        // High accuracy, with a 30000 ms preferred interval and a 5000 ms floor. The same request
        // object is later passed to the settings check.
        mLocationRequest = LocationRequest.create(); //this request is used to know the update interval...
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(POLLING_FREQ);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_FREQ);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();
    }

    /*for Marshmallow onwards , user needs to grant the location permission for the app*/
    public boolean checkLocationPermission() {

        // Returns true only when fine location is already granted. Both branches below send the
        // same request, so the rationale check does not change what the user sees.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asking user if explanation is needed
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            // Tells onCreate not to build the client yet; the answer arrives asynchronously in
            // onRequestPermissionsResult.
            return false;
        } else {
            return true;
        }
    }


    /**
     * Call the API to get the list of car wash locations.
     */

    private void callGetCarWashLocationsAPI(final Location lastLocation) {
        // Marked before enqueueing so that camera idle events during the request do not start a
        // second one.
        isCallingAPI = true;

        // Sends the organisation code and the given coordinates; with no fix these are 0.0 and
        // 0.0.
        Call<ResponseBody> call = APIFactoryWLM.getRetrofitClientWLM(this).create(EndPointInterfaceWLM.class).
                getLocations(getResources().getString(R.string.api_organisation_code),
                        lastLocation.getLatitude(), lastLocation.getLongitude());

        /**
         * I sent the request to the retrofit class to get the list of stations(joints).
         */
        call.enqueue(new retrofit2.Callback<ResponseBody>() {
            // Called the method onResponse
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                // Non-2xx responses go to the else branch; among 2xx codes, only 200 is parsed.
                if (response.isSuccessful()) {

                    // Request is success
                    int iResultCode = response.code();
                    if (iResultCode == 200) {
                        try {

                            // Starts a fresh marker list and removes the old pins, so markers from
                            // an earlier response are not kept.
                            listOfMarker = new ArrayList<Marker>();
                            googleMapObject.clear();
                            // Clears the list the adapter shares, so the new response replaces the
                            // old entries rather than adding to them.
                            locations.clear();
                            listOfMarker.clear();

                            CustomProgressBar.hideProgressBar();

                            // The body must be a JSON array; anything else throws JSONException,
                            // which the catch below logs, leaving the lists cleared.
                            JSONArray arrayResponse = new JSONArray(HelperMethods.responseYesSuccessful(response));

                            for (int i = 0; i < arrayResponse.length(); i++) {

                                strLocation_id = "";
                                strAddress1 = "";
                                strAddress2 = "";
                                strCity = "";
                                strState = "";
                                strLatitude = "";
                                strLongitude = "";
                                strDistance = "";
                                strContact = "";
                                startTime = "";
                                endTime = "";
                                day = "";

                                // Android's optString returns the text "null" for a JSON null, so
                                // each check like this keeps the empty default when the server
                                // sends null.
                                if (!arrayResponse.getJSONObject(i).optString("LocationId").equals("null")) {
                                    strLocation_id = arrayResponse.getJSONObject(i).optString("LocationId");
                                }
                                if (!arrayResponse.getJSONObject(i).optString("Address1").equals("null")) {
                                    strAddress1 = arrayResponse.getJSONObject(i).optString("Address1");
                                }
                                if (!arrayResponse.getJSONObject(i).optString("Address2").equals("null")) {
                                    strAddress2 = arrayResponse.getJSONObject(i).optString("Address2");
                                }
                                if (!arrayResponse.getJSONObject(i).optString("City").equals("null")) {
                                    strCity = arrayResponse.getJSONObject(i).optString("City");
                                }
                                if (!arrayResponse.getJSONObject(i).optString("State").equals("null")) {
                                    strState = arrayResponse.getJSONObject(i).optString("State");
                                }

                                // A null coordinate becomes "0.0" so that Double.parseDouble in
                                // makeMarkers and in the click handlers still gets a number.
                                if (!arrayResponse.getJSONObject(i).optString("Latitude").equals("null")) {
                                    strLatitude = arrayResponse.getJSONObject(i).optString("Latitude");
                                } else {
                                    strLatitude = "0.0";
                                }

                                if (!arrayResponse.getJSONObject(i).optString("Longitude").equals("null")) {
                                    strLongitude = arrayResponse.getJSONObject(i).optString("Longitude");
                                } else {
                                    strLongitude = "0.0";
                                }

                                // Distance is kept only when the device has a fix; with the 0.0,
                                // 0.0 fallback it stays empty.
                                if (mLastLocation != null && !arrayResponse.getJSONObject(i).optString("Distance").equals("null"))
                                    strDistance = arrayResponse.getJSONObject(i).optString("Distance");

                                if (!arrayResponse.getJSONObject(i).optString("Contact").equals("null"))
                                    strContact = arrayResponse.getJSONObject(i).optString("Contact");

                                Log.e("date", DateFormat.format("EEEE", new Date()).toString());
                                // May be null when the key is absent; the loop condition below
                                // then skips the hours entirely.
                                JSONArray operationHours = arrayResponse.getJSONObject(i).optJSONArray("OperationofHours");

                                // Pick today's hours of operation
                                String day = DateFormat.format("EEEE", new Date()).toString();
                                for (int j = 0; operationHours != null && j < operationHours.length(); j++) {
                                    // Case-insensitive match on the weekday. If no entry matches,
                                    // the times stay empty; if several match, the last one wins.
                                    // getString throws when an entry has no Day key, which ends
                                    // parsing in the catch below.
                                    if (operationHours.getJSONObject(j).getString("Day").equalsIgnoreCase(day)) {
                                        MapActivity.this.day = operationHours.getJSONObject(j).optString("Day");
                                        if (!operationHours.getJSONObject(j).optString("StartTime").equals("null"))
                                            startTime = operationHours.getJSONObject(j).optString("StartTime");
                                        if (!operationHours.getJSONObject(j).optString("EndTime").equals("null"))
                                            endTime = operationHours.getJSONObject(j).optString("EndTime");
                                    }
                                }


                                // Built from the values for this record, including only today's
                                // opening hours.
                                CarWashLocation carWashLocation = new CarWashLocation(strLocation_id, strAddress1,
                                        strAddress2, strCity, strState, strLatitude, strLongitude, strDistance,
                                        strContact, startTime, endTime, MapActivity.this.day);

                                locations.add(carWashLocation);

                            }


                            // The list, markers and camera are refreshed only when at least one
                            // location came back.
                            if (locations.size() > 0) {
                                carWashLocationAdapter.notifyDataSetChanged();
                                isAPiCalled = true;


                                // Re-registers the list click handler after each successful load.
                                setListOfCarWash(); // On Item click of List view items function.

                                makeMarkers();

                                // The 0.0, 0.0 marker means the call was made without a real fix.
                                // The camera then goes to the first result at zoom 12, animated
                                // over 2000 ms. With a real fix, onLocationChanged has already
                                // centred the camera on the user.
                                if (lastLocation.getLatitude() == 0.0 && lastLocation.getLongitude() == 0.0) {

                                    CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                                            new LatLng(Double.parseDouble(locations.get(0).getLatitude()), Double.parseDouble(locations.get(0).getLongitude())), 12);
                                    googleMapObject.animateCamera(cu, 2000, null);

                                }

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {

                    // Always true in this branch; it hides the spinner and passes the response to
                    // the shared error display.
                    if (!response.isSuccessful()) {
                        CustomProgressBar.hideProgressBar();
                        //To display the error message to the user
                        try {
                            HelperMethods.responseNotSuccessful(response, MapActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Clearing the flag lets a later camera idle retry the request.
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                //Failure in HTTP call Retrofit error message
                // The next camera idle may ask again.
                isCallingAPI = false;
                CustomProgressBar.hideProgressBar();
                DialogConstant.showErrorMessageHTTP(MapActivity.this, HTTPKeys.RETROFIT_FAILURE);
            }
        });

    }


    /*Handles clicks on the items of the car wash list*/
    private void setListOfCarWash() {

        // Each card reports which child view was tapped together with the adapter position, and
        // that position indexes the shared locations list.
        carWashLocationAdapter.setOnCardItemClickListener(new CarWashLocationAdapter.CustomItemClickListener() {
            @Override
            public void onCardItemClick(View view, int position) {

                switch (view.getId()) {

                    // Switches back to the map, centres on the tapped location at zoom 12 and
                    // opens its detail sheet, the same as tapping its marker.
                    case R.id.address_of_car_wash:

                        border.setVisibility(View.VISIBLE);
                        floatingActionButton.setImageResource(R.drawable.list_view);
                        listView.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);
                        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                                new LatLng(Double.valueOf(locations.get(position).getLatitude()), Double.valueOf(locations.get(position).getLongitude())), 12);
                        googleMapObject.animateCamera(cu);
                        floatingActionButton.show();
                        bottomSheetDialogFragment = new BottomSheetFragment();
                        CarWashLocation carWashLocation = locations.get(position);
                        Bundle bundle = new Bundle();
                        // Besides the location, the sheet gets the user's coordinates as strings,
                        // with "0.0" for each when there is no fix.
                        bundle.putParcelable(IntentKeys.CAR_WASH_DETAIL.getKey(), carWashLocation);

                        if (mLastLocation != null) {
                            bundle.putString("lat", mLastLocation.getLatitude() + "");
                            bundle.putString("lng", mLastLocation.getLongitude() + "");
                        } else {
                            bundle.putString("lat", "0.0");
                            bundle.putString("lng", "0.0");
                        }

                        bottomSheetDialogFragment.setArguments(bundle);

                        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

                        break;

                    case R.id.hours_of_operation:

                        // Opens the hours screen for this location's id, but only when the device
                        // is online.
                        if (CheckInternet.isInternetOn(MapActivity.this)) {
                            Intent intentCarHoursOfOperation = new Intent(MapActivity.this, HoursOfOperation.class);
                            intentCarHoursOfOperation.putExtra(IntentKeys.LOCATION_ID.getKey(), locations.get(position).getLocationId());
                            startActivity(intentCarHoursOfOperation);
                        } else {
                            DialogConstant.showInternetNotWorking(MapActivity.this);
                        }

                        break;

                    case R.id.get_directions:

                        if (CheckInternet.isInternetOn(MapActivity.this)) {

                            // Without a fix the source becomes "0.0,0.0". The URL is the
                            // configured base string plus "lat,lng" of the source, then "&daddr="
                            // and "lat,lng" of the destination.
                            String strSource = "";
                            if (mLastLocation != null)
                                strSource = mLastLocation.getLatitude() + "," + mLastLocation.getLongitude();
                            else
                                strSource = "0.0" + "," + "0.0";
                            String strDestination = locations.get(position).getLatitude() + "," + locations.get(position).getLongitude();
                            Intent navigationIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.google_navigation_url) + strSource + "&daddr=" + strDestination));
                            startActivity(navigationIntent);
                        } else DialogConstant.showInternetNotWorking(MapActivity.this);

                        break;

                    case R.id.car_wash_contact:

                        // ACTION_DIAL opens the dialer with the number already filled in, and
                        // needs no call permission.
                        String phone = locations.get(position).getContact();
                        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
                        PackageManager packageManager = getPackageManager();
                        List<ResolveInfo> list = packageManager.queryIntentActivities(callIntent, 0);
                        // Starting the intent only when some activity can handle it avoids an
                        // ActivityNotFoundException on devices with no dialer.
                        if (list.size() > 0) {
                            startActivity(callIntent);
                        }

                        break;

                }
            }
        });
    }

    private void initViews() {

        // getMapAsync returns at once; googleMapObject stays null until onMapReady runs.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        map.getMapAsync(this);

        /*Initialize views of the screen*/
        toolBar = (Toolbar) findViewById(R.id.common_tool_bar);
        moveToHome = (ImageView) toolBar.findViewById(R.id.image_view_home);
        moveToHome.setOnClickListener(listenersForTheScreen);
        moveBack = (ImageView) toolBar.findViewById(R.id.image_view_back);
        moveBack.setOnClickListener(listenersForTheScreen);

        listView = (RelativeLayout) findViewById(R.id.list_view);
        border = (RelativeLayout) findViewById(R.id.border);
        // The screen opens in map mode; the list container starts hidden and the button shows the
        // list icon.
        listView.setVisibility(View.GONE);
        recyclerViewLocations = (RecyclerView) findViewById(R.id.recycler_view_locations);

        /**
         * Setting the layout so to set the orientation of RecyclerView later
         */
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerViewLocations.setLayoutManager(linearLayoutManager);
        recyclerViewLocations.setItemAnimator(new DefaultItemAnimator());

        /*
          If you know that; by changes in the content, the size of RecyclerView
means not be affected. we can set this true to improve the performance of RecyclerView.
 */
        recyclerViewLocations.setHasFixedSize(true);

        /**Initialize of list of CarWashLocations*/
        locations = new ArrayList<CarWashLocation>();
        // The adapter keeps a reference to this list, so the network callback must change it in
        // place rather than replace it.
        carWashLocationAdapter = new CarWashLocationAdapter(this, locations);

        recyclerViewLocations.setAdapter(carWashLocationAdapter);

        mapView = (RelativeLayout) findViewById(R.id.map_view);

        noLocations = (TextView) findViewById(R.id.no_locations);
        // Shown only when the user switches to the list while it is empty.
        noLocations.setVisibility(View.GONE);

        floatingActionButton = (FloatingActionButton) findViewById(R.id.floating_action_button);
        floatingActionButton.setImageResource(R.drawable.list_view);
        floatingActionButton.setOnClickListener(listenersForTheScreen);

        recyclerViewLocations.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scrolling down (positive dy) hides the button and scrolling up shows it again,
                // so it does not cover list items while reading.
                if (dy > 0 && floatingActionButton.getVisibility() == View.VISIBLE) {
                    floatingActionButton.hide();
                } else if (dy < 0 && floatingActionButton.getVisibility() != View.VISIBLE) {
                    floatingActionButton.show();
                }
            }
        });

    }

    /**
     * To set the markers on google map
     */
    private void makeMarkers() {


        // Removes every existing overlay before the pins are rebuilt from the locations list.
        googleMapObject.clear();
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        for (int i = 0; i < locations.size(); i++) {
            // Coordinates are stored as strings, so a value that is not numeric throws
            // NumberFormatException here.
            LatLng ll = new LatLng(Double.parseDouble(locations.get(i).getLatitude()), Double.parseDouble(locations.get(i).getLongitude()));

            MarkerOptions markerOptions = new MarkerOptions();
            // Anchor 0.5, 0.5 puts the centre of the pin image on the coordinate, not its bottom
            // edge.
            markerOptions.position(ll).
                    icon(getBitmapDescriptor(getResources().getDrawable(com.zensarel.R.drawable.map_pin_primary_color))).anchor(0.5f, 0.5f);

            // adding marker
            final Marker m = googleMapObject.addMarker(markerOptions);
            // The tag links each marker back to its CarWashLocation; onMarkerClick both compares
            // and reads it.
            m.setTag(locations.get(i));
            listOfMarker.add(m);

            bld.include(ll);
        }

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From this point the response handler, markers and camera calls have a map to work on.
        // The info window click listener is cleared, and marker taps are handled in onMarkerClick.
        googleMapObject = googleMap;
        googleMapObject.clear();
        googleMapObject.setOnInfoWindowClickListener(null);
        googleMapObject.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMapObject.setOnMarkerClickListener(this);
        googleMapObject.getUiSettings().setCompassEnabled(false);
        googleMapObject.getUiSettings().setZoomControlsEnabled(false);
        googleMapObject.getUiSettings().setMapToolbarEnabled(false);
        // Camera idle events start the locations request, through onCameraIdle.
        googleMapObject.setOnCameraChangeListener(this);
        googleMapObject.setOnCameraIdleListener(this);
    }

    /**
     * Converting a drawable into BitmapDescriptor object
     */
    private BitmapDescriptor getBitmapDescriptor(Drawable drawable) {

        // Returns null if allocating the bitmap runs out of memory.
        BitmapDescriptor bmp = null;
        try {

            // Draws the drawable at its intrinsic size onto an ARGB_8888 bitmap, since a marker
            // icon needs a bitmap rather than a drawable.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap); // create a canvas, so we can actually draw on our blank Bitmap we created before.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            bmp = BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (OutOfMemoryError outOfMemoryError) {
            Log.e("DRB", outOfMemoryError.toString());
        }
        return bmp;

    }

    /**
     * Called when markers are clicked on google map
     *
     * @param marker
     * @return
     */

    @Override
    public boolean onMarkerClick(Marker marker) {

        // Highlights the tapped marker in the button colour and resets all the others to the
        // primary colour, so only one pin is highlighted at a time.
        for (int i = 0; i < listOfMarker.size(); i++) {
            if (listOfMarker.get(i).getTag().equals(marker.getTag())) {
                listOfMarker.get(i).setIcon(
                        getBitmapDescriptor(getResources().getDrawable(com.zensarel.R.drawable.map_pin_button_color)));
            } else {
                listOfMarker.get(i).setIcon(
                        getBitmapDescriptor(getResources().getDrawable(com.zensarel.R.drawable.map_pin_primary_color)));
            }
        }

        bottomSheetDialogFragment = new BottomSheetFragment();
        // The tag was set in makeMarkers, so it is always a CarWashLocation for markers this class
        // created.
        CarWashLocation carWashLocation = (CarWashLocation) marker.getTag();
        Bundle bundle = new Bundle();
        bundle.putParcelable(IntentKeys.CAR_WASH_DETAIL.getKey(), carWashLocation);

        if (mLastLocation != null) {
            bundle.putString("lat", mLastLocation.getLatitude() + "");
            bundle.putString("lng", mLastLocation.getLongitude() + "");
        } else {
            bundle.putString("lat", "0.0");
            bundle.putString("lng", "0.0");
        }

        bottomSheetDialogFragment.setArguments(bundle);

        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

        // Returning false keeps the map's default behaviour too, so the camera still moves to the
        // marker after the sheet opens.
        return false;
    }


    /**
     * Connects the Google API client when the activity starts.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The client is null until permission is granted, so nothing happens before then.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Called whenever onPause function of this activity called at any point
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Disconnecting here stops location updates while the activity is not in the foreground.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Activity stopped.
     */
    @Override
    protected void onStop() {
        try {
            // A connected client should be disconnectd in onStop()
            super.onStop();
            // super.onStop runs first, so it is not skipped if this line fails. The catch also
            // covers the case where the client was never built and is still null.
            mGoogleApiClient.disconnect();
        } catch (Exception e) {
            Log.e("DRB", e.toString());
        }
    }


    /**
     * Called when a location update arrives. Only the first update moves the camera to the user's location.
     *
     * @param location
     */
    @Override
    public void onLocationChanged(Location location) {

        // Later updates are ignored, so the position sent to the API is the first fix received.
        if (!locationChanged) {
            locationChanged = true;
            // Must be stored before the camera moves, because the camera idle after this animation
            // calls the API with mLastLocation.
            mLastLocation = location;

            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), 12);

            // setMyLocationEnabled needs a location permission, so the method returns early
            // without one, after the fix has been stored but before the camera moves.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            googleMapObject.setOnCameraChangeListener(this);
            googleMapObject.setOnCameraIdleListener(this);
            googleMapObject.setMyLocationEnabled(true);
            // Zoom 12 on the user's position; when the animation ends, onCameraIdle triggers the
            // locations request.
            googleMapObject.animateCamera(cu);

        }


    }

    /**
     * Checks whether Google Play services are available and shows an error dialog if not.
     *
     * @return
     */
    private boolean servicesAvailable() {
        // A non-success code shows Play services' own error dialog and returns false, and
        // onConnected then skips location updates.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
            return false;
        }
    }


    /**
     * Connected with google api server. It is initial time.
     *
     * @param bundle
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Runs after connect() succeeds. The settings check and the request for updates start
        // together, because the settings result arrives asynchronously.
        try {

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            PendingResult<LocationSettingsResult> result =
                    LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

            //Initialize the call back when the location on Phone is ON/OFF
            result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(@NonNull LocationSettingsResult result) {
                    final Status status = result.getStatus();
                    final LocationSettingsStates locationSettingsStates = result.getLocationSettingsStates();
                    switch (status.getStatusCode()) {

                        // Location is off or set too low; the system dialog result comes back in
                        // onActivityResult with REQ_CODE_START_RES_FOR_RESULT.
                        case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                            // Location settings are not satisfied, but
                            // this can be fixed by showing the user a dialog.
                            try {
                                // Show the dialog by calling status.startResolutionForResult(),
                                // and check the result in onActivityResult().
                                status.startResolutionForResult(MapActivity.this, REQ_CODE_START_RES_FOR_RESULT);
                            } catch (IntentSender.SendIntentException e) {
                                Log.e("DRB", e.toString());
                            }
                            break;

                        default:
                            break;

                    }
                }
            });

            if (servicesAvailable()) {
                // requestLocationUpdates needs fine or coarse location permission, so the method
                // returns before it when neither is held.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                /*Continuously getting lat and long update...*/
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                /*...and stop the updates again after one minute*/
                ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
                scheduledThreadPoolExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, MapActivity.this);
                    }
                }, ONE_MIN, TimeUnit.MILLISECONDS);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Called when activity gets result from another
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        /*When user close the dialog box*/
        if (requestCode == REQ_CODE_START_RES_FOR_RESULT && resultCode == RESULT_CANCELED) {
            CustomProgressBar.hideProgressBar();

        } else if (requestCode == REQ_CODE_START_RES_FOR_RESULT && resultCode == RESULT_OK) {

            /*If user tap on OK for location service alert on screen*/
            if (mLastLocation != null) {
                // If a fix already exists the list is loaded straight away. Otherwise connecting
                // again runs onConnected, which asks for updates now that location is switched on.
                callGetCarWashLocationsAPI(mLastLocation);
            } else {
                mGoogleApiClient.connect();
            }
        }
    }


    @Override
    public void onCameraIdle() {

        // Runs whenever the map stops moving. A request starts only when the device is online, no
        // request is marked as running, and a fix exists.
        if (CheckInternet.isInternetOn(MapActivity.this)) {
            if (!isCallingAPI) {
                if (mLastLocation != null)
                    callGetCarWashLocationsAPI(mLastLocation);
            }
        } else {
            DialogConstant.showInternetNotWorking(MapActivity.this);
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * Listeners of this activity for several views..
     */
    View.OnClickListener listenersForTheScreen = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener handles the toolbar home and back icons and the floating button,
            // telling them apart by view id.
            switch (v.getId()) {

                case R.id.image_view_home:
                    ActivityUtils.getInstance().moveToMenuScreen(MapActivity.this);
                    break;

                case R.id.image_view_back:
                    finish();
                    break;
                case R.id.floating_action_button:

                    // Toggles between the two views: the list replaces the map and the button icon
                    // changes to show the view it will switch back to.
                    if (listView.getVisibility() == View.GONE) {

                        // The "no locations" text is shown when the list opens empty.
                        if (locations.size() == 0)
                            noLocations.setVisibility(View.VISIBLE);
                        border.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                        mapView.setVisibility(View.GONE);
                        floatingActionButton.setImageResource(R.drawable.map_view);

                    } else if (listView.getVisibility() == View.VISIBLE) {

                        border.setVisibility(View.VISIBLE);
                        floatingActionButton.setImageResource(R.drawable.list_view);
                        listView.setVisibility(View.GONE);
                        mapView.setVisibility(View.VISIBLE);

                    }

                    break;


            }

        }
    };

}
