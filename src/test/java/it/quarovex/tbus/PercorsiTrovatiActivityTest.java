/*
 * Checks the list of routes the planner shows for its two answer forms: a JSON array of routes,
 * read when the distance setting is 500, and a TPER object with "overview" and "detail", read when
 * it is 1557. open stores the parsed answer in m_oResponse before it builds the screen, so at can
 * then read expected values from that same answer. row flattens a row into icons, times and
 * duration for one string comparison, and tap checks the detail screen a row opens. Also covered:
 * no-route alerts, time differences across midnight, and a route of two legs.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.view.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import it.quarovex.stub.Phone;
import android.text.format.DateUtils;
import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;
import java.text.SimpleDateFormat;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

@RunWith(RobolectricTestRunner.class)
public class PercorsiTrovatiActivityTest {
	private Context m_oContext;
	private Object m_oResponse;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	/** The planner's answer (engine setting sEngine), shown as the planner opens the results; the rows. */
	private ViewGroup open(String sEngine, String sFrom) throws Exception {
		// This setting picks which answer form getPercorsi returns and the screen parses.
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", sEngine);
		CacheHelper oCh = new CacheHelper(m_oContext);
		String sResponse = oCh.getPercorsi(sFrom, "Via del Fiume 22", new Date());
		oCh.close();
		// nextValue gives a JSONArray or a JSONObject, which at walks either way.
		m_oResponse = new JSONTokener(sResponse).nextValue();
		Intent oIntent = new Intent(m_oContext, PercorsiTrovatiActivity.class).putExtra("partenza_da", sFrom).putExtra("arrivo_a", "Via del Fiume 22").putExtra("response", sResponse);
		return (ViewGroup) Robolectric.buildActivity(PercorsiTrovatiActivity.class, oIntent).setup().get().findViewById(R.id.layout_percorsi_trovati);
	}

	/** The answer's value at the path of names and indexes. */
	private String at(String sPath) throws Exception {
		Object o = m_oResponse;
		// Segments on an array are parsed as indexes; e.g. "0/legs/0/departure_time/value" reads
		// route 0, then its first leg's departure seconds.
		for (String s : sPath.split("/")) o = o instanceof JSONArray ? ((JSONArray) o).get(Integer.parseInt(s)) : ((JSONObject) o).get(s);
		return o.toString();
	}

	/** A row's step icons (a badge by its line's name, else the drawable's name), times and duration. */
	private static String row(View oRow) {
		ViewGroup oIcons = (ViewGroup) oRow.findViewById(R.id.layout_percorso_icone);
		String sRet = "";
		for (int i = 0; i < oIcons.getChildCount(); i++) {
			ImageView o = (ImageView) oIcons.getChildAt(i);
			// Each entry is followed by a space, so a row string ends with " " after the duration
			// too.
			sRet += (o.getContentDescription() != null ? o.getContentDescription() : oRow.getResources().getResourceEntryName(shadowOf(o.getDrawable()).getCreatedFromResId())) + " ";
		}
		return sRet + ((TextView) oRow.findViewById(R.id.text_arrivo_e_partenza)).getText() + " " + ((TextView) oRow.findViewById(R.id.text_durata_percorso)).getText();
	}

	/** Taps the row: the detail's data. */
	private static String tap(View oRow, boolean bTper) {
		oRow.performClick();
		Intent oDetail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(DettaglioPercorsoActivity.class.getName(), oDetail.getComponent().getClassName());
		// The default !bTper makes a missing extra fail the check, and joining both values into
		// one string checks them together.
		assertEquals(bTper + "Via del Fiume 22", oDetail.getBooleanExtra("tper_mode", !bTper) + oDetail.getStringExtra("arrivo_a"));
		return oDetail.getStringExtra("json_data");
	}

	@Test
	public void routesFoundInBothFormsOpenTheirDetailAndNoRouteAlerts() throws Exception {
		// Array form (default engine): walk, bus, walk
		ViewGroup oRows = open("500", "Via dei Sarti 3");
		assertTrue(oRows.getChildCount() > 1);
		assertEquals(((JSONArray) m_oResponse).length(), oRows.getChildCount());
		SimpleDateFormat oHhMm = new SimpleDateFormat("HH:mm", Locale.ITALY);
		for (int i = 0; i < oRows.getChildCount(); i++) {
			// Times are in seconds, hence the *1000 for Date; lTime sums the walk, bus and walk
			// steps.
			long lLeave = Long.parseLong(at(i + "/legs/0/departure_time/value")), lTime = 0;
			for (int s = 0; s < 3; s++) lTime += Long.parseLong(at(i + "/legs/0/steps/" + s + "/duration/value"));
			assertEquals("a_piedi " + at(i + "/legs/0/steps/1/transit_details/line/short_name") + " a_piedi " + oHhMm.format(new Date(lLeave * 1000)) + " - "
					+ oHhMm.format(new Date((lLeave + lTime) * 1000)) + " Durata " + DateUtils.formatElapsedTime(lTime) + " ", row(oRows.getChildAt(i)));
		}
		// Tapping route 1 passes that route's "legs" array as the detail data.
		assertEquals(at("1/legs"), tap(oRows.getChildAt(1), false));

		// TPER form (engine setting 1557)
		oRows = open("1557", "Via dei Sarti 3");
		assertEquals(((JSONObject) m_oResponse).getJSONArray("overview").length(), oRows.getChildCount());
		for (int i = 0; i < oRows.getChildCount(); i++) {
			String sSteps = "detail/" + (i + 1) + "/";
			// Row i reads detail entry i+1, and only the text after the first 8 or 7 characters of
			// each field is compared.
			assertEquals("a_piedi " + at(sSteps + "1/3").substring(8) + " a_piedi " + at(sSteps + "0/0").substring(7) + " - " + at(sSteps + "2/4").substring(7) + " Durata "
					+ at("overview/" + i + "/Tempo") + " ", row(oRows.getChildAt(i)));
		}
		// In this form the first row passes detail entry 1 as a whole.
		assertEquals(at("detail/1"), tap(oRows.getChildAt(0), true));

		// No route (an origin far from any stop), in both forms
		for (String sEngine : new String[] { "1557", "500" }) {
			// Clearing the alerts makes the latest one come from this open.
			ShadowAlertDialog.reset();
			open(sEngine, "Via del Bosco 1");
			assertEquals(m_oContext.getString(R.string.msg_nessun_percorso_valido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
	}

	@Test
	public void differenzaOrariCountsAcrossMidnight() {
		// 42 minutes apart gives "42:00"; the second pair wraps midnight for 20 minutes.
		assertEquals("42:00", Util.differenzaOrari("10:05", "10:47"));
		assertEquals("20:00", Util.differenzaOrari("23:50", "00:10"));
		// With a day prefix the 75 minutes from 23:30 to 00:45 come out as "1:15:00".
		assertEquals("1:15:00", Util.differenzaOrari("17/12, 23:30", "18/12, 00:45"));
	}

	@Test
	public void aRouteOfTwoLegsSumsThemAndLinesUpAllTheirIcons() throws Exception {
		open("500", "Via dei Sarti 3");
		// One route holding two copies of the first leg, so every expected total is exactly
		// double.
		JSONArray oRoutes = new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(new JSONObject(at("0/legs/0"))).put(new JSONObject(at("0/legs/0")))));
		Intent oIntent = new Intent(m_oContext, PercorsiTrovatiActivity.class).putExtra("response", oRoutes.toString());
		View oRow = ((ViewGroup) Robolectric.buildActivity(PercorsiTrovatiActivity.class, oIntent).setup().get().findViewById(R.id.layout_percorsi_trovati)).getChildAt(0);
		long lLeave = Long.parseLong(at("0/legs/0/departure_time/value")), lTime = 0;
		for (int s = 0; s < 3; s++) lTime += 2 * Long.parseLong(at("0/legs/0/steps/" + s + "/duration/value"));
		SimpleDateFormat oHhMm = new SimpleDateFormat("HH:mm", Locale.ITALY);
		// Only the ending is compared: departure is the first leg's, duration sums both legs'
		// steps.
		assertTrue(row(oRow), row(oRow).endsWith(" " + oHhMm.format(new Date(lLeave * 1000)) + " - " + oHhMm.format(new Date((lLeave + lTime) * 1000)) + " Durata " + DateUtils.formatElapsedTime(lTime) + " "));
		ViewGroup oIcons = (ViewGroup) oRow.findViewById(R.id.layout_percorso_icone);
		Set<Integer> aLeft = new HashSet<Integer>();
		for (int i = 0; i < oIcons.getChildCount(); i++) aLeft.add(((RelativeLayout.LayoutParams) oIcons.getChildAt(i).getLayoutParams()).leftMargin);
		// Six distinct left margins mean the second leg's icons sit after the first's rather than
		// on top of them.
		assertEquals(6, aLeft.size());
	}
}
