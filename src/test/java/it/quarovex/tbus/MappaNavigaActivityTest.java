/*
 * Robolectric tests of the walking-route map. open() starts MappaNavigaActivity with a stop's
 * coordinates and name, while the start point comes from the position already stored in Globals.
 * The activity adds a start marker and a stop marker, then asks the stub server's Directions
 * endpoint for a route and draws it as a polyline. A missing route or a failed call instead ends
 * in an alert. A third test calls GoogleUtil.parseJsonDirections directly, and tearDown destroys
 * whatever controller a test leaves set.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubServer;
import it.quarovex.util.GoogleUtil;

@RunWith(RobolectricTestRunner.class)
public class MappaNavigaActivityTest {
	/**
	 * Kept so a test can reach the stub's HTTP server by reflection.
	 */
	private StubServer m_oServer;
	private ActivityController<MappaNavigaActivity> m_oController;

	@Before
	public void setUp() throws Exception {
		m_oServer = Phone.start();
	}

	@After
	public void tearDown() {
		// A test that has already destroyed its controller sets it to null, so it is not torn down
		// twice.
		if (m_oController != null) m_oController.pause().stop().destroy();
	}

	/** Opens the walking map to the stop at lat/lng as the stop detail does; the start is the last position. */
	private MappaNavigaActivity open(double dLat, double dLng) {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), MappaNavigaActivity.class)
				.putExtra("stop_latitude", dLat).putExtra("stop_longitude", dLng).putExtra("stop_nome_fermata", "Fermata Piazza Grande");
		m_oController = Robolectric.buildActivity(MappaNavigaActivity.class, oIntent).setup();
		return m_oController.get();
	}

	private static GoogleMap map(MappaNavigaActivity a) {
		return ((MapFragment) a.getFragmentManager().findFragmentById(R.id.fragment_naviga)).getMap();
	}

	/** The alert shown once the Directions call has ended. */
	private static AlertDialog alert() throws Exception {
		// Waits up to 10 s for any alert to appear, then returns the latest one.
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void markersAndTheStubsWalkingRouteAsABluePolylineFromTheStart() throws Exception {
		// Via dei Sarti 3 (last GPS position) to Piazza Grande (stop 101).
		Globals.getInst().m_dLatitude = 44.4937;
		Globals.getInst().m_dLongitude = 11.3425;
		MappaNavigaActivity a = open(44.494, 11.343);
		GoogleMap oMap = map(a);
		assertEquals(2, oMap.m_aMarkers.size());
		assertEquals(a.getString(R.string.label_partenza), oMap.m_aMarkers.get(0).m_oOptions.m_sTitle);
		assertEquals(R.drawable.partenza_drop, oMap.m_aMarkers.get(0).m_oOptions.m_oIcon.m_iResourceId);
		assertEquals(44.4937, oMap.m_aMarkers.get(0).m_oOptions.m_oPosition.latitude, 0);
		assertEquals(11.3425, oMap.m_aMarkers.get(0).m_oOptions.m_oPosition.longitude, 0);
		assertEquals("Fermata Piazza Grande", oMap.m_aMarkers.get(1).m_oOptions.m_sTitle);
		assertEquals(R.drawable.fermata_drop_rossa, oMap.m_aMarkers.get(1).m_oOptions.m_oIcon.m_iResourceId);
		assertEquals(44.494, oMap.m_aMarkers.get(1).m_oOptions.m_oPosition.latitude, 0);

		// The stub walks the straight line in four steps: the start, then its five decoded points.
		assertTrue(Phone.waitFor(() -> oMap.m_aPolylines.size() == 1, 10000));
		PolylineOptions oLine = oMap.m_aPolylines.get(0);
		assertEquals(Color.BLUE, oLine.m_iColor);
		// Six points: the start marker's position, then the five points decoded from the stub's
		// answer.
		assertEquals(6, oLine.m_aPoints.size());
		assertEquals(oMap.m_aMarkers.get(0).m_oOptions.m_oPosition, oLine.m_aPoints.get(0));
		for (int i = 1; i < 6; i++) {
			// Point i lies (i-1)/4 of the way to the stop, so i=5 is 44.4940, 11.3430, the stop
			// itself. The tolerance allows for the five-decimal rounding of encoded polylines.
			assertEquals(44.4937 + 0.0003 * (i - 1) / 4, oLine.m_aPoints.get(i).latitude, 1.01e-5);
			assertEquals(11.3425 + 0.0005 * (i - 1) / 4, oLine.m_aPoints.get(i).longitude, 1.01e-5);
		}
		// A route that draws leaves no alert behind.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noRouteAlertClosesTheScreenAndAFailedCallIsReported() throws Exception {
		// From 30 km away: farther than the stub walks, so no route.
		Globals.getInst().m_dLatitude = 44.30;
		Globals.getInst().m_dLongitude = 11.10;
		MappaNavigaActivity a = open(44.494, 11.343);
		AlertDialog oAlert = alert();
		assertEquals(a.getString(R.string.msg_nessuna_navigazione_trovata), shadowOf(oAlert).getMessage());
		assertEquals(0, map(a).m_aPolylines.size());
		// The neutral button closes the screen; idling the looper lets the click's work run first.
		oAlert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		m_oController.pause().stop().destroy();
		m_oController = null;
		// Reset so that alert() waits for the next call's dialog instead of returning this one.
		ShadowAlertDialog.reset();

		// The Directions service drops the connection without answering.
		Field oField = StubServer.class.getDeclaredField("m_oHttp");
		oField.setAccessible(true);
		HttpServer oHttp = (HttpServer) oField.get(m_oServer);
		// This handler throws, so the connection is closed with no answer.
		oHttp.createContext("/maps/api/directions/json", x -> { throw new java.io.IOException("dropped"); });
		try {
			MappaNavigaActivity b = open(44.494, 11.343);
			oAlert = alert();
			assertEquals(b.getString(R.string.msg_response_exception), shadowOf(oAlert).getMessage());
			assertEquals(0, map(b).m_aPolylines.size());
			// Unlike the no-route case, a failed call leaves the screen open.
			assertTrue(!b.isFinishing());
		}
		finally {
			// Removed in finally, so the handler goes away even when an assertion fails.
			oHttp.removeContext("/maps/api/directions/json");
		}
	}

	@Test
	public void parseJsonDirectionsDecodesEachRoutesStepsAndGivesNoRouteForAnEmptyAnswer() throws Exception {
		// Google's documented example polyline as the first step; each step's points start from zero.
		String sJson = "{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"steps\":[{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC_mqNvxq`@\"}},"
				+ "{\"polyline\":{\"points\":\"_ulLnnqC\"}}]}]}]}";
		List<List<HashMap<String, String>>> aRoutes = GoogleUtil.parseJsonDirections(sJson);
		// A single route whose points are those of all its steps, joined in step order.
		assertEquals(1, aRoutes.size());
		String sPoints = "";
		for (HashMap<String, String> oPoint : aRoutes.get(0)) sPoints += Double.parseDouble(oPoint.get("lat")) + "," + Double.parseDouble(oPoint.get("lng")) + " ";
		assertEquals("38.5,-120.2 40.7,-120.95 43.252,-126.453 2.2,-0.75 ", sPoints);
		// An answer with no routes gives an empty list.
		assertEquals(0, GoogleUtil.parseJsonDirections("{\"status\":\"ZERO_RESULTS\",\"routes\":[]}").size());
	}
}
