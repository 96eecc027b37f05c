/*
 * Drives the map search screen end to end: a place passed in the intent, a map tap, the GPS menu
 * and the search box each put one titled marker on the map and set the same point as the
 * activity's result. m_oActivity and m_oMap are shared by the helpers, so a test must build the
 * activity and fetch the map before calling marked. menu opens the popup through the options item
 * before clicking an entry in it. Other tests check that the suggestion list changes only when
 * filter results are published, and that leaving while waiting for a fix drops the GPS listener
 * and hides every wait dialog.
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
import java.lang.reflect.Method;
import android.view.inputmethod.EditorInfo;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.controller.ActivityController;
import android.location.LocationManager;

@RunWith(RobolectricTestRunner.class)
public class MappaRicercaActivityTest {
	private MappaRicercaActivity m_oActivity;
	private GoogleMap m_oMap;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, ahead of building any activity.
		Phone.start();
	}

	/** Waits until the map's only marker is titled sTitle; its point, and the point the screen returns. */
	private String marked(String sTitle) throws Exception {
		// Polls for up to 5000 ms; fails unless exactly one marker exists and it carries this
		// title.
		assertTrue(Phone.waitFor(() -> m_oMap.m_aMarkers.size() == 1 && sTitle.equals(m_oMap.m_aMarkers.get(0).m_oOptions.m_sTitle), 5000));
		LatLng o = m_oMap.m_aMarkers.get(0).m_oOptions.m_oPosition;
		Intent oResult = shadowOf(m_oActivity).getResultIntent();
		// Marker point first, then the result extras, so "44.495,11.347 44.495,11.347" means both
		// agree; a missing extra reads as 0.
		return o.latitude + "," + o.longitude + " " + oResult.getDoubleExtra("latitude", 0) + "," + oResult.getDoubleExtra("longitude", 0);
	}

	private void menu(int iItem) {
		// The popup only exists after the options item is handled, so getLatestPopupMenu must come
		// second.
		m_oActivity.onOptionsItemSelected(new RoboMenuItem(R.id.mappa_ricerca_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iItem));
	}

	/** Whether an alert with this message is shown (progress dialogs may show later, from their own thread). */
	private static boolean alerted(String sMessage) throws Exception {
		// The shown-dialog list is copied before streaming, since dialogs may be added from
		// another thread while it is read.
		return Phone.waitFor(() -> new ArrayList<Dialog>(ShadowDialog.getShownDialogs()).stream().anyMatch(o -> o instanceof AlertDialog && sMessage.equals(String.valueOf(shadowOf((AlertDialog) o).getMessage()))), 5000);
	}

	@Test
	public void pickAPlaceGeocodesMarksAndReturnsItsPoint() throws Exception {
		Intent oIntent = new Intent(RuntimeEnvironment.getApplication(), MappaRicercaActivity.class).putExtra("address", "via delle torri");
		// setup runs create, start and resume, so the geocoding of the "address" extra starts
		// here.
		m_oActivity = Robolectric.buildActivity(MappaRicercaActivity.class, oIntent).setup().get();
		m_oMap = ((MapFragment) m_oActivity.getFragmentManager().findFragmentById(R.id.fragment_fermate)).getMap();
		assertEquals("44.495,11.347 44.495,11.347", marked("Via delle Torri 15, Bologna"));
		// A place found by address also zooms the camera to 16.
		assertEquals(16, m_oMap.m_oCamera.m_fZoom, 0);

		// A tap marks that point (the camera stays)
		m_oMap.m_oCamera = null;
		m_oMap.m_oMapClickListener.onMapClick(new LatLng(44.4925, 11.3405));
		assertEquals("44.4925,11.3405 44.4925,11.3405", marked("Piazza delle Erbe 1, Bologna"));
		assertEquals(null, m_oMap.m_oCamera);

		// GPS menu: the fix, which also ends the wait dialog's thread
		Set<Thread> aBefore = Thread.getAllStackTraces().keySet();
		menu(R.id.menu_mirino_gps);
		Phone.fix(44.4953, 11.345);
		assertEquals("44.4953,11.345 44.4953,11.345", marked("Via degli Orafi 8, Bologna"));
		assertEquals(16, m_oMap.m_oCamera.m_fZoom, 0);
		// Passes once no new thread has "DialogProgressThread" in its stack, showing the fix ended
		// it.
		assertTrue(Phone.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !aBefore.contains(t) && Arrays.toString(t.getStackTrace()).contains("DialogProgressThread")), 5000));

		// Search box: a typed address, or the alert when it is not found
		menu(R.id.menu_cerca_fermate);
		TextView oBox = (TextView) m_oActivity.findViewById(R.id.auto_complete_text_view_indirizzo);
		assertEquals(View.VISIBLE, oBox.getVisibility());
		oBox.setText("piazza della fiera");
		// IME_ACTION_SEARCH is what starts the lookup; setting the text alone does not.
		oBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("44.5095,11.3655 44.5095,11.3655", marked("Piazza della Fiera 2, Bologna"));
		oBox.setText("via che non esiste");
		oBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(alerted(m_oActivity.getString(R.string.msg_indirizzo_non_trovato)));
		// A failed search leaves the last marker and result as they were.
		assertEquals("44.5095,11.3655 44.5095,11.3655", marked("Piazza della Fiera 2, Bologna"));

		// The back key in the box runs its editor action once, not on press and release both
		int[] aActions = new int[1];
		// The listener always returns true and counts calls; it replaces the box's own action, so
		// nothing else runs.
		oBox.setOnEditorActionListener((v, i, e) -> ++aActions[0] > 0);
		oBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		oBox.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, aActions[0]);
	}

	@Test
	public void suggestionsTheSearchBoxReadsChangeOnlyWhenPublished() throws Exception {
		AutoCompleteAdapterAddress oAdapter = new AutoCompleteAdapterAddress(RuntimeEnvironment.getApplication(), R.layout.elemento_indirizzo);
		Filter oFilter = oAdapter.getFilter();
		oFilter.filter("via dei");
		// With filter, results are published before it returns, giving three suggestions for "via
		// dei".
		assertEquals(3, oAdapter.getCount());
		// On a phone performFiltering runs on a worker thread while the UI reads the list
		Method oPerform = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
		oPerform.setAccessible(true);
		// Called directly, performFiltering computes results but publishes none, so the count must
		// stay at 3.
		oPerform.invoke(oFilter, "piazza");
		assertEquals(3, oAdapter.getCount());
		oFilter.filter("piazza");
		assertEquals(2, oAdapter.getCount());
	}

	@Test
	public void leftWhileWaitingForAFixAfterTwoGpsTapsNoGpsNorWaitStays() throws Exception {
		ActivityController<MappaRicercaActivity> oController = Robolectric.buildActivity(MappaRicercaActivity.class).setup();
		m_oActivity = oController.get();
		menu(R.id.menu_mirino_gps);
		// Two taps leave one location listener, as the next assertion checks.
		menu(R.id.menu_mirino_gps); // the second wait takes the first's place
		ShadowLocationManager oGps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		assertEquals(1, oGps.getLocationUpdateListeners().size());
		oController.pause().stop().destroy();
		assertTrue(oGps.getLocationUpdateListeners().isEmpty());
		// Both wait dialogs were shown, and after destroy neither may still be showing.
		assertTrue(Phone.waitFor(() -> new ArrayList<Dialog>(ShadowDialog.getShownDialogs()).stream().filter(o -> o instanceof ProgressDialog).map(Dialog::isShowing).toList().equals(List.of(false, false)), 5000));
	}
}
