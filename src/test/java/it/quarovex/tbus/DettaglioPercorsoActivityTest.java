package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class DettaglioPercorsoActivityTest {
	private static final String FROM = "Via dei Sarti 3", TO = "Via del Fiume 22";
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	/** The planner's answer for FROM to TO with the engine setting. */
	private String plan(String sEngineSetting) throws Exception {
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", sEngineSetting);
		CacheHelper oCh = new CacheHelper(m_oContext);
		String sRet = oCh.getPercorsi(FROM, TO, new Date());
		oCh.close();
		return sRet;
	}

	/** The detail of one way, opened as the routes found open it. */
	private ViewGroup open(boolean bTper, String sJson) {
		Intent oIntent = new Intent(m_oContext, DettaglioPercorsoActivity.class).putExtra("partenza_da", FROM).putExtra("arrivo_a", TO).putExtra("tper_mode", bTper).putExtra("json_data", sJson);
		return (ViewGroup) Robolectric.buildActivity(DettaglioPercorsoActivity.class, oIntent).setup().get().findViewById(R.id.layout_dettaglio_percorso);
	}

	private static String text(View oRow, int iId) {
		return ((TextView) oRow.findViewById(iId)).getText().toString();
	}

	/** Taps the view and gives the activity it started. */
	private static Intent tap(View oView) {
		oView.performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void routeDetailShowsBusAndWalkingStepsInBothForms() throws Exception {
		// TPER form: walk, bus, walk as positional arrays
		JSONArray aSteps = new JSONObject(plan("1557")).getJSONObject("detail").getJSONArray("1");
		ViewGroup oRows = open(true, aSteps.toString());
		assertEquals(3, oRows.getChildCount());
		JSONArray aWalk = aSteps.getJSONArray(0), aBus = aSteps.getJSONArray(1);
		View oBus = oRows.getChildAt(1);
		assertEquals(aBus.getString(3).substring(8), ((ImageView) oBus.findViewById(R.id.image_view_linea)).getContentDescription());
		assertNotNull(((ImageView) oBus.findViewById(R.id.image_view_freccia_svg)).getDrawable());
		assertEquals(aBus.getString(7), text(oBus, R.id.text_view_sali_a));
		assertEquals(aBus.getString(6), text(oBus, R.id.text_view_scendi_a));
		assertEquals("delle " + aBus.getString(0), text(oBus, R.id.text_view_orario_partenza));
		assertEquals(Util.differenzaOrari(aBus.getString(0), aBus.getString(4)) + " ", text(oBus, R.id.text_view_durata_percorso));
		Intent oStop = tap(oBus);
		assertEquals(DettaglioFermataActivity.class.getName(), oStop.getComponent().getClassName());
		assertEquals(Integer.parseInt(aBus.getString(8)), oStop.getIntExtra("StopId", -1));
		View oWalk = oRows.getChildAt(0);
		assertEquals(aWalk.getString(6), text(oWalk, R.id.text_view_fermata));
		assertEquals(aWalk.getString(7), text(oWalk, R.id.text_view_distanza_step));
		assertEquals(aWalk.getString(3), text(oWalk, R.id.text_view_durata_percorso));
		// The first walk goes from the geocoded origin to where the bus is boarded
		Intent oNavi = tap(oWalk.findViewById(R.id.image_view_rotta_verso));
		assertEquals(MappaNavigaActivity.class.getName(), oNavi.getComponent().getClassName());
		assertEquals(44.4937, oNavi.getDoubleExtra("start_latitude", 0), 1e-9);
		assertEquals(aBus.getString(11), oNavi.getDoubleExtra("stop_latitude", 0) + "," + oNavi.getDoubleExtra("stop_longitude", 0));

		// Array form: the legs of the first route
		JSONArray aLegs = new JSONArray(plan("500")).getJSONObject(0).getJSONArray("legs");
		JSONArray aGSteps = aLegs.getJSONObject(0).getJSONArray("steps");
		oRows = open(false, aLegs.toString());
		assertEquals(aGSteps.length(), oRows.getChildCount());
		JSONObject oTransit = aGSteps.getJSONObject(1).getJSONObject("transit_details");
		oBus = oRows.getChildAt(1);
		assertEquals(oTransit.getJSONObject("line").getString("short_name"), ((ImageView) oBus.findViewById(R.id.image_view_linea)).getContentDescription());
		assertEquals(oTransit.getString("headsign"), text(oBus, R.id.text_view_sali_a));
		assertEquals(oTransit.getJSONObject("arrival_stop").getString("name"), text(oBus, R.id.text_view_scendi_a));
		assertEquals("delle " + new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date(oTransit.getJSONObject("departure_time").getLong("value") * 1000)), text(oBus, R.id.text_view_orario_partenza));
		assertEquals(DateUtils.formatElapsedTime(aGSteps.getJSONObject(1).getJSONObject("duration").getLong("value")) + " ", text(oBus, R.id.text_view_durata_percorso));
		// The bus opens the nearby stops of its line at the boarding stop
		Intent oNear = tap(oBus);
		assertEquals(FermateVicineActivity.class.getName(), oNear.getComponent().getClassName());
		assertEquals(oTransit.getJSONObject("line").getString("short_name"), oNear.getStringExtra("ShortName"));
		assertEquals(oTransit.getJSONObject("departure_stop").getJSONObject("location").getDouble("lat"), oNear.getDoubleExtra("Latitude", 0), 1e-9);
		// Each walk opens the walking map between its two points
		for (int i = 0; i < 3; i += 2) {
			JSONObject oStep = aGSteps.getJSONObject(i);
			View oRow = oRows.getChildAt(i);
			assertEquals(oStep.getString("html_instructions").replace("Walk to ", ""), text(oRow, R.id.text_view_fermata));
			assertEquals(oStep.getJSONObject("distance").getString("text"), text(oRow, R.id.text_view_distanza_step));
			oNavi = tap(oRow.findViewById(R.id.image_view_rotta_verso));
			assertEquals(oStep.getJSONObject("start_location").getDouble("lng"), oNavi.getDoubleExtra("start_longitude", 0), 1e-9);
			assertEquals(oStep.getJSONObject("end_location").getDouble("lat"), oNavi.getDoubleExtra("stop_latitude", 0), 1e-9);
		}
	}
}
