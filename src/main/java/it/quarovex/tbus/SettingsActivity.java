/*
 * Preference screen built from an XML resource, plus static helpers that other screens call to
 * read two of its settings. The action bar offers an up button and a popup menu. Its reset entry
 * calls CacheHelper.recreate(), rewrites each listed preference to a fixed value, deletes the log
 * file on external storage and closes the screen.
 */
package it.quarovex.tbus;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

import it.quarovex.util.FormHelper;

import java.io.File;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Defaults to true when the setting has never been stored, the same value the reset entry
     * writes back.
     */
    public static boolean rowClickMode(Context oContext) {
        return (Boolean) FormHelper.getPreference(oContext, "setting_row_click_mode", true);
    }

    /**
     * Ritorna il codice del motore calcola percorso ("google", "tper" o "notdef") in base al valore del setting.
     */
    public static String transitEngineMode(Context oContext) {
        // Reads setting_distanza_fermate_vicine, defaulting to "500". Only the stored strings
        // "1556" and "1557" map to "google" and "tper", so the default and any other value give
        // "notdef".
        String sMode = (String) FormHelper.getPreference(oContext, "setting_distanza_fermate_vicine", "500");
        return sMode.equals("1556") ? "google" : (sMode.equals("1557") ? "tper" : "notdef");
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure getting the version name or the action bar is caught and ignored, leaving the
        // subtitle unset, and the preferences still load below.
        try {
            String sVer = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            getActionBar().setSubtitle("Tbus - Ver. " + sVer);
        } catch (Exception ex) {
        }
        // The preference hierarchy is inflated from R.layout.activity_settings.
        addPreferencesFromResource(R.layout.activity_settings);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_settings_bar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                TbusUtil.vibrazione(this);
                finish();
                break;
            case R.id.settings_icon_menu:
                PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.settings_icon_menu));
                oPopupMenu.getMenuInflater().inflate(R.menu.activity_settings_menu, oPopupMenu.getMenu());
                oPopupMenu.show();
                oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        TbusUtil.vibrazione(SettingsActivity.this);
                        switch (item.getItemId()) {
                            case R.id.menu_ripristina:
                                CacheHelper oCh = new CacheHelper(SettingsActivity.this);
                                oCh.recreate();
                                oCh.close();
                                // Each value written here matches the default its reader uses when
                                // unset: false for setting_feedback_tattile in
                                // TbusUtil.vibrazione, and "500" and true for the two keys read
                                // above. The last two keys are reset to empty strings.
                                FormHelper.setPreference(SettingsActivity.this, "setting_orientazione_schermo", false);
                                FormHelper.setPreference(SettingsActivity.this, "setting_abilita_suono", false);
                                FormHelper.setPreference(SettingsActivity.this, "setting_feedback_tattile", false);
                                FormHelper.setPreference(SettingsActivity.this, "setting_distanza_fermate_vicine", "500");
                                FormHelper.setPreference(SettingsActivity.this, "setting_mostra_tutte_linee", false);
                                FormHelper.setPreference(SettingsActivity.this, "setting_row_click_mode", true);
                                FormHelper.setPreference(SettingsActivity.this, "ultima_partenza", "");
                                FormHelper.setPreference(SettingsActivity.this, "ultimo_arrivo", "");
                                // The log file named by Constants.FILE_LOG sits at the root of
                                // external storage. The result of delete() is ignored, so a
                                // missing file is not an error.
                                File oFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), Constants.FILE_LOG);
                                oFile.delete();
                                // The screen is closed after the reset instead of being refreshed.
                                finish();
                                break;
                        }
                        return true;
                    }
                });
                break;
        }
        // All items are reported as handled, including ids not matched above.
        return true;
    }
}
