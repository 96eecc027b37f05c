/*
 * Robolectric test of the stop detail screen, opened for stop 104 with the user's position written
 * into Globals. It waits for the single stop view and checks four things: the name, the address
 * with its distance, the departing lines against the StubData trips, and the favourite star adding
 * and removing a CacheHelper entry. It then checks the intents started by a line row and by the
 * route arrow. Last, it opens stop 999 and expects an alert whose message starts "Exception
 * n.71\n" and whose neutral button finishes the screen.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class DettaglioFermataActivityTest {
	/**
	 * User position used by every test; both the expected distance and the walk intent's start
	 * point are derived from it.
	 */
	private static final double LAT = 44.4937, LNG = 11.3425;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		// Written through Globals.getInst() before every test, so each test starts from the same
		// position.
		Globals.getInst().m_dLatitude = LAT;
		Globals.getInst().m_dLongitude = LNG;
	}

	/**
	 * Reads the text of the TextView with id iId inside oView; a missing id or a view of another
	 * type fails the test with an exception.
	 */
	private static String text(View oView, int iId) {
		return ((TextView) oView.findViewById(iId)).getText().toString();
	}

	@Test
	public void stopWithDistanceLinesFavouriteStarAndItsLinks() throws Exception {
		StubData.Stop oStop = StubData.get().stop("104");
		// StopId goes as an int extra; setup() drives create, start and resume before the rows are
		// checked.
		ActivityController<DettaglioFermataActivity> oController = Robolectric.buildActivity(DettaglioFermataActivity.class, new Intent().putExtra("StopId", 104)).setup();
		DettaglioFermataActivity a = oController.get();
		ViewGroup oStops = (ViewGroup) a.findViewById(R.id.layout_fermate);
		// The rows arrive asynchronously; waitFor polls for up to 10000 ms and the assert fails
		// unless exactly one stop view appears.
		assertTrue(Phone.waitFor(() -> oStops.getChildCount() == 1, 10000));
		View oView = oStops.getChildAt(0);
		float[] aMetres = new float[1];
		// distanceBetween writes the metres into aMetres[0]; the screen shows them rounded, so
		// 123.6 m is expected as "124 metri".
		Location.distanceBetween(oStop.m_dLat, oStop.m_dLng, LAT, LNG, aMetres);
		assertEquals("Due Torri (N\u00b0 104)", text(oView, R.id.text_denominazione_fermata));
		assertEquals("Piazza delle Torri 1 (" + Math.round(aMetres[0]) + " metri)", text(oView, R.id.text_ubicazione_fermata));
		ViewGroup oRows = (ViewGroup) oView.findViewById(R.id.layout_linee_fermata);
		String sExpected = "", sShown = "";
		// One "short>terminus;" entry per trip leaving this stop, in m_aTrips order, so the
		// screen's rows must follow the same order.
		for (StubData.Trip oTrip : StubData.get().m_aTrips) {
			if (oTrip.departsFrom(oStop)) sExpected += oTrip.m_oLine.m_sShortName + ">" + oTrip.terminus().m_sName + ";";
		}
		for (int i = 0; i < oRows.getChildCount(); i++) {
			// A row's line name is read from its badge's content description, not from a text
			// view.
			sShown += oRows.getChildAt(i).findViewById(R.id.image_view_linea).getContentDescription() + ">" + text(oRows.getChildAt(i), R.id.text_view_linea_capolinea) + ";";
		}
		assertEquals(sExpected, sShown);
		// the star adds the stop with the address found at its position, and removes it
		View oStar = oView.findViewById(R.id.image_view_preferito);
		// The star's state is read from its content description: "Non preferito" before the tap,
		// "Preferito" after.
		assertEquals("Non preferito", oStar.getContentDescription());
		oStar.performClick();
		assertEquals("Preferito", oStar.getContentDescription());
		CacheHelper oCh = new CacheHelper(a);
		// The stored favourite must carry the text of the StubData place nearest to the stop, not
		// the stop's own address.
		assertEquals(StubData.nearestFirst(StubData.get().m_aPlaces, oStop).get(0).text(), oCh.getFavorite(104).m_sStopAddress);
		oStar.performClick();
		assertEquals("Non preferito", oStar.getContentDescription());
		assertNull(oCh.getFavorite(104));
		oCh.close();
		// a line opens its stops from here; the arrow the walk from the user to the stop
		oRows.getChildAt(1).performClick();
		Intent oLine = shadowOf(a).getNextStartedActivity();
		assertEquals(104, ((Globals.Fermata) oLine.getSerializableExtra("Fermata")).m_iStopId);
		assertEquals(sExpected.split(";")[1].split(">")[0], ((Globals.Linea) oLine.getSerializableExtra("Linea")).m_sTripShortName);
		oView.findViewById(R.id.image_view_rotta_verso).performClick();
		Intent oWalk = shadowOf(a).getNextStartedActivity();
		assertEquals(MappaNavigaActivity.class.getName(), oWalk.getComponent().getClassName());
		// All four coordinates are joined into one string so a failure shows them together; a
		// missing extra would appear as 0.0.
		assertEquals(LAT + "," + LNG + "," + oStop.m_dLat + "," + oStop.m_dLng, oWalk.getDoubleExtra("start_latitude", 0) + "," + oWalk.getDoubleExtra("start_longitude", 0)
				+ "," + oWalk.getDoubleExtra("stop_latitude", 0) + "," + oWalk.getDoubleExtra("stop_longitude", 0));
		// The first screen is torn down before the second is built.
		oController.pause().stop().destroy();
		// a stop the server doesn't know: the alert, and OK closes the screen
		DettaglioFermataActivity oUnknown = Robolectric.buildActivity(DettaglioFermataActivity.class, new Intent().putExtra("StopId", 999)).setup().get();
		// Prefixing "" turns a null message into "null", so the startsWith check cannot throw
		// while the alert is still missing.
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("Exception n.71\n"), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Runs the main-looper tasks posted by the click, so finish() has happened before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oUnknown.isFinishing());
	}
}
