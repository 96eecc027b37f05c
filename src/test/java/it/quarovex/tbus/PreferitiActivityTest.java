/*
 * Covers the favourites screen: the message shown when nothing is stored, rows for two stops saved
 * through CacheHelper, a tap that opens the stop's detail for a result, and a long press that asks
 * before deleting. After a detail screen returns, and after a deletion, the activity finishes and
 * starts itself again, which is how the list gets reloaded. touch supplies the raw down and up
 * events needed for a long press, with the main looper advanced in between.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class PreferitiActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private static void touch(View oView, int iAction) {
		// Down time and event time are equal, at point (5,5) inside the row.
		oView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), iAction, 5, 5, 0));
	}

	@Test
	public void favouritesListedTapOpensAndReloadsLongPressAsksAndDeletes() throws Exception {
		PreferitiActivity oEmpty = Robolectric.buildActivity(PreferitiActivity.class).setup().get();
		assertEquals(View.VISIBLE, oEmpty.findViewById(R.id.text_view_messaggio_preferiti).getVisibility()); // "Nessun preferito"

		CacheHelper oCh = new CacheHelper(RuntimeEnvironment.getApplication());
		for (String sId : new String[] { "101", "105" }) {
			StubData.Stop oStop = StubData.get().stop(sId);
			// Each favourite copies the stub stop's name, address and coordinates into a Fermata
			// before putFavorite stores it.
			Globals.Fermata oFermata = Globals.fermata();
			oFermata.m_sStopName = oStop.m_sName;
			oFermata.m_iStopId = Integer.parseInt(sId);
			oFermata.m_sStopAddress = oStop.m_sAddress;
			oFermata.m_sStopLat = "" + oStop.m_dLat;
			oFermata.m_sStopLon = "" + oStop.m_dLng;
			oCh.putFavorite(oFermata);
		}
		PreferitiActivity a = Robolectric.buildActivity(PreferitiActivity.class).setup().get();
		ListView oList = (ListView) a.findViewById(R.id.list_view_preferiti);
		assertEquals(2, oList.getChildCount());
		View oRow = oList.getChildAt(1);
		StubData.Stop oStop = StubData.get().stop("105");
		assertEquals(oStop.m_sName, ((TextView) oRow.findViewById(R.id.text_view_stopname)).getText().toString());
		// The address shown is the text of the stub place nearest the stop.
		assertEquals(StubData.nearestFirst(StubData.get().m_aPlaces, oStop).get(0).text(), ((TextView) oRow.findViewById(R.id.text_view_stopaddress)).getText().toString());
		// a tap opens the stop; coming back reloads the list
		oRow.performClick();
		ShadowActivity.IntentForResult oOpened = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(DettaglioFermataActivity.class.getName(), oOpened.intent.getComponent().getClassName());
		assertEquals(105, oOpened.intent.getIntExtra("StopId", -1));
		shadowOf(a).receiveResult(oOpened.intent, Activity.RESULT_CANCELED, null);
		// Any result, even RESULT_CANCELED, finishes the screen and restarts it.
		assertTrue(a.isFinishing());
		assertEquals(PreferitiActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// a long press asks, and opens nothing; yes deletes and reloads
		PreferitiActivity b = Robolectric.buildActivity(PreferitiActivity.class).setup().get();
		View oFirst = ((ListView) b.findViewById(R.id.list_view_preferiti)).getChildAt(0);
		while (shadowOf(b).getNextStartedActivity() != null) ;
		touch(oFirst, MotionEvent.ACTION_DOWN);
		// Idling past the long-press timeout before ACTION_UP makes this a long press, not a
		// click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 500));
		touch(oFirst, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog oAsk = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Eliminare questo preferito?", shadowOf(oAsk).getMessage().toString());
		assertNull(shadowOf(b).getNextStartedActivity());
		oAsk.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The first row is stop 101, so confirming removes it and leaves one favourite.
		assertNull(oCh.getFavorite(101));
		assertEquals(1, oCh.getFavorites().size());
		assertEquals(PreferitiActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		oCh.close();
	}
}
