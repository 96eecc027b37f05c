package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class PercorsiTrovatiActivityTest {
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	/** The planner's answer as CalcolaPercorsoActivity gets it, shown as it opens the results. */
	private PercorsiTrovatiActivity open(String sFrom, String sTo, String[] aResponse) throws Exception {
		CacheHelper oCh = new CacheHelper(m_oContext);
		aResponse[0] = oCh.getPercorsi(sFrom, sTo, new Date());
		oCh.close();
		Intent oIntent = new Intent(m_oContext, PercorsiTrovatiActivity.class).putExtra("partenza_da", sFrom).putExtra("arrivo_a", sTo).putExtra("response", aResponse[0]);
		return Robolectric.buildActivity(PercorsiTrovatiActivity.class, oIntent).setup().get();
	}

	/** A row's step icons: the line's name for a badge, else the drawable's resource name. */
	private static List<String> icons(View oRow) {
		ViewGroup oIcons = (ViewGroup) oRow.findViewById(R.id.layout_percorso_icone);
		List<String> aRet = new ArrayList<String>();
		for (int i = 0; i < oIcons.getChildCount(); i++) {
			ImageView o = (ImageView) oIcons.getChildAt(i);
			aRet.add(o.getContentDescription() != null ? o.getContentDescription().toString() : RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(o.getDrawable()).getCreatedFromResId()));
		}
		return aRet;
	}

	private static String text(View oRow, int iId) {
		return ((TextView) oRow.findViewById(iId)).getText().toString();
	}

	@Test
	public void routesFoundInBothFormsOpenTheirDetailAndNoRouteAlerts() throws Exception {
		// Array form (default engine)
		String[] aResponse = new String[1];
		PercorsiTrovatiActivity oActivity = open("Via dei Sarti 3", "Via del Fiume 22", aResponse);
		JSONArray aRoutes = new JSONArray(aResponse[0]);
		ViewGroup oList = (ViewGroup) oActivity.findViewById(R.id.layout_percorsi_trovati);
		assertTrue(aRoutes.length() > 1);
		assertEquals(aRoutes.length(), oList.getChildCount());
		SimpleDateFormat oHhMm = new SimpleDateFormat("HH:mm", Locale.ITALY);
		for (int i = 0; i < aRoutes.length(); i++) {
			JSONObject oLeg = aRoutes.getJSONObject(i).getJSONArray("legs").getJSONObject(0);
			JSONArray aSteps = oLeg.getJSONArray("steps");
			long lDeparture = oLeg.getJSONObject("departure_time").getLong("value"), lDuration = 0;
			for (int s = 0; s < aSteps.length(); s++) lDuration += aSteps.getJSONObject(s).getJSONObject("duration").getLong("value");
			View oRow = oList.getChildAt(i);
			assertEquals("[a_piedi, " + aSteps.getJSONObject(1).getJSONObject("transit_details").getJSONObject("line").getString("short_name") + ", a_piedi]", icons(oRow).toString());
			assertEquals(oHhMm.format(new Date(lDeparture * 1000)) + " - " + oHhMm.format(new Date((lDeparture + lDuration) * 1000)), text(oRow, R.id.text_arrivo_e_partenza));
			assertEquals("Durata " + DateUtils.formatElapsedTime(lDuration) + " ", text(oRow, R.id.text_durata_percorso));
		}
		// A row opens the detail with its legs
		oList.getChildAt(0).performClick();
		Intent oDetail = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(DettaglioPercorsoActivity.class.getName(), oDetail.getComponent().getClassName());
		assertEquals(false, oDetail.getBooleanExtra("tper_mode", true));
		assertEquals(aRoutes.getJSONObject(0).getJSONArray("legs").toString(), oDetail.getStringExtra("json_data"));
		assertEquals("Via del Fiume 22", oDetail.getStringExtra("arrivo_a"));

		// TPER form (engine setting 1557)
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", "1557");
		oActivity = open("Via dei Sarti 3", "Via del Fiume 22", aResponse);
		JSONObject oTper = new JSONObject(aResponse[0]);
		oList = (ViewGroup) oActivity.findViewById(R.id.layout_percorsi_trovati);
		assertEquals(oTper.getJSONArray("overview").length(), oList.getChildCount());
		for (int i = 0; i < oList.getChildCount(); i++) {
			JSONArray aSteps = oTper.getJSONObject("detail").getJSONArray(Integer.toString(i + 1));
			View oRow = oList.getChildAt(i);
			assertEquals("[a_piedi, " + aSteps.getJSONArray(1).getString(3).replace("Autobus ", "") + ", a_piedi]", icons(oRow).toString());
			assertEquals(aSteps.getJSONArray(0).getString(0).substring(7) + " - " + aSteps.getJSONArray(2).getString(4).substring(7), text(oRow, R.id.text_arrivo_e_partenza));
			assertEquals("Durata " + oTper.getJSONArray("overview").getJSONObject(i).getString("Tempo") + " ", text(oRow, R.id.text_durata_percorso));
		}
		oList.getChildAt(0).performClick();
		oDetail = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(true, oDetail.getBooleanExtra("tper_mode", false));
		assertEquals(oTper.getJSONObject("detail").getJSONArray("1").toString(), oDetail.getStringExtra("json_data"));

		// No route (an origin far from any stop), in both forms
		oActivity = open("Via del Bosco 1", "Via del Fiume 22", aResponse);
		assertEquals(oActivity.getString(R.string.msg_nessun_percorso_valido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", "500");
		ShadowAlertDialog.reset();
		oActivity = open("Via del Bosco 1", "Via del Fiume 22", aResponse);
		assertEquals(oActivity.getString(R.string.msg_nessun_percorso_valido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void differenzaOrariCountsAcrossMidnight() {
		assertEquals("42:00", Util.differenzaOrari("10:05", "10:47"));
		assertEquals("20:00", Util.differenzaOrari("23:50", "00:10"));
		assertEquals("1:15:00", Util.differenzaOrari("17/12, 23:30", "18/12, 00:45"));
		assertEquals("00:00", Util.differenzaOrari("08:00", "08:00"));
	}
}
