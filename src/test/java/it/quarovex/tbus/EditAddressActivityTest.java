package it.quarovex.tbus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import it.quarovex.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class EditAddressActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private static String field(Activity oActivity) {
		return ((TextView) oActivity.findViewById(R.id.text_view_indirizzo)).getText().toString();
	}

	/** The suggestion rows as "text|icon resource". */
	private static List<String> rows(ListView oList) {
		List<String> aRet = new ArrayList<String>();
		ListAdapter oAdapter = oList.getAdapter();
		for (int i = 0; oAdapter != null && i < oAdapter.getCount(); i++) {
			View oRow = oAdapter.getView(i, null, oList);
			aRet.add(((TextView) oRow.findViewById(R.id.text_view_indirizzo)).getText() + "|" + shadowOf(((ImageView) oRow.findViewById(R.id.image_view_indirizzo)).getDrawable()).getCreatedFromResId());
		}
		return aRet;
	}

	/** Taps the popup menu's item, as the person does after opening the action bar menu. */
	private static void menu(Activity oActivity, int iItem) {
		oActivity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_address_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iItem));
	}

	@Test
	public void addressEntrySuggestsGeocodesAndReturnsTheNormalisedText() throws Exception {
		CacheHelper oCh = new CacheHelper(RuntimeEnvironment.getApplication());
		oCh.recreate();
		oCh.putHistoryData("Via dei Pini 30");
		Globals.Fermata oStop = Globals.fermata();
		oStop.m_sStopName = "Piazza Grande";
		oStop.m_iStopId = 101;
		oStop.m_sStopAddress = "Piazza Grande 1";
		oStop.m_sStopLat = "44.494";
		oStop.m_sStopLon = "11.343";
		oCh.putFavorite(oStop);
		oCh.close();

		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), EditAddressActivity.class).putExtra("indirizzo", "").putExtra("hint", R.string.label_hint_arrivo_a);
		EditAddressActivity oActivity = Robolectric.buildActivity(EditAddressActivity.class, oIntent).setup().get();
		TextView oField = (TextView) oActivity.findViewById(R.id.text_view_indirizzo);
		ListView oList = (ListView) oActivity.findViewById(R.id.list_view_indirizzi);
		assertEquals(oActivity.getString(R.string.label_hint_arrivo_a), oField.getHint().toString());

		// Places (over 3 characters, nearest first), then history, then favourites, with their icons
		List<String> aExpected = Arrays.asList("Via dei Sarti 3, Bologna|" + R.drawable.lente, "Via dei Pini 30, Bologna|" + R.drawable.lente,
				"Via dei Campi 7, Castel Borgo|" + R.drawable.lente, "Via dei Pini 30|" + R.drawable.orologio, "Via dei Sarti 3, Bologna|" + R.drawable.preferito_on);
		Globals.getInst().m_dLatitude = 44.494;
		Globals.getInst().m_dLongitude = 11.343;
		oField.setText("via dei");
		assertTrue(rows(oList).toString(), Phone.waitFor(() -> rows(oList).equals(aExpected), 10000));
		oField.setText("via");
		assertTrue(rows(oList).toString(), Phone.waitFor(() -> rows(oList).equals(aExpected.subList(3, 5)), 10000));

		// The keyboard's action geocodes the text into the field, or alerts
		oField.setText("piazza della fiera");
		oField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("Piazza della Fiera 2, Bologna", field(oActivity));
		oField.setText("via che non esiste");
		oField.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(oActivity.getString(R.string.msg_indirizzo_non_trovato), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// GPS menu: the address of the fix
		menu(oActivity, R.id.menu_mirino_gps);
		Phone.fix(44.4953, 11.345);
		assertTrue(field(oActivity), Phone.waitFor(() -> field(oActivity).equals("Via degli Orafi 8, Bologna"), 5000));

		// Voice: the top result geocoded
		menu(oActivity, R.id.menu_microfono_indirizzo);
		Intent oVoice = shadowOf(oActivity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, oVoice.getAction());
		shadowOf(oActivity).receiveResult(oVoice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("via delle torri"))));
		assertEquals("Via delle Torri 15, Bologna", field(oActivity));

		// Search on the map: the point it returns, reverse-geocoded
		menu(oActivity, R.id.menu_cerca_su_maps);
		Intent oMap = shadowOf(oActivity).getNextStartedActivityForResult().intent;
		assertEquals(MappaRicercaActivity.class.getName(), oMap.getComponent().getClassName());
		assertEquals("Via delle Torri 15, Bologna", oMap.getStringExtra("address"));
		MappaRicercaActivity oMapActivity = Robolectric.buildActivity(MappaRicercaActivity.class, oMap).setup().get();
		assertTrue(Phone.waitFor(() -> shadowOf(oMapActivity).getResultIntent() != null, 5000));
		((com.google.android.gms.maps.MapFragment) oMapActivity.getFragmentManager().findFragmentById(R.id.fragment_fermate)).getMap().m_oMapClickListener
				.onMapClick(new com.google.android.gms.maps.model.LatLng(44.4925, 11.3405));
		assertTrue(Phone.waitFor(() -> shadowOf(oMapActivity).getResultIntent().getDoubleExtra("latitude", 0) == 44.4925, 5000));
		oMapActivity.onBackPressed();
		shadowOf(oActivity).receiveResult(oMap, shadowOf(oMapActivity).getResultCode(), shadowOf(oMapActivity).getResultIntent());
		assertEquals("Piazza delle Erbe 1, Bologna", field(oActivity));

		// Picking a row returns its text, normalised
		oField.setText("via");
		assertTrue(Phone.waitFor(() -> rows(oList).equals(aExpected.subList(3, 5)), 10000));
		oList.performItemClick(null, 0, 0);
		assertTrue(oActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oActivity).getResultCode());
		assertEquals("Via Dei Pini 30", shadowOf(oActivity).getResultIntent().getStringExtra("edit_value").trim());
	}
}
