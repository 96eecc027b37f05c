/*
 * Tests the screen listing a line's stops from a chosen stop. It shows rows in a LinearLayout and
 * markers on the MapFragment's map, badges for connecting lines, the first stop's arrival, and
 * tracking driven by Phone.fix. Tracking moves the dot and the red marker and speaks the next
 * stop; a popup switches between map and text and turns tracking on or off. open builds each
 * screen with Fermata and Linea extras and keeps its controller in m_aOpen for tearDown. cacheTrip
 * writes a trip answer into cache_linee, so trips absent from StubData can be opened.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTextToSpeech;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;
import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class FermateLineaActivityTest {
	/**
	 * Every screen opened by the current test; tearDown pauses, stops and destroys each one in
	 * turn.
	 */
	private final List<ActivityController<FermateLineaActivity>> m_aOpen = new ArrayList<ActivityController<FermateLineaActivity>>();

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@After
	public void tearDown() {
		for (ActivityController<FermateLineaActivity> c : m_aOpen) c.pause().stop().destroy();
	}

	/** Opens trip sTrip from stop iStopId as the nearby stops and the stop detail do; waits for the rows unless bWait is false. */
	private FermateLineaActivity open(String sTrip, int iStopId, boolean bWait) throws Exception {
		Globals.Fermata oFermata = Globals.fermata();
		oFermata.m_iStopId = iStopId;
		Globals.Linea oLinea = Globals.linea();
		oLinea.m_sTripId = sTrip;
		// Route id and short name are both the part before the first "_": "11_A" gives "11".
		oLinea.m_sRouteId = oLinea.m_sTripShortName = sTrip.split("_")[0];
		oLinea.m_sCapoliena = "Ospedale dei Colli";
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), FermateLineaActivity.class).putExtra("Fermata", oFermata).putExtra("Linea", oLinea);
		m_aOpen.add(Robolectric.buildActivity(FermateLineaActivity.class, oIntent).setup());
		FermateLineaActivity a = m_aOpen.get(m_aOpen.size() - 1).get();
		// With bWait false it returns at once, for cases where no rows come or the load is held
		// back.
		assertTrue(!bWait || Phone.waitFor(() -> rows(a).getChildCount() > 0, 10000));
		return a;
	}

	private static LinearLayout rows(FermateLineaActivity a) {
		return (LinearLayout) a.findViewById(R.id.layout_fermate_linee);
	}

	private static int res(FermateLineaActivity a, int iRow, int iId) {
		return shadowOf(((ImageView) rows(a).getChildAt(iRow).findViewById(iId)).getDrawable()).getCreatedFromResId();
	}

	private static String text(FermateLineaActivity a, int iRow, int iId) {
		return ((TextView) rows(a).getChildAt(iRow).findViewById(iId)).getText().toString();
	}

	/** The row whose dot is on (the current stop), or -1. */
	private static int current(FermateLineaActivity a) {
		// The last row with the dot on wins; -1 when none is on.
		int iRet = -1;
		for (int i = 0; i < rows(a).getChildCount(); i++) {
			if (res(a, i, R.id.image_view_pallino_posizione) == R.drawable.pallino_posizione_on) iRet = i;
		}
		return iRet;
	}

	private static List<String> badges(ViewGroup oLayout) {
		List<String> aRet = new ArrayList<String>();
		for (int i = 0; i < oLayout.getChildCount(); i++) {
			// Only ImageView children count, so the "more results" TextView is left out.
			if (oLayout.getChildAt(i) instanceof ImageView) aRet.add(oLayout.getChildAt(i).getContentDescription().toString());
		}
		return aRet;
	}

	/** A made-up stop of a /tb/trip answer. */
	private static JSONObject stop(int iId, double dLat, JSONArray aCross) throws Exception {
		// All values are strings and the longitude is fixed at "11.3", so made-up stops differ
		// only in latitude.
		return new JSONObject().put("stop_id", Integer.toString(iId)).put("stop_name", "S" + iId).put("stop_lat", Double.toString(dLat)).put("stop_lon", "11.3").put("cross", aCross);
	}

	/** Puts a made-up /tb/trip answer from its first stop into the app's trip cache, as a call would have. */
	private static void cacheTrip(String sTrip, JSONArray aStops) throws Exception {
		CacheHelper oCh = new CacheHelper(RuntimeEnvironment.getApplication());
		// The row is keyed by the first stop's id, so the trip is found when it is opened from
		// that stop.
		oCh.getWritableDatabase().execSQL("INSERT INTO cache_linee (trip_id, stop_id, dati_fermate) VALUES (?, ?, ?)", new Object[] { sTrip, aStops.getJSONObject(0).getInt("stop_id"), aStops.toString() });
		oCh.close();
	}

	private static PopupMenu popup(FermateLineaActivity a) {
		shadowOf(a).clickMenuItem(R.id.fermate_linea_icon_menu);
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	/** What the first row shows for the stub's next passage of line 11 at stop 101. */
	private static String arrival(Context oContext) {
		// %tR formats as HH:mm; a null first passage formats as "null" and is mapped to the no-run
		// label.
		String sTime = String.format("%tR", StubData.get().nextToday(StubData.get().stop("101"), StubData.get().line("11"), java.time.ZonedDateTime.now()).get(0));
		return sTime.equals("null") ? oContext.getString(R.string.label_oggi_nessuna_corsa) : TbusUtil.formattaTempoResiduo(oContext, Util.minutiResidui(sTime));
	}

	@Test
	public void lineStopsWithArrivalMarkersAndTrackingThenNoOtherStopAlert() throws Exception {
		Context oContext = RuntimeEnvironment.getApplication();
		FormHelper.setPreference(oContext, "setting_abilita_suono", true);
		FormHelper.setPreference(oContext, "setting_schermo_attivo_su_tracciamento", true);
		// Read before opening and again after reading the row, so a minute change in between still
		// matches.
		String sBefore = arrival(oContext);
		FermateLineaActivity a = open("11_A", 101, true);
		assertEquals("11 - Ospedale dei Colli", a.getActionBar().getSubtitle());
		// The keep-screen-on flag follows the tracking preference set above.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// The stops from 101 on, the connecting lines sorted, the first stop's arrival polled.
		StubData.Trip oTrip = StubData.get().trip("11_A");
		int iFrom = oTrip.indexOf(StubData.get().stop("101"));
		// Rows start at the opened stop: a trip of 8 stops with 101 at index 2 gives 6 rows.
		assertEquals(oTrip.m_aStops.length - iFrom, rows(a).getChildCount());
		assertEquals("[19, 27, 96]", badges((ViewGroup) rows(a).getChildAt(0).findViewById(R.id.layout_icone_linee)).toString());
		// The first row's badge layout going away is the sign that its arrival has been shown.
		assertTrue(Phone.waitFor(() -> rows(a).getChildAt(0).findViewById(R.id.layout_icone_linee).getVisibility() == View.GONE, 10000));
		String sArrival = text(a, 0, R.id.text_in_arrivo);
		assertTrue(sArrival, sArrival.equals(sBefore) || sArrival.equals(arrival(oContext)));
		GoogleMap oMap = ((MapFragment) a.getFragmentManager().findFragmentById(R.id.fragment_fermate_linee)).getMap();
		for (int i = 0; i < rows(a).getChildCount(); i++) {
			assertEquals(oTrip.m_aStops[iFrom + i].m_sName, text(a, i, R.id.text_fermata));
			assertEquals(oTrip.m_aStops[iFrom + i].m_sName, oMap.m_aMarkers.get(i).m_oOptions.m_sTitle);
			assertEquals(R.drawable.fermata_drop_grigia, oMap.m_aMarkers.get(i).m_oOptions.m_oIcon.m_iResourceId);
		}
		assertEquals("Linee: 19, 27, 96", oMap.m_aMarkers.get(0).m_oOptions.m_sSnippet);
		// Marker 1's info window opens the stop detail for that stop, 104.
		oMap.m_oInfoWindowClickListener.onInfoWindowClick(oMap.m_aMarkers.get(1));
		Intent oStarted = shadowOf(a).getNextStartedActivity();
		assertEquals(DettaglioFermataActivity.class.getName(), oStarted.getComponent().getClassName());
		assertEquals(104, oStarted.getIntExtra("StopId", -1));

		// At the first stop: dot, red marker and each row's distance.
		StubData.Stop o101 = StubData.get().stop("101"), o104 = StubData.get().stop("104");
		Phone.fix(o101.m_dLat, o101.m_dLng);
		assertEquals(0, current(a));
		assertEquals(R.drawable.fermata_drop_rossa, oMap.m_aMarkers.get(0).m_oOptions.m_oIcon.m_iResourceId);
		float[] aMetres = new float[1];
		Location.distanceBetween(o101.m_dLat, o101.m_dLng, o104.m_dLat, o104.m_dLng, aMetres);
		// Distances are measured from the fix, so the current stop shows 0 metri.
		assertEquals("Piazza Grande (0 metri)", text(a, 0, R.id.text_fermata));
		assertEquals("Due Torri (" + Math.round(aMetres[0]) + " metri)", text(a, 1, R.id.text_fermata));

		// Halfway: the bar toward the next stop blinks and the next stop is spoken.
		Phone.fix((o101.m_dLat + o104.m_dLat) / 2, (o101.m_dLng + o104.m_dLng) / 2);
		assertEquals(0, current(a));
		// The bar must turn on and then off again, each within 3000 ms: it blinks.
		assertTrue(Phone.waitFor(() -> res(a, 1, R.id.image_view_barra_posizione_sopra) == R.drawable.barra_posizione_on, 3000));
		assertTrue(Phone.waitFor(() -> res(a, 1, R.id.image_view_barra_posizione_sopra) == R.drawable.barra_posizione_off, 3000));
		// Exactly one utterance so far: the next stop's name.
		assertEquals("[Prossima fermata: " + text(a, 1, R.id.text_fermata) + "]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());

		// At the next stop: the pointer moves on, the first stop's arrival goes.
		Phone.fix(o104.m_dLat, o104.m_dLng);
		assertEquals(1, current(a));
		assertEquals(R.drawable.fermata_drop_grigia, oMap.m_aMarkers.get(0).m_oOptions.m_oIcon.m_iResourceId);
		assertEquals(R.drawable.fermata_drop_rossa, oMap.m_aMarkers.get(1).m_oOptions.m_oIcon.m_iResourceId);
		// The row left behind shows its lower bar on, toward the new current stop.
		assertEquals(R.drawable.barra_posizione_on, res(a, 0, R.id.image_view_barra_posizione_sotto));
		assertEquals(View.GONE, rows(a).getChildAt(0).findViewById(R.id.text_in_arrivo).getVisibility());
		m_aOpen.get(0).pause().resume(); // and after the screen was left
		// A condition that is never true makes this a fixed 2000 ms pause.
		Phone.waitFor(() -> false, 2000);
		assertEquals(View.GONE, rows(a).getChildAt(0).findViewById(R.id.text_in_arrivo).getVisibility());

		// The popup: map view, then tracking off (screen no longer kept on, fixes ignored).
		PopupMenu oPopup = popup(a);
		assertTrue(oPopup.getMenu().findItem(R.id.menu_switch_to_mappa).isVisible() && !oPopup.getMenu().findItem(R.id.menu_switch_to_testo).isVisible());
		assertTrue(oPopup.getMenu().findItem(R.id.menu_disattiva_tracciamento).isVisible() && !oPopup.getMenu().findItem(R.id.menu_attiva_tracciamento).isVisible());
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(R.id.menu_switch_to_mappa));
		assertEquals(View.GONE, a.findViewById(R.id.scroll_view_fermate_linee).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.linear_layout_fragment).getVisibility());
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(R.id.menu_disattiva_tracciamento));
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		StubData.Stop o107 = StubData.get().stop("107");
		Phone.fix(o107.m_dLat, o107.m_dLng);
		// With tracking off, the fix at 107 leaves the current row at 1.
		assertEquals(1, current(a));
		oPopup = popup(a);
		assertTrue(oPopup.getMenu().findItem(R.id.menu_switch_to_testo).isVisible() && oPopup.getMenu().findItem(R.id.menu_attiva_tracciamento).isVisible());

		// A stop the trip does not serve: the stub answers [] and the screen says so, then closes.
		FermateLineaActivity b = open("11_A", 105, false);
		// ProgressDialog is an AlertDialog too, so the wait lasts until the latest dialog is no
		// longer the progress one.
		assertTrue(Phone.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 10000));
		AlertDialog oAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(b.getString(R.string.msg_nessuna_altra_fermata), shadowOf(oAlert).getMessage());
		oAlert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(b.isFinishing());
	}

	@Test
	public void moreResultsLinkPastTwoRowsDrawsTheRestInRouteNameOrder() throws Exception {
		// 20 connecting lines, given unsorted.
		JSONArray aCross = new JSONArray();
		for (String s : "7 20 1 15 3 12 9 18 5 11 2 14 6 19 4 16 8 13 10 17".split(" ")) aCross.put(new JSONObject().put("route_short_name", s).put("route_color", "#112233").put("route_text_color", "#FFFFFF"));
		// The first stop has no connections; the second has all twenty.
		cacheTrip("X_1", new JSONArray().put(stop(901, 44.5, new JSONArray())).put(stop(902, 44.501, aCross)));

		FermateLineaActivity a = open("X_1", 901, true);
		ViewGroup oIcons = (ViewGroup) rows(a).getChildAt(1).findViewById(R.id.layout_icone_linee);
		// 320 px wide: 8 badges a row, two rows less the link's three cells.
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13]", badges(oIcons).toString());
		TextView oMore = (TextView) oIcons.getChildAt(oIcons.getChildCount() - 1);
		assertEquals(a.getString(R.string.label_piu_risultati), oMore.getText().toString());
		// The first stop's marker snippet says it has no connections.
		assertEquals(a.getString(R.string.label_nessuna_coincidenza), ((MapFragment) a.getFragmentManager().findFragmentById(R.id.fragment_fermate_linee)).getMap().m_aMarkers.get(0).m_oOptions.m_sSnippet);
		oMore.performClick();
		assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20]", badges(oIcons).toString());
		// After the tap the link is gone and only the 20 badges remain.
		assertEquals(20, oIcons.getChildCount());
	}

	@Test
	public void trackingPicksFirstStopWithin50mElseNearestWithin150mAndAdvances() throws Exception {
		// Stops northwards: S0, S1 33 m on, S2 300 m past S1, S3 333 m past S2.
		cacheTrip("Y_1", new JSONArray().put(stop(900, 44.5, new JSONArray())).put(stop(901, 44.5003, new JSONArray()))
				.put(stop(902, 44.503, new JSONArray())).put(stop(903, 44.506, new JSONArray())));
		FermateLineaActivity a = open("Y_1", 900, true);
		// Over 150 m from every stop, so no row is current.
		Phone.fix(44.5045, 11.3);
		assertEquals("167 m from the nearest stops", -1, current(a));
		// No stop is within 50 m, so the nearest within 150 m (S2) is taken.
		Phone.fix(44.5021, 11.3);
		assertEquals("100 m from S2, 233 m from the first", 2, current(a));

		FermateLineaActivity b = open("Y_1", 900, true);
		// S1 is nearer, but S0 is the first stop within 50 m, so S0 is taken.
		Phone.fix(44.50035, 11.3);
		assertEquals("39 m from the first stop, 6 m from S1", 0, current(b));
		Phone.fix(44.5005, 11.3);
		assertEquals("56 m from S0: covered 33 m to S1", 1, current(b));
		Phone.fix(44.5025, 11.3);
		assertEquals("247 m + 35 m from S1 is short of 300 m", 1, current(b));
		Phone.fix(44.50275, 11.3);
		assertEquals("272 m + 35 m from S1 is past 300 m", 2, current(b));
		// The row left behind has its dot off.
		assertFalse(res(b, 1, R.id.image_view_pallino_posizione) == R.drawable.pallino_posizione_on);
	}

	@Test
	public void leftWhileTheStopsLoadTheWaitClosesAndBackTheyComeWithTheArrival() throws Exception {
		// The load submitted during open goes to an executor that drops it; reset brings back the
		// normal one, so the reload on resume runs.
		ShadowPausedAsyncTask.overrideExecutor(r -> {}); // the load is still to come when the screen is left
		FermateLineaActivity a = open("11_A", 101, false);
		ShadowPausedAsyncTask.reset();
		// The wait dialog shown while the stops load.
		Dialog oWait = ShadowDialog.getLatestDialog();
		m_aOpen.get(0).pause();
		// Runs what pause posted before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(oWait.isShowing());
		m_aOpen.get(0).resume();
		assertTrue(Phone.waitFor(() -> rows(a).getChildCount() > 0 && rows(a).getChildAt(0).findViewById(R.id.layout_icone_linee).getVisibility() == View.GONE, 10000));
	}

	@Test
	public void soundTurnedOnInTheSettingsMeanwhileSpeaksTheNextStop() throws Exception {
		FermateLineaActivity a = open("11_A", 101, true);
		// The sound preference is switched on only after the screen is open; the pause and resume
		// below let the screen pick it up.
		FormHelper.setPreference(a, "setting_abilita_suono", true);
		m_aOpen.get(0).pause().resume();
		StubData.Stop o101 = StubData.get().stop("101"), o104 = StubData.get().stop("104");
		Phone.fix(o101.m_dLat, o101.m_dLng);
		// The midpoint toward 104, as in the first test, is what triggers the spoken stop.
		Phone.fix((o101.m_dLat + o104.m_dLat) / 2, (o101.m_dLng + o104.m_dLng) / 2);
		assertEquals("[Prossima fermata: " + text(a, 1, R.id.text_fermata) + "]", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().toString());
	}
}
