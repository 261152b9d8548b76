/*
 * Places a simulated phone near three seeded car washes and drives the map screen through
 * Robolectric, checking what the marker sheet and the list rows show and which intents their
 * buttons start. phoneAt sets the shadow location manager, startMap opens the map from the menu,
 * answerLocationRequest feeds the permission result and waitForLocations waits for the list to
 * fill. openMap chains them in that order, because the location has to be in place before the map
 * asks for it. Expected opening status texts are recomputed from the clock so they match the hour
 * the test runs at. Other tests edit the server's catalogue by reflection, or stop and restart the
 * server, to cover missing data and a failed request.
 */
package com.zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.activity.HoursOfOperation;
import com.zensarel.activity.MapActivity;
import com.zensarel.activity.MenuScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.LocalTime;

/** The location jobs: car washes on a map or list, directions, calling, opening hours. */
public class LocationJobsTest extends AppTestBase {

    /** Where the phone is: 0.28 miles south of the car wash at 100 W Madison St. */
    private static final double LAT = 41.8779, LNG = -87.632;
    /**
     * The address as the app lays it out, with a line break after the street.
     */
    private static final String MADISON = "100 W Madison St, \nChicago, IL";

    /** The phone is 0.28 miles south of Madison St, with its GPS on or off. */
    private void phoneAt(boolean gpsOn) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is off, so GPS is the only source, and gpsOn decides whether it
        // gives a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // A fix is delivered only with GPS on; with it off the app has no location to read.
        if (gpsOn) shadowOf(manager).simulateLocation(here);
    }

    /** A signed-in customer opens the locations from the menu; the map starts. */
    private ActivityController<MapActivity> startMap() {
        MenuScreen menu = newCustomer();
        ((Toolbar) menu.findViewById(R.id.common_tool_bar)).getMenu().performIdentifierAction(R.id.menu_locations, 0);
        idle();
        Intent intent;
        // The menu may start other activities first, so intents are drained until one names
        // MapActivity; an intent without a component compares as null and is skipped.
        do {
            intent = nextIntent();
        } while (!MapActivity.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()));
        // setup runs create, start and resume with the intent the menu used.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** The app asks for the phone's location; the user allows or refuses it. */
    private void answerLocationRequest(MapActivity map, boolean allow) {
        // The map must have asked for the location during setup; its request code is checked
        // before the answer is given.
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();
        assertEquals(MapActivity.MY_PERMISSIONS_REQUEST_LOCATION, request.requestCode);
        // The shadow grant comes before the callback, so a permission check made inside it sees
        // the granted state.
        if (allow) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** With the phone 0.28 miles south of Madison St, the customer opens the map and allows the location. */
    private MapActivity openMap() {
        phoneAt(true);
        MapActivity map = startMap().get();
        answerLocationRequest(map, true);
        waitForLocations(map);
        return map;
    }

    private void waitForLocations(MapActivity map) {
        RecyclerView list = map.findViewById(R.id.recycler_view_locations);
        // The list is filled from the server's answer, so the wait is for a first row rather than
        // a fixed time.
        waitUntil("the car washes", () -> list.getAdapter().getItemCount() > 0);
    }

    /** The FAB switches to the list; the row that shows the text. */
    private View showListRow(MapActivity map, String text) {
        // advance(100) lets the switch from map to list settle before the rows are read.
        click(map, R.id.floating_action_button);
        advance(100);
        RecyclerView list = map.findViewById(R.id.recycler_view_locations);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Visible texts are joined with line breaks because MADISON itself holds one; another
            // separator would never match it.
            if (String.join("\n", visibleTexts(list.getChildAt(i))).contains(text)) return list.getChildAt(i);
        }
        // The error lists every visible text of the list, to show what rows were there.
        throw new AssertionError("no row " + text + " in " + visibleTexts(list));
    }

    /** Taps the middle of the map, where the camera put the phone's place, next to the Madison St marker. */
    private Dialog tapMarkerNearMe(MapActivity map) {
        // The touch goes to the map fragment's view; its centre is where the camera placed the
        // phone.
        View mapView = map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long now = SystemClock.uptimeMillis();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        // DOWN and UP at the same point and time make a tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The marker sheet is the latest dialog Robolectric recorded, and it must be showing.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /** What the app shows today for a car wash open from start to end ("HH:mm"). */
    private static String todaysStatus(String start, String end, String start12, String end12) {
        LocalTime now = LocalTime.now();
        // Open from start inclusive to end exclusive: at exactly 20:00 a 07:00 to 20:00 wash reads
        // closed, opening at 7:00 AM.
        boolean open = !now.isBefore(LocalTime.parse(start)) && now.isBefore(LocalTime.parse(end));
        return open ? "Open now, closing at " + end12 : "Closed now, opening at " + start12;
    }

    private static String madisonStatus() {
        // Madison St keeps 9 to 5 on Sundays and 7 to 8 on other days, the hours the assertions
        // below expect.
        return LocalDate.now().getDayOfWeek() == java.time.DayOfWeek.SUNDAY
                ? todaysStatus("09:00", "17:00", "9:00 AM", "5:00 PM")
                : todaysStatus("07:00", "20:00", "7:00 AM", "8:00 PM");
    }

    private Intent nextIntent() {
        // Returns the next activity the app started; null means nothing has been started since the
        // last call.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue("an activity was started", intent != null);
        return intent;
    }

    @Test
    public void seeCarWashesOnMapAndList() { // J37
        MapActivity map = openMap();
        // The map opens in map mode, with the list container hidden.
        assertEquals(View.GONE, map.findViewById(R.id.list_view).getVisibility());

        Dialog sheet = tapMarkerNearMe(map);
        String sheetTexts = String.join("\n", visibleTexts(sheet.getWindow().getDecorView()));
        assertTrue(sheetTexts, sheetTexts.contains(MADISON));
        // The sheet writes the distance as "Miles"; the list row below uses "miles".
        assertTrue(sheetTexts, sheetTexts.contains("0.28 Miles"));
        assertTrue(sheetTexts, sheetTexts.contains(madisonStatus()));
        assertTrue(sheetTexts, sheetTexts.contains("312-555-0101"));
        sheet.dismiss();

        View row = showListRow(map, MADISON);
        // Showing the list hides the map view.
        assertEquals(View.GONE, map.findViewById(R.id.map_view).getVisibility());
        String rowTexts = String.join("\n", visibleTexts(row));
        assertTrue(rowTexts, rowTexts.contains("0.28 miles"));
        assertTrue(rowTexts, rowTexts.contains(madisonStatus()));
        assertTrue(rowTexts, rowTexts.contains("312-555-0101"));
        RecyclerView list = map.findViewById(R.id.recycler_view_locations);
        // The three seeded car washes are all listed.
        assertEquals(3, list.getAdapter().getItemCount());
        // nearest first
        assertTrue(String.join("\n", visibleTexts(list.getChildAt(0))).contains(MADISON));
    }

    @Test
    public void getDirectionsToCarWash() { // J38
        MapActivity map = openMap();
        // The directions link runs from the phone to Madison St, 0.004 degrees of latitude further
        // north (41.8819 against 41.8779), about 0.28 miles.
        String url = "http://maps.google.com/maps?saddr=" + LAT + "," + LNG + "&daddr=41.8819,-87.632";

        Dialog sheet = tapMarkerNearMe(map);
        // The sheet's button and the list row's button must start the same ACTION_VIEW intent.
        sheet.findViewById(R.id.directions_button).performClick();
        idle();
        Intent intent = nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
        sheet.dismiss();

        showListRow(map, MADISON).findViewById(R.id.get_directions).performClick();
        idle();
        intent = nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    @Test
    public void callCarWash() { // J39
        // A dialer is registered for this dial intent first, so the shadow package manager
        // resolves it to an activity.
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "3125550101", null));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        MapActivity map = openMap();

        Dialog sheet = tapMarkerNearMe(map);
        sheet.findViewById(R.id.car_wash_contact).performClick();
        idle();
        Intent intent = nextIntent();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        // The number is dialled without its hyphens: 312-555-0101 becomes tel:3125550101.
        assertEquals("tel:3125550101", intent.getDataString());
        sheet.dismiss();

        showListRow(map, MADISON).findViewById(R.id.car_wash_contact).performClick();
        idle();
        intent = nextIntent();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:3125550101", intent.getDataString());
    }

    @Test
    public void seeFullOpeningHoursOfCarWash() { // J40
        MapActivity map = openMap();

        // Clark St's hours are opened from its list row and Madison St's from the marker sheet, so
        // both ways in are covered.
        showListRow(map, "2400 N Clark St").findViewById(R.id.hours_of_operation).performClick();
        idle();
        HoursOfOperation hours = next(HoursOfOperation.class);
        RecyclerView rows = hours.findViewById(R.id.recycler_view_hours);
        // Seven rows, one for each day of the week.
        waitUntil("the hours", () -> rows.getChildCount() == 7);
        String texts = screenTexts(hours);
        assertTrue(texts, texts.contains("Monday\n8:00 AM to 7:00 PM"));
        assertTrue(texts, texts.contains("Saturday\n8:00 AM to 6:00 PM"));
        // A day with no hours shows Closed.
        assertTrue(texts, texts.contains("Sunday\nClosed"));

        Dialog sheet = tapMarkerNearMe(map);
        sheet.findViewById(R.id.hours_of_operation).performClick();
        idle();
        hours = next(HoursOfOperation.class);
        RecyclerView madisonRows = hours.findViewById(R.id.recycler_view_hours);
        waitUntil("the hours", () -> madisonRows.getChildCount() == 7);
        assertTrue(screenTexts(hours), screenTexts(hours).contains("Sunday\n9:00 AM to 5:00 PM"));
    }

    @Test
    public void carWashesWithoutLocationPermission() { // J37
        phoneAt(true);
        MapActivity map = startMap().get();
        // Location refused: the car washes still load, but the phone's place is unknown.
        answerLocationRequest(map, false);
        waitForLocations(map);
        View row = showListRow(map, MADISON);
        String rowTexts = String.join("\n", visibleTexts(row));
        // no place of the phone: no distance and no directions
        assertFalse(rowTexts, rowTexts.contains("miles"));
        assertFalse(rowTexts, rowTexts.contains("Get Directions"));
        // The opening status needs no location and is still shown.
        assertTrue(rowTexts, rowTexts.contains(madisonStatus()));
    }

    @Test
    public void carWashesWithoutPhoneOrHours() throws Exception { // J37
        // The server's catalogue is a private field, so it is edited by reflection before the map
        // asks for locations.
        java.lang.reflect.Field catalogue = server.getClass().getDeclaredField("catalogue");
        catalogue.setAccessible(true);
        JSONArray locations = ((JSONObject) catalogue.get(server)).getJSONArray("Locations");
        // Indexes 1 and 2 follow the catalogue's order, not the distance order of the list.
        locations.getJSONObject(1).remove("Hours"); // 2400 N Clark St
        locations.getJSONObject(2).put("Contact", JSONObject.NULL); // 1500 S Michigan Ave, listed after Madison St
        MapActivity map = openMap();
        // Both changed car washes are still listed.
        assertEquals(3, ((RecyclerView) map.findViewById(R.id.recycler_view_locations)).getAdapter().getItemCount());
        String rowTexts = String.join("\n", visibleTexts(showListRow(map, "1500 S Michigan Ave")));
        // A null contact leaves that row without a phone number.
        assertFalse(rowTexts, rowTexts.contains("312-555-0101"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void carWashesAfterTheFirstRequestFailed() throws Exception { // J37
        phoneAt(true);
        // The map starts while the server still runs; only the request made after the location
        // answer meets the stopped server.
        MapActivity map = startMap().get();
        // the network drops: no answer to the first request
        stubserver.ApiReplacement before = server;
        before.stop();
        answerLocationRequest(map, true);
        waitUntil("the error", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.join("\n", visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())).contains(app.getString(R.string.message_dialog_some_error_occurred)));
        // OK closes the error dialog before the server comes back.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        // the network is back, and the server still knows the app's access token
        server = stubserver.ApiReplacement.start(android.net.Uri.parse(app.getString(R.string.site_watch_api_environment)).getPort());
        java.lang.reflect.Field tokens = server.getClass().getDeclaredField("tokens");
        tokens.setAccessible(true);
        ((java.util.Set<String>) tokens.get(server)).addAll((java.util.Set<String>) tokens.get(before));
        // the camera settles again, after the customer moved the map
        map.onCameraIdle();
        waitForLocations(map);
    }

    @Test
    public void carWashesAfterTurningOnLocation() { // J37
        // GPS off: permission can be granted, but no location can be had.
        phoneAt(false);
        ActivityController<MapActivity> controller = startMap();
        MapActivity map = controller.get();
        answerLocationRequest(map, true);
        // the phone's location is off: the app opens the location settings
        Intent settings = nextIntent();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The map goes to the background while settings are open, and GPS is switched on before it
        // comes back.
        controller.pause().stop();
        phoneAt(true);
        controller.start();
        // The settings result arrives between start and resume, as it does for an activity being
        // returned to.
        shadowOf(map).receiveResult(settings, Activity.RESULT_OK, null);
        controller.resume();
        waitForLocations(map);
        String rowTexts = String.join("\n", visibleTexts(showListRow(map, MADISON)));
        // With a location now known, the row shows the distance.
        assertTrue(rowTexts, rowTexts.contains("0.28 miles"));
    }
}
