/*
 * Robolectric tests of the nearby-stops screen, run against a stubbed phone. Each test starts the
 * activity and feeds it a position: a GPS fix, a map tap, a typed address, intent extras, or a
 * latitude and longitude set in Globals before the build. Each then waits until the stop list
 * drawn in layout_fermate equals the list that expected() rebuilds from StubData. The helpers
 * shown(), rows() and alert() read the screen, popup() drives the action-bar menu, and map()
 * reaches the stub GoogleMap that records markers and listeners. Polling tasks are read through
 * the private field m_oAsyncTaskList. Every controller a test builds is paused, stopped and
 * destroyed before the test ends, so its listeners and tasks do not outlive it.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.*;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.net.*;
import java.util.*;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import it.quarovex.stub.Phone;
import it.quarovex.stub.ShadowGeocoderStub;
import it.quarovex.stub.StubData;
import it.quarovex.util.AutoCompleteTextViewEx;
import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class FermateVicineActivityTest {
	/**
	 * The point used for the first fix and for Globals in several tests; expected(LAT, LNG, ...)
	 * lists the stub stops within 500 m of it.
	 */
	private static final double LAT = 44.494, LNG = 11.343;
	/** What polling writes: the time left, or (late at night) that no trip is left. */
	private static final Pattern LIVE = Pattern.compile("in arrivo( tra (\\d+ minut[oi]|\\d+ ore e \\d+ minuti))?|Nessuna altra corsa oggi|Nessuna corsa prevista");
	/**
	 * The stub data singleton; expected(), the address checks and the search-box check all compute
	 * their answers from it.
	 */
	private final StubData m_oData = StubData.get();

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/**
	 * The cast assumes iId names a TextView; any other view type throws ClassCastException.
	 */
	private static String text(View oView, int iId) {
		return ((TextView) oView.findViewById(iId)).getText().toString();
	}

	/**
	 * Gives "" rather than null before any alert has been shown, so waitFor conditions can call
	 * equals or startsWith directly. Otherwise it gives the message of the latest alert, even if
	 * that alert has since been dismissed.
	 */
	private static String alert() {
		return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : "" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	private static ViewGroup rows(Activity oActivity, int iStop) {
		// iStop is the stop's index among layout_fermate's children in display order, so 0 is the
		// first stop shown.
		return (ViewGroup) ((ViewGroup) oActivity.findViewById(R.id.layout_fermate)).getChildAt(iStop).findViewById(R.id.layout_linee_fermata);
	}

	/** Each stop shown ("name|address"), then its lines ("badge>terminus"). */
	private static List<String> shown(Activity oActivity) {
		// Each stop's header is followed by its own rows before the next stop. Comparing with
		// equals therefore checks both the stop order and the row order.
		List<String> aRet = new ArrayList<String>();
		ViewGroup oStops = (ViewGroup) oActivity.findViewById(R.id.layout_fermate);
		for (int i = 0; i < oStops.getChildCount(); i++) {
			aRet.add(text(oStops.getChildAt(i), R.id.text_denominazione_fermata) + "|" + text(oStops.getChildAt(i), R.id.text_ubicazione_fermata));
			for (int j = 0; j < rows(oActivity, i).getChildCount(); j++) {
				View oRow = rows(oActivity, i).getChildAt(j);
				aRet.add(oRow.findViewById(R.id.image_view_linea).getContentDescription() + ">" + text(oRow, R.id.text_view_linea_capolinea));
			}
		}
		return aRet;
	}

	/** The same from the stub's data: stops within 500 m (only sRoute's when bStops), with sRoute's trips (all if null). */
	private List<String> expected(double dLat, double dLng, String sRoute, boolean bStops) {
		List<String> aRet = new ArrayList<String>();
		StubData.Point oAt = new StubData.Point(dLat, dLng);
		for (StubData.Stop oStop : StubData.nearestFirst(m_oData.m_aStops, oAt)) {
			// Skips stops farther than 500 m. When bStops is set, it also skips stops whose lines
			// do not include sRoute's line.
			if (oAt.distanceTo(oStop) > 500 || (bStops && !m_oData.linesAt(oStop).contains(m_oData.line(sRoute)))) continue;
			// Follows the activity's header format, with the distance rounded to whole metres:
			// 12.6 m gives "(13 metri)".
			aRet.add(oStop.m_sName + " (N\u00b0 " + oStop.m_sId + ")|" + oStop.m_sAddress + " (" + Math.round(oAt.distanceTo(oStop)) + " metri)");
			// Adds one row per trip that departs from the stop, in m_aTrips order, so a line with
			// two trips there appears twice.
			for (StubData.Trip oTrip : m_oData.m_aTrips) {
				if (oTrip.departsFrom(oStop) && (sRoute == null || oTrip.m_oLine.m_sRouteId.equals(sRoute))) aRet.add(oTrip.m_oLine.m_sShortName + ">" + oTrip.terminus().m_sName);
			}
		}
		return aRet;
	}

	private static Menu popup(Activity oActivity, int iClick) {
		// Opening the bar's menu icon must create a fresh popup, otherwise getLatestPopupMenu
		// would return an older one. The menu is returned after the click so callers can see which
		// items are visible in the new state.
		oActivity.onOptionsItemSelected(shadowOf(oActivity).getOptionsMenu().findItem(R.id.fermate_vicine_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iClick));
		return oPopup.getMenu();
	}

	private static GoogleMap map(Activity oActivity) {
		// getMap returns the stub map, whose fields record the markers, the polylines and the
		// listeners the activity sets.
		return ((MapFragment) oActivity.getFragmentManager().findFragmentById(R.id.fragment_fermate_vicine)).getMap();
	}

	private ActivityController<FermateVicineActivity> start(Intent oIntent, List<String> aExpected) throws Exception {
		// setup() runs create through resume. The caller owns the returned controller and must
		// destroy it.
		ActivityController<FermateVicineActivity> oController = Robolectric.buildActivity(FermateVicineActivity.class, oIntent).setup();
		assertTrue(Phone.waitFor(() -> shown(oController.get()).equals(aExpected), 10000));
		return oController;
	}

	@Test
	public void nearbyStopsAfterTheFixWithMapSearchBoxFiltersAndAlerts() throws Exception {
		// every line is listed even when, late at night, its polled arrival says no trip is left
		FormHelper.setPreference(RuntimeEnvironment.getApplication(), "setting_mostra_tutte_linee", true);
		ActivityController<FermateVicineActivity> oController = Robolectric.buildActivity(FermateVicineActivity.class).setup();
		FermateVicineActivity a = oController.get();
		// Before any fix the activity shows its GPS wait alert. The fix is sent only once that
		// alert is up.
		assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000)); // waiting for the GPS
		Thread.sleep(200);
		Phone.fix(LAT, LNG);
		// null route and false bStops mean every stop within 500 m, each with all of its trips.
		assertTrue(Phone.waitFor(() -> shown(a).equals(expected(LAT, LNG, null, false)), 10000));
		// The subtitle is expected to be the stub place nearest to the fix.
		String sAddress = StubData.nearestFirst(m_oData.m_aPlaces, new StubData.Point(LAT, LNG)).get(0).text();
		assertEquals(sAddress, a.getActionBar().getSubtitle());
		// the map: the position, then each stop with its lines; an info window opens the stop
		GoogleMap oMap = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.fragment_fermate_vicine)).getMap();
		// One marker for the position, then one per stop, so four stops lie within reach here.
		assertEquals(5, oMap.m_aMarkers.size());
		assertEquals(sAddress, oMap.m_aMarkers.get(0).m_oOptions.m_sTitle);
		assertEquals("Piazza Grande", oMap.m_aMarkers.get(1).m_oOptions.m_sTitle);
		// The snippet lists one short name per trip, so each line with two trips shows twice, as
		// in "11, 11".
		assertEquals("11, 11, 19, 19, 27, 27, 96, 96", oMap.m_aMarkers.get(1).m_oOptions.m_sSnippet);
		oMap.m_oInfoWindowClickListener.onInfoWindowClick(oMap.m_aMarkers.get(1));
		// The info window of marker 1, the first stop, starts an activity carrying that stop's id,
		// 101.
		assertEquals(101, shadowOf(a).getNextStartedActivity().getIntExtra("StopId", -1)); // DettaglioFermataActivity
		// map/text switch; the popup offers the other one
		assertFalse(popup(a, R.id.menu_switch_to_mappa).findItem(R.id.menu_switch_to_testo).isVisible());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_layout_fragment).getVisibility());
		assertFalse(popup(a, R.id.menu_switch_to_testo).findItem(R.id.menu_switch_to_mappa).isVisible());
		assertEquals(View.VISIBLE, a.findViewById(R.id.scroll_view_fermate_vicine).getVisibility());
		// a tap where no stop is near: the alert, and the stops shown stay
		oMap.m_oMapClickListener.onMapClick(new LatLng(44.47, 11.30));
		assertTrue(Phone.waitFor(() -> alert().equals("Nessuna fermata vicina:\nVia del Bosco 1, Bologna"), 5000));
		assertEquals(expected(LAT, LNG, null, false), shown(a));
		assertFalse(a.isFinishing());
		// the search box suggests places, nearest first, then history
		AutoCompleteTextViewEx oSearch = (AutoCompleteTextViewEx) a.findViewById(R.id.auto_complete_text_view_indirizzo);
		CacheHelper oCh = new CacheHelper(a);
		// One history entry is stored before filtering, so the suggestions can be checked for
		// places first and history last.
		oCh.putHistoryData("Via dei Fabbri 2");
		oCh.close();
		// A one-element array lets the lambda flag the end of the filter, which finishes
		// asynchronously.
		boolean[] aDone = new boolean[1];
		((Filterable) oSearch.getAdapter()).getFilter().filter("Via dei", n -> aDone[0] = true);
		assertTrue(Phone.waitFor(() -> aDone[0], 5000));
		String sShown = "", sPlaces = "";
		for (int i = 0; i < oSearch.getAdapter().getCount(); i++) sShown += ((ListAdapter) oSearch.getAdapter()).getItem(i) + ";";
		for (StubData.Place oPlace : StubData.nearestFirst(m_oData.placesMatching("Via dei"), new StubData.Point(LAT, LNG))) sPlaces += oPlace.text() + ";";
		// Expected: the places matching "Via dei" ordered by distance from LAT/LNG, then the
		// single history entry, each followed by ";".
		assertEquals(sPlaces + "Via dei Fabbri 2;", sShown);
		// a typed address: the stops there, the address as subtitle; the popup brings the box back
		StubData.Place oPlace = m_oData.placesMatching("Via delle Torri 15").get(0);
		oSearch.setText("Via delle Torri 15");
		// The search action runs the search; afterwards the box is hidden until the popup's search
		// item brings it back.
		oSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(Phone.waitFor(() -> shown(a).equals(expected(oPlace.m_dLat, oPlace.m_dLng, null, false)), 10000));
		assertEquals(oPlace.text(), a.getActionBar().getSubtitle());
		assertEquals(View.GONE, oSearch.getVisibility());
		popup(a, R.id.menu_cerca_fermate);
		assertEquals(View.VISIBLE, oSearch.getVisibility());
		oSearch.setText("Via Inesistente 9");
		oSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An address the geocoder cannot find gives an alert instead of a search.
		assertTrue(Phone.waitFor(() -> alert().equals("Indirizzo non trovato"), 5000));
		// the GPS menu searches where the next fix is
		popup(a, R.id.menu_mirino_gps);
		Thread.sleep(200);
		// After the GPS menu item, the next fix becomes the search point.
		Phone.fix(44.4928, 11.341);
		assertTrue(Phone.waitFor(() -> shown(a).equals(expected(44.4928, 11.341, null, false)), 10000));
		// the server down
		try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ReflectionHelpers.setField(ReflectionHelpers.getField(a, "m_oCh"), "m_sUrl", "http://127.0.0.1:" + oSocket.getLocalPort());
		}
		oMap.m_oMapClickListener.onMapClick(new LatLng(44.505, 11.3425));
		// Only the alert's first line is checked.
		assertTrue(Phone.waitFor(() -> alert().startsWith("Exception n.11\n"), 10000));
		oController.pause().stop().destroy();
		// from the lines screen: that route's stops and rows; from a route's detail: that line's rows near the point
		Globals.getInst().m_dLatitude = LAT;
		Globals.getInst().m_dLongitude = LNG;
		// RouteId "27" keeps only the stops served by route 27 and, at each of them, only route
		// 27's rows.
		start(new Intent().putExtra("RouteId", "27"), expected(LAT, LNG, "27", true)).pause().stop().destroy();
		// ShortName plus explicit coordinates: every stop within 500 m of that point, but only
		// route 96's rows.
		ActivityController<FermateVicineActivity> oRoute = start(new Intent().putExtra("ShortName", "96").putExtra("Latitude", 44.4928).putExtra("Longitude", 11.341), expected(44.4928, 11.341, "96", false));
		// there a tap searches where it is
		map(oRoute.get()).m_oMapClickListener.onMapClick(new LatLng(LAT, LNG));
		assertTrue(Phone.waitFor(() -> shown(oRoute.get()).equals(expected(LAT, LNG, "96", false)), 10000));
		oRoute.pause().stop().destroy();
	}

	@Test
	public void rowsPollTheirArrivalAtOnceStopWhenLeftAndRestartOnReturn() throws Exception {
		Globals.getInst().m_dLatitude = LAT;
		Globals.getInst().m_dLongitude = LNG;
		// route 11 at stop 101 answered earlier without its trips: its rows are left out
		CacheHelper oCh = new CacheHelper(RuntimeEnvironment.getApplication());
		// A cached SUCCESS answer with an empty arrival list for route 11 at stop 101 makes the
		// activity leave out that route's rows.
		oCh.getWritableDatabase().execSQL("INSERT INTO cache_orari (codice_fermata, codice_linea, orario_arrivo, status) VALUES (101, '11', '[]', 'SUCCESS')");
		oCh.close();
		List<String> aExpected = expected(LAT, LNG, null, false);
		// Index 0 is stop 101's header, the nearest stop, so entries 1 and 2 are its two route 11
		// rows.
		aExpected.subList(1, 3).clear(); // stop 101's rows 11_A and 11_R
		ActivityController<FermateVicineActivity> oController = start(new Intent(), aExpected);
		FermateVicineActivity a = oController.get();
		// stop 101's rows (routes 19, 27, 96) all get their live arrival within seconds
		ViewGroup oRows = rows(a, 0);
		assertTrue(Phone.waitFor(() -> {
			String sRoutes = "";
			for (int i = 0; i < oRows.getChildCount(); i++) {
				View oRow = oRows.getChildAt(i);
				// A row counts once its arrival text matches LIVE or once it has been hidden. The
				// badges of the rows that count are joined, and the three routes are then looked
				// for in that string.
				if (LIVE.matcher(text(oRow, R.id.text_view_linea_in_arrivo)).matches() || oRow.getVisibility() == View.GONE) sRoutes += oRow.findViewById(R.id.image_view_linea).getContentDescription();
			}
			return sRoutes.contains("19") && sRoutes.contains("27") && sRoutes.contains("96");
		}, 6000));
		// The condition never holds, so this just waits the full 500 ms.
		Phone.waitFor(() -> false, 500);
		// leaving cancels the polling; coming back starts it again
		oController.pause();
		// After pause, the first six tasks' texts and the first row's text are cleared. If polling
		// were still running, the 2 s wait would fill them in again.
		List<AsyncTaskInfoLinea> aTasks = ReflectionHelpers.<List<AsyncTaskInfoLinea>>getField(a, "m_oAsyncTaskList").subList(0, 6);
		for (AsyncTaskInfoLinea oTask : aTasks) oTask.m_sArrivoText = null;
		TextView oFirst = (TextView) oRows.getChildAt(0).findViewById(R.id.text_view_linea_in_arrivo);
		oFirst.setText("");
		Phone.waitFor(() -> false, 2000);
		for (AsyncTaskInfoLinea oTask : aTasks) assertNull(oTask.m_sArrivoText);
		assertEquals("", oFirst.getText().toString());
		oController.resume();
		// Resuming must restart the polling, so the first row's text matches LIVE again.
		assertTrue(Phone.waitFor(() -> LIVE.matcher(oFirst.getText()).matches(), 5000));
		oController.pause().stop().destroy();
	}

	@Test
	public void leftBeforeTheFixAfterTwoGpsMenuTapsNoGpsNorWaitStays() throws Exception {
		LocationManager oGps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		ActivityController<FermateVicineActivity> oController = Robolectric.buildActivity(FermateVicineActivity.class).setup();
		popup(oController.get(), R.id.menu_mirino_gps);
		popup(oController.get(), R.id.menu_mirino_gps);
		// Two taps on the GPS menu item register a single location listener, not two.
		assertEquals(1, shadowOf(oGps).getLocationUpdateListeners().size());
		oController.pause().stop().destroy();
		assertEquals(0, shadowOf(oGps).getLocationUpdateListeners().size());
		// After destroy, exactly three of the dialogs shown are no longer showing.
		assertTrue(Phone.waitFor(() -> new ArrayList<Dialog>(ShadowDialog.getShownDialogs()).stream().filter(o -> !o.isShowing()).count() == 3, 5000));
	}

	@Test
	public void recreatedAfterATapItSearchesThereOnlyAndOnlyItsRowsPoll() throws Exception {
		Globals.getInst().m_dLatitude = LAT;
		Globals.getInst().m_dLongitude = LNG;
		ActivityController<FermateVicineActivity> oController = start(new Intent(), expected(LAT, LNG, null, false));
		// The tap moves the search point away from the Globals position.
		map(oController.get()).m_oMapClickListener.onMapClick(new LatLng(44.4928, 11.341));
		List<String> aThere = expected(44.4928, 11.341, null, false);
		assertTrue(Phone.waitFor(() -> shown(oController.get()).equals(aThere), 10000));
		oController.recreate();
		FermateVicineActivity a = oController.get();
		// The recreated activity searches at the tapped point again, not at the Globals position.
		assertTrue(Phone.waitFor(() -> shown(a).equals(aThere), 10000));
		int iRows = 0;
		for (int i = 0; i < ((ViewGroup) a.findViewById(R.id.layout_fermate)).getChildCount(); i++) iRows += rows(a, i).getChildCount();
		// One polling task per row shown, so no task is left over from the search made before the
		// recreate.
		assertEquals(iRows, ReflectionHelpers.<List<?>>getField(a, "m_oAsyncTaskList").size());
		oController.pause().stop().destroy();
	}

	/** The device's geocoder, which may wait on the network: never on the main thread. */
	@Implements(Geocoder.class)
	public static class OffMainGeocoder extends ShadowGeocoderStub {
		@Implementation
		protected List<Address> getFromLocation(double dLat, double dLng, int iMax) {
			// A call from the main thread fails here, so the subtitle check below holds only when
			// the name is looked up off that thread.
			assertFalse(Looper.getMainLooper().isCurrentThread());
			return super.getFromLocation(dLat, dLng, iMax);
		}
	}

	@Test
	@Config(shadows = OffMainGeocoder.class)
	public void thePlaceSearchedIsNamedOffTheMainThread() throws Exception {
		Globals.getInst().m_dLatitude = LAT;
		Globals.getInst().m_dLongitude = LNG;
		ActivityController<FermateVicineActivity> oController = start(new Intent(), expected(LAT, LNG, null, false));
		assertEquals(StubData.nearestFirst(m_oData.m_aPlaces, new StubData.Point(LAT, LNG)).get(0).text(), oController.get().getActionBar().getSubtitle());
		oController.pause().stop().destroy();
	}
}
