/*
 * Serves as the app's home screen. It owns a GpsManager whose position fixes arrive in
 * onLocationChanged, which stores them in the shared Globals singleton and shows them in the
 * current-position text view, first as rounded coordinates and then as a reverse-geocoded address.
 * The GpsManager is created in onCreate, closed and nulled in onPause and onDestroy, and recreated
 * in onResume only when the field is null, so at most one instance is open at a time. Taps on the
 * six home icons go through OnIconaClickListener to other activities or web pages. The action
 * bar's up button and the Back key both open an exit confirmation dialog that ends the process
 * with System.exit.
 */
package it.quarovex.tbus;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.quarovex.util.FormHelper;
import it.quarovex.util.GoogleUtil;
import it.quarovex.util.GpsManager;
import it.quarovex.util.MyLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/*=====================================================================================================================
 * MainActivity class
 *
 *===================================================================================================================*/
public class MainActivity extends BaseActivity implements GpsManager.Listener
{
    /**
     * The single GpsManager of this screen. It is null while paused, after destroy, or when its
     * constructor threw, so every use first checks it.
     */
    private GpsManager m_oGps = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Passes the layout id to BaseActivity's two-argument onCreate; the findViewById calls
        // further down rely on the views of activity_main being present after this call.
        super.onCreate(savedInstanceState, R.layout.activity_main);
        
        //----------------------------------------------------------------------------------------------------
        // GPS
        // 
        try
        { 
            // With this activity as listener, each position fix is delivered to onLocationChanged;
            // the network flag is passed as true.
            m_oGps = new GpsManager(this, /*bNetwork*/true, /*oListener*/this);
        } 
        catch (Exception ex) 
        {
            // A failed constructor leaves the field null, so onPause and onDestroy skip close and
            // onResume tries to create it again.
            m_oGps = null;
            MyLog.exception(this, ex);
            FormHelper.showAlert(this, getString(R.string.msg_errore_inizializzazione_gps), /*bFinish*/false);
        }
  
        //--- OnclickListener
        ((LinearLayout)findViewById(R.id.linear_layout_fermate_vicine)).setOnClickListener(new OnIconaClickListener());
        ((LinearLayout)findViewById(R.id.linear_layout_autobus)).setOnClickListener(new OnIconaClickListener());
        ((LinearLayout)findViewById(R.id.linear_layout_calcola_percorso)).setOnClickListener(new OnIconaClickListener());
        ((LinearLayout)findViewById(R.id.linear_layout_preferiti)).setOnClickListener(new OnIconaClickListener());
        
