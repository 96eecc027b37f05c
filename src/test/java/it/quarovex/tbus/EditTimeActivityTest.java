/*
 * Tests the date and time entry screen, started with "quando" set to "25/12/2026 08:05". start
 * builds it and, for a non-zero id, taps that popup menu item; back sends the back key and reads
 * the returned "edit_value". The tests check OK returning the given time, reset setting the
 * current time, voice results arriving through receiveResult, and Util.parseVoiceDate called
 * directly.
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
import android.speech.RecognizerIntent;
import it.quarovex.util.Util;
import java.text.SimpleDateFormat;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditTimeActivityTest {
	/**
	 * Same "dd/MM/yyyy HH:mm" pattern as the quando and edit_value texts, with the Italian locale.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private static EditTimeActivity start(int iMenuItem) {
		EditTimeActivity oActivity = Robolectric.buildActivity(EditTimeActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditTimeActivity.class).putExtra("quando", "25/12/2026 08:05")).setup().get();
		// 0 means no menu item: the screen is returned as set up.
		if (iMenuItem == 0) return oActivity;
		oActivity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_time_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iMenuItem));
		return oActivity;
	}

	/** What the screen returns on back, as its caller receives it. */
	private static String back(Activity oActivity) {
		// Only ACTION_DOWN is sent; the result must already be set by then.
		oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(oActivity).getResultCode());
		return shadowOf(oActivity).getResultIntent().getStringExtra("edit_value");
	}

	private static Intent heard(String... aMatches) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(aMatches)));
	}

	@Test
	public void timeEntryStartsAtQuandoResetsAndTakesTheVoice() throws Exception {
		// OK returns the given time as it was; reset sets now
		EditTimeActivity oActivity = start(0);
		oActivity.findViewById(R.id.text_view_ok).performClick();
		assertTrue(oActivity.isFinishing());
		assertEquals("25/12/2026 08:05", shadowOf(oActivity).getResultIntent().getStringExtra("edit_value"));
		// The returned time has minute precision, so it is up to 60 s before now; the window of 0
		// to -120000 ms allows for slow runs.
		long lDiff = FORMAT.parse(back(start(R.id.menu_reimposta_datetime))).getTime() - System.currentTimeMillis();
		assertTrue(lDiff <= 0 && lDiff > -120000);

		// A voice result that is understood goes into the pickers; one that is not gives the alert with what was heard
		oActivity = start(R.id.menu_microfono_orologio);
		Intent oVoice = shadowOf(oActivity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, oVoice.getAction());
		// "domani" is not understood but the second match is, so no alert is shown.
		shadowOf(oActivity).receiveResult(oVoice, Activity.RESULT_OK, heard("domani", "3 marzo 2027 14 e 30"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(oActivity).receiveResult(oVoice, Activity.RESULT_OK, heard("dopodomani"));
		// The alert shows the message, a newline and the first heard text in parentheses.
		assertEquals(oActivity.getString(R.string.msg_datatime_non_riconosciuto) + "\n(dopodomani)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The failed result leaves the pickers as the understood one set them.
		assertEquals("03/03/2027 14:30", back(oActivity));
	}

	/** What parseVoiceDate makes of the matches, and "now" before and after it. */
	private static String[] parse(String... aMatches) {
		// "now" is taken before and after the call, so a minute change during parsing still
		// matches one of the two.
		String sBefore = FORMAT.format(new Date());
		Calendar oCal = Util.parseVoiceDate(heard(aMatches).getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
		return new String[] { oCal == null ? null : FORMAT.format(oCal.getTime()), sBefore, FORMAT.format(new Date()) };
	}

	@Test
	public void parseVoiceDateReadsDateAndTimeDateOnlyTimeOnlyOrNothing() throws Exception {
		assertEquals("03/03/2027 14:30", parse("3 marzo 2027 14 e 30")[0]);
		// "primo" is read as day 1 and "9 e 5" as 09:05.
		assertEquals("01/05/2027 09:05", parse("primo maggio 2027 9 e 5")[0]);
		// Date only: at the current time; time only: today
		String[] a = parse("15 agosto 2027");
		// substring(10) keeps " HH:mm" from "dd/MM/yyyy HH:mm", so the date-only result must carry
		// the current time.
		assertTrue(a[0], a[0].equals("15/08/2027" + a[1].substring(10)) || a[0].equals("15/08/2027" + a[2].substring(10)));
		a = parse("18 e 45");
		// substring(0, 10) keeps the date part, so the time-only result must fall on today.
		assertTrue(a[0], a[0].equals(a[1].substring(0, 10) + " 18:45") || a[0].equals(a[2].substring(0, 10) + " 18:45"));
		// The first match understood, or none
		assertEquals("03/03/2027 14:30", parse("domani", "3 marzo 2027 14 e 30", "4 marzo 2027")[0]);
		assertNull(parse("domani", "alle otto", "ok")[0]);
	}
}
