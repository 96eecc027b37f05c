/*
 * Exercises CacheHelper against the stub server. Arrival times are cached per stop and line in
 * PENDING, SUCCESS and ERROR rows that expire. The other tests cover stops near a point with an
 * optional line filter, favourites, the address history and the order of line names. Each test
 * gets a fresh helper, closed after it.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;

import java.net.*;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.*;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {
	private final Context m_oContext = RuntimeEnvironment.getApplication();
	private CacheHelper m_oCh;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oCh = new CacheHelper(m_oContext);
	}

	@After
	public void tearDown() {
		m_oCh.close();
	}

	/**
	 * The status column of the arrival row for this stop and line, or null when there is no such
	 * row.
	 */
	private String status(int iStop, String sRoute) {
		try (Cursor oCursor = m_oCh.getWritableDatabase().rawQuery("SELECT status FROM cache_orari WHERE codice_fermata = ? AND codice_linea = ?", new String[] { "" + iStop, sRoute })) {
			return oCursor.moveToNext() ? oCursor.getString(0) : null;
		}
	}

	/** The lookup equals the time left to the route's next passage in the stub's timetable (within one minute). */
	private void assertArrival(boolean bMode, String sStop, String sRoute) throws Exception {
		ZonedDateTime oNow;
		String sShown;
		// Repeats the lookup until the minute did not change around it, so the expected wait below
		// is computed from the same minute the lookup used.
		do {
			oNow = ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES);
			sShown = m_oCh.getOrarioDiArrivo(bMode, Integer.parseInt(sStop), sRoute, sRoute);
		} while (!oNow.equals(ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES)));
		// The first entry is null when the line has no further passage today, which the cache
		// shows as a fixed text.
		ZonedDateTime oNext = StubData.get().nextToday(StubData.get().stop(sStop), StubData.get().line(sRoute), oNow).get(0);
		assertEquals(oNext == null ? "Nessuna altra corsa oggi" : TbusUtil.formattaTempoResiduo(m_oContext, (int) ChronoUnit.MINUTES.between(oNow, oNext)), sShown);
	}

	@Test
	public void arrivalLookupsWithoutARowPendingSuccessErrorAndExpiry() throws Exception {
		// With the first argument true a miss gives null, while with false the next line gets a
		// value and leaves a SUCCESS row.
		assertNull(m_oCh.getOrarioDiArrivo(true, 101, "19", "19")); // nothing cached: the screens show the timetable
		assertArrival(false, "101", "19");
		assertEquals("SUCCESS", status(101, "19"));
		assertArrival(true, "101", "19"); // from the cache
		assertEquals("Nessuna corsa prevista", m_oCh.getOrarioDiArrivo(true, 101, "19", "27")); // no arrival of that line
		// a request under way: concurrent lookups don't repeat it
		m_oCh.getWritableDatabase().execSQL("INSERT INTO cache_orari (codice_fermata, codice_linea, orario_arrivo, status) VALUES (102, '27', '', 'PENDING')");
		assertNull(m_oCh.getOrarioDiArrivo(false, 102, "27", "27"));
		// a failed request: ERROR, and no new one until the row expires
		String sUrl = ReflectionHelpers.getField(m_oCh, "m_sUrl");
		try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ReflectionHelpers.setField(m_oCh, "m_sUrl", "http://127.0.0.1:" + oSocket.getLocalPort());
		}
		// The closed port makes the request throw, and the row stays with status ERROR.
		assertThrows(Exception.class, () -> m_oCh.getOrarioDiArrivo(false, 103, "96", "96"));
		assertEquals("ERROR", status(103, "96"));
		ReflectionHelpers.setField(m_oCh, "m_sUrl", sUrl);
		// The working URL is back, yet the lookup still gives null while the ERROR row is fresh.
		assertNull(m_oCh.getOrarioDiArrivo(false, 103, "96", "96"));
		// after 120 s every row is dropped and asked again
		m_oCh.getWritableDatabase().execSQL("UPDATE cache_orari SET inserimento = datetime('now', '-121 second')");
		assertNull(m_oCh.getOrarioDiArrivo(true, 101, "19", "19"));
		// The PENDING row of stop 102 was never looked up here, yet it is gone too.
		assertNull(status(102, "27"));
		// Stop 103 had an ERROR row; once that row has expired, a new request succeeds.
		assertArrival(false, "103", "96");
	}

	@Test
	public void stopsNearAPlaceWithoutARouteAfterTheSameWithOne() throws Exception {
		assertFalse(m_oCh.getFermateByPosizioneAndRaggio(44.494, 11.343, 500, "27").contains("Due Torri")); // line 27 doesn't stop there
		assertTrue(m_oCh.getFermateByPosizioneAndRaggio(44.494, 11.343, 500, null).contains("Due Torri"));
	}

	@Test
	public void favouritesKeptOnceWithTheAddressFoundThere() throws Exception {
		for (int i = 0; i < 2; i++) {
			Globals.Fermata oFermata = Globals.fermata();
			oFermata.m_sStopName = "Due Torri";
			oFermata.m_iStopId = 104;
			oFermata.m_sStopAddress = "given " + i;
			oFermata.m_sStopLat = "44.4945";
			oFermata.m_sStopLon = "11.3464";
			m_oCh.putFavorite(oFermata);
		}
		assertEquals(1, m_oCh.getFavorites().size());
		Globals.Fermata oFavorite = m_oCh.getFavorite(104);
		// The kept address is not the given one but the text of the stub place nearest the stop's
		// coordinates; name and coordinates are kept as given.
		assertEquals(StubData.nearestFirst(StubData.get().m_aPlaces, new StubData.Point(44.4945, 11.3464)).get(0).text(), oFavorite.m_sStopAddress);
		assertEquals("Due Torri 44.4945 11.3464", oFavorite.m_sStopName + " " + oFavorite.m_sStopLat + " " + oFavorite.m_sStopLon);
		m_oCh.deleteFavorite(104);
		assertNull(m_oCh.getFavorite(104));
		assertEquals(0, m_oCh.getFavorites().size());
	}

	@Test
	public void historyWithoutDuplicatesLimitedAndMatched() {
		for (String s : new String[] { "Via dei Sarti 3", "Piazza della Fiera 2", "Via dei Sarti 3", "Via delle Torri 15" }) m_oCh.putHistoryData(s);
		// Three distinct entries from four saves: the repeated one is stored once.
		assertEquals(new HashSet<String>(Arrays.asList("Via dei Sarti 3", "Piazza della Fiera 2", "Via delle Torri 15")), new HashSet<String>(m_oCh.getHistoryData(-1, "")));
		assertEquals(3, m_oCh.getHistoryData(-1, "").size());
		assertEquals(2, m_oCh.getHistoryData(2, "").size());
		// A lower-case fragment matches the capitalised entry, and only that entry.
		assertEquals(Arrays.asList("Via dei Sarti 3"), m_oCh.getHistoryData(6, "sarti"));
	}

	@Test
	public void routeNamesSortByLengthThenText() throws Exception {
		JSONArray aRoutes = new JSONArray();
		for (String s : new String[] { "T2", "101", "27", "5", "N1", "19" }) aRoutes.put(new JSONObject().put("route_short_name", s));
		// Order by length, then text: 5; then 19, 27, N1, T2, with digits before letters; then
		// 101.
		aRoutes = m_oCh.sort(aRoutes, m_oCh.new RouteNameComparator());
		String sNames = "";
		for (int i = 0; i < aRoutes.length(); i++) sNames += aRoutes.getJSONObject(i).getString("route_short_name") + " ";
		assertEquals("5 19 27 N1 T2 101 ", sNames); // zero-padded: numbers by value
	}
}
