package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.widget.PopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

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
import it.quarovex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class EditTimeActivityTest {
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);

	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	private static void menu(Activity oActivity, int iItem) {
		oActivity.onOptionsItemSelected(new RoboMenuItem(R.id.edit_time_icon_menu));
		PopupMenu oPopup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(oPopup).getOnMenuItemClickListener().onMenuItemClick(oPopup.getMenu().findItem(iItem));
	}

	/** What the screen returns on back, as its caller receives it. */
	private static String back(Activity oActivity) {
		oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(oActivity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oActivity).getResultCode());
		return shadowOf(oActivity).getResultIntent().getStringExtra("edit_value");
	}

	private static EditTimeActivity start(String sQuando) {
		return Robolectric.buildActivity(EditTimeActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditTimeActivity.class).putExtra("quando", sQuando)).setup().get();
	}

	@Test
	public void timeEntryStartsAtQuandoResetsAndTakesTheVoice() throws Exception {
		// OK returns the given time unchanged
		EditTimeActivity oActivity = start("25/12/2026 08:05");
		oActivity.findViewById(R.id.text_view_ok).performClick();
		assertEquals("25/12/2026 08:05", shadowOf(oActivity).getResultIntent().getStringExtra("edit_value"));

		// Reset: now
		oActivity = start("25/12/2026 08:05");
		menu(oActivity, R.id.menu_reimposta_datetime);
		long lDiff = FORMAT.parse(back(oActivity)).getTime() - System.currentTimeMillis();
		assertTrue(lDiff <= 0 && lDiff > -120000);

		// A voice result that is understood goes into the pickers
		EditTimeActivity oVoiceActivity = start("25/12/2026 08:05");
		menu(oVoiceActivity, R.id.menu_microfono_orologio);
		Intent oVoice = shadowOf(oVoiceActivity).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, oVoice.getAction());
		shadowOf(oVoiceActivity).receiveResult(oVoice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("domani", "3 marzo 2027 14 e 30"))));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// One that is not gives the alert with what was heard
		shadowOf(oVoiceActivity).receiveResult(oVoice, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("dopodomani"))));
		assertEquals(oVoiceActivity.getString(R.string.msg_datatime_non_riconosciuto) + "\n(dopodomani)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("03/03/2027 14:30", back(oVoiceActivity));
	}

	/** The date and time that parseVoiceDate makes of the match, with what "now" gave before and after it. */
	private static String[] parse(String sMatch) {
		String sBefore = FORMAT.format(Calendar.getInstance().getTime());
		Calendar oCal = Util.parseVoiceDate(new ArrayList<String>(Arrays.asList(sMatch)));
		return new String[] { oCal == null ? null : FORMAT.format(oCal.getTime()), sBefore, FORMAT.format(Calendar.getInstance().getTime()) };
	}

	@Test
	public void parseVoiceDateReadsDateAndTimeDateOnlyTimeOnlyOrNothing() throws Exception {
		assertEquals("03/03/2027 14:30", parse("3 marzo 2027 14 e 30")[0]);
		assertEquals("01/05/2027 09:05", parse("primo maggio 2027 9 e 5")[0]);
		// Date only: at the current time
		String[] a = parse("15 agosto 2027");
		assertTrue(a[0], a[0].equals("15/08/2027" + a[1].substring(10)) || a[0].equals("15/08/2027" + a[2].substring(10)));
		// Time only: today
		a = parse("18 e 45");
		assertTrue(a[0], a[0].equals(a[1].substring(0, 10) + " 18:45") || a[0].equals(a[2].substring(0, 10) + " 18:45"));
		// Not understood: none of the matches; the first understood match wins
		assertNull(Util.parseVoiceDate(new ArrayList<String>(Arrays.asList("domani", "alle otto", "ok"))));
		assertEquals("03/03/2027 14:30", FORMAT.format(Util.parseVoiceDate(new ArrayList<String>(Arrays.asList("domani", "3 marzo 2027 14 e 30", "4 marzo 2027"))).getTime()));
	}
}
