/*
 * Tests the address entry screen, whose ListView suggests places, history and favourites stored
 * through CacheHelper. The field is filled by the keyboard search action, the GPS menu item, voice
 * results or map search, and picking a row finishes with the normalised text. Further tests check
 * that leaving during a GPS wait removes the location listener, check TbusUtil.normalizeAddress,
 * and check the static concat reached by reflection over the private ItemAddr type. rows, menu and
 * alerted read the list, drive the popup menu and wait for alerts.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.view.*;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import it.quarovex.stub.Phone;
import android.speech.RecognizerIntent;
import android.view.inputmethod.EditorInfo;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import android.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class EditAddressActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** The suggestion rows as "text|icon resource". */
	private static List<String> rows(ListView oList) {
		List<String> aRet = new ArrayList<String>();
		// A null adapter gives an empty list; getView with a null convertView inflates a fresh row
		// for each read.
		for (int i = 0; oList.getAdapter() != null && i < oList.getAdapter().getCount(); i++) {
			View oRow = oList.getAdapter().getView(i, null, oList);
			// The icon is identified by the resource id its drawable was created from.
			aRet.add(((TextView) oRow.findViewById(R.id.text_view_indirizzo)).getText() + "|" + shadowOf(((ImageView) oRow.findViewById(R.id.image_view_indirizzo)).getDrawable()).getCreatedFromResId());
		}
		return aRet;
	}

	/** Taps the menu's item; what it started for a result. */
	private static Intent menu(Activity oActivity, int iItem) {
		// Tapping the menu icon opens a PopupMenu; its listener is called directly with the wanted
		// item.
		oActivity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_address_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iItem));
		// Null when the item started nothing for a result, as for the GPS item.
		ShadowActivity.IntentForResult o = shadowOf(oActivity).getNextStartedActivityForResult();
		return o == null ? null : o.intent;
	}

	/** Whether an alert with this message is shown (progress dialogs may show later, from their own thread). */
	private static boolean alerted(String sMessage) throws Exception {
		// The shown dialogs are copied into a new list before streaming, since dialogs may be
		// added from another thread while the condition is polled.
		return Phone.waitFor(() -> new ArrayList<Dialog>(ShadowDialog.getShownDialogs()).stream().anyMatch(o -> o instanceof AlertDialog && sMessage.equals(String.valueOf(shadowOf((AlertDialog) o).getMessage()))), 5000);
	}

	@Test
	public void addressEntrySuggestsGeocodesAndReturnsTheNormalisedText() throws Exception {
		CacheHelper oCh = new CacheHelper(RuntimeEnvironment.getApplication());
		oCh.putHistoryData("Via dei Pini 30");
		Globals.Fermata oStop = Globals.fermata();
		oStop.m_sStopName = "Piazza Grande";
		oStop.m_sStopAddress = "Piazza Grande 1";
		oStop.m_sStopLat = "44.494";
		oStop.m_sStopLon = "11.343";
		oCh.putFavorite(oStop);
		oCh.close();
		// The position is set to the favourite's coordinates, so "nearest first" is measured from
		// there.
		Globals.getInst().m_dLatitude = 44.494;
		Globals.getInst().m_dLongitude = 11.343;
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class).putExtra("indirizzo", "").putExtra("hint", R.string.label_hint_arrivo_a);
		EditAddressActivity oActivity = Robolectric.buildActivity(EditAddressActivity.class, oIntent).setup().get();
		TextView oField = (TextView) oActivity.findViewById(R.id.text_view_indirizzo);
		ListView oList = (ListView) oActivity.findViewById(R.id.list_view_indirizzi);
		assertEquals(oActivity.getString(R.string.label_hint_arrivo_a), oField.getHint().toString());

		// Places (over 3 characters, nearest first), then history, then favourites (the stop's address), with their icons
		List<String> aExpected = Arrays.asList("Via dei Sarti 3, Bologna|" + R.drawable.lente, "Via dei Pini 30, Bologna|" + R.drawable.lente,
				"Via dei Campi 7, Castel Borgo|" + R.drawable.lente, "Via dei Pini 30|" + R.drawable.orologio, "Via dei Sarti 3, Bologna|" + R.drawable.preferito_on);
		oField.setText("via dei");
		// The failure message is evaluated once, before waiting, so it shows the rows as they were
		// at the start.
		assertTrue(rows(oList).toString(), Phone.waitFor(() -> rows(oList).equals(aExpected), 10000));
		oField.setText("via");
		// "via" has only three characters, so no places are looked up and only the history and
		// favourite rows (indexes 3 and 4) remain.
		assertTrue(rows(oList).toString(), Phone.waitFor(() -> rows(oList).equals(aExpected.subList(3, 5)), 10000));

		// The keyboard's action geocodes the text into the field, or alerts
		oField.setText("piazza della fiera");
		oField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("piazza della fiera", oField.getText().toString()); // the lookup leaves the main thread free
		assertTrue(Phone.waitFor(() -> oField.getText().toString().equals("Piazza della Fiera 2, Bologna"), 5000));
		oField.setText("via che non esiste");
		oField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// An address that cannot be geocoded gives an alert instead of changing the field.
		assertTrue(alerted(oActivity.getString(R.string.msg_indirizzo_non_trovato)));

		// GPS menu: the address of the fix
		menu(oActivity, R.id.menu_mirino_gps);
		// The fix is injected only after the menu item, because the item is what starts listening
		// for it.
		Phone.fix(44.4953, 11.345);
		assertTrue(Phone.waitFor(() -> oField.getText().toString().equals("Via degli Orafi 8, Bologna"), 5000));

		// Voice: the top result geocoded
		Intent oVoice = menu(oActivity, R.id.menu_microfono_indirizzo);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, oVoice.getAction());
		shadowOf(oActivity).receiveResult(oVoice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("via delle torri"))));
		// Checked without waiting: the voice result is expected in the field by the time
		// receiveResult returns.
		assertEquals("Via delle Torri 15, Bologna", oField.getText().toString());

		// Search on the map with the text: the point it returns, reverse-geocoded
		oField.setText("via dei pini");
		Intent oMap = menu(oActivity, R.id.menu_cerca_su_maps);
		// The field's text goes to the map screen as the "address" extra.
		assertEquals("via dei pini", oMap.getStringExtra("address"));
		MappaRicercaActivity oMapActivity = Robolectric.buildActivity(MappaRicercaActivity.class, oMap).setup().get();
		assertTrue(Phone.waitFor(() -> shadowOf(oMapActivity).getResultIntent() != null, 5000));
		// The result is already set once the point is found; back only closes the map screen,
		// whose code and intent are then handed to the address screen.
		oMapActivity.onBackPressed();
		shadowOf(oActivity).receiveResult(oMap, shadowOf(oMapActivity).getResultCode(), shadowOf(oMapActivity).getResultIntent());
		assertEquals("Via dei Pini 30, Bologna", oField.getText().toString());

		// Picking a row returns its text, normalised
		oField.setText("via");
		assertTrue(Phone.waitFor(() -> rows(oList).equals(aExpected.subList(3, 5)), 10000));
		// Position 0 is the history row "Via dei Pini 30".
		oList.performItemClick(null, 0, 0);
		assertTrue(oActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oActivity).getResultCode());
		// trim ignores surrounding spaces, as in the normalizeAddress test.
		assertEquals("Via Dei Pini 30", shadowOf(oActivity).getResultIntent().getStringExtra("edit_value").trim());
	}

	@Test
	public void leavingWhileWaitingForAFixStopsTheGps() throws Exception {
		ActivityController<EditAddressActivity> oController = Robolectric.buildActivity(EditAddressActivity.class).setup();
		menu(oController.get(), R.id.menu_mirino_gps);
		menu(oController.get(), R.id.menu_mirino_gps); // the second wait takes the first's place
		ShadowLocationManager oGps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		// Two GPS requests leave only one registered listener.
		assertEquals(1, oGps.getLocationUpdateListeners().size());
		oController.pause().stop().destroy();
		assertTrue(oGps.getLocationUpdateListeners().isEmpty());
		// One wait dialog per request was shown, and both must be gone after destroy.
		assertTrue(Phone.waitFor(() -> ShadowDialog.getShownDialogs().size() == 2 && new ArrayList<Dialog>(ShadowDialog.getShownDialogs()).stream().noneMatch(Dialog::isShowing), 5000));
	}

	@Test
	public void normalizeAddressCapitalisesWordsOfMoreThanTwoLetters() {
		// The double space collapses and words of three letters or more get one capital: "DEI"
		// becomes "Dei", while "3" is unchanged.
		assertEquals("Via Dei Sarti 3", TbusUtil.normalizeAddress("via  DEI sarti 3 ").trim());
		// Words of up to two letters keep their case, so "DI" and "s." stay as typed.
		assertEquals("Piazza DI Porta s. Mamolo", TbusUtil.normalizeAddress("PIAZZA DI porta s. MAMOLO").trim());
		assertEquals("", TbusUtil.normalizeAddress("  ").trim());
	}

	@Test
	public void concatPutsTheFirstBeforeTheSecondAndSkipsNulls() throws Exception {
		// ItemAddr is an inner class, so its constructor takes an EditAddressActivity; null is
		// passed for it.
		Class<?> oItem = Class.forName(EditAddressActivity.class.getName() + "$ItemAddr");
		Constructor<?> oNew = oItem.getDeclaredConstructor(EditAddressActivity.class);
		oNew.setAccessible(true);
		// Arrays typed as ItemAddr[] so that getMethod finds concat(ItemAddr[], ItemAddr[]).
		Object[] aFirst = (Object[]) Array.newInstance(oItem, 3), aSecond = (Object[]) Array.newInstance(oItem, 2);
		// i from 0 to 2 fills aFirst[0..2]; i = 3 and 4 fill aSecond[0..1] through i % 3.
		for (int i = 0; i < 5; i++) (i < 3 ? aFirst : aSecond)[i % 3] = oNew.newInstance((Object) null);
		// getMethod finds only public methods, and invoke with a null receiver requires concat to
		// be static.
		Method oConcat = EditAddressActivity.class.getMethod("concat", aFirst.getClass(), aFirst.getClass());
		List<Object> aBoth = new ArrayList<Object>(Arrays.asList(aFirst));
		aBoth.addAll(Arrays.asList(aSecond));
		assertEquals(aBoth, Arrays.asList((Object[]) oConcat.invoke(null, aFirst, aSecond)));
		// With one side null the other array itself is returned, not a copy; both null gives null.
		assertSame(aSecond, oConcat.invoke(null, null, aSecond));
		assertSame(aFirst, oConcat.invoke(null, aFirst, null));
		assertNull(oConcat.invoke(null, null, null));
	}
}
