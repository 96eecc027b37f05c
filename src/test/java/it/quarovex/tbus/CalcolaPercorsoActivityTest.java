/*
 * Tests the journey planner's input screen and the cache behind it. The screen fills its fields
 * from saved values or the GPS address. It hands each field to an editing screen and writes the
 * result back, and it refuses an empty field. On calculating, it opens the found-routes screen and
 * saves the history and the last values. The file also checks which route answers the cache keeps
 * and which engine the setting selects.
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
import android.database.DatabaseUtils;
import it.quarovex.util.FormHelper;
import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class CalcolaPercorsoActivityTest {
	private static final String FROM = "Via dei Sarti 3", TO = "Via del Fiume 22";
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	/** The next activity of that class started (the ads page may come in between). */
	private static Intent started(Class<?> oClass) throws Exception {
		// A one-slot array lets the lambda store the match; started activities of other classes
		// are taken off the queue and skipped.
		Intent[] a = new Intent[1];
		Phone.waitFor(() -> {
			for (Intent o; a[0] == null && (o = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (o.getComponent().getClassName().equals(oClass.getName())) a[0] = o;
			return a[0] != null;
		}, 10000);
		return a[0];
	}

	private static TextView field(Activity oActivity, int iId) {
		return (TextView) oActivity.findViewById(iId);
	}

	@Test
	public void plannerRemembersEditsRequiresBothFieldsAndOpensTheRoutes() throws Exception {
		FormHelper.setPreference(m_oContext, "ultima_partenza", FROM);
		FormHelper.setPreference(m_oContext, "ultimo_arrivo", "Piazza della Fiera");
		CalcolaPercorsoActivity oActivity = Robolectric.buildActivity(CalcolaPercorsoActivity.class).setup().get();
		String sQuando = field(oActivity, R.id.text_view_quando).getText().toString();
		assertEquals(FROM + "|Piazza della Fiera", field(oActivity, R.id.text_view_partenza_da).getText() + "|" + field(oActivity, R.id.text_view_arrivo_a).getText());
		// The when field shows the current time cut to the minute, so it lies up to two minutes
		// before now.
		long lDiff = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY).parse(sQuando).getTime() - System.currentTimeMillis();
		assertTrue(sQuando, lDiff <= 0 && lDiff > -120000);
		// The GPS address, when known, is the origin
		Globals.getInst().m_sTextAddress = "Piazza delle Erbe 1, Bologna";
		assertEquals("Piazza delle Erbe 1, Bologna", field(Robolectric.buildActivity(CalcolaPercorsoActivity.class).setup().get(), R.id.text_view_partenza_da).getText().toString());

		// The destination opens the address entry with its value and hint; what it returns is written back
		oActivity.findViewById(R.id.layout_arrivo_a).performClick();
		Intent oEdit = started(EditAddressActivity.class);
		assertEquals("Piazza della Fiera", oEdit.getStringExtra("indirizzo"));
		assertEquals(R.string.label_hint_arrivo_a, oEdit.getIntExtra("hint", 0));
		EditAddressActivity oEditActivity = Robolectric.buildActivity(EditAddressActivity.class, oEdit).setup().get();
		// The value is typed in mixed case and comes back with each word capitalised, as checked
		// below.
		field(oEditActivity, R.id.text_view_indirizzo).setText("via del FIUME 22");
		oEditActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key leaves the editor with a result, which is handed to the planner by hand.
		shadowOf(oActivity).receiveResult(oEdit, shadowOf(oEditActivity).getResultCode(), shadowOf(oEditActivity).getResultIntent());
		assertEquals("Via Del Fiume 22", field(oActivity, R.id.text_view_arrivo_a).getText().toString().trim());
		// The time field passes its shown text to the time editor.
		oActivity.findViewById(R.id.layout_quando).performClick();
		assertEquals(sQuando, started(EditTimeActivity.class).getStringExtra("quando"));

		// An empty origin gives the alert
		field(oActivity, R.id.text_view_partenza_da).setText(" ");
		oActivity.findViewById(R.id.image_view_calcola_percorso).performClick();
		assertEquals(oActivity.getString(R.string.msg_campi_obbligatori), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Calculating opens the planner's routes and stores history and last values
		field(oActivity, R.id.text_view_partenza_da).setText(FROM);
		oActivity.findViewById(R.id.image_view_calcola_percorso).performClick();
		Intent oFound = started(PercorsiTrovatiActivity.class);
		assertEquals(FROM + "|Via Del Fiume 22", oFound.getStringExtra("partenza_da") + "|" + oFound.getStringExtra("arrivo_a"));
		// The routes are passed as the raw JSON answer.
		assertTrue(oFound.getStringExtra("response").startsWith("[{\"legs\":"));
		assertEquals(FROM + "|Via Del Fiume 22", FormHelper.getPreference(m_oContext, "ultima_partenza", "") + "|" + FormHelper.getPreference(m_oContext, "ultimo_arrivo", ""));
		CacheHelper oCh = new CacheHelper(m_oContext);
		assertTrue(oCh.getHistoryData(-1, "").containsAll(Arrays.asList(FROM, "Via Del Fiume 22")));
		oCh.close();
	}

	@Test
	public void getPercorsiReusesLongAnswersForTheSameRequestOnly() throws Exception {
		CacheHelper oCh = new CacheHelper(m_oContext);
		// The same Date is reused so the first and second calls form the same request.
		Date oWhen = new Date();
		assertTrue(oCh.getPercorsi(FROM, TO, oWhen).length() > 100);
		// Overwriting the stored answer shows whether the next call reads the cache or asks again.
		oCh.getWritableDatabase().execSQL("UPDATE cache_percorsi SET dati_percorsi = 'kept'");
		assertEquals("kept", oCh.getPercorsi(FROM, TO, oWhen));
		// Another minute, destination or engine is another request
		assertNotEquals("kept", oCh.getPercorsi(FROM, TO, new Date(oWhen.getTime() + 60000)));
		assertNotEquals("kept", oCh.getPercorsi(FROM, "Via delle Vigne 12", oWhen));
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", "1557");
		// Setting 1557 selects another engine, whose answer has another shape and is not served
		// from the kept row.
		assertTrue(oCh.getPercorsi(FROM, TO, oWhen).startsWith("{\"overview\":"));
		// Short answers (no route) are returned but not kept
		assertEquals("{\"overview\":[],\"detail\":[]}", oCh.getPercorsi("Via del Bosco 1", TO, oWhen).trim());
		FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", "500");
		assertEquals("[]", oCh.getPercorsi("Via del Bosco 1", TO, oWhen).trim());
		// Four kept rows: the first request, the next minute, the other destination and the other
		// engine; the two short answers added none.
		assertEquals(4, DatabaseUtils.queryNumEntries(oCh.getWritableDatabase(), "cache_percorsi"));
		oCh.close();
	}

	@Test
	public void transitEngineModeFollowsTheSetting() {
		// With no setting stored the mode is notdef; 1556 and 1557 select the two engines, and 500
		// gives notdef again.
		assertEquals("notdef", SettingsActivity.transitEngineMode(m_oContext));
		for (String[] a : new String[][] { { "1556", "google" }, { "1557", "tper" }, { "500", "notdef" } }) {
			FormHelper.setPreference(m_oContext, "setting_distanza_fermate_vicine", a[0]);
			assertEquals(a[1], SettingsActivity.transitEngineMode(m_oContext));
		}
	}
}
