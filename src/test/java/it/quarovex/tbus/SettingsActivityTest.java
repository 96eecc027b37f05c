/*
 * Checks the settings screen against the preferences the rest of the app reads: defaults, changed
 * values, and the reset menu entry. Each check pairs what a preference widget shows with what
 * FormHelper or a SettingsActivity static helper returns, so the widgets must write to the same
 * stored preferences. The reset case first seeds favourites, search history, the planner's last
 * values and a log file, then runs the menu and checks that all were cleared or restored and that
 * the screen closed.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceScreen;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void screenShowsTheSettingsWithDefaultsAndResetRestoresThem() throws Exception {
		SettingsActivity oActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen oScreen = oActivity.getPreferenceScreen();
		String[] aFalse = {"setting_orientazione_schermo", "setting_abilita_suono", "setting_feedback_tattile", "setting_mostra_tutte_linee", "setting_schermo_attivo_su_tracciamento"};
		for (String sKey : aFalse) {
			assertFalse(sKey, ((CheckBoxPreference) oScreen.findPreference(sKey)).isChecked());
			// Asking with a default of true and getting false shows the value is actually stored,
			// not just defaulted.
			assertEquals(sKey, false, FormHelper.getPreference(oActivity, sKey, true));
		}
		assertTrue(((CheckBoxPreference) oScreen.findPreference("setting_row_click_mode")).isChecked());
		assertTrue(SettingsActivity.rowClickMode(oActivity));
		EditTextPreference oRadius = (EditTextPreference) oScreen.findPreference("setting_distanza_fermate_vicine");
		assertEquals("500", oRadius.getText());
		// A radius of 500 gives the "notdef" engine mode; 1557 gives "tper" below.
		assertEquals("notdef", SettingsActivity.transitEngineMode(oActivity));
		// Seven preferences: the five checkboxes above, row click mode and the radius.
		assertEquals(7, oScreen.getPreferenceCount());

		// A changed value is what the screens then read.
		oRadius.setText("1557");
		assertEquals("tper", SettingsActivity.transitEngineMode(oActivity));
		((CheckBoxPreference) oScreen.findPreference("setting_row_click_mode")).setChecked(false);
		assertFalse(SettingsActivity.rowClickMode(oActivity));
		((CheckBoxPreference) oScreen.findPreference("setting_orientazione_schermo")).setChecked(true);
		MainActivity oHome = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the orientation box ticked, the home screen leaves orientation unspecified.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, oHome.getRequestedOrientation());

		// Reset: favourites and history gone, defaults and the planner's last values back, log deleted, screen closed.
		CacheHelper oCh = new CacheHelper(oActivity);
		Globals.Fermata oFermata = Globals.fermata();
		oFermata.m_sStopName = "Piazza Grande";
		oFermata.m_iStopId = 101;
		oFermata.m_sStopAddress = "Piazza Grande 1";
		oFermata.m_sStopLat = "44.494";
		oFermata.m_sStopLon = "11.343";
		oCh.putFavorite(oFermata);
		oCh.putHistoryData("Via dei Sarti 3, Bologna");
		oCh.close();
		FormHelper.setPreference(oActivity, "ultima_partenza", "Via dei Sarti 3, Bologna");
		FormHelper.setPreference(oActivity, "ultimo_arrivo", "Piazza della Fiera");
		// The log's directory may not exist yet, so it is made before the file is created.
		File oLog = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "/Android/data/it.quarovex.tbus/tbuslog.txt");
		oLog.getParentFile().mkdirs();
		assertTrue(oLog.createNewFile());

		shadowOf(oActivity).clickMenuItem(R.id.settings_icon_menu);
		// The reset entry sits in a popup opened by the settings icon, so it is clicked through
		// that popup's listener.
		shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.menu_ripristina));

		oCh = new CacheHelper(oActivity);
		assertEquals(0, oCh.getFavorites().size());
		assertEquals(0, oCh.getHistoryData(-1, "").size());
		oCh.close();
		assertEquals("notdef", SettingsActivity.transitEngineMode(oActivity));
		assertTrue(SettingsActivity.rowClickMode(oActivity));
		assertEquals(false, FormHelper.getPreference(oActivity, "setting_orientazione_schermo", true));
		assertEquals("", FormHelper.getPreference(oActivity, "ultima_partenza", "x"));
		assertEquals("", FormHelper.getPreference(oActivity, "ultimo_arrivo", "x"));
		assertFalse(oLog.exists());
		assertTrue(oActivity.isFinishing());
	}
}
