/*
 * Shows the stops of one trip as a scrolling list of row views and as map markers, then follows
 * the device's GPS fixes along that list. A background task loads the stop list once through
 * CacheHelper, builds one row and one marker per stop, and then polls an arrival text for the
 * first stop every 10 seconds. Each location fix moves m_iFermataCorrente forward, recolours the
 * row images and markers, and can cancel that polling. A second task ticks every 300 ms to blink
 * the bar between the current stop and the next one while m_bBlinkingBar is set. Each row keeps
 * its stop's coordinates as "lon/lat" text in text_position, and the distance helpers parse them
 * back from there; tasks and GPS are torn down in onPause and rebuilt in onResume.
 */
package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.quarovex.util.FormHelper;
import it.quarovex.util.GpsManager;
import it.quarovex.util.GpsManager.Listener;
import it.quarovex.util.MyLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classe che mostra l'elenco delle fermate di una linea
 */
public class FermateLineaActivity extends BaseActivity implements Listener, OnInitListener {

	/**
	 * Created only when the sound preference is on, in onCreate or later in onResume; onInit
	 * configures it and onDestroy shuts it down.
	 */
	private TextToSpeech m_Ts = null; 
	
	/**
	 * A non-null value means tracking is running; the popup menu picks which tracking item to show
	 * from this null check alone.
	 */
	private GpsManager 		m_oGps = null;
	/**
	 * Supplies the stop list and the arrival texts to the loading task; closed in onDestroy.
	 */
	private CacheHelper		m_oCh = null;
	
	/**
	 * Set when the device has moved more than LEAVING_DISTANCE from the current stop, cleared when
	 * the pointer advances or tracking is turned off; read on every tick of the blinking task.
	 */
	private boolean m_bBlinkingBar = false;
	/**
	 * Keeps the next-stop announcement to one per stop; reset together with m_bBlinkingBar.
	 */
	private boolean m_bFermataPronunciata = false;
	/**
	 * The user's last tracking choice from the popup menu; onResume recreates the GPS manager only
	 * while this is true.
	 */
	private boolean m_bTracciamento = true;
	
	/**
	 * Child index in layout_fermate_linee (and key in m_aMarkers) of the stop the vehicle is at,
	 * or -1 until it is located; once set it only grows, by one per fix.
	 */
	private int m_iFermataCorrente = -1;
	/**
	 * Index that was last drawn; a difference from m_iFermataCorrente triggers a redraw, and the
	 * blinking task only acts when the two are equal.
	 */
	private int m_iOldFermataCorrente = -1;
	
	/**
	 * Set to null whenever it is cancelled, which onResume reads as the signal to start a new one.
	 */
	private AsyncTaskElencoFermateLinea m_oAsyncTaskElencoFermateLinea = null;
	private AsyncTaskBlinkingRoute m_oAsyncTaskBlinkingRoute = null;
	
	/**
	 * Makes only the first switch to the map view zoom the camera.
	 */
	private boolean m_bMapZoomed = false; 
	/**
	 * Holds the GoogleMap object obtained from the map fragment.
	 */
	private GoogleMap m_oMapFragment = null;
	/**
	 * Marker id to stop id, used by the info-window click to open the stop detail.
	 */
	private Map<String, Integer> m_aStopsId = null;
	/**
	 * Row index to marker; null until the stop list has been loaded, which onResume uses to decide
	 * between a full load and polling only.
	 */
	private Map<Integer, Marker> m_aMarkers = null;
	
	/**
	 * Icon side and gap in pixels; the defaults are replaced in onCreate from the screen width.
	 */
	private int m_iImageDim = 48;
	private int m_iImagePad = 6;
	
	/**
	 * Screen width is divided by this to size the route icons.
	 */
	public static final int NUM_COLUMN			= 10;
	/**
	 * Number of icon cells given up to the "more results" link when a stop has too many routes.
	 */
	public static final int TEXT_SPACE			= 3;
	/**
	 * Maximum rows of route icons shown in a stop row before the link is used.
	 */
	public static final int MAX_ROW				= 2;
	
	@Override
	public void onInit(int status) 
   {          
		// The status argument is not checked; the engine is configured with Italian, normal pitch
		// and normal rate in every case.
		m_Ts.setLanguage(Locale.ITALY);
		m_Ts.setPitch(1);
		m_Ts.setSpeechRate(1);
   }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity's overload takes the layout to inflate.
		super.onCreate(savedInstanceState, R.layout.activity_fermate_linea);
		
		// The icon size below is computed once from the portrait width, so the orientation is
		// fixed.
		setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics oDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(oDisplayMetrics);
		// Example: a 1080 px wide screen gives 1080 / 10 = 108 px icons, and 1080 % 108 = 0, so
		// the gap is 0 / 11 = 0 px.
		m_iImageDim  = oDisplayMetrics.widthPixels / NUM_COLUMN;
		m_iImagePad  = oDisplayMetrics.widthPixels % m_iImageDim / (NUM_COLUMN + 1);
		
		// Keeps the screen on while tracking, if the user asked for it in the settings.
		if ((Boolean)FormHelper.getPreference(this, "setting_schermo_attivo_su_tracciamento", false))
			TbusUtil.keepScreenOnOff(this, true);   
		
		m_iFermataCorrente = -1;
		m_iOldFermataCorrente = -1;
				
