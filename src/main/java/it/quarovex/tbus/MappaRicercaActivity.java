/*
 * Shows a Google map with a single marker and lets the user move it by tapping the map, typing an
 * address in the action bar, or asking for a GPS fix. Each of these starts an
 * ExecuteTaskPosizionaMappa. The task geocodes any typed address in the background, looks up the
 * address of the final point for the marker title, and stores the coordinates as the activity
 * result. It then redraws the marker on the UI thread. m_oGps and m_oDialogThread hold the one
 * pending GPS wait. Both are closed when a new wait starts or when the activity is destroyed.
 */
package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.quarovex.util.AutoCompleteTextViewEx;
import it.quarovex.util.FormHelper;
import it.quarovex.util.GoogleUtil;
import it.quarovex.util.GpsManager;

// ---------------------------------------------------------------------------------------------------------------------
// MappaRicercaActivity
// ---------------------------------------------------------------------------------------------------------------------
public class MappaRicercaActivity extends BaseActivity {

	/**
	 * Progress dialog shown while a GPS fix is awaited; it stays null until the GPS menu item is
	 * first used.
	 */
	FormHelper.DialogProgressThread	m_oDialogThread	= null;
	private GpsManager				m_oGps			= null;
	/**
	 * Despite its name this holds the GoogleMap taken from the fragment, and every task's
	 * onPostExecute clears and draws on it.
	 */
	private GoogleMap				m_oMapFragment	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_mappa_fermate);
		// Must be assigned before the first task runs, since that task's onPostExecute uses it.
		m_oMapFragment = ((MapFragment)getFragmentManager().findFragmentById(R.id.fragment_fermate)).getMap();

		m_oMapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				// A tap places a marker without zooming and with no address text, so the task
				// shows no progress dialog and skips the text lookup.
				TbusUtil.vibrazione(MappaRicercaActivity.this);
				( new ExecuteTaskPosizionaMappa(false, point.latitude, point.longitude, null) ).execute();
			}
		});

		// The start point comes from the intent extras and falls back to the last global position.
		// If a non-empty "address" extra is present, the task geocodes it and these coordinates
		// are replaced.
		double dLatitude = getIntent().getDoubleExtra("latitude", Globals.getInst().m_dLatitude);
		double dLongitude = getIntent().getDoubleExtra("longitude", Globals.getInst().m_dLongitude);
		String sAddress = getIntent().getStringExtra("address");
		( new ExecuteTaskPosizionaMappa(true, dLatitude, dLongitude, sAddress) ).execute();

		Log.i("Tbus", "MappaFermateActivity.onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stop del gps e chiusura del dialog di attesa se la posizione non e' arrivata
		if ( m_oGps != null ) m_oGps.close();
		if ( m_oDialogThread != null ) m_oDialogThread.close();
		Log.i("Tbus", "MappaFermateActivity.onDestroy()");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("Tbus", "MappaFermateActivity.onPause()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("Tbus", "MappaFermateActivity.onResume()");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Barra.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		Log.i("Tbus", "MappaFermateActivity.onStart()");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.activity_mappa_ricerca_bar, menu);
		View oView = menu.findItem(R.id.action_cerca_indirizzo).getActionView();
		( (AutoCompleteTextViewEx)oView.findViewById(R.id.auto_complete_text_view_indirizzo) ).setAdapter(new AutoCompleteAdapterAddress(MappaRicercaActivity.this, R.layout.elemento_indirizzo));
		( (AutoCompleteTextViewEx)oView.findViewById(R.id.auto_complete_text_view_indirizzo) ).setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView oView, int actionId, KeyEvent event) {
				// Any editor action hides the keyboard and the field. A search runs only when the
				// action is not IME_ACTION_SEND and the trimmed text is non-empty; the -1, -1
				// placeholders are then overwritten by the geocoded point.
				FormHelper.forceKeyboard(MappaRicercaActivity.this, oView, false);
				oView.setVisibility(View.GONE);
				if ( actionId != EditorInfo.IME_ACTION_SEND ) {
					String sText = oView.getEditableText().toString().trim();
					if ( sText.length() != 0 ) {
						( new ExecuteTaskPosizionaMappa(true, -1, -1, sText) ).execute();
					}
				}
				// Returning false leaves the event unconsumed, so the default editor handling
				// still runs.
				return false;
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				finish();
				break;
			case R.id.mappa_ricerca_icon_menu:
				PopupMenu oPopupMenu = new PopupMenu(this, findViewById(R.id.mappa_ricerca_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_mappa_ricerca_menu, oPopupMenu.getMenu());
				oPopupMenu.show();
				// The item that reopens the address field is hidden while that field is already
				// visible.
				if ( ( (AutoCompleteTextViewEx)findViewById(R.id.auto_complete_text_view_indirizzo) ).getVisibility() == View.VISIBLE ) {
					oPopupMenu.getMenu().findItem(R.id.menu_cerca_fermate).setVisible(false);
				}
				else {
					oPopupMenu.getMenu().findItem(R.id.menu_cerca_fermate).setVisible(true);
				}
				oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {

						TbusUtil.vibrazione(MappaRicercaActivity.this);

						switch (item.getItemId()) {
							case R.id.menu_mirino_gps:
								// Un'attesa gia' in corso lascia il posto alla nuova
								if ( m_oGps != null ) m_oGps.close();
								if ( m_oDialogThread != null ) m_oDialogThread.close();
								m_oDialogThread = FormHelper.createDialogProgressThread(MappaRicercaActivity.this,
																						R.string.label_waiting,
																						R.string.label_waiting_gps,
																						true);
								// On a fix, the dialog and the manager are closed first. The fix
								// is then saved globally, so later address lookups and later
								// starts without extras use it, and the map is centered with zoom.
								m_oGps = new GpsManager(MappaRicercaActivity.this, true, new GpsManager.Listener() {
									@Override
									public void onLocationChanged(GpsManager oGpsManager, Location oLocation) {
										m_oDialogThread.close();
										oGpsManager.close();
										Globals.getInst().m_dLatitude = oLocation.getLatitude();
										Globals.getInst().m_dLongitude = oLocation.getLongitude();
										( new ExecuteTaskPosizionaMappa(true,
																		Globals.getInst().m_dLatitude,
																		Globals.getInst().m_dLongitude, null) ).execute();
									}
								});
								break;
							case R.id.menu_cerca_fermate:
								// The field is emptied and given the keyboard. Sending an editor
								// action from it hides it again.
								AutoCompleteTextViewEx oView = (AutoCompleteTextViewEx)findViewById(R.id.auto_complete_text_view_indirizzo);
								oView.setVisibility(View.VISIBLE);
								oView.setText("");
								FormHelper.forceKeyboard(MappaRicercaActivity.this, oView, true);
								break;
						}
						return true;
					}
				});
				break;

		}
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Helper.
	// -----------------------------------------------------------------------------------------------------------------
	private class ExecuteTaskPosizionaMappa extends AsyncTask<Void, Void, String> {

		/**
		 * true moves and zooms the camera onto the point; false only replaces the marker, leaving
		 * the camera where it is.
		 */
		private boolean			m_bModeZoom	= true;
		private double			m_dLatitude	= -1;
		private double			m_dLongitude = -1;
		private String			m_sAddress	= "";
		/**
		 * Only created when text must be geocoded, so onPostExecute checks for null before
		 * dismissing it.
		 */
		private ProgressDialog	m_oDialog	= null;
		// The point's address, looked up in doInBackground for the marker's title.
		private Address			m_oAddr		= null;

		public ExecuteTaskPosizionaMappa(boolean bModeZoom, double dLatitude, double dLongitude, String sAddress) {
			super();
			m_dLatitude = dLatitude;
			m_dLongitude = dLongitude;
			m_sAddress = sAddress;
			m_bModeZoom = bModeZoom;
		}

		@Override
		protected void onPreExecute() {
			// Valorizza il progress dialog solo se si deve effettuare la ricerca dell'indirizzo da 'm_sAddress'.
			if ( m_sAddress != null && m_sAddress.length() > 0 ) {
				m_oDialog = ProgressDialog.show(MappaRicercaActivity.this, getString(R.string.label_waiting),
												getString(R.string.label_caricamento_info_mappa));
			}
		}

		@Override
		protected String doInBackground(Void... params) {

			// Controlla se si deve effettuare la ricerca dell'indirizzo.
			if ( m_sAddress != null && m_sAddress.length() > 0 ) {
				// The typed text is looked up together with the current global position. A null
				// result returns "1" before the coordinates or the activity result are touched.
				Address oAddr = GoogleUtil.getTextAddress(MappaRicercaActivity.this,
														  Globals.getInst().m_dLatitude,
														  Globals.getInst().m_dLongitude, m_sAddress);
				if ( oAddr == null ) {
					return "1";
				}
				m_dLatitude = oAddr.getLatitude();
				m_dLongitude = oAddr.getLongitude();
			}

			// Ritorna latitudine e longitudine trovate.
			Intent oIntent = new Intent();
			oIntent.putExtra("latitude", m_dLatitude);
			oIntent.putExtra("longitude", m_dLongitude);
			// Called on every successful run, so the last task to reach this line decides the
			// coordinates the caller receives.
			setResult(RESULT_OK, oIntent);
			// An empty text asks for the address of the final point itself. The result may be
			// null, and onPostExecute handles that case.
			m_oAddr = GoogleUtil.getTextAddress(MappaRicercaActivity.this, m_dLatitude, m_dLongitude, "");

			return "0";
		}

		@Override
		protected void onPostExecute(String sResponse) {

			// Chiude il progress dialog (solo se presente).
			if ( m_oDialog != null ) {
				m_oDialog.dismiss();
			}

			// "1" comes only from a failed text lookup; in that case the map and its marker are
			// left as they were.
			if ( sResponse.equals("1") ) {

				// Entra solo se non e' stato trovato nulla.
				FormHelper.showAlert(MappaRicercaActivity.this, R.string.msg_indirizzo_non_trovato);
			}
			else {

				// Aggiunge il mirino della posizione corrente e centra la mappa.
				m_oMapFragment.clear();
				// The map was cleared just above, so if the reverse lookup failed, the old marker
				// is gone and no new one replaces it; only the alert shows.
				LatLng oLatLngCurrent = new LatLng(m_dLatitude, m_dLongitude);
				MarkerOptions oMarker = new MarkerOptions().position(oLatLngCurrent);
				Address oAddr = m_oAddr;
				if ( oAddr == null ) {

					// Entra solo se non e' stato trovato nulla.
					FormHelper.showAlert(MappaRicercaActivity.this, R.string.msg_indirizzo_non_trovato);
				}
				else {
					String sIndirizzo = GoogleUtil.convertAddressToText(oAddr);
					if ( m_bModeZoom ) {
						oMarker.title(sIndirizzo);
						m_oMapFragment.addMarker(oMarker);
						// The camera jumps to zoom 13 on the point, then animates to 16 over 1000
						// ms, giving a short zoom-in effect.
						m_oMapFragment.moveCamera(CameraUpdateFactory.newLatLngZoom(oLatLngCurrent, 13));
						m_oMapFragment.animateCamera(CameraUpdateFactory.zoomTo(16), 1000, null);
					}
					else {
						// Used for map taps: the marker moves to the tapped point but the camera
						// stays put.
						oMarker.title(sIndirizzo);
						m_oMapFragment.addMarker(oMarker);
					}
				}
			}
		}
	}
}
