/*
 * Finds the bus stops around a point and shows them both as a scrolling text list and as markers
 * on a Google map. Each search runs in ExecuteTaskElencoFermateVicine, which can start from the
 * stored or GPS position in onCreate, a map tap, the address field in the action bar, the GPS menu
 * item, or a restored instance state. The background step turns an address into coordinates if
 * needed and asks CacheHelper for the stops within the preferred radius. The UI step then builds
 * one view per stop with its line rows, adds the map markers and starts one AsyncTaskInfoLinea per
 * shown row. Those row tasks live in m_oAsyncTaskList: onPause cancels them but keeps the list,
 * onResume relaunches copies of them, and creating a new search task cancels and empties the list.
 */
package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import it.quarovex.util.AutoCompleteTextViewEx;
import it.quarovex.util.FormHelper;
import it.quarovex.util.GoogleUtil;
import it.quarovex.util.GpsManager;
import it.quarovex.util.MyLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

//===============================================================================================================
public class FermateVicineActivity extends BaseActivity {
	//===============================================================================================================
	public static final int BASE_ID_TEXTVIEW_LINEA = 1000000;
	
	/**
	 * Created in onCreate and closed and nulled in onDestroy; used off the UI thread for the stop
	 * query and on the UI thread for cached arrival times.
	 */
	private CacheHelper m_oCh = null;
	/**
	 * Most recent search task; each new search overwrites this reference, and only
	 * onRestoreInstanceState and onDestroy dismiss and cancel the task it holds.
	 * onSaveInstanceState reads its coordinates.
	 */
	private ExecuteTaskElencoFermateVicine m_oAsyncTask = null;
	/**
	 * Set by every killAllAsyncTasks call and reset only after a stop list has been built;
	 * onResume relaunches the row tasks only while it is true.
	 */
	private boolean m_bTaskAllCancelled = false;
	/**
	 * After onPause the cancelled tasks stay here on purpose, because onResume reads their fields
	 * to build replacements.
	 */
	private ArrayList<AsyncTaskInfoLinea> m_oAsyncTaskList = new ArrayList<AsyncTaskInfoLinea>(); // Lista degli asynkron task di info arrivo dinamiche
	/**
	 * Progress dialog and GPS manager used while waiting for a first fix; the GPS menu item closes
	 * and replaces both, and onDestroy closes them.
	 */
	private FormHelper.DialogProgressThread m_oDialogThread = null;
	private GpsManager m_oGps = null;
	/**
	 * Turns true the first time the user switches to the map; from then on every new result also
	 * animates the camera to zoom 15.
	 */
	private boolean m_bMapZoomed = false;
	/**
	 * Holds the GoogleMap obtained from the MapFragment, not the fragment itself.
	 */
	private GoogleMap m_oMapFragment = null;
	/**
	 * Marker id to stop id, rebuilt on each successful result after map.clear(); the
	 * current-position marker is never entered, so its info window click does nothing.
	 */
	private Map<String, Integer> m_aStopsId = null;
	
	
	// +------------------+
	// | killAllAsyncTasks|
	// +------------------+
	private void killAllAsyncTasks(boolean bMode){
		// Counts only the tasks whose cancel() returned true, i.e. not yet finished or already
		// cancelled; the number is used just for the log line.
		int iCnt = 0;
		for(AsyncTaskInfoLinea oAsyncTask : m_oAsyncTaskList){
			if (oAsyncTask.cancel(true)) iCnt ++;
		}
		// false (onPause, onDestroy) keeps the cancelled tasks so onResume can rebuild them; true
		// (new search task, failed list build) drops them for good.
		if (bMode){ // se true ? cancellazione completa altrimenti esiste ancora la lista dei task da eseguire
			// Cancella dalla lista
			m_oAsyncTaskList = new ArrayList<AsyncTaskInfoLinea>();
		}
		// The flag is set even when the list is empty, in which case onResume simply relaunches
		// nothing.
		m_bTaskAllCancelled = true;
		Log.i("Tbus", "FermateVicineActivity.killAllAsyncTaskse() - Mode: " + bMode + ", task uccisi: " + iCnt);
	}
	
