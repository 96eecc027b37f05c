/*
 * Tests the route detail screen with the answer in two forms. The
 * "setting_distanza_fermate_vicine" preference chooses the form: "1557" gives the TPER form of
 * positional arrays, and "500" gives an array of legs with named fields. open takes the planner
 * answer from CacheHelper.getPercorsi, keeps it parsed in m_oResponse and passes the part at a
 * slash path as json_data. at reads expected values from that same answer, row flattens a row's
 * texts, and tap clicks a view and returns the intent it started. Expected strings are built from
 * the answer itself, so the test follows whatever it holds.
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
public class DettaglioPercorsoActivityTest {
	private Context m_oContext;
	/**
	 * Parsed answer of the latest open call; at reads from it, so open must run before at.
	 */
	private Object m_oResponse;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	/** The planner's answer (engine setting sEngine); the detail of its sPath, opened as the routes found open it; the rows. */
	private ViewGroup open(String sEngine, String sPath) throws Exception {
		// The same engine value sets the preference and, when it is "1557", the tper_mode extra.
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", sEngine);
		CacheHelper oCh = new CacheHelper(m_oContext);
		// nextValue yields a JSONObject or a JSONArray depending on the text; paths start with a
		// key ("detail/...") in the TPER form and with an index ("0/legs") in the other.
		m_oResponse = new JSONTokener(oCh.getPercorsi("Via dei Sarti 3", "Via del Fiume 22", new Date())).nextValue();
		oCh.close();
		Intent oIntent = new Intent(m_oContext, DettaglioPercorsoActivity.class).putExtra("partenza_da", "Via dei Sarti 3").putExtra("arrivo_a", "Via del Fiume 22")
				.putExtra("tper_mode", sEngine.equals("1557")).putExtra("json_data", at(sPath));
		return (ViewGroup) Robolectric.buildActivity(DettaglioPercorsoActivity.class, oIntent).setup().get().findViewById(R.id.layout_dettaglio_percorso);
	}

	/** The answer's value at the path of names and indexes. */
	private String at(String sPath) throws Exception {
		Object o = m_oResponse;
		// A segment is an index when the current value is a JSONArray and a key otherwise:
		// "0/legs" takes element 0, then its "legs". A non-numeric segment on an array throws
		// NumberFormatException, and a missing key throws JSONException.
		for (String s : sPath.split("/")) o = o instanceof JSONArray ? ((JSONArray) o).get(Integer.parseInt(s)) : ((JSONObject) o).get(s);
		return o.toString();
	}

	/** The row's texts (a badge by its line's name), checking that a bus row has its arrow. */
	private static String row(View oRow) {
		ImageView oArrow = (ImageView) oRow.findViewById(R.id.image_view_freccia_svg), oBadge = (ImageView) oRow.findViewById(R.id.image_view_linea);
		// Rows without the arrow view pass; rows that have it must have a drawable set.
		assertTrue(oArrow == null || oArrow.getDrawable() != null);
		String sRet = oBadge == null ? "" : oBadge.getContentDescription() + "|";
		// The ids are read in this fixed order, and ids absent from a row are skipped; each text
		// is followed by "|", so a row with three texts gives "a|b|c|".
		for (int iId : new int[] { R.id.text_view_sali_a, R.id.text_view_orario_partenza, R.id.text_view_scendi_a, R.id.text_view_fermata, R.id.text_view_distanza_step, R.id.text_view_durata_percorso })
			if (oRow.findViewById(iId) != null) sRet += ((TextView) oRow.findViewById(iId)).getText() + "|";
		return sRet;
	}

	/** Taps the view: the activity it started, which must be of that class. */
	private static Intent tap(View oView, Class<?> oClass) {
		oView.performClick();
		// Takes the next started activity recorded on the application, removing it from the queue.
		Intent oRet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(oClass.getName(), oRet.getComponent().getClassName());
		return oRet;
	}

	private static String points(Intent o) {
		// Formats "startLat,startLng stopLat,stopLng" with Java's double text, defaulting missing
		// extras to 0.0.
		return o.getDoubleExtra("start_latitude", 0) + "," + o.getDoubleExtra("start_longitude", 0) + " " + o.getDoubleExtra("stop_latitude", 0) + "," + o.getDoubleExtra("stop_longitude", 0);
	}

	@Test
	public void routeDetailShowsBusAndWalkingStepsInBothForms() throws Exception {
		// TPER form: walk, bus, walk as positional arrays; the bus opens its boarding stop
		ViewGroup oRows = open("1557", "detail/1");
		String s = "detail/1/1/";
		// Three rows: walk, bus, walk.
		assertEquals(3, oRows.getChildCount());
		// Element 3 loses its first eight characters, element 0 follows "delle ", and the last
		// field is the time difference from element 0 to element 4 followed by a space.
		assertEquals(at(s + 3).substring(8) + "|" + at(s + 7) + "|delle " + at(s + 0) + "|" + at(s + 6) + "|" + Util.differenzaOrari(at(s + 0), at(s + 4)) + " |", row(oRows.getChildAt(1)));
		// The boarding stop id is element 8, compared as text with the int extra.
		assertEquals(at(s + 8), "" + tap(oRows.getChildAt(1), DettaglioFermataActivity.class).getIntExtra("StopId", -1));
		assertEquals(at("detail/1/0/6") + "|" + at("detail/1/0/7") + "|" + at("detail/1/0/3") + "|", row(oRows.getChildAt(0)));
		// The first walk goes from the geocoded origin to where the bus is boarded
		assertEquals("44.4937,11.3425 " + at(s + 11), points(tap(oRows.getChildAt(0).findViewById(R.id.image_view_rotta_verso), MappaNavigaActivity.class)));

		// Array form: the legs of the first route; the bus opens the nearby stops of its line at the boarding stop
		oRows = open("500", "0/legs");
		// From here s points at the second step of the first leg.
		s = "0/legs/0/steps/1/";
		assertEquals(3, oRows.getChildCount());
		assertEquals(at(s + "transit_details/line/short_name") + "|" + at(s + "transit_details/headsign") + "|delle "
				+ new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date(Long.parseLong(at(s + "transit_details/departure_time/value")) * 1000)) + "|"
				+ at(s + "transit_details/arrival_stop/name") + "|" + DateUtils.formatElapsedTime(Long.parseLong(at(s + "duration/value"))) + " |", row(oRows.getChildAt(1)));
		Intent oNear = tap(oRows.getChildAt(1), FermateVicineActivity.class);
		// The doubles are compared through their string form, so the answer's lat and lng must
		// print the same way Double.toString prints them.
		assertEquals(at(s + "transit_details/line/short_name") + at(s + "transit_details/departure_stop/location/lat") + at(s + "transit_details/departure_stop/location/lng"),
				oNear.getStringExtra("ShortName") + oNear.getDoubleExtra("Latitude", 0) + oNear.getDoubleExtra("Longitude", 0));
		// A walk opens the walking map between its two points
		s = "0/legs/0/steps/2/";
		// The walking row shows the instruction with "Walk to " removed.
		assertEquals(at(s + "html_instructions").replace("Walk to ", "") + "|" + at(s + "distance/text") + "|" + DateUtils.formatElapsedTime(Long.parseLong(at(s + "duration/value"))) + " |", row(oRows.getChildAt(2)));
		assertEquals(at(s + "start_location/lat") + "," + at(s + "start_location/lng") + " " + at(s + "end_location/lat") + "," + at(s + "end_location/lng"),
				points(tap(oRows.getChildAt(2).findViewById(R.id.image_view_rotta_verso), MappaNavigaActivity.class)));
	}

	@Test
	public void aTramStepShowsItsLineAndTheStepsAfterIt() throws Exception {
		// Called only to load m_oResponse; the screen it opens is not used.
		open("500", "0/legs");
		JSONArray oLegs = new JSONArray(at("0/legs"));
		JSONObject oLine = oLegs.getJSONObject(0).getJSONArray("steps").getJSONObject(1).getJSONObject("transit_details").getJSONObject("line");
		// put returns the same object, so the vehicle is edited in place; oLegs is a separate
		// parse, so m_oResponse is unchanged.
		oLine.put("name", "Tranvia T1").getJSONObject("vehicle").put("name", "Tram");
		// Built without arrivo_a, unlike open.
		Intent oIntent = new Intent(m_oContext, DettaglioPercorsoActivity.class).putExtra("partenza_da", "Via dei Sarti 3").putExtra("tper_mode", false).putExtra("json_data", oLegs.toString());
		ViewGroup oRows = (ViewGroup) Robolectric.buildActivity(DettaglioPercorsoActivity.class, oIntent).setup().get().findViewById(R.id.layout_dettaglio_percorso);
		assertEquals(3, oRows.getChildCount());
		assertEquals("Tranvia T1", ((TextView) oRows.getChildAt(1).findViewById(R.id.text_view_nome_treno)).getText().toString());
	}
}
