/*
 * Robolectric test of the home screen, built fresh after Phone.start before each test. It sends
 * GPS fixes and checks the position text and Globals. It taps every tile and menu item and reads
 * the intent each one started. It then checks that the back key pressed and released, a quick back
 * press and the bar's home button all bring up the exit confirmation.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> m_oController;
	private MainActivity m_oActivity;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oController = Robolectric.buildActivity(MainActivity.class).setup();
		m_oActivity = m_oController.get();
	}

	/** The activity or web page the home opens next. */
	private String next() {
		Intent oIntent = shadowOf(m_oActivity).getNextStartedActivity();
		// Activities are named by class; web pages by action and data, with a space between them.
		// getNextStartedActivity takes the intent from the queue, so successive calls see
		// successive starts; with none queued this throws a NullPointerException.
		return oIntent.getComponent() != null ? oIntent.getComponent().getClassName() : oIntent.getAction() + " " + oIntent.getDataString();
	}

	/** Taps an item of the menu that the bar's menu icon opens. */
	private void menu(int iId) {
		shadowOf(m_oActivity).clickMenuItem(R.id.main_icon_menu);
		ShadowPopupMenu oPopup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		// The popup is the one created by the click just above, so its listener handles the tap.
		oPopup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(iId));
	}

	/** The exit confirmation is showing; "No" closes it and the home stays open. */
	private void confirmExitAndSayNo() {
		AlertDialog oDialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(oDialog.isShowing());
		assertEquals(m_oActivity.getString(R.string.label_confirm_exit), shadowOf(oDialog).getMessage().toString());
		oDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The main looper is idled so the dismissal posted by the button runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(oDialog.isShowing());
		assertFalse(m_oActivity.isFinishing());
	}

	@Test
	public void homeShowsPositionThenAddressOpensItsPagesAndConfirmsExit() throws Exception {
		TextView oPosition = (TextView) m_oActivity.findViewById(R.id.text_posizione_corrente);
		assertEquals(m_oActivity.getString(R.string.label_waiting_gps), oPosition.getText().toString());
		// With no address within 20 km, the text shows the coordinates as "lat,lng".
		Phone.fix(44.8, 11.5); // no address within 20 km
		assertEquals("44.8,11.5", oPosition.getText().toString());
		Phone.fix(44.4937, 11.3425);
		assertEquals("Via dei Sarti 3, Bologna", oPosition.getText().toString());
		// The resolved address and the coordinates of the last fix are stored in Globals.
		assertEquals("Via dei Sarti 3, Bologna", Globals.getInst().m_sTextAddress);
		assertEquals(44.4937, Globals.getInst().m_dLatitude, 1e-9);
		assertEquals(11.3425, Globals.getInst().m_dLongitude, 1e-9);

		// aTiles and aOpened are paired by index, as are aItems and aMenuOpened below; every click
		// must start exactly what the same index names.
		int[] aTiles = {R.id.linear_layout_fermate_vicine, R.id.linear_layout_autobus, R.id.linear_layout_calcola_percorso, R.id.linear_layout_preferiti, R.id.image_view_star, R.id.image_view_info};
		String[] aOpened = {FermateVicineActivity.class.getName(), AutobusActivity.class.getName(), CalcolaPercorsoActivity.class.getName(), PreferitiActivity.class.getName(),
				"android.intent.action.VIEW http://play.google.com/store/apps/details?id=it.quarovex.tbus", "android.intent.action.VIEW http://www.busapp.example"};
		for (int i = 0; i < aTiles.length; i++) {
			m_oActivity.findViewById(aTiles[i]).performClick();
			assertEquals(aOpened[i], next());
		}

		int[] aItems = {R.id.menu_about, R.id.menu_supporto, R.id.menu_vota_tbus, R.id.menu_settings, R.id.menu_termini_servizio};
		String[] aMenuOpened = {"android.intent.action.VIEW http://www.busapp.example", "android.intent.action.VIEW http://www.busapp.example/support",
				"android.intent.action.VIEW http://play.google.com/store/apps/details?id=it.quarovex.tbus", SettingsActivity.class.getName(), DisclaimerActivity.class.getName()};
		for (int i = 0; i < aItems.length; i++) {
			menu(aItems[i]);
			assertEquals(aMenuOpened[i], next());
		}
		// After the menu items, including the terms screen, the stored disclaimer preference reads
		// "MENU".
		assertEquals("MENU", FormHelper.getPreference(m_oActivity, "disclaimer_accetato", "NO"));

		m_oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The dialog takes the focus, so the window gets the key's release cancelled.
		m_oActivity.dispatchKeyEvent(KeyEvent.changeFlags(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK), KeyEvent.FLAG_CANCELED));
		confirmExitAndSayNo();
		// A quick press, released before the dialog takes the focus, only asks too
		m_oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A press without the cancelled flag goes to the window in full and must still only ask
		// for confirmation.
		m_oActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		confirmExitAndSayNo();
		// The bar's home button asks for confirmation as well.
		shadowOf(m_oActivity).clickMenuItem(android.R.id.home);
		confirmExitAndSayNo();
	}
}