        ((ImageView)findViewById(R.id.image_view_star)).setOnClickListener(new OnIconaClickListener());
        ((ImageView)findViewById(R.id.image_view_info)).setOnClickListener(new OnIconaClickListener());
        
    }  //onCreate

    @Override
    public void onPause() 
    {
        super.onPause();

        // Closing on pause and then nulling the field is what makes onResume build a fresh
        // GpsManager instead of reusing the closed one.
        if (m_oGps != null)
        {
            m_oGps.close();
            m_oGps = null;
        }
        
    }  // onPause

    @Override
    public void onResume() 
    {
        super.onResume();

        // On the first start the instance built in onCreate is still set, so this block is
        // skipped; after a pause, or after creation failed, a new one is built here. A failure
        // leaves the field null, so the next resume tries again.
        if (m_oGps == null)
        {
            // As in onCreate, a GPS that can't be created leaves the activity usable without position.
            try
            {
                m_oGps = new GpsManager(this, /*bNetwork*/true, /*oListener*/this);
            }
            catch (Exception ex)
            {
                MyLog.exception(this, ex);
            }
        }
        
    }  // onResume

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        
        //----------------------------------------------------------------------------------------------------
        // DESTROY GPS
        // 
        if (m_oGps != null)
        {
            // Normally onPause has already closed and nulled the instance, so this close only acts
            // when the field is still set.
            m_oGps.close();
            m_oGps = null;
        }
        
    }  // onDestroy

    @Override
    protected void onStart()
    {
        super.onStart();

        //----------------------------------------------------------------------------------------------------
        // TITLE
        //
        ActionBar oActionBar = this.getActionBar();
        
        oActionBar.setTitle(getString(R.string.app_name));
        // The up arrow is delivered to onOptionsItemSelected as android.R.id.home, which on this
        // screen opens the exit dialog rather than going back.
        oActionBar.setDisplayHomeAsUpEnabled(true);

    }  //onStart

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_bar, menu);
        
        return super.onCreateOptionsMenu(menu);
    }

    /**========================================================================================================
    * NAME: onOptionsItemSelected
    * DESC: Handler barra menu 
    * INP : -
    * RET : -
    *-------------------------------------------------------------------------------------------------------*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Stays true for the two items handled here; only the default case sets it to false.
        boolean bRet = true;
        
        //----------------------------------------------------------------------------------------------------
        // VIBRAZIONE
        //
        TbusUtil.vibrazione(this);
        
        // Only the home item and main_icon_menu are matched. Every tap, matched or not, has
        // already gone through TbusUtil.vibrazione above.
        switch (item.getItemId()) 
        {
            //----------------------------------------------------------------------------------------------------
            // EVENTO UTENTE: HOME PRESSED
            //
            case android.R.id.home:
                // A null event makes onKeyDown show the exit dialog without calling super, which
                // would need a real event.
                this.onKeyDown(KeyEvent.KEYCODE_BACK, null);
                break;
                
            //----------------------------------------------------------------------------------------------------
            // EVENTO UTENTE: MENU PRESSED
            //
            case R.id.main_icon_menu:
                // The popup is anchored to the view with the main_icon_menu id. Its listener is
                // attached after show, but a tap cannot be processed before this method returns on
                // the UI thread.
                PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.main_icon_menu));
                oPopupMenu.getMenuInflater().inflate(R.menu.activity_main_menu, oPopupMenu.getMenu());
                oPopupMenu.show();
                      
                oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) 
                    {
                        //----------------------------------------------------------------------------------------------------
                        // VIBRAZIONE
                        //
                        TbusUtil.vibrazione(MainActivity.this);
                        
                        // Settings and the disclaimer item open activities above this one, and the
                        // about, support and rating items hand a URI to whatever app handles
                        // ACTION_VIEW.
                        switch (item.getItemId()) 
                        {
                            case R.id.menu_settings:
                                Intent oSettingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                                startActivity(oSettingsIntent);
                                break;
                    
                            case R.id.menu_about:
                                Intent oWebTbusIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.busapp.example"));
                                startActivity(oWebTbusIntent);
                                break;
                               
                            case R.id.menu_supporto:
                                Intent oWebTbusSupportIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.busapp.example/support"));
                                startActivity(oWebTbusSupportIntent);
                                break;
                                                
                            // Writes MENU under the disclaimer_accetato preference key before
                            // DisclaimerActivity is launched, so the value is stored ahead of the
                            // new screen.
                            case R.id.menu_termini_servizio:
                                // Show disclaimer!
                                FormHelper.setPreference(MainActivity.this, "disclaimer_accetato", "MENU");
                                Intent oDisclaimerIntent = new Intent(MainActivity.this, DisclaimerActivity.class);
                                startActivity(oDisclaimerIntent);
                                break;
                                
                            case R.id.menu_vota_tbus:
                                Intent oRateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=it.quarovex.tbus"));
                                startActivity(oRateIntent);
                                break;
                        
                            case R.id.menu_exit:
                                // Ends the process directly rather than finishing the activity;
                                // the OK button of the exit dialog in onKeyDown does the same.
                                System.exit(0);
                                break;
                            
                            default:
                                break;
                        }
                        
                        
                       // Reports every popup item, matched or not, as handled.
                       return true;
                       
                    }
               });
                     
               break;
               
            //----------------------------------------------------------------------------------------------------
            // DEFAULT: NO RET!
            //    
            default:
               // Returning false for unmatched items lets the framework continue its normal
               // handling of them.
               bRet = false;
               break;
        }

        return bRet;
        
    }  //onOptionsItemSelected
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        //----------------------------------------------------------------------------------------------------
        // MESSAGGIO PER USCITA DALL'APPLICAZIONE
        //
        if (keyCode == KeyEvent.KEYCODE_BACK) 
        {
            // A new dialog is built on each Back press. No only dismisses it, and OK ends the
            // process.
            AlertDialog.Builder oConfirmExit = new AlertDialog.Builder(this);
            
            oConfirmExit.setMessage(getString(R.string.label_confirm_exit));
            
            oConfirmExit.setNegativeButton(getString(R.string.label_no), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            
            oConfirmExit.setPositiveButton(getString(R.string.label_ok), new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);   // Chiudo l'applicazione
                }
            });
            
            oConfirmExit.show();
            // Consumed here: the superclass would finish the activity behind the dialog.
            return true;
        }
        
        // Other keys go to the superclass.
        return (event == null) ? false : super.onKeyDown(keyCode, event);
    }
    
    /**
     * Runs for each fix from m_oGps. The coordinates are written to the Globals singleton first,
     * so they are stored even when the address lookup below finds nothing.
     */
    @Override
    public void onLocationChanged(GpsManager oGpsManager, Location oLocation) 
    {
        //----------------------------------------------------------------------------------------------------
        // Mette le coordinate nella variabile statica 
        // 
        Globals.getInst().m_dLatitude = oLocation.getLatitude();
        Globals.getInst().m_dLongitude = oLocation.getLongitude();
        
        // The first fix, while the view still shows the waiting label, replaces it with
        // coordinates. Every later fix appends one more dot to whatever is shown.
        if (((TextView) findViewById(R.id.text_posizione_corrente)).getText().equals(getString(R.string.label_waiting_gps)))
        {
            DecimalFormatSymbols oSymbols = new DecimalFormatSymbols();
            
            // Forces the separator to a dot so the text does not follow the device locale. With
            // default symbols, an Italian locale would print a comma, which would clash with the
            // comma between latitude and longitude.
            oSymbols.setDecimalSeparator('.');
            
            // Keeps at most five decimals and drops trailing zeros. A latitude of 45.0703393 shows
            // as 45.07034, and a longitude of 7.6868 as 7.6868.
            DecimalFormat oDecLat = new DecimalFormat("#.#####", oSymbols);
        
            ((TextView) findViewById(R.id.text_posizione_corrente)).setText(oDecLat.format(oLocation.getLatitude()) + "," + oDecLat.format(oLocation.getLongitude()));
        }
        else
        {
            // An appended dot only stays on screen when the address lookup below returns null,
            // since a found address replaces the whole text.
            String sLatitudeLongitude = ((TextView) findViewById(R.id.text_posizione_corrente)).getText().toString();
            
            ((TextView) findViewById(R.id.text_posizione_corrente)).setText(sLatitudeLongitude + ".");
        }
        
        //--- CONVERTO VERSO UN INDIRIZZO TESTUALE
        //
        Address oAddr = GoogleUtil.getTextAddress(this, Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude, "");
        // When an address is found, its text is kept in Globals next to the coordinates and
        // overwrites the view. With null, the coordinates or dotted text stay as they are.
        if (oAddr != null)
        {
            Globals.getInst().m_sTextAddress = GoogleUtil.convertAddressToText(oAddr);
            
            ((TextView) findViewById(R.id.text_posizione_corrente)).setText(Globals.getInst().m_sTextAddress);
        }
        
    }

    /*=====================================================================================================================
     * NAME: OnIconaClickListener
     * DESC: OnClickListener delle icone (fermate vicine, autobus, ricerca, star, ...)
     *===================================================================================================================*/
    private class OnIconaClickListener implements View.OnClickListener 
    {
        /**
         * One instance is attached to each of the six icon views, and this shared handler tells
         * them apart by view id. The four layout icons open the app's own activities, and the star
         * and info icons open web pages through ACTION_VIEW.
         */
        @Override
        public void onClick(View v) 
        {
            //----------------------------------------------------------------------------------------------------
            // VIBRAZIONE ON / OFF
            //
            TbusUtil.vibrazione(MainActivity.this);
                        
            //----------------------------------------------------------------------------------------------------
            // CONTROLLA QUALE ICONA È STATA PREMUTA
            //
            switch (v.getId()) 
            {
                case R.id.linear_layout_fermate_vicine:
                    Intent oFermateVicineIntent = new Intent(MainActivity.this, FermateVicineActivity.class);
                    startActivity(oFermateVicineIntent);
                    break;
                    
                case R.id.linear_layout_autobus:
                    Intent oAutobusIntent = new Intent(MainActivity.this, AutobusActivity.class);
                    startActivity(oAutobusIntent);
                    break;
                    
                case R.id.linear_layout_calcola_percorso:
                    Intent oCalcolaPercorsoIntent = new Intent(MainActivity.this, CalcolaPercorsoActivity.class);
                    startActivity(oCalcolaPercorsoIntent);
                    break;
                    
                case R.id.linear_layout_preferiti:
                    Intent oPreferitiIntent = new Intent(MainActivity.this, PreferitiActivity.class);
                    startActivity(oPreferitiIntent);
                    break;
                
                case R.id.image_view_star:
                    // Same store page address as the rating item of the popup menu, so both lead
                    // to one page.
                    Intent oStarIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=it.quarovex.tbus"));
                    startActivity(oStarIntent);
                    break;
                
                case R.id.image_view_info: 
                    // Same address as the about item of the popup menu.
                    Intent oInfoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.busapp.example"));
                    startActivity(oInfoIntent);
                    break;
                
                default: 
                    break;
            }
            
        }  // onClick

    }  //class OnIconaClickListener

}  // MainActivity
