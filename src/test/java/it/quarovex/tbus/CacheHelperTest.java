package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {
	private Context m_oContext;
	private CacheHelper m_oCh;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
		m_oCh = new CacheHelper(m_oContext);
	}

	@After
	public void tearDown() {
		m_oCh.close();
	}

	private String status(int iStop, String sRoute) {
		try (Cursor oCursor = m_oCh.getWritableDatabase().rawQuery("SELECT status FROM cache_orari WHERE codice_fermata = ? AND codice_linea = ?", new String[] { "" + iStop, sRoute })) {
			return oCursor.moveToNext() ? oCursor.getString(0) : null;
		}
	}

	/** The arrival text for the route's next passage at the stop in the stub's timetable, and the lookup's, within one minute. */
	private String[] arrival(boolean bMode, String sStop, String sRoute, String sShortName) throws Exception {
		while (true) {
			ZonedDateTime oNow = ZonedDateTime.now();
			String sShown = m_oCh.getOrarioDiArrivo(bMode, Integer.parseInt(sStop), sRoute, sShortName);
			ZonedDateTime oNext = StubData.get().nextToday(StubData.get().stop(sStop), StubData.get().line(sRoute), oNow).get(0);
			String sExpected = oNext == null ? m_oContext.getString(R.string.label_oggi_nessuna_corsa)
					: TbusUtil.formattaTempoResiduo(m_oContext, (int) ChronoUnit.MINUTES.between(oNow.truncatedTo(ChronoUnit.MINUTES), oNext));
			if (oNow.truncatedTo(ChronoUnit.MINUTES).equals(ZonedDateTime.now().truncatedTo(ChronoUnit.MINUTES))) return new String[] { sExpected, sShown };
		}
	}

	@Test
	public void arrivalLookupsWithoutARowPendingSuccessErrorAndExpiry() throws Exception {
		assertNull(m_oCh.getOrarioDiArrivo(true, 101, "19", "19")); // nothing cached: the screens show the timetable instead
		String[] aArrival = arrival(false, "101", "19", "19");
		assertEquals(aArrival[0], aArrival[1]);
		assertEquals("SUCCESS", status(101, "19"));
		aArrival = arrival(true, "101", "19", "19"); // from the cache, no new request
		assertEquals(aArrival[0], aArrival[1]);
		assertEquals("Nessuna corsa prevista", m_oCh.getOrarioDiArrivo(true, 101, "19", "27")); // no arrival of that line
		// a request under way: concurrent lookups don't repeat it
		m_oCh.getWritableDatabase().execSQL("INSERT INTO cache_orari (codice_fermata, codice_linea, orario_arrivo, status) VALUES (102, '27', '', 'PENDING')");
		assertNull(m_oCh.getOrarioDiArrivo(false, 102, "27", "27"));
		// a failed request: ERROR, and no retry until the row expires
		String sUrl = ReflectionHelpers.getField(m_oCh, "m_sUrl");
		try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			ReflectionHelpers.setField(m_oCh, "m_sUrl", "http://127.0.0.1:" + oSocket.getLocalPort());
		}
		try {
			m_oCh.getOrarioDiArrivo(false, 103, "96", "96");
			fail();
		} catch (Exception oException) {
			assertEquals("ERROR", status(103, "96"));
		}
		ReflectionHelpers.setField(m_oCh, "m_sUrl", sUrl);
		assertNull(m_oCh.getOrarioDiArrivo(false, 103, "96", "96"));
		// after 120 s every row is dropped and asked again
		m_oCh.getWritableDatabase().execSQL("UPDATE cache_orari SET inserimento = datetime('now', '-121 second')");
		assertNull(m_oCh.getOrarioDiArrivo(true, 101, "19", "19"));
		assertNull(status(102, "27"));
		aArrival = arrival(false, "103", "96", "96");
		assertEquals(aArrival[0], aArrival[1]);
		assertEquals("SUCCESS", status(103, "96"));
	}

	@Test
	public void favouritesKeptOnceWithTheAddressFoundAtTheStop() throws Exception {
		StubData.Stop oStop = StubData.get().stop("104");
		for (int i = 0; i < 2; i++) {
			Globals.Fermata oFermata = Globals.fermata();
			oFermata.m_sStopName = oStop.m_sName;
			oFermata.m_iStopId = 104;
			oFermata.m_sStopAddress = "given " + i;
			oFermata.m_sStopLat = "44.4945";
			oFermata.m_sStopLon = "11.3464";
			m_oCh.putFavorite(oFermata);
		}
		assertEquals(1, m_oCh.getFavorites().size());
		Globals.Fermata oFavorite = m_oCh.getFavorite(104);
		assertEquals(oStop.m_sName, oFavorite.m_sStopName);
		assertEquals(StubData.nearestFirst(StubData.get().m_aPlaces, new StubData.Point(44.4945, 11.3464)).get(0).text(), oFavorite.m_sStopAddress);
		assertEquals("44.4945", oFavorite.m_sStopLat);
		assertEquals("11.3464", oFavorite.m_sStopLon);
		m_oCh.deleteFavorite(104);
		assertNull(m_oCh.getFavorite(104));
		assertEquals(0, m_oCh.getFavorites().size());
	}

	@Test
	public void historyWithoutDuplicatesLimitedAndMatched() {
		for (String s : new String[] { "Via dei Sarti 3", "Piazza della Fiera 2", "Via dei Sarti 3", "Via delle Torri 15" }) m_oCh.putHistoryData(s);
		List<String> aAll = m_oCh.getHistoryData(-1, "");
		assertEquals(3, aAll.size());
		assertEquals(new HashSet<String>(Arrays.asList("Via dei Sarti 3", "Piazza della Fiera 2", "Via delle Torri 15")), new HashSet<String>(aAll));
		assertEquals(2, m_oCh.getHistoryData(2, "").size());
		assertEquals(Arrays.asList("Via dei Sarti 3"), m_oCh.getHistoryData(6, "sarti"));
		assertEquals(0, m_oCh.getHistoryData(6, "Bosco").size());
	}

	@Test
	public void routeNamesSortByLengthThenText() throws Exception {
		JSONArray aRoutes = new JSONArray();
		for (String s : new String[] { "T2", "101", "27", "5", "N1", "19" }) aRoutes.put(new JSONObject().put("route_short_name", s));
		JSONArray aSorted = m_oCh.sort(aRoutes, m_oCh.new RouteNameComparator());
		List<String> aNames = new ArrayList<String>();
		for (int i = 0; i < aSorted.length(); i++) aNames.add(aSorted.getJSONObject(i).getString("route_short_name"));
		assertEquals(Arrays.asList("5", "19", "27", "N1", "T2", "101"), aNames); // zero-padded: numbers by value
	}
}
