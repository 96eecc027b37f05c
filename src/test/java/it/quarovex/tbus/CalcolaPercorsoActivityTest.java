package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class CalcolaPercorsoActivityTest {
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
		Globals.getInst().m_sTextAddress = null;
	}

	/** The next activity the screen started of that class (the ads page may come in between). */
	private static Intent started(Activity oActivity, Class<?> oClass) throws Exception {
		Intent[] aFound = new Intent[1];
		Phone.waitFor(() -> {
			for (Intent o; aFound[0] == null && (o = shadowOf(oActivity).getNextStartedActivity()) != null;)
				if (o.getComponent() != null && o.getComponent().getClassName().equals(oClass.getName())) aFound[0] = o;
			return aFound[0] != null;
		}, 10000);
		return aFound[0];
	}

	private static String text(Activity oActivity, int iId) {
		return ((TextView) oActivity.findViewById(iId)).getText().toString();
	}

	@Test
	public void plannerRemembersEditsRequiresBothFieldsAndOpensTheRoutes() throws Exception {
		FormHelper.setPreference(m_oContext, "ultima_partenza", "Via dei Sarti 3");
		FormHelper.setPreference(m_oContext, "ultimo_arrivo", "Piazza della Fiera");
		CalcolaPercorsoActivity oActivity = Robolectric.buildActivity(CalcolaPercorsoActivity.class).setup().get();
		assertEquals("Via dei Sarti 3", text(oActivity, R.id.text_view_partenza_da));
		assertEquals("Piazza della Fiera", text(oActivity, R.id.text_view_arrivo_a));
		String sQuando = text(oActivity, R.id.text_view_quando);
		long lDiff = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(sQuando).getTime() - System.currentTimeMillis();
		assertTrue(sQuando, lDiff <= 0 && lDiff > -120000);

		// The GPS address, when known, is the origin
		Globals.getInst().m_sTextAddress = "Piazza delle Erbe 1, Bologna";
		assertEquals("Piazza delle Erbe 1, Bologna", text(Robolectric.buildActivity(CalcolaPercorsoActivity.class).setup().get(), R.id.text_view_partenza_da));
		Globals.getInst().m_sTextAddress = null;

		// The destination opens the address entry with its value and hint; what it returns is written back
		oActivity.findViewById(R.id.layout_arrivo_a).performClick();
		Intent oEdit = started(oActivity, EditAddressActivity.class);
		assertEquals("Piazza della Fiera", oEdit.getStringExtra("indirizzo"));
		assertEquals(R.string.label_hint_arrivo_a, oEdit.getIntExtra("hint", 0));
		EditAddressActivity oEditActivity = Robolectric.buildActivity(EditAddressActivity.class, oEdit).setup().get();
		((TextView) oEditActivity.findViewById(R.id.text_view_indirizzo)).setText("via delle torri 15");
		oEditActivity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		shadowOf(oActivity).receiveResult(oEdit, shadowOf(oEditActivity).getResultCode(), shadowOf(oEditActivity).getResultIntent());
		assertEquals("Via Delle Torri 15", text(oActivity, R.id.text_view_arrivo_a).trim());

		// The time opens the time entry with its value
		oActivity.findViewById(R.id.layout_quando).performClick();
		assertEquals(sQuando, started(oActivity, EditTimeActivity.class).getStringExtra("quando"));

		// An empty origin gives the alert
		((TextView) oActivity.findViewById(R.id.text_view_partenza_da)).setText(" ");
		oActivity.findViewById(R.id.image_view_calcola_percorso).performClick();
		assertEquals(oActivity.getString(R.string.msg_campi_obbligatori), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Calculating: the planner's routes open the results; history and last values are stored
		((TextView) oActivity.findViewById(R.id.text_view_partenza_da)).setText("Via dei Sarti 3");
		oActivity.findViewById(R.id.image_view_calcola_percorso).performClick();
		Intent oFound = started(oActivity, PercorsiTrovatiActivity.class);
		assertEquals("Via dei Sarti 3", oFound.getStringExtra("partenza_da"));
		assertEquals("Via Delle Torri 15", oFound.getStringExtra("arrivo_a"));
		JSONArray aRoutes = new JSONArray(oFound.getStringExtra("response"));
		assertTrue(aRoutes.length() > 0);
		assertEquals("WALKING", aRoutes.getJSONObject(0).getJSONArray("legs").getJSONObject(0).getJSONArray("steps").getJSONObject(0).getString("travel_mode"));
		assertEquals("Via Delle Torri 15", FormHelper.getPreference(m_oContext, "ultimo_arrivo", ""));
		assertEquals("Via dei Sarti 3", FormHelper.getPreference(m_oContext, "ultima_partenza", ""));
		CacheHelper oCh = new CacheHelper(m_oContext);
		assertTrue(oCh.getHistoryData(-1, "").containsAll(java.util.Arrays.asList("Via dei Sarti 3", "Via Delle Torri 15")));
		oCh.close();
	}
}