        // Speech is created only on request; onLocationChanged speaks only when the same
        // preference is on.
        if ((Boolean)FormHelper.getPreference(this, "setting_abilita_suono", false)) 
        	m_Ts = new TextToSpeech(this, this);
		
		m_oCh = new CacheHelper(this);
        // This activity is the listener, so fixes arrive in onLocationChanged.
        m_oGps = new GpsManager(this, false, this);
        
        m_oMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragment_fermate_linee)).getMap();
        m_oMapFragment.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
			public void onInfoWindowClick(Marker marker) {
				// Markers without a stop mapping are ignored.
				if (m_aStopsId.containsKey(marker.getId())) {
					int iStopId = m_aStopsId.get(marker.getId());
					
					TbusUtil.vibrazione(FermateLineaActivity.this);

					Intent oIntent = new Intent(FermateLineaActivity.this, DettaglioFermataActivity.class);
					oIntent.putExtra("StopId", iStopId);
					startActivity(oIntent);
				}
			}
		});        
		
		// true asks for the full load: stop list, progress dialog, then polling.
		m_oAsyncTaskElencoFermateLinea = new AsyncTaskElencoFermateLinea(true);
		m_oAsyncTaskElencoFermateLinea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// Runs on the thread pool so it proceeds in parallel with the loading task, which never
		// ends on its own.
		m_oAsyncTaskBlinkingRoute = new AsyncTaskBlinkingRoute();
		m_oAsyncTaskBlinkingRoute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.activity_fermate_linea_bar, menu);
	    
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every case returns true, so the event is always reported as handled.
		switch (item.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				finish();
				break;
				
			case R.id.fermate_linea_icon_menu:
				// The popup is anchored to the action bar item; its items are hidden or shown
				// after show() according to the current state.
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.fermate_linea_icon_menu));
				MenuInflater oMInflater = oPopupMenu.getMenuInflater();
				oMInflater.inflate(R.menu.activity_fermate_linea_menu, oPopupMenu.getMenu());
				oPopupMenu.show();
				
				Menu oMenu = oPopupMenu.getMenu();
				// Offers a switch to whichever view is not showing now, judged by the list's
				// visibility.
				if (((ScrollView)findViewById(R.id.scroll_view_fermate_linee)).getVisibility() == View.VISIBLE) {
					oMenu.findItem(R.id.menu_switch_to_mappa).setVisible(true);
					oMenu.findItem(R.id.menu_switch_to_testo).setVisible(false);
				}
				else {
					oMenu.findItem(R.id.menu_switch_to_mappa).setVisible(false);
					oMenu.findItem(R.id.menu_switch_to_testo).setVisible(true);
				}
				
				
				// Offers the opposite of the current tracking state.
				if (m_oGps == null) {
					oMenu.findItem(R.id.menu_attiva_tracciamento).setVisible(true);
					oMenu.findItem(R.id.menu_disattiva_tracciamento).setVisible(false);
				}
				else {
					oMenu.findItem(R.id.menu_attiva_tracciamento).setVisible(false);
					oMenu.findItem(R.id.menu_disattiva_tracciamento).setVisible(true);
				}				
				
				oPopupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						
						TbusUtil.vibrazione(FermateLineaActivity.this);
						switch (item.getItemId()) {
							case R.id.menu_calcola_percorso:
								startActivity(new Intent(FermateLineaActivity.this, CalcolaPercorsoActivity.class));
								break;
	
							case R.id.menu_preferiti:
								startActivity(new Intent(FermateLineaActivity.this, PreferitiActivity.class));
								break;
	
							case R.id.menu_home:
								TbusUtil.goToMainActivity(FermateLineaActivity.this);
								break;
	
							case R.id.menu_autobus:
								startActivity(new Intent(FermateLineaActivity.this, AutobusActivity.class));
								break;
								
							case R.id.menu_switch_to_mappa:{
								((ScrollView)findViewById(R.id.scroll_view_fermate_linee)).setVisibility(View.GONE);
								((LinearLayout)findViewById(R.id.linear_layout_fragment)).setVisibility(View.VISIBLE);
								// Only the first switch zooms to level 14 over 1200 ms; later
								// switches keep the camera where the user left it.
								if (!m_bMapZoomed) {
									m_bMapZoomed = true;
									m_oMapFragment.animateCamera(CameraUpdateFactory.zoomTo(14), 1200, null);
								}
								break;
							}
							
							case R.id.menu_switch_to_testo: {
								((ScrollView)findViewById(R.id.scroll_view_fermate_linee)).setVisibility(View.VISIBLE);
								((LinearLayout)findViewById(R.id.linear_layout_fragment)).setVisibility(View.GONE);
								break;
							}					
							
							case R.id.menu_attiva_tracciamento: {
								// The preference controls only keeping the screen on; GPS starts
								// again whatever it says.
								m_bTracciamento = true;
								if (m_oGps == null) {
									m_oGps = new GpsManager(FermateLineaActivity.this, false, FermateLineaActivity.this);
									if ((Boolean)FormHelper.getPreference(FermateLineaActivity.this, "setting_schermo_attivo_su_tracciamento", false))
										TbusUtil.keepScreenOnOff(FermateLineaActivity.this, true);
								}
								break;
							}

							case R.id.menu_disattiva_tracciamento: {
								// Stopping GPS also clears the blink and announcement flags, so
								// the blinking task draws the segment off from then on.
								m_bTracciamento = false;
								if (m_oGps != null) {
									m_oGps.close();
									m_oGps = null;
									if ((Boolean)FormHelper.getPreference(FermateLineaActivity.this, "setting_schermo_attivo_su_tracciamento", false))
										TbusUtil.keepScreenOnOff(FermateLineaActivity.this, false);
									m_bBlinkingBar = false;
									m_bFermataPronunciata = false;
								}
								break;
							}
							
							default:
								break;
						}							
						return true;
					};
				});
				break;
		}
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// cancel(true) interrupts the polling thread's sleep, which ends its loop.
		if (m_oAsyncTaskElencoFermateLinea != null) {
			m_oAsyncTaskElencoFermateLinea.cancel(true);
			m_oAsyncTaskElencoFermateLinea = null;
		}
		
		if (m_oAsyncTaskBlinkingRoute != null) {
			m_oAsyncTaskBlinkingRoute.cancel(true);
			m_oAsyncTaskBlinkingRoute = null;
		}
		
		if (m_oCh != null) {
			m_oCh.close();
			m_oCh = null;
		}
		
        if (m_oGps != null) {
			m_oGps.close();
			m_oGps = null;
		}
		
        if (m_Ts != null) {
        	m_Ts.shutdown();
        }
	}

	@Override
	public void onPause() {
		super.onPause();
		// Polling and GPS stop while the activity is hidden; speech and the cache helper stay
		// until onDestroy.
		if (m_oAsyncTaskElencoFermateLinea != null) {
			m_oAsyncTaskElencoFermateLinea.cancel(true);
			m_oAsyncTaskElencoFermateLinea = null;
		}
		
		if (m_oAsyncTaskBlinkingRoute != null) {
			m_oAsyncTaskBlinkingRoute.cancel(true);
			m_oAsyncTaskBlinkingRoute = null;
		}
		
        if (m_oGps != null) {
			m_oGps.close();
			m_oGps = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// After onCreate the tasks are still non-null, so nothing is duplicated here. After
		// onPause they are null, and a polling-only task is started (a full load if the stop
		// list never arrived), unless the vehicle is already past the first stop.
		if (m_oAsyncTaskElencoFermateLinea == null && m_iFermataCorrente <= 0) {
			m_oAsyncTaskElencoFermateLinea = new AsyncTaskElencoFermateLinea(m_aMarkers == null);
			m_oAsyncTaskElencoFermateLinea.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	
		if (m_oAsyncTaskBlinkingRoute == null) {
			m_oAsyncTaskBlinkingRoute = new AsyncTaskBlinkingRoute();
			m_oAsyncTaskBlinkingRoute.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		
        // GPS comes back only if the user has not turned tracking off in the menu.
        if (m_oGps == null && m_bTracciamento) 
			m_oGps = new GpsManager(this, false, this);
        
        // Il suono puo' essere stato abilitato dalle impostazioni dopo onCreate
        if (m_Ts == null && (Boolean)FormHelper.getPreference(this, "setting_abilita_suono", false)) 
        	m_Ts = new TextToSpeech(this, this);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// Shows the up arrow handled as android.R.id.home in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	/**
	 * Parses the row's "lon/lat" text and returns the straight-line distance in whole metres to
	 * the last fix stored in Globals; a row text without "/" or with non-numeric parts throws.
	 */
	private int distanzaFermataDaPosizioneGPS(View oView) {
		String [] aPos = ((TextView)oView.findViewById(R.id.text_position)).getText().toString().split("/");
		double dLongitude = Double.parseDouble(aPos[0]);
		double dLatitude = Double.parseDouble(aPos[1]);
		
		float[] results = new float[3];
		// distanceBetween takes latitude first, hence the swap from the stored lon/lat order.
		Location.distanceBetween(
			dLatitude, dLongitude,
			Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude,
			results
		);
		
		return Math.round(results[0]);
	}
	
	/**
	 * Returns the distance in metres between stop iFermata and the following one, or -1 when
	 * iFermata is the last row; with 5 rows, iFermata 4 gives -1.
	 */
	private int distanzaFermate(LinearLayout oLinearLayoutFermate, int iFermata) {
		
		if (iFermata+1 >= oLinearLayoutFermate.getChildCount())
			return -1;
			
		View oViewIni = oLinearLayoutFermate.getChildAt(iFermata);
    	View oViewEnd = oLinearLayoutFermate.getChildAt(iFermata+1);

    	// Calcola la distanza in metri tra due punti
    	float[] results = new float[3];
    	String [] aPos = ((TextView)oViewIni.findViewById(R.id.text_position)).getText().toString().split("/");
		double dLngIni = Double.parseDouble(aPos[0]);
    	double dLatIni = Double.parseDouble(aPos[1]);
    	 
    	aPos = ((TextView)oViewEnd.findViewById(R.id.text_position)).getText().toString().split("/");
    	double dLngEnd = Double.parseDouble(aPos[0]);
       	double dLatEnd = Double.parseDouble(aPos[1]);
    	
    	// Only results[0], the distance, is used; the other slots receive bearings.
    	Location.distanceBetween(dLatIni, dLngIni, dLatEnd, dLngEnd, results);
    	return Math.round(results[0]);
			
	}
	
	@Override
	public void onLocationChanged(GpsManager oGpsManager, Location oLocation) {

		// Valorizza la variabile globale con le nuove coordinate
    	Globals.getInst().m_dLatitude = oLocation.getLatitude();
    	Globals.getInst().m_dLongitude = oLocation.getLongitude();
    	
    	// Riferimento alla LinearLayout contenente le fermate ed icone linee
    	LinearLayout oLinearLayoutFermate = (LinearLayout)findViewById(R.id.layout_fermate_linee);
    	
    	// Finds the nearest row and, in the same pass, rewrites every row's stop text with its
    	// distance; ties keep the earlier row.
    	int iIdFermataPiuVicina = -1;
    	int iDistanzaFermataPiuVicina = Integer.MAX_VALUE;
		for (int ind=0; ind < oLinearLayoutFermate.getChildCount(); ind++) {
	    	View oElementoLinee = oLinearLayoutFermate.getChildAt(ind);
	    	int iDistance = distanzaFermataDaPosizioneGPS(oElementoLinee);
	    	if (iDistance < iDistanzaFermataPiuVicina) {
	    		iDistanzaFermataPiuVicina = iDistance;
	    		iIdFermataPiuVicina = ind;
	    	}
	    	TbusUtil.formattaDistanzaFermata(FermateLineaActivity.this, oElementoLinee, R.id.text_fermata, iDistance);
		}
    	
    	// Locating: being within MAX_DISTANCE_INITIAL_STOP of the first stop wins even when
    	// another stop is closer; otherwise the nearest stop is taken if within
    	// DISTANCE_PROXIMITY_STOP; otherwise the index stays -1 and the next fix tries again.
    	if (m_iFermataCorrente == -1) {
    		// Se non abbiamo ancora individuato la fermata in cui si trova il veicolo
    		View oView = oLinearLayoutFermate.getChildAt(0);
    		if (oView != null) {
    			if(distanzaFermataDaPosizioneGPS(oView) < Constants.MAX_DISTANCE_INITIAL_STOP ) {
    				// Se siamo arrivati alla prima fermata della linea
    				m_iFermataCorrente = 0;
    			}
    			else if (iDistanzaFermataPiuVicina < Constants.DISTANCE_PROXIMITY_STOP) {
    				// La posizione è abbastanza vicina ad una fermata: selezioniamola
    				m_iFermataCorrente = iIdFermataPiuVicina;
    			}
    		}
    		else {
    			MyLog.text(this, "-------------------> ATTENZIONE puntatore alla View nullo !!! ");
    		}
    	}
    	else {
    		// Tracking: the gap to the next stop is compared with the straight-line distance from
    		// the current stop, so the pointer advances once that distance exceeds the gap minus
    		// APPROACHING_DISTANCE, by at most one stop per fix.
    		int iDistanzaFermate = distanzaFermate(oLinearLayoutFermate, m_iFermataCorrente);
    		if (iDistanzaFermate != -1) {
    			View oView = oLinearLayoutFermate.getChildAt(m_iFermataCorrente);
        		int iDistanzaPosizioneGps = distanzaFermataDaPosizioneGPS(oView);
        		// Example: with stops 400 m apart, the pointer moves on once the fix is farther
        		// than 400 − APPROACHING_DISTANCE metres from the current stop.
        		if (iDistanzaPosizioneGps + Constants.APPROACHING_DISTANCE > iDistanzaFermate) {
        			// Abbiamo raggiunto la fermata successiva: incrementiamo il nostro puntatore
        			m_iFermataCorrente ++;
        			m_bBlinkingBar = false;
    				m_bFermataPronunciata = false;
        		}
        		else if (iDistanzaPosizioneGps > Constants.LEAVING_DISTANCE) {
        			m_bBlinkingBar = true;
        			if ((Boolean)FormHelper.getPreference(this, "setting_abilita_suono", false)) {
        				if (!m_bFermataPronunciata) {
        					m_bFermataPronunciata = true;
            		    	// The last stop has no next stop to announce.
            		    	if (m_iFermataCorrente + 1 < oLinearLayoutFermate.getChildCount()) {
            		    		String sFermataText = ((TextView)oLinearLayoutFermate.getChildAt(m_iFermataCorrente + 1).findViewById(R.id.text_fermata)).getText().toString();
            		    		// QUEUE_FLUSH drops anything still queued, so only the newest
            		    		// announcement is spoken.
            		    		m_Ts.speak(this.getString(R.string.audio_prossima_fermata) + sFermataText, TextToSpeech.QUEUE_FLUSH, null); 
            		    	}
            		    }
        			}
        		}
    		}
    	}
    	
    	// Redraws only when the pointer has changed since the last drawing.
    	if (m_iOldFermataCorrente != m_iFermataCorrente) {
    		// Once past the first stop its arrival time no longer applies, so polling stops and
    		// the label is hidden; onResume will not restart it while the index is above 0.
    		if ((m_iFermataCorrente > 0) && (m_oAsyncTaskElencoFermateLinea != null)) {
        		// Stoppa le chiamate all'helloBus
        		m_oAsyncTaskElencoFermateLinea.cancel(true);
        		m_oAsyncTaskElencoFermateLinea = null;
        		
        		View oElementoLinee = oLinearLayoutFermate.getChildAt(0);
    	    	((TextView)oElementoLinee.findViewById(R.id.text_in_arrivo)).setVisibility(View.GONE);
    	    	
        		MyLog.text(this, "FermateLineaActivity.onLocationChanged() - Chiamate hellobus stoppate.");
        	}
        	// Returns the previous stop's dot and marker to the off and grey look.
        	if (m_iOldFermataCorrente != -1) {
        		((ImageView)oLinearLayoutFermate.getChildAt(m_iOldFermataCorrente).findViewById(R.id.image_view_pallino_posizione)).setImageResource(R.drawable.pallino_posizione_off);
        		
        		m_aMarkers.get(m_iOldFermataCorrente).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.fermata_drop_grigia));
        	}
    		
    		View oElementoCorrente = oLinearLayoutFermate.getChildAt(m_iFermataCorrente);
    		((ImageView)oElementoCorrente.findViewById(R.id.image_view_pallino_posizione)).setImageResource(R.drawable.pallino_posizione_on);
    		
    		// Lights the upper bar of every row up to the current one and the lower bar of every
    		// row before it; with current 2, rows 0 and 1 get both bars and row 2 only its upper
    		// bar.
    		for (int ind=0; ind <=m_iFermataCorrente; ind++) {
    			View oView = oLinearLayoutFermate.getChildAt(ind);
    			((ImageView)oView.findViewById(R.id.image_view_barra_posizione_sopra)).setImageResource(R.drawable.barra_posizione_on);
    			if (ind == m_iFermataCorrente)
    				break;
      			((ImageView)oView.findViewById(R.id.image_view_barra_posizione_sotto)).setImageResource(R.drawable.barra_posizione_on);
    		}
    		
    		// Marker keys are row indexes, so the current stop's marker turns red.
    		m_aMarkers.get(m_iFermataCorrente).setIcon(BitmapDescriptorFactory.fromResource(R.drawable.fermata_drop_rossa));

            // Se talkback abilitato non far scrollare l'elenco
            if (!TbusUtil.isTalkbackEnabled(this)) {
        		ScrollView oScrollView = (ScrollView)findViewById(R.id.scroll_view_fermate_linee);
        		// Scrolls so the current row is at the top, skipped with TalkBack to avoid moving
        		// the reading focus.
        		oScrollView.scrollTo(0, oElementoCorrente.getTop());
        	}
    		// Records the drawn state, which also lets the blinking task run again.
    		m_iOldFermataCorrente = m_iFermataCorrente;
    	}
	}
	
	/**
	 * Opens the stop detail for the stop id captured when the row was built.
	 */
	private class OnRowClickListener implements OnClickListener {
		
		private int m_iStopId = -1;
		
		public OnRowClickListener(int iStopId) {
			m_iStopId = iStopId;
		}

		public void onClick(View v) {
			TbusUtil.vibrazione(FermateLineaActivity.this);
			
			Intent oIntent = new Intent(FermateLineaActivity.this, DettaglioFermataActivity.class);
    		oIntent.putExtra("StopId", m_iStopId);
			startActivity(oIntent);
		}		
	}
	
	/**
	 * Expands a stop's route icons to show every route: it removes the "more results" link, grows
	 * the icon area to fit all rows and places the remaining icons in the same grid.
	 */
	private class PiuRisultatiClickListener implements OnClickListener {
		
		private JSONArray m_oJsonCross = null;
		private RelativeLayout m_oLayoutSvg = null;
		private int m_iLastIndl = -1;
		
		public PiuRisultatiClickListener(JSONArray oJsonCross, RelativeLayout oLayoutSvg, int iLastIndl) {
			m_oJsonCross = oJsonCross;
			m_oLayoutSvg = oLayoutSvg;
			m_iLastIndl = iLastIndl;
		}

		public void onClick(View v) {
			TbusUtil.vibrazione(FermateLineaActivity.this);
		
			try {
		    	
				// The link was the last view added to the layout, so it is the last child.
				m_oLayoutSvg.removeViewAt(m_oLayoutSvg.getChildCount() - 1);
				LinearLayout oLinearLayoutFermate = (LinearLayout)findViewById(R.id.layout_fermate_linee);
				// 50 px of the row width is left for the row's other views; with a 1000 px list,
				// 90 px icons and no gap this gives (1000 - 50) / 90 = 10 icons per row.
				int iNumLineePerRow = (oLinearLayoutFermate.getWidth() - 50) / (m_iImageDim + m_iImagePad);
					    	
		    	// Ceiling division: 25 routes at 8 per row give 3 full rows plus one partial, so 4
		    	// rows.
		    	int iNumRows = m_oJsonCross.length() / iNumLineePerRow + (m_oJsonCross.length() % iNumLineePerRow > 0? 1 : 0);
		    					    	
				m_oLayoutSvg.getLayoutParams().height = (m_iImageDim + m_iImagePad) * iNumRows + m_iImagePad;
		    	
				// Starts from the first icon not drawn before, filling the cells the link occupied
				// and continuing row by row with the same positions used at build time.
				for (int indl=m_iLastIndl; indl < m_oJsonCross.length(); indl++) {
			    	
					RelativeLayout.LayoutParams oParams = 
						new RelativeLayout.LayoutParams(m_iImageDim, m_iImageDim);
		    		
					oParams.topMargin = (indl / iNumLineePerRow) * (m_iImageDim + m_iImagePad);
					oParams.leftMargin = (indl % iNumLineePerRow) * (m_iImageDim + m_iImagePad);
		    		
					JSONObject oJson = m_oJsonCross.getJSONObject(indl);
					String sRouteColor = oJson.getString("route_color");
					String sTextColor = oJson.getString("route_text_color");
			    			
					String sRouteShortName = oJson.getString("route_short_name");
			    			
					ImageView oImageLine = TbusUtil.createImageSquare(FermateLineaActivity.this, sTextColor, sRouteColor, sRouteShortName);
			    			 
					m_oLayoutSvg.addView(oImageLine, oParams);
		    			
				}	// for (int indl=m_iLastIndl; indl < m_oJsonCross.length(); indl++)
		    	
		    	
			} catch (Exception ex) {
				MyLog.exception(FermateLineaActivity.this, ex);
				TbusUtil.showAlertException(FermateLineaActivity.this, ex, "20");
			}			
		}	// 	public void onClick(View v) 		
	}	// class PiuRisultatiClickListener implements OnClickListener 
	
	/**
	 * Loads the stop list when asked, then polls the first stop's arrival text until cancelled or
	 * until an error, passing both kinds of results to the UI through publishProgress.
	 */
	private class AsyncTaskElencoFermateLinea extends AsyncTask<Void, String, Boolean> {
		
		private boolean m_bInitialize = false;
		private Globals.Fermata m_oFermata = null; 
		private Globals.Linea m_oLinea = null;
		
		private Exception m_oException = null;
		private ProgressDialog m_oDialog = null;
		
		public AsyncTaskElencoFermateLinea(boolean bInitialize) {
			m_bInitialize = bInitialize;
			
			// Both extras must be present in the starting intent; the constructor runs on the UI
			// thread when the task is created.
			m_oFermata = (Globals.Fermata)getIntent().getExtras().get("Fermata");
			m_oLinea = (Globals.Linea)getIntent().getExtras().get("Linea");
		}
		
		@Override
		protected void onPreExecute() {
			// Marks the subtitle with " (T-DAYS)" only when the trip's flag is the text "1".
			String sTdays = (m_oLinea.m_sTripTdays != null) && m_oLinea.m_sTripTdays.equals("1")? " (T-DAYS)" : "";
	    	getActionBar().setSubtitle(m_oLinea.m_sTripShortName + sTdays + " - " + m_oLinea.m_sCapoliena);
	    	// The dialog is shown only for a full load and is dismissed by the first progress
	    	// update.
	    	if (m_bInitialize)
	    		m_oDialog = ProgressDialog.show(FermateLineaActivity.this, getString(R.string.label_waiting), getString(R.string.label_caricamento_info_linee));
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			try {
		    	String sResponse = "";
		    	
		    	// Carica elenco fermate (solo in fase di inizializzazione)
		    	if (m_bInitialize) {
			    	// An empty reply or an empty JSON array ends the task with true, which shows
			    	// the "no other stops" alert.
			    	sResponse = m_oCh.getFermateLinea(m_oLinea.m_sTripId, m_oFermata.m_iStopId);
		    	 	if (sResponse.length() == 0 || sResponse.trim().equals("[]"))
		    	 		return true;
		    	 	// The slot used tells onProgressUpdate the kind of update: slot 0 carries the
		    	 	// stop list, slot 1 the arrival text.
		    	 	publishProgress(sResponse, null);
		    	}
		    	
		    	// Finche non viene chiusa la Activity, caricare le info per il tempo di arrivo del veicolo
		    	while (m_oException == null) {
		    		String sArrivoText = m_oCh.getOrarioDiArrivo(false, m_oFermata.m_iStopId, m_oLinea.m_sRouteId, m_oLinea.m_sTripShortName);
			    	publishProgress(null, sArrivoText);
			    	
			    	// Waits 10 seconds between arrival requests.
			    	Thread.sleep(10000);
		    	}
			} catch(Exception ex){
				m_oException = ex;
				MyLog.exception(FermateLineaActivity.this, ex);
				return false;
			}
			return false;
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			
			if (m_oDialog != null) {
				m_oDialog.dismiss();
				m_oDialog = null;
			}
	    	
	    	// Riferimento alla LinearLayout contenente le fermate ed icone linee
	    	LinearLayout oLinearLayoutFermate = (LinearLayout)findViewById(R.id.layout_fermate_linee);

	    	String sResponse = values[0];
	    	String sArrivoText = values[1];
	    	
		    if (sResponse != null) {
			    try {    	
			    	// Builds one row view and one marker per stop in list order, so the row index,
			    	// the marker key and indf all match.
			    	JSONArray oJsonFermate = new JSONArray(sResponse);

			    	LayoutInflater oLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			    	// New maps are created on each full load, replacing any earlier ones.
			    	m_aStopsId = new HashMap<String, Integer>();
			    	m_aMarkers = new HashMap<Integer, Marker>();
			    	
				    for (int indf=0; indf < oJsonFermate.length(); indf++) {
				    	View oElementoLinee = oLayoutInflater.inflate(R.layout.elemento_lista_linee, null);
				    	// Alternates the row background by position.
				    	oElementoLinee.setBackgroundColor((indf%2 == 0? Constants.COLOR_ODDS : Constants.COLOR_EVENS));
				    			    	
				    	// L'orario di arrivo del veicolo viene mostrato solo sulla prima fermata
				    	if (indf == 0 && m_oLinea.m_sDepartureTime != null && !m_oLinea.m_sDepartureTime.equalsIgnoreCase("null")) {
				    		((TextView)oElementoLinee.findViewById(R.id.text_in_arrivo))
				    			.setText(getString(R.string.label_in_arrivo_alle) + " " + m_oLinea.m_sDepartureTime);
					    	((TextView)oElementoLinee.findViewById(R.id.text_in_arrivo)).setVisibility(View.VISIBLE);
				    	}
				    					    	
				    	JSONObject oJsonFermata = oJsonFermate.getJSONObject(indf);
				    	
				    	// stop_id arrives as a string and must parse as an int, or the whole list
				    	// fails into the alert.
				    	int iStopId = Integer.parseInt(oJsonFermata.getString("stop_id"));
				    	String sStopLat = oJsonFermata.getString("stop_lat");
				    	String sStopLon = oJsonFermata.getString("stop_lon");
				    	
				    	((TextView)oElementoLinee.findViewById(R.id.text_position)).setText(sStopLon + "/" + sStopLat);
				    	((TextView)oElementoLinee.findViewById(R.id.text_fermata)).setText(oJsonFermata.getString("stop_name"));
				    	((TextView)oElementoLinee.findViewById(R.id.text_fermata)).setContentDescription(oJsonFermata.getString("stop_name"));
				    	
						// Se sono abilitate le frecce laterali
						if (!SettingsActivity.rowClickMode(FermateLineaActivity.this)) {
							((ImageView)oElementoLinee.findViewById(R.id.image_view_freccia_dx)).setVisibility(View.VISIBLE);
							((ImageView)oElementoLinee.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new OnRowClickListener(iStopId));
				   		}
						// Altrimenti settiamo il click sull'intera riga
				    	else {
				    		oElementoLinee.setOnClickListener(new OnRowClickListener(iStopId));
				    	}

				    	// Ordina l'elenco delle linee in base al loro nome
				    	JSONArray oJsonCrossUnsorted = oJsonFermata.getJSONArray("cross");
				    	// Sorts the routes serving this stop with CacheHelper's route name
				    	// comparator.
				    	JSONArray oJsonCross = m_oCh.sort(oJsonCrossUnsorted, new CacheHelper(FermateLineaActivity.this).new RouteNameComparator());
				    	
				    	// Numero di icone linee per riga
				    	int iNumLineePerRow = (oLinearLayoutFermate.getWidth() - 50) / (m_iImageDim + m_iImagePad);
				    	int iNumRows = 0;

				    	RelativeLayout oLayoutSvg = (RelativeLayout)oElementoLinee.findViewById(R.id.layout_icone_linee);
				    	String sLinee = "";
				    	if (oJsonCross.length() > 0) {
				    		
				    		// Ceiling division capped at MAX_ROW: 23 routes at 10 per row would
				    		// need 3 rows but get 2.
				    		iNumRows = oJsonCross.length() / iNumLineePerRow + (oJsonCross.length() % iNumLineePerRow > 0? 1 : 0);
				    		if (iNumRows >= MAX_ROW) 
				    			iNumRows = MAX_ROW;
				    		
					    	oLayoutSvg.getLayoutParams().height = (m_iImageDim + m_iImagePad) * iNumRows + m_iImagePad;
					    	
				    		// When routes overflow the grid, TEXT_SPACE cells are kept for the
				    		// link: with 10 per row, 23 routes show 20 - 3 = 17 icons, while 12
				    		// routes show all 12.
				    		int iImageCnt = (oJsonCross.length() > iNumLineePerRow * MAX_ROW? iNumLineePerRow * MAX_ROW - TEXT_SPACE : oJsonCross.length());
					    	
					    	for (int indl=0; indl < iImageCnt; indl++) {
					    		
					    		JSONObject oJson = oJsonCross.getJSONObject(indl);
								String sRouteColor = oJson.getString("route_color");
								String sTextColor = oJson.getString("route_text_color");
						    			
								String sRouteShortName = oJson.getString("route_short_name");
						    			
								ImageView oImageLine = TbusUtil.createImageSquare(FermateLineaActivity.this, sTextColor, sRouteColor, sRouteShortName);
								
						    	RelativeLayout.LayoutParams oParams = 
									new RelativeLayout.LayoutParams(m_iImageDim, m_iImageDim);
						    		
								// Grid placement: icon 13 with 10 per row lands in row 1, column
								// 3.
								oParams.topMargin = (indl / iNumLineePerRow) * (m_iImageDim + m_iImagePad);
								oParams.leftMargin = (indl % iNumLineePerRow) * (m_iImageDim + m_iImagePad);
								oLayoutSvg.addView(oImageLine, oParams);
					    		
					    	}	// for (int indl=0; indl < iImageCnt; indl++)
					    	
							// The marker snippet lists every route, not only the icons shown.
							for (int indl=0; indl < oJsonCross.length(); indl++) {
								JSONObject oJson = oJsonCross.getJSONObject(indl);
								String sRouteShortName = oJson.getString("route_short_name");
								sLinee += sRouteShortName + ", ";
						    }
							if (sLinee.length() > 0) {
								// The "Linee: " prefix is added only for fewer than 8 routes; the
								// trailing ", " is cut off.
								sLinee = (oJsonCross.length() < 8? "Linee: " : "") + sLinee.substring(0, sLinee.length()-2);
							}
							
							// Se ci sono troppe linee
							if (oJsonCross.length() > iNumLineePerRow * MAX_ROW) {
								TextView oTextView = new TextView(FermateLineaActivity.this);
					    		oTextView.setTextSize(17);
					    		oTextView.setText(Html.fromHtml("<i><u><font color='#0000FF'>" + getString(R.string.label_piu_risultati) + "</font></u></i>"));
					    		
								RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams((m_iImageDim + m_iImagePad) * TEXT_SPACE, m_iImageDim);
								oParams.topMargin = (m_iImageDim + m_iImagePad) * (MAX_ROW - 1) + 4;
								oParams.leftMargin = (m_iImageDim + m_iImagePad) * (iNumLineePerRow - TEXT_SPACE) + 1;
								oLayoutSvg.addView(oTextView, oParams);
								
								// Passing iImageCnt lets the expansion resume exactly where the
								// drawn icons stopped.
								oTextView.setOnClickListener(new PiuRisultatiClickListener(oJsonCross, oLayoutSvg, iImageCnt));
							}
							
					    }
				    	
				    	oLinearLayoutFermate.addView(oElementoLinee);

				    	LatLng oLatLng = new LatLng(Double.valueOf(sStopLat), Double.valueOf(sStopLon));
				        
				        MarkerOptions oMarkerOptions = new MarkerOptions();
				        oMarkerOptions.title(oJsonFermata.getString("stop_name"));
				        oMarkerOptions.position(oLatLng);
				        oMarkerOptions.snippet((sLinee.length() > 0? sLinee : getString(R.string.label_nessuna_coincidenza)));
				        oMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fermata_drop_grigia));
				        // Every marker starts grey; the tracking code turns the current one red.
				        Marker marker = m_oMapFragment.addMarker(oMarkerOptions);
				        m_aStopsId.put(marker.getId(),iStopId);
				        m_aMarkers.put(indf, marker);
			    	}	// for (int indf=0; indf < oJsonFermate.length(); indf++)
				    
				    if (oJsonFermate.length() > 0) {
				    	// Centres the camera on the stop a quarter of the way along the list, at
				    	// zoom 10; 12 stops give index 3.
				    	JSONObject js = oJsonFermate.getJSONObject(oJsonFermate.length() / 4);
				    	LatLng oLatLng = new LatLng(Double.valueOf(js.getString("stop_lat")), Double.valueOf(js.getString("stop_lon")));
					    m_oMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(oLatLng, 10));
				    }
		    	} 
			    catch(Exception ex) {
		    		MyLog.exception(FermateLineaActivity.this, ex);
		    		TbusUtil.showAlertException(FermateLineaActivity.this, ex, "21");
		    	}	
		    }
		    
		    // Arrival updates always target row 0, and its route icons are hidden to give the
		    // label room.
		    if (sArrivoText != null) {
		    	View oElementoLinee = oLinearLayoutFermate.getChildAt(0);
		    	((TextView)oElementoLinee.findViewById(R.id.text_in_arrivo)).setText(sArrivoText);
		    	((TextView)oElementoLinee.findViewById(R.id.text_in_arrivo)).setVisibility(View.VISIBLE);
		    	
		    	// Togliamo la riga relativa alle linee
		    	((RelativeLayout)oElementoLinee.findViewById(R.id.layout_icone_linee)).setVisibility(View.GONE);
		    }
		}
		
		@Override
		protected void onPostExecute(Boolean bOk) {
			if (m_oDialog != null) {
				m_oDialog.dismiss();
				m_oDialog = null;
			}
			
            if (bOk)
            	FormHelper.showAlert(FermateLineaActivity.this, getString(R.string.msg_nessuna_altra_fermata), true);
            else if ((m_oException.toString().indexOf("Timeout") == -1) && (m_oException.toString().indexOf("TIMEDOUT") == -1))
				TbusUtil.showAlertException(FermateLineaActivity.this, m_oException, "22", true);
		}
		
		@Override
		protected void onCancelled() {
			if (m_oDialog != null) {
				m_oDialog.dismiss();
				m_oDialog = null;
			}
		}
	}
	
	/**
	 * Ticks up to 10000 times at 300 ms, about 50 minutes, unless cancelled; onResume starts a new
	 * one only after it was set to null.
	 */
	private class AsyncTaskBlinkingRoute extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
			try {
				for (int ind=0; ind < 10000; ind++) {
					publishProgress(ind);
					Thread.sleep(300);
				}				
			} catch (Exception ex) {
				MyLog.exception(FermateLineaActivity.this, ex);
				return false;
			}
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate();
			
			// Acts only once the current stop is drawn and there is a next row to link to.
			if (m_iFermataCorrente != -1 && m_iOldFermataCorrente == m_iFermataCorrente) {
				LinearLayout oLinearLayoutFermate = (LinearLayout)findViewById(R.id.layout_fermate_linee);
				if (m_iFermataCorrente +1 < oLinearLayoutFermate.getChildCount()) {
					View oView1 = oLinearLayoutFermate.getChildAt(m_iFermataCorrente + 0);
					View oView2 = oLinearLayoutFermate.getChildAt(m_iFermataCorrente + 1);
					// Even ticks draw the segment on and odd ticks draw it off, so it flashes
					// every 300 ms; tick 4 is on, tick 5 off, and with the flag cleared it stays
					// off.
					if (m_bBlinkingBar && values[0] % 2 == 0) {
						((ImageView)oView1.findViewById(R.id.image_view_barra_posizione_sotto)).setImageResource(R.drawable.barra_posizione_on);
						((ImageView)oView2.findViewById(R.id.image_view_barra_posizione_sopra)).setImageResource(R.drawable.barra_posizione_on);
					}
					else {
						((ImageView)oView1.findViewById(R.id.image_view_barra_posizione_sotto)).setImageResource(R.drawable.barra_posizione_off);
						((ImageView)oView2.findViewById(R.id.image_view_barra_posizione_sopra)).setImageResource(R.drawable.barra_posizione_off);
					}
				}
			}
		}
	}
}
