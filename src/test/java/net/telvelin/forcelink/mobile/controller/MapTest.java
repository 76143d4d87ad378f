/*
 * Each test restarts the app, logs in as the field user and opens a map screen from the main menu
 * or a work doc's options, waiting until the screen's gMap is set. The map is then driven through
 * gMap calls such as longClick, clickMarker, clickPolygon and moveCamera, and locations are pushed
 * straight into the screen's mLocationCallback. Picker screens finish with a result that the test
 * hands back to the options screen with receiveResult, after which the local MobileWorkDoc and the
 * server's records are checked. Dialog helpers read and press the latest AlertDialog, and the list
 * helpers match rows by label prefix or by exact item text.
 */
package net.telvelin.forcelink.mobile.controller;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;
import java.util.List;

import net.telvelin.forcelink.mobile.R;
import net.telvelin.forcelink.mobile.TestSupport;
import net.telvelin.forcelink.mobile.model.MobileArcGISLayer;
import net.telvelin.forcelink.mobile.model.MobileLocalSetting;
import net.telvelin.forcelink.mobile.model.MobileWorkDoc;
import net.telvelin.forcelink.mobile.util.ForcelinkUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// The work map and the map pickers: markers of the user's work docs, a work location, captured waypoints.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest {

    @Before
    public void freshInstall() throws Exception {
        TestSupport.restart();
    }

    @After
    public void stop() throws Exception {
        // Runs after every test, passed or failed, so sync is stopped before the next test starts.
        TestSupport.stopSync();
    }

    static void pick(AbstractMenuListController list, String label) {
        for (AbstractMenuListController.Menu m : list.menus) {
            // Matches the start of the label rather than any part of it; the first match is
            // submitted, and a miss fails listing the rows.
            if (m.getLabel() != null && m.getLabel().startsWith(label)) {
                list.onSubmit(m);
                return;
            }
        }
        fail("no row " + label + " in " + list.menus);
    }

    static <T extends AbstractMapController> T map(Activity from) throws Exception {
        // The screen type is taken from the caller's variable, and the wait holds until the map is
        // ready and stored in gMap.
        T map = TestSupport.next(from);
        TestSupport.waitFor(() -> map.gMap != null);
        return map;
    }

    static AlertDialog dialog() {
        TestSupport.idle();
        // The latest dialog is cast before the checks, so a dialog that is not an AlertDialog
        // fails with a ClassCastException rather than with the message.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("no dialog open", d != null && d.isShowing());
        return d;
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        TestSupport.idle();
    }

    static String dialogText() {
        return TestSupport.viewText(dialog().getWindow().getDecorView());
    }

    static void choose(String item) {
        AlertDialog d = dialog();
        for (int i = 0; i < d.getListView().getCount(); i++) {
            // Items must match on their whole text; the found position is clicked on the dialog's
            // own list.
            if (String.valueOf(d.getListView().getItemAtPosition(i)).equals(item)) {
                d.getListView().performItemClick(null, i, i);
                TestSupport.idle();
                return;
            }
        }
        fail("no item " + item + " in " + dialogText());
    }

    static List<String> titles(AbstractMapController map) {
        List<String> l = new ArrayList<>();
        // Titles come in the order gMap returns its markers and serve contains checks and failure
        // messages.
        for (Marker m : map.gMap.getMarkers()) l.add(m.getTitle());
        return l;
    }

    static Marker marker(AbstractMapController map, String title) {
        // Needs an exact title match; a miss lists all titles.
        for (Marker m : map.gMap.getMarkers()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title + " in " + titles(map));
    }

    static JsonNode onServer(String code) throws Exception {
        // Only MobileWorkOrder records are searched, matched on code, so quotations and requests
        // are not found here.
        for (JsonNode m : TestSupport.serverRecords("MobileWorkOrder")) if (code.equals(m.path("code").asText())) return m;
        throw new AssertionError(code + " not on the server");
    }

    // A fix as the fused location provider hands it to the map (Play services are not served here).
    static void fix(AbstractMapController map, double latitude, double longitude) {
        // The Location carries only a provider name and coordinates. It is wrapped in a
        // LocationResult as the callback receives it, and the helper then idles so the map's
        // reaction is in place.
        Location l = new Location("fused");
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        map.mLocationCallback.onLocationResult(LocationResult.create(List.of(l)));
        TestSupport.idle();
    }

    static LatLng camera(AbstractMapController map) {
        // The point at the centre of the camera.
        return map.gMap.getCameraPosition().target;
    }

    static WorkDocOptionsController openWorkDoc(String code) throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        // Picks the row whose label starts with the code and returns the doc's options screen.
        pick(menu, code);
        return TestSupport.next(menu);
    }

    @Test
    public void workMapMarksTheOpenWorkDocsAndATapOpensOne() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        pick(menu, "Work map");
        WorkDocMapController map = map(menu);
        TestSupport.idle();
        List<String> titles = titles(map);
        // Markers are titled with colon-joined parts; WO1001, WO1002 and the quotation Q4001 are
        // all marked.
        assertTrue(titles.toString(), titles.contains("WO1001:FAULT:ALLOC") && titles.contains("WO1002:MAINT:ALLOC")
                && titles.contains("Q4001:STD:DRAFT"));
        assertFalse("a completed doc is not marked", titles.contains("WO1004:FAULT:DONE"));
        // The status line counts the markers, so it follows the size of the titles list.
        assertTrue(TestSupport.screenText(map).contains(titles.size() + " work item(s) on the map"));
        Marker wo = marker(map, "WO1001:FAULT:ALLOC");
        // WO1001's marker sits at the latitude that the work-location picker later shows for it.
        assertEquals(-33.9255, wo.getPosition().latitude, 1e-9);
        // with no location fix the camera goes to the docs
        assertEquals(12, map.gMap.getCameraPosition().zoom, 0);

        // clickMarker returns true when the tap is handled; it opens the options of the doc with
        // workDocId 1, WO1001.
        assertTrue(map.gMap.clickMarker(wo));
        WorkDocOptionsController options = TestSupport.next(map);
        assertEquals(1L, options.getIntent().getLongExtra("workDocId", 0));
        assertTrue(TestSupport.screenText(options).contains("WO1001"));
    }

    @Test
    public void longPressOnTheWorkMapCreatesThereOrNavigatesThere() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        pick(menu, "Work map");
        WorkDocMapController map = map(menu);
        LatLng here = new LatLng(-33.91, 18.41);

        // A long press offers six actions for the pressed point.
        map.gMap.longClick(here);
        String text = dialogText();
        for (String offer : new String[]{"Create work order here", "Create work request here", "Create quotation here",
                "Create asset here", "Create customer here", "Navigate here"}) {
            assertTrue(offer + " in " + text, text.contains(offer));
        }
        choose("Create quotation here");
        WorkDocFormController create = TestSupport.next(map);
        assertTrue(TestSupport.screenText(create), TestSupport.screenText(create).contains("new Quotation"));
        // Submitting the empty form shows the description error and the form stays; the positive
        // button only closes the error.
        create.findViewById(R.id.submitButton).performClick();
        assertTrue(dialogText(), dialogText().contains("Please enter a description."));
        press(DialogInterface.BUTTON_POSITIVE);
        // The form's first field is the description.
        WorkDocJobsTest.fields(create)[0].setString("Quote a new connection");
        create.findViewById(R.id.submitButton).performClick();
        // The new quotation's code is read from the header of the options screen started after the
        // save, then used to find it on the server.
        String code = ((TextView) WorkDocJobsTest.started(WorkDocOptionsController.class).findViewById(R.id.header_desc)).getText().toString();
        JsonNode quotation = WorkDocJobsTest.onServer("MobileQuotation", code, d -> true);
        assertEquals("Quote a new connection", quotation.path("description").asText());
        // The quotation is placed at the long-pressed point.
        assertEquals(-33.91, quotation.path("latitude").asDouble(), 1e-9);
        assertEquals(18.41, quotation.path("longitude").asDouble(), 1e-9);

        map.gMap.longClick(here);
        choose("Navigate here");
        Intent navigate = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigate.getAction());
        // Navigate here starts a VIEW intent whose data carries the pressed point's coordinates.
        assertEquals("google.navigation:q=-33.91,18.41", navigate.getDataString());
    }

    @Test
    public void workLocationIsPickedOnTheMapOnceConfirmed() throws Exception {
        WorkDocOptionsController options = openWorkDoc("WO1001");
        pick(options, "Set work location on the map");
        PositionOnMapController picker = map(options);
        TestSupport.idle();
        // the doc's present position is marked and shown
        assertEquals(-33.9255, marker(picker, "Work location").getPosition().latitude, 1e-9);
        assertEquals(18.4236, picker.gMap.getCameraPosition().target.longitude, 1e-9);

        // a long press moves the mark and asks; No leaves the doc as it was
        picker.gMap.longClick(new LatLng(-33.93, 18.43));
        assertEquals(-33.93, marker(picker, "Work location").getPosition().latitude, 1e-9);
        // The question shows the coordinates with six decimals.
        assertTrue(dialogText().contains("Set the work location to -33.930000, 18.430000?"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // After No the picker stays open for another try.
        assertFalse(picker.isFinishing());

        picker.gMap.longClick(new LatLng(-33.94, 18.44));
        // A second press moves the one marker instead of adding another.
        assertEquals(1, picker.gMap.getMarkers().size());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(picker.isFinishing());
        // Yes finishes the picker with RESULT_OK and the chosen point in its result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        // Robolectric does not route results between activities, so the picker's result is passed
        // to the options screen by hand.
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        TestSupport.idle();

        // The doc now holds the second point, locally and on the server; the first, refused point
        // never got there.
        assertEquals(-33.94, MobileWorkDoc.get(0, 1).getLatitude(), 1e-9);
        JsonNode doc = onServer("WO1001");
        assertEquals(-33.94, doc.path("latitude").asDouble(), 1e-9);
        assertEquals(18.44, doc.path("longitude").asDouble(), 1e-9);
    }

    @Test
    public void waypointsOfAPolygonAreCapturedAndAddedAsANewGeometryOnRequest() throws Exception {
        WorkDocOptionsController options = openWorkDoc("WO1001");
        pick(options, "Capture waypoints");
        CaptureWaypointsController capture = map(options);
        TestSupport.idle();
        // WO1001 has no waypoints yet, so the capture starts empty.
        assertEquals(0, capture.gMap.getMarkers().size());

        capture.gMap.longClick(new LatLng(-33.920, 18.420));
        capture.gMap.longClick(new LatLng(-33.921, 18.425));
        // Two points draw no polygon.
        assertEquals(0, capture.gMap.getPolygons().size());
        // too few points for a polygon: the user is told, nothing returns
        capture.findViewById(net.telvelin.forcelink.mobile.R.id.submitButton).performClick();
        assertTrue(dialogText().contains("A Polygon needs at least 3 points."));
        // Dismissing the dialog, rather than pressing a button, leaves the capture as it was.
        dialog().dismiss();
        assertFalse(capture.isFinishing());

        capture.gMap.longClick(new LatLng(-33.925, 18.421));
        assertEquals(3, capture.gMap.getMarkers().size());
        // The third point closes a polygon through all three markers.
        assertEquals(3, capture.gMap.getPolygons().get(0).getPoints().size());
        // a tap on a point takes it out
        assertTrue(capture.gMap.clickMarker(marker(capture, "2")));
        // Markers are titled by number; removing "2" leaves two points, and the polygon goes away.
        assertEquals(2, capture.gMap.getMarkers().size());
        assertEquals(0, capture.gMap.getPolygons().size());
        capture.gMap.longClick(new LatLng(-33.926, 18.426));
        // The fourth press brings the count back to three, shown in the status text.
        assertTrue(TestSupport.screenText(capture).contains("Polygon: 3 point(s)."));

        capture.findViewById(net.telvelin.forcelink.mobile.R.id.submitButton).performClick();
        assertTrue(capture.isFinishing());
        Intent result = shadowOf(capture).getResultIntent();
        // With no earlier geometry no question is asked, and the result asks for an overwrite.
        assertTrue(result.getBooleanExtra("overwriteActualWorkWaypoints", false));
        shadowOf(options).receiveResult(shadowOf(options).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        TestSupport.idle();
        MobileWorkDoc doc = MobileWorkDoc.get(0, 1);
        assertEquals(3, doc.getActualWorkWaypoints().size());
        // Points keep their order: the last point pressed is the third waypoint.
        assertEquals(-33.926, doc.getActualWorkWaypoints().get(2).getLatitude(), 1e-9);
        assertEquals(3, onServer("WO1001").path("actualWorkWaypoints").size());

        // again on the same doc: its points are shown, and No keeps the first geometry (a new one is added)
        pick(options, "Capture waypoints");
        capture = map(options);
        TestSupport.idle();
        assertEquals(3, capture.gMap.getMarkers().size());
        // The stored points come back as three markers and one polygon.
        assertEquals(1, capture.gMap.getPolygons().size());
        capture.findViewById(net.telvelin.forcelink.mobile.R.id.submitButton).performClick();
        assertTrue(dialogText().contains("Replace the geometry already captured?"));
        press(DialogInterface.BUTTON_NEGATIVE);
        // The default passed to getBooleanExtra is true, so false proves that the extra was put
        // after No.
        assertFalse(shadowOf(capture).getResultIntent().getBooleanExtra("overwriteActualWorkWaypoints", true));
    }

    @Test
    public void mapFollowsTheUserOnlyWhenTheyHaveMovedOn() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        pick(menu, "Work map");
        WorkDocMapController map = map(menu);
        fix(map, -33.9000, 18.4000);
        // The first location centres the camera on the user at zoom 12, with WO1001 still marked.
        assertEquals(-33.9000, camera(map).latitude, 1e-9);
        assertEquals(12, map.gMap.getCameraPosition().zoom, 0);
        assertTrue(titles(map).contains("WO1001:FAULT:ALLOC"));
        // A move of 0.0001 degrees of latitude, about 11 m, while the camera is still on the user.
        fix(map, -33.9001, 18.4000);
        // the user looks elsewhere; small moves leave the map where they put it
        map.gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34.1, 18.6)));
        fix(map, -33.9002, 18.4000);
        // This point is 0.0002 degrees from the first, about 22 m, which is under the threshold,
        // so the camera stays where it was moved.
        assertEquals(-34.1, camera(map).latitude, 1e-9);
        // a move of more than 100 m brings the map back to them, once
        fix(map, -33.9100, 18.4000);
        // 0.01 degrees of latitude is about 1.1 km, over 100 m, so the camera returns to the user.
        assertEquals(-33.9100, camera(map).latitude, 1e-9);
        assertTrue(titles(map).contains("WO1001:FAULT:ALLOC"));
        map.gMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-34.1, 18.6)));
        fix(map, -33.9101, 18.4000);
        // The distance no longer counts from the first position: 0.0001 degrees on from the last,
        // about 11 m, leaves the moved camera alone.
        assertEquals(-34.1, camera(map).latitude, 1e-9);
    }

    @Test
    public void chosenArcGISLayerShowsItsPolygonsAroundTheUserAndOffersAWorkOrderOnOne() throws Exception {
        MainMenuController menu = TestSupport.loginAndSync("field", "field123");
        pick(menu, "Work map");
        WorkDocMapController map = map(menu);
        // This location is close to the layer's feature, so its polygon falls in view.
        fix(map, -33.9249, 18.4241);

        // The layers list offers satellite view first and the ArcGIS layer after it; both are
        // checked before saving.
        map.layers.performClick();
        AlertDialog layers = dialog();
        assertEquals("Satellite view", layers.getListView().getItemAtPosition(0));
        assertEquals("Erven", layers.getListView().getItemAtPosition(1));
        layers.getListView().performItemClick(null, 0, 0);
        layers.getListView().performItemClick(null, 1, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        // The choice is stored as a setting, and the map switches to satellite.
        assertEquals("-1,100", MobileLocalSetting.getSettingValue("selectedMapLayersWorkDocMap"));
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.gMap.getMapType());
        // the layer's features around the user come from its server; only those in view are drawn
        TestSupport.waitFor(() -> !map.gMap.getPolygons().isEmpty());
        List<Polygon> polygons = map.gMap.getPolygons();
        assertEquals(1, polygons.size());
        // The polygon is drawn with the stroke colour asserted here, and the doc markers are still
        // shown.
        assertEquals(0xFFFF0000, polygons.get(0).getStrokeColor());
        assertTrue(titles(map).contains("WO1001:FAULT:ALLOC"));

        map.gMap.clickPolygon(polygons.get(0));
        // Tapping the polygon shows the layer name with the feature's attribute and value.
        String info = dialogText();
        assertTrue(info, info.contains("Erven") && info.contains("ERF_NO") && info.contains("1234"));
        press(DialogInterface.BUTTON_POSITIVE);
        // The positive button starts the work doc form with a description built from
        // attribute:value lines and with the tap's latitude, within 1e-3.
        Intent create = shadowOf(map).getNextStartedActivity();
        assertEquals(WorkDocFormController.class.getName(), create.getComponent().getClassName());
        assertEquals("ERF_NO:1234\n", create.getStringExtra("description"));
        assertEquals(-33.925, create.getDoubleExtra("latitude", 0), 1e-3);

        // the choice is kept for the next time the map opens, drawn from the cache if the layer's server refuses
        MobileArcGISLayer.getAllActive().get(0).setUrl("https://127.0.0.1/arcgis/rest/services/Gone/FeatureServer/0");
        // The map is closed and then opened again from the same menu.
        map.finish();
        pick(menu, "Work map");
        WorkDocMapController again = map(menu);
        fix(again, -33.9249, 18.4241);
        // The polygon still appears while the layer's server refuses, and satellite is still
        // selected.
        TestSupport.waitFor(() -> again.gMap.getPolygons().size() == 1);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.gMap.getMapType());
        // Waiting for the progress bar to hide makes sure the refused load has ended before the
        // cache file is read.
        TestSupport.waitFor(() -> again.progressBar.getVisibility() == android.view.View.GONE);
        // The cached features are kept in ArcGISLayer_1.json, which holds the ERF_NO attribute.
        assertTrue(ForcelinkUtils.getInstance(again).readFromFile("ArcGISLayer_1.json").contains("ERF_NO"));
    }
}