	// +---------+
	// | onCreate|
	// +---------+
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_fermate_vicine);
		// Creazione nuovo cache helper
		m_oCh = new CacheHelper(this);
		// Instanziamento fragment mappa (costruttore)
		m_oMapFragment = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragment_fermate_vicine)).getMap();
		
		// Settaggio listener
		m_oMapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener(){
			@Override
			public void onMapClick(LatLng point) {
				// Vibrazione
				TbusUtil.vibrazione(FermateVicineActivity.this);
				// A tap searches at the tapped point; bMode false means Intent coordinates cannot
				// replace it, and the constructor already cancels the current row tasks.
				m_oAsyncTask = new ExecuteTaskElencoFermateVicine(false, point.latitude, point.longitude, null);
				m_oAsyncTask.execute();
			}
		});
		
		m_oMapFragment.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			@Override
			public void onInfoWindowClick(Marker marker){		
				// Only stop markers are in m_aStopsId, so a click on the current-position marker's
				// info window is ignored.
				if (m_aStopsId.containsKey(marker.getId())){
					int iStopId = m_aStopsId.get(marker.getId());
					// Vibrazione
					TbusUtil.vibrazione(FermateVicineActivity.this);
					Intent oIntent = new Intent(FermateVicineActivity.this, DettaglioFermataActivity.class);
					oIntent.putExtra("StopId", iStopId);
					FermateVicineActivity.this.startActivity(oIntent);
				}
			}
		});
		
		// Senza una posizione nota si attende il gps
		if (Globals.getInst().m_dLatitude == -1 || Globals.getInst().m_dLongitude == -1){
			// Globals uses -1 for an unknown position; a wait dialog opens and the listener below
			// handles the fix.
			m_oDialogThread = FormHelper.createDialogProgressThread(FermateVicineActivity.this, R.string.label_waiting, R.string.label_waiting_gps, true);
			// The listener closes the dialog and the GPS after the fix it receives, saves the
			// position to Globals so later openings skip this wait, and searches there.
			m_oGps = new GpsManager(FermateVicineActivity.this, true, new GpsManager.Listener() {
				@Override
				public void onLocationChanged(GpsManager oGpsManager, Location oLocation) {
					// Chiusura dialog progress
					m_oDialogThread.close();
					// Stop del gps
					oGpsManager.close();
					// Salvataggio latitudine e longitudine nelle globals
					Globals.getInst().m_dLatitude = oLocation.getLatitude();
					Globals.getInst().m_dLongitude = oLocation.getLongitude();
					// bMode true, so Latitude/Longitude extras in the Intent, when both are set,
					// take precedence over this fix.
					m_oAsyncTask = new ExecuteTaskElencoFermateVicine(true, oLocation.getLatitude(), oLocation.getLongitude(), null);
					m_oAsyncTask.execute();
				}
			});
		} else {
			// Position already known from an earlier fix: search there right away, again letting
			// Intent coordinates override.
			m_oAsyncTask = new ExecuteTaskElencoFermateVicine(true, Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude, null);
			m_oAsyncTask.execute();
		}
		
		Log.i("Tbus", "FermateVicineActivity.onCreate()");
	}
	
	// +--------+
	// | onStart|
	// +--------+
	@Override
	protected void onStart(){
		super.onStart();
		// Setting della action bar
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Log.i("Tbus", "FermateVicineActivity.onStart()");
	}
	
	// +----------------------+
	// | onRestoreInstanceState |
	// +----------------------+
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate, which has already started a search; the key exists only if
		// onSaveInstanceState found a search task to save.
		super.onRestoreInstanceState(savedInstanceState);
		// Posizione salvata solo se era gia' stata avviata una ricerca
		if (savedInstanceState.containsKey("latitude")){
			// La ricerca avviata da onCreate lascia il posto a quella salvata
			if (m_oAsyncTask != null){
				// m_oDialog is not null here because execute() runs onPreExecute synchronously on
				// the UI thread before returning.
				m_oAsyncTask.m_oDialog.dismiss();
				m_oAsyncTask.cancel(true);
			}
			// Again bMode true, so Intent coordinates, when both are present, still win over the
			// saved point.
			m_oAsyncTask = new ExecuteTaskElencoFermateVicine(true, savedInstanceState.getDouble("latitude"), savedInstanceState.getDouble("longitude"), null);
			m_oAsyncTask.execute();
		}
		Log.i("Tbus", "FermateVicineActivity.onRestoreInstanceState()");
	}
	
	// +--------+
	// | onResume|
	// +--------+
	@Override
	public void onResume (){
		super.onResume();
		// Qui rirunniamo i task se estati uccisi precedentemente in onPause...
		// Se non sono stati killati (e quindi la variabile m_bTaskAllCancelled = false) significa dunque che non ce ne  ? bisogno
		int iCnt = 0;
		// Relaunch only after killAllAsyncTasks ran and no new list has been built since;
		// otherwise the row tasks are still running.
		if (m_bTaskAllCancelled){
			ArrayList<AsyncTaskInfoLinea> oNewAsyncTaskList = new ArrayList<AsyncTaskInfoLinea>();
			for(AsyncTaskInfoLinea oOldTask : m_oAsyncTaskList){
				// An AsyncTask can be executed only once, so each cancelled task is replaced by a
				// new one with the same context, view, stop, route and short name, numbered 0, 1,
				// 2... in list order.
				AsyncTaskInfoLinea oNewTask = new AsyncTaskInfoLinea(oOldTask.m_oContext, iCnt, oOldTask.m_oView, oOldTask.m_iStopId, oOldTask.m_sRouteId, oOldTask.m_sTripShortName);
				oNewTask.execute();
				oNewAsyncTaskList.add(oNewTask);
				iCnt ++;
			}
			// Rimpiazza il vecchio oggetto lista per la gestione dei task asyncroni lanciati precedentemente con i nuovi
			m_oAsyncTaskList = oNewAsyncTaskList;
		}
		Log.i("Tbus", "FermateVicineActivity.onResume() - Tasks rieseguiti: " + iCnt);
	}
	
	// +-------+
	// | onPause|
	// +-------+
	@Override
	public void onPause(){
    	// Row tasks are cancelled with bMode false so the list survives for onResume; the search
    	// task itself keeps running.
    	super.onPause();
    	// Kill di tutti i task in run
		killAllAsyncTasks(false);
		Log.i("Tbus", "FermateVicineActivity.onPause()");
    }
	
	// +--------------------+
	// |onSaveInstanceState | 
	// +--------------------+
	@Override
	protected void onSaveInstanceState (Bundle outState){
		super.onSaveInstanceState(outState);
		// Salvataggio della latitudine/longitudine dell'istanza corrente
		if (m_oAsyncTask != null){
			// For an address search these are -1/-1 until doInBackground has geocoded the text;
			// while waiting for the first GPS fix there is no task and nothing is saved.
			outState.putDouble("latitude", m_oAsyncTask.m_dLatitude);
			outState.putDouble("longitude", m_oAsyncTask.m_dLongitude);
		}
		Log.i("Tbus", "FermateVicineActivity.onSaveInstanceState()");
	}
	
	// +----------+
	// | onDestroy|
	// +----------+
	@Override
	public void onDestroy(){
		// Cancels the row tasks and the search task and closes GPS, dialog and cache so no
		// callback touches the closed CacheHelper or a dismissed dialog.
		super.onDestroy();
		// kill di tutti i processi asynkroni se esistono
		killAllAsyncTasks(false);
		// Kill del task AsynkThread
		if (m_oAsyncTask != null){
			// The dialog is dismissed explicitly because cancelling the task skips onPostExecute,
			// which would otherwise dismiss it.
			m_oAsyncTask.m_oDialog.dismiss();
			m_oAsyncTask.cancel(true);
			m_oAsyncTask = null;
		}
		// Stop del gps e chiusura del dialog di attesa se la posizione non e' arrivata
		if (m_oGps != null) m_oGps.close();
		if (m_oDialogThread != null) m_oDialogThread.close();
		// Close cacheHelper se esiste
		if (m_oCh != null){
			m_oCh.close();
			m_oCh = null;
		}
		Log.i("Tbus", "FermateVicineActivity.onDestroy()");
	}
	
	// +------------------+
	// | onCreateOptionsMenu|
	// +------------------+
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.activity_fermate_vicine_bar, menu);
		// The address field lives in the action view of the search menu item.
		View oView = menu.findItem(R.id.action_cerca_indirizzo).getActionView();
		
		((AutoCompleteTextViewEx) oView.findViewById(R.id.auto_complete_text_view_indirizzo)).setAdapter(new AutoCompleteAdapterAddress(this, R.layout.elemento_indirizzo));
		((AutoCompleteTextViewEx) oView.findViewById(R.id.auto_complete_text_view_indirizzo)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
		    public boolean onEditorAction(TextView oView, int actionId, KeyEvent event) {
		    	// Nasconde la tastiera
				FormHelper.forceKeyboard(FermateVicineActivity.this, oView, false);
		    	// Nasconde il campo di ricerca
		    	oView.setVisibility(View.GONE);
		        // A search starts on every editor action except IME_ACTION_SEND, and only if the
		        // trimmed text is not empty; e.g. "  abc " is searched as "abc" and "   " does
		        // nothing.
		        if (actionId != EditorInfo.IME_ACTION_SEND) {
		        	String sAddress = oView.getEditableText().toString().trim();
		            if (sAddress.length() != 0) {
		            	// -1/-1 are placeholders: doInBackground replaces them with the geocoded
		            	// coordinates; bMode false keeps Intent coordinates out.
		            	m_oAsyncTask = new ExecuteTaskElencoFermateVicine(false, -1, -1, sAddress);
		    			m_oAsyncTask.execute();
		            }
		        }
		        // Returning false leaves the event to the default handling as well.
		        return false;
		    }
		});
		return true;
	}
	
	// +------------------+
	// | onOptionsItemSelected|
	// +------------------+
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				// Vibrazione
				TbusUtil.vibrazione(FermateVicineActivity.this);
				finish();
				break;
			
			case R.id.fermate_vicine_icon_menu:
				// A new popup is built on every tap of the menu icon, so its item visibility is
				// recomputed each time.
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.fermate_vicine_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_fermate_vicine_menu, oPopupMenu.getMenu());
				oPopupMenu.show();
				// Setting della visibilità delle voci di menu
				if (((ScrollView) findViewById(R.id.scroll_view_fermate_vicine)).getVisibility() == View.VISIBLE){
					oPopupMenu.getMenu().findItem(R.id.menu_switch_to_mappa).setVisible(true);
					oPopupMenu.getMenu().findItem(R.id.menu_switch_to_testo).setVisible(false);
						
				} else {
					oPopupMenu.getMenu().findItem(R.id.menu_switch_to_mappa).setVisible(false);
					oPopupMenu.getMenu().findItem(R.id.menu_switch_to_testo).setVisible(true);
				}
				
				// The stop search item is hidden while the address field is already on screen.
				if (((AutoCompleteTextViewEx) findViewById(R.id.auto_complete_text_view_indirizzo)).getVisibility() == View.VISIBLE){
					oPopupMenu.getMenu().findItem(R.id.menu_cerca_fermate).setVisible(false);
				} else {
					oPopupMenu.getMenu().findItem(R.id.menu_cerca_fermate).setVisible(true);
				}
				oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener(){
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Vibrazione
						TbusUtil.vibrazione(FermateVicineActivity.this);
						
						switch (item.getItemId()){
							case R.id.menu_home:
								TbusUtil.goToMainActivity(FermateVicineActivity.this);
								break;
								
							case R.id.menu_autobus:
								startActivity(new Intent(FermateVicineActivity.this, AutobusActivity.class));
								break;
								
							case R.id.menu_preferiti:
								startActivity(new Intent(FermateVicineActivity.this, PreferitiActivity.class));
								break;
								
							// Unlike onCreate, a fix is requested even when Globals already has a
							// position.
							case R.id.menu_mirino_gps:
								// Un'attesa gia' in corso lascia il posto alla nuova
								if (m_oGps != null) m_oGps.close();
								if (m_oDialogThread != null) m_oDialogThread.close();
								m_oDialogThread = FormHelper.createDialogProgressThread(FermateVicineActivity.this, R.string.label_waiting, R.string.label_waiting_gps, true);
								m_oGps = new GpsManager(FermateVicineActivity.this, true, new GpsManager.Listener() {
									@Override
									public void onLocationChanged(GpsManager oGpsManager, Location oLocation) {
										// Chiusura dialog progress
										m_oDialogThread.close();
										// Stop del gps
										oGpsManager.close();
										// Salvataggio latitudine e longitudine nelle globals
										Globals.getInst().m_dLatitude = oLocation.getLatitude();
										Globals.getInst().m_dLongitude = oLocation.getLongitude();
				            			// bMode false, so this fresh fix is searched as is, with
				            			// no Intent override.
				            			m_oAsyncTask = new ExecuteTaskElencoFermateVicine(false, oLocation.getLatitude(), oLocation.getLongitude(), null);
				            			m_oAsyncTask.execute();
									}
								});
								break;
								
							case R.id.menu_calcola_percorso:
								startActivity(new Intent(FermateVicineActivity.this, CalcolaPercorsoActivity.class));
								break;
							
							case R.id.menu_switch_to_mappa:
								// Visualizzazione mappa interattiva
								((ScrollView) findViewById(R.id.scroll_view_fermate_vicine)).setVisibility(View.GONE);
								((LinearLayout) findViewById(R.id.linear_layout_fragment)).setVisibility(View.VISIBLE);
								// Zoom della mappa  una sola volta
								if (!m_bMapZoomed) {
									m_bMapZoomed = true;
									m_oMapFragment.animateCamera(CameraUpdateFactory.zoomTo(15), 1200, null);
								}
								break;
									
							case R.id.menu_switch_to_testo:
								((ScrollView) findViewById(R.id.scroll_view_fermate_vicine)).setVisibility(View.VISIBLE);
								((LinearLayout) findViewById(R.id.linear_layout_fragment)).setVisibility(View.GONE);
								break;
								
							case R.id.menu_cerca_fermate:
								AutoCompleteTextViewEx oView = ((AutoCompleteTextViewEx) findViewById(R.id.auto_complete_text_view_indirizzo)); 
								oView.setVisibility(View.VISIBLE);
								// The field is emptied and the keyboard forced open; the editor
								// listener above hides it again.
								oView.setText("");
								// Visualizza la tastiera
								FormHelper.forceKeyboard(FermateVicineActivity.this, oView, true);
								break;
							
							default:
								break;
						}
						return true;
					}
				});
				break;
				
		    default:
			     break;
		}
		// true is returned for every item, including those not handled here.
		return true;
	}
	
	// +---------------------------------+
	// | ExecuteTaskElencoFermateVicine |
	// +---------------------------------+
	private class ExecuteTaskElencoFermateVicine extends AsyncTask<Void, Void, String> {
		/**
		 * true for automatic searches (onCreate, restore): lets Intent coordinates replace the
		 * given point and is passed to showAlertException.
		 */
		private boolean m_bMode = false;
		/**
		 * Point searched; set by the constructor, overwritten by geocoding for address searches,
		 * and read by the route button and onSaveInstanceState.
		 */
		private double m_dLatitude = -1;
		private double m_dLongitude = -1;
		/**
		 * null for point searches; non-empty text makes doInBackground geocode it first.
		 */
		private String m_sAddress = ""; 
		/**
		 * RouteId and ShortName extras from the Intent; when present they filter both the query
		 * and the shown line rows.
		 */
		private String m_sRouteIdParam = null;
		private String m_sShortNameParam = null;
		/**
		 * Created in onPreExecute and dismissed on every exit of onPostExecute.
		 */
		private ProgressDialog m_oDialog = null;
		/**
		 * Hands the failure from doInBackground to onPostExecute when it returns "3".
		 */
		private Exception m_oException = null;
		/**
		 * Reverse-geocoded address of the searched point, obtained off the UI thread for the
		 * action bar subtitle.
		 */
		private Address m_oAddr = null;
		
		/**
		 * The Intent's "Latitude"/"Longitude" extras override the coordinates passed in whenever
		 * both differ from -1 in the automatic searches (bMode true); map clicks, the GPS menu and
		 * addresses keep their own point. Building a task also cancels and empties the per-line
		 * task list, before execute() is called.
		 */
		public ExecuteTaskElencoFermateVicine(boolean bMode, double dLatitude, double dLongitude, String sAddress){
			this.m_dLatitude = dLatitude;
			this.m_dLongitude = dLongitude;
			this.m_sAddress = sAddress;
			
			m_bMode = bMode;
			// Get dei parametri per la ricerca filtrata
			m_sRouteIdParam = FermateVicineActivity.this.getIntent().getStringExtra("RouteId");
			m_sShortNameParam = FermateVicineActivity.this.getIntent().getStringExtra("ShortName");
		
			Double dLatParam = FermateVicineActivity.this.getIntent().getDoubleExtra("Latitude", -1);
			Double dLngParam = FermateVicineActivity.this.getIntent().getDoubleExtra("Longitude", -1);
			// getDoubleExtra gives -1 for a missing extra, so both must be present; e.g. Latitude
			// 45.0 without Longitude keeps the passed coordinates.
			if (bMode && dLatParam != -1 && dLngParam != -1){
				this.m_dLatitude = dLatParam.doubleValue();
				this.m_dLongitude = dLngParam.doubleValue();
			}
			// Kill di tutti i processi asynkroni se esistono
			killAllAsyncTasks(true);
		}
		
		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before doInBackground starts.
			m_oDialog = ProgressDialog.show(FermateVicineActivity.this, FermateVicineActivity.this.getString(R.string.label_waiting), FermateVicineActivity.this.getString(R.string.label_caricamento_info_fermate));
		}
		
		@Override
		protected String doInBackground(Void... arg0) {
			// Get dei valori di latitudine e longitudine da indirizzo testuale
			if (m_sAddress != null && m_sAddress.length() > 0){
				// The text is geocoded with the last known Globals position passed along; if no
				// address is found the task returns "1".
				Address oAddr = GoogleUtil.getTextAddress(FermateVicineActivity.this, Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude, m_sAddress);
				if (oAddr == null){
					return "1";
				}
				m_dLatitude = oAddr.getLatitude();
				m_dLongitude = oAddr.getLongitude();
			}
			
			// Get del dato della distanza dalle preferenze
			int iDist = Integer.parseInt(FormHelper.getPreference(FermateVicineActivity.this, "setting_distanza_fermate_vicine", "500").toString());
			String stringJson = null;
			try {
				// Stops within iDist meters (preference, "500" by default) of the point,
				// restricted to the Intent's route when given; null gives "2", an exception gives
				// "3".
				stringJson = m_oCh.getFermateByPosizioneAndRaggio(m_dLatitude, m_dLongitude, iDist, m_sRouteIdParam);
				if (stringJson == null) {
					return "2";
				}
			} catch (Exception oException){
				MyLog.exception(FermateVicineActivity.this, oException);
				m_oException = oException;
				return "3";
			}
			// Geolocalizza qui, fuori dal thread della UI, il testo per la titlebar
			m_oAddr = GoogleUtil.getTextAddress(FermateVicineActivity.this, m_dLatitude, m_dLongitude, "");
			return stringJson;
		}
		
		@Override
		protected void onPostExecute(String sResponse){
			// "1", "2" and "3" are status codes returned by doInBackground instead of JSON; each
			// shows its alert and stops before any view is touched.
			if (sResponse.equals("1")){
				FormHelper.showAlert(FermateVicineActivity.this, R.string.msg_indirizzo_non_trovato);
				m_oDialog.dismiss();
				return;
			} 
			if (sResponse.equals("2")){
				FormHelper.showAlert(FermateVicineActivity.this, R.string.msg_errore_connessione);
				m_oDialog.dismiss();
				return;
			} 
			
			if (sResponse.equals("3")){
				// Show alert exception
				TbusUtil.showAlertException(FermateVicineActivity.this, m_oException, "11", m_bMode);
				m_oDialog.dismiss();
				return;
			}
			
			// Risposta OK: costruzione dell'elenco delle fermate
			LayoutInflater oLayoutInflater = (LayoutInflater) FermateVicineActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout oLinearLayoutFermate = (LinearLayout) FermateVicineActivity.this.findViewById(R.id.layout_fermate);
			String sAddress = null;
			Address oAddr = null;
			
			// Gelocalizza se presente la latitudine e la longitudine e setta il testo nella titlebar
			oAddr = m_oAddr;
			// sAddress stays null when reverse geocoding failed, so the no-stops messages then
			// carry no address.
			if (oAddr != null){
				sAddress = GoogleUtil.convertAddressToText(oAddr);
				getActionBar().setSubtitle(sAddress);
			}
				
			sResponse = sResponse.trim(); // HttpClient ends every line with "\n"
			// An empty reply returns before the list and map are cleared, so results of an earlier
			// search stay visible under the alert.
			if (sResponse.length() == 0 || sResponse.equals("[]")){
				m_oDialog.dismiss();
				FormHelper.showAlert(FermateVicineActivity.this, getString(R.string.msg_nessuna_fermata_vicina) + ((sAddress == null) ? "" : (":\n" + sAddress)), false);
				return;
			} 
			
			// Pulisce il linear layout container delle fermate
			oLinearLayoutFermate.removeAllViewsInLayout();
			// Pulisce la mappa dai vecchi markers
			m_oMapFragment.clear();
			// Imposta a latitudine/longitudine corrente il marker nella mappa
			LatLng oLatLngCurrent = new LatLng(m_dLatitude, m_dLongitude);
			// Title is the reverse-geocoded address, or null when none was found.
			MarkerOptions oMarker = new MarkerOptions().position(oLatLngCurrent).title(sAddress);
			m_oMapFragment.addMarker(oMarker);
			// The camera always jumps to zoom 13 on the point; if the user has opened the map
			// before, it then animates to 15.
			m_oMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(oLatLngCurrent, 13));
			if (m_bMapZoomed) m_oMapFragment.animateCamera(CameraUpdateFactory.zoomTo(15), 1200, null);
			
			// Hashmap in grado di mantenere e associare lo stopId della fermata ad un determinato MarkerId
			m_aStopsId  = new HashMap<String, Integer>();
			
			try {
				// Running index of shown line rows across all stops, given to each
				// AsyncTaskInfoLinea; e.g. stops with 2 and 3 shown rows use 0 to 4.
				int iCnt = 0;
				JSONArray oJsonFermate = new JSONArray(sResponse);
				for (int indf = 0; indf < oJsonFermate.length(); indf++){
					// Crea la view fermata e setta i dati
					View oViewFermata = oLayoutInflater.inflate(R.layout.elemento_fermata_vicina, null);
					oViewFermata.setBackgroundColor(Constants.COLOR_HEADER);
					JSONObject oJsonFermata = oJsonFermate.getJSONObject(indf);
					final Globals.Fermata oFermata = Globals.fermata();
					oFermata.m_sStopName = oJsonFermata.getString("stop_name");
					// stop_id arrives as text; a non-numeric value throws and ends in the catch
					// below.
					oFermata.m_iStopId = Integer.parseInt(oJsonFermata.getString("stop_id"));
					oFermata.m_sStopAddress = oJsonFermata.getString("stop_address");
					oFermata.m_sStopLat = oJsonFermata.getString("stop_lat");
					oFermata.m_sStopLon = oJsonFermata.getString("stop_lon");
					// Distance is truncated, not rounded, to whole meters; e.g. "123.8" shows as
					// "123" plus the meters label.
					oFermata.m_sDistance = Integer.toString((int) Double.parseDouble(oJsonFermata.getString("distance")))  + " " + getString(R.string.label_metri);
					String s = oFermata.m_sStopName + " (N\u00b0 " + oFermata.m_iStopId + ")";
					((TextView) oViewFermata.findViewById(R.id.text_denominazione_fermata)).setText(s);
					((TextView) oViewFermata.findViewById(R.id.text_denominazione_fermata)).setContentDescription(getString(R.string.label_fermata) + s);
					s = oFermata.m_sStopAddress + " (" + oFermata.m_sDistance + ")";
					((TextView) oViewFermata.findViewById(R.id.text_ubicazione_fermata)).setText(s);
					((TextView) oViewFermata.findViewById(R.id.text_ubicazione_fermata)).setContentDescription(s);
					
					// Assegna al click della freccia rotta verso la corrispondente funzione
					((ImageView) oViewFermata.findViewById(R.id.image_view_rotta_verso)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    TbusUtil.vibrazione(FermateVicineActivity.this);
						    Intent oIntent = new Intent(FermateVicineActivity.this, MappaNavigaActivity.class);
						    oIntent.putExtra("start_latitude", m_dLatitude);
						    oIntent.putExtra("start_longitude", m_dLongitude);
						    oIntent.putExtra("stop_latitude", Double.parseDouble(oFermata.m_sStopLat));
							oIntent.putExtra("stop_longitude", Double.parseDouble(oFermata.m_sStopLon));
							oIntent.putExtra("stop_nome_fermata", getString(R.string.label_fermata) + " " + oFermata.m_sStopName);
							FermateVicineActivity.this.startActivity(oIntent);
						}
					});
					
					// Assegna al click dell'icona della fermata quello di visualizzazione della fermata
					((ImageView) oViewFermata.findViewById(R.id.image_fermata_drop_rossa)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
						    TbusUtil.vibrazione(FermateVicineActivity.this);
						    Intent oIntent = new Intent(FermateVicineActivity.this, DettaglioFermataActivity.class);
						    oIntent.putExtra("StopId", oFermata.m_iStopId);
						    FermateVicineActivity.this.startActivity(oIntent);
						}
					});
					
					// Aggiunge la lista delle linee della fermata
					LinearLayout oLinearLayoutLinee = (LinearLayout) oViewFermata.findViewById(R.id.layout_linee_fermata);
					JSONArray oJsonLinee = oJsonFermata.getJSONArray("trips");
					String sLinee = "";
					for (int indl = 0; indl < oJsonLinee.length(); indl++){
						JSONObject oJsonLinea = oJsonLinee.getJSONObject(indl);
						Globals.Linea oLinea = Globals.linea();
						oLinea.m_sTripId = oJsonLinea.getString("trip_id");
						oLinea.m_sRouteId = oJsonLinea.getString("route_id");
						oLinea.m_sTripShortName = oJsonLinea.getString("trip_short_name");
						oLinea.m_sTextColor = oJsonLinea.getString("route_text_color");
						oLinea.m_sBackColor = oJsonLinea.getString("route_color");
						oLinea.m_sCapoliena = oJsonLinea.getJSONObject("capolinea").getString("stop_name");
						oLinea.m_sTripTdays = oJsonLinea.getString("trip_tdays");
						oLinea.m_sDepartureTime = oJsonLinea.getString("departure_time");
						
						// Settaggio singola linea
						if (m_sRouteIdParam == null || m_sRouteIdParam.compareToIgnoreCase(oLinea.m_sRouteId) == 0){
							if (m_sShortNameParam == null || oLinea.m_sTripShortName.indexOf(m_sShortNameParam) != -1){
								View oViewLinea = oLayoutInflater.inflate(R.layout.elemento_linea_fermata, null);
								// Colour follows the trip's index among all trips, filtered ones
								// included, so shown rows do not always alternate.
								oViewLinea.setBackgroundColor(indl % 2 == 0 ? Constants.COLOR_ODDS : Constants.COLOR_EVENS);
								// Setting dell'immagine del quadrato associato alla linea
								ImageView oImageLine = (ImageView) oViewLinea.findViewById(R.id.image_view_linea);
								TbusUtil.createImageSquare(oImageLine, oLinea.m_sTextColor, oLinea.m_sBackColor, oLinea.m_sTripShortName);
								// Settaggio freccia line card
								ImageView oImageLine1 = (ImageView) oViewLinea.findViewById(R.id.image_view_freccia_svg);
								TbusUtil.createImageArrow(FermateVicineActivity.this, oImageLine1, oLinea.m_sTextColor, oLinea.m_sBackColor);
								// Setting dei dati del capolinea standard
								((TextView) oViewLinea.findViewById(R.id.text_view_linea_capolinea)).setText(oLinea.m_sCapoliena);
								
								// Orario di arrivo dalla cache, altrimenti orario di partenza programmato
								TextView oTextView = ((TextView) oViewLinea.findViewById(R.id.text_view_linea_in_arrivo));
								// Cached arrival text wins; without it the scheduled departure is
								// shown, or "..." when there is none.
								String sRet = m_oCh.getOrarioDiArrivo(true, oFermata.m_iStopId, oLinea.m_sRouteId, oLinea.m_sTripShortName);
								if (sRet == null){
									// JSONObject.getString turns a JSON null into the text "null",
									// hence the string comparison.
									if (oLinea.m_sDepartureTime == null || oLinea.m_sDepartureTime.equalsIgnoreCase("null")){
										oTextView.setText(getString(R.string.label_in_arrivo_tra) + "...");
									} else {
										oTextView.setText(getString(R.string.label_in_arrivo_alle) + " " + oLinea.m_sDepartureTime);
									}
								} else {
									if (!AsyncTaskInfoLinea.isLineaMostrabile(FermateVicineActivity.this, sRet)){
										// A row with cached text that isMostrabile rejects is
										// skipped completely: no view, no task, no marker entry,
										// and iCnt does not advance.
										continue;
									}
									oTextView.setText(sRet);
								}
								
								// With row click mode off only the right arrow is visible and
								// clickable; with it on the whole row opens FermateLineaActivity.
								if (SettingsActivity.rowClickMode(FermateVicineActivity.this) == false){
									((ImageView) oViewLinea.findViewById(R.id.image_view_freccia_dx)).setVisibility(View.VISIBLE);
									((ImageView) oViewLinea.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new OnRowClickListener(oFermata, oLinea));
								} else {
									oViewLinea.setOnClickListener(new OnRowClickListener(oFermata, oLinea));
								}
								
								oLinearLayoutLinee.addView(oViewLinea);
								
								// Avvia l'async tread di aggiornamento in tempo differito
								AsyncTaskInfoLinea oAsyncTask = new AsyncTaskInfoLinea(FermateVicineActivity.this, iCnt, oViewLinea, oFermata.m_iStopId, oLinea.m_sRouteId, oLinea.m_sTripShortName);
								oAsyncTask.execute();
								m_oAsyncTaskList.add(oAsyncTask);
								// Names collect with a trailing ", " that the marker snippet
								// strips; e.g. "4, 10, " becomes "4, 10", and no names gives the
								// no-connection label.
								sLinee = sLinee + oLinea.m_sTripShortName + ", ";
								iCnt ++;
							}
						}
					}
					// Aggiunge il group layout linee fermata con la fermata relativa
					oLinearLayoutFermate.addView(oViewFermata);
					// Coordinates are parsed from the JSON text; a bad value throws into the catch
					// and stops the loop at this stop.
					LatLng oLatLng = new LatLng(Double.valueOf(oFermata.m_sStopLat), Double.valueOf(oFermata.m_sStopLon));
					MarkerOptions oMarkerOptions = new MarkerOptions();
					oMarkerOptions.position(oLatLng);
					oMarkerOptions.title(oFermata.m_sStopName);
					oMarkerOptions.snippet(sLinee.length() > 0 ? sLinee.substring((0), sLinee.length() - 2) : getString(R.string.label_nessuna_coincidenza));
					oMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.fermata_drop_rossa));
					Marker marker = m_oMapFragment.addMarker(oMarkerOptions);
					// Marker.getId restituisce una stringa per associarla ad una fermata
					m_aStopsId.put(marker.getId(), oFermata.m_iStopId);
				}
				// Cleared only after every stop was processed, so onResume will not relaunch tasks
				// that are already running.
				m_bTaskAllCancelled = false;
				Log.i("Tbus", "FermateVicineActivity.ExecuteTaskElencoFermateVicine.onPostExecute() - Task creati: " + m_oAsyncTaskList.size());
			} catch (Exception oException){
				// A parse failure cancels and drops all row tasks started so far; stop views
				// already added stay on screen.
				killAllAsyncTasks(true);
				MyLog.exception(FermateVicineActivity.this, oException);
				TbusUtil.showAlertException(FermateVicineActivity.this, oException, "12", m_bMode);
			}
			m_oDialog.dismiss();
			// Also covers a failure on the first stop, when no stop view was added; this alert
			// passes true where the one for an empty reply passes false.
			if (oLinearLayoutFermate.getChildCount() == 0){
				FormHelper.showAlert(FermateVicineActivity.this, getString(R.string.msg_nessuna_fermata_vicina) + ((sAddress == null) ? "" : (":\n" + sAddress)), true);
			}
		}
	}
	
	// +--------------+
	// | OnRowClickListener|
	// +--------------+
	private class OnRowClickListener implements View.OnClickListener {
		/**
		 * Stop and line of one row, sent unchanged as the "Fermata" and "Linea" extras to
		 * FermateLineaActivity.
		 */
		private Globals.Fermata m_oFermata = null;
		private Globals.Linea m_oLinea = null;
		
		// Costruttore con parametri per la classe in grado di gestire gli eventi di onRowClick da lista
		public OnRowClickListener(Globals.Fermata oFermata, Globals.Linea oLinea){
			m_oFermata = oFermata;
			m_oLinea = oLinea;
		}
		
		@Override
		public void onClick(View v) {
			// Vibrazione
			TbusUtil.vibrazione(FermateVicineActivity.this);
			Intent oIntent = new Intent(FermateVicineActivity.this, FermateLineaActivity.class);
            oIntent.putExtra("Fermata", m_oFermata);
            oIntent.putExtra("Linea", m_oLinea);
			FermateVicineActivity.this.startActivity(oIntent);
		}
	}
}
