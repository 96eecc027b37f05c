package it.quarovex.tbus;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity per visualizzare il dettaglio di una fermata e delle linee che vi transitano.
 */
public class DettaglioFermataActivity extends BaseActivity {

	// Classe che gestisce il database di cache.
	private CacheHelper m_oCh = null;

	// Task asincrono per la ricerca della singola fermata.
	private ExecuteTaskDettaglioFermata m_oAsyncTask = null;

	// Lista dei task asincroni memorizzati per consentirne la
	// cancellazione in occorrenza dell'uscita dall'activity.
	private ArrayList<AsyncTaskInfoLinea> m_oAsyncTaskList = new ArrayList<AsyncTaskInfoLinea>();

	/**
	 * Metodo di creazione dell'activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The shared layout must contain R.id.layout_fermate, which onPostExecute fills with the
		// stop view.
		super.onCreate(savedInstanceState, R.layout.activity_fermate_vicine); // Richiamo del metodo di creazione della classe base.
		this.m_oCh = new CacheHelper(this); // Creazione dell'oggetto che gestisce il database di cache.
		// m_oCh must exist before execute, because doInBackground reads it from the worker thread.
		// The constructor reads the intent, so the task is built inside onCreate.
		this.m_oAsyncTask = new ExecuteTaskDettaglioFermata(); // Creazione oggetto task asincrono.
		this.m_oAsyncTask.execute(); // Esecuzione in un thread separato del task asincrono.
		Log.i("Tbus", "DettaglioFermataActivity.onCreate()");
	}

	/**
	 * Metodo di distruzione dell'activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy(); // Richiamo del metodo di distruzione della classe base.
		// Cancella i task asincroni singolo linea che sono ancora in esecuzione.
		for (AsyncTaskInfoLinea oAsyncTask : this.m_oAsyncTaskList) {
			// The list only grows. Every task started in onPostExecute is cancelled here,
			// including those that have already finished.
			oAsyncTask.cancel(true);
		}
		// Cancella l'oggetto Task Asincrono.
		if (this.m_oAsyncTask != null) {
			// Once cancelled, AsyncTask does not call onPostExecute, so no views are added to a
			// destroyed activity, and the progress dialog is dismissed here.
			this.m_oAsyncTask.m_oDialog.dismiss();
			this.m_oAsyncTask.cancel(true);
			this.m_oAsyncTask = null;
		}
		// Cancella l'oggetto del Database di cache.
		if (this.m_oCh != null) {
			this.m_oCh.close();
			this.m_oCh = null;
		}
		Log.i("Tbus", "DettaglioFermataActivity.onDestroy()");
	}

	/**
	 * Metodo di inizializzazione dell'activity eseguito immediatamente dopo il metodo <i>onCreate()</i>.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Rende visibile il pulsante "Back" nella action bar di Android (freccetta verso sinistra).
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * Metodo chiamato solamente se l'activity gestisce la "Action Bar" per la creazione della stessa.
	 * @param menu menu dell'activity.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Crea la barra delle azioni.
		this.getMenuInflater().inflate(R.menu.activity_dettaglio_fermata_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Metodo di gestione del tocco sulle voci della "Action Bar" creata nel metodo sopra.
	 * @param item Item sul quale è stato effettuato il tocco.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled (true), including ids not listed here.
		switch (item.getItemId()) {
			// Gestione del tocco sulla freccetta del "home"/"back".
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				this.finish();
				break;
			// Pop up menu.
			case (R.id.dettaglio_fermata_icon_menu): {
				// The popup is anchored to the view of the action bar icon that was tapped.
				PopupMenu oPopupMenu = new PopupMenu(this, this.findViewById(R.id.dettaglio_fermata_icon_menu));
				oPopupMenu.getMenuInflater().inflate(R.menu.activity_dettaglio_fermata_menu, oPopupMenu.getMenu());
				oPopupMenu.show();
				// The listener is attached after show(); this works because a click can only
				// arrive later on the UI thread.
				oPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						TbusUtil.vibrazione(DettaglioFermataActivity.this);
						switch (item.getItemId()) {
							case R.id.menu_home:
								TbusUtil.goToMainActivity(DettaglioFermataActivity.this);
								break;
							case R.id.menu_calcola_percorso:
								DettaglioFermataActivity.this.startActivity(new Intent(DettaglioFermataActivity.this, CalcolaPercorsoActivity.class));
								break;
							case R.id.menu_autobus:
								DettaglioFermataActivity.this.startActivity(new Intent(DettaglioFermataActivity.this, AutobusActivity.class));
								break;
							case R.id.menu_preferiti:
								DettaglioFermataActivity.this.startActivity(new Intent(DettaglioFermataActivity.this, PreferitiActivity.class));
								break;
						}
						// Returning true marks every popup choice as consumed, even ids that match
						// no case.
						return true;
					}
				});
			}
			break;
		}
		return true;
	}

	/**
	 * Task asincrono per la ricerca della singola fermata in base al suo ID.
	 */
	private class ExecuteTaskDettaglioFermata extends AsyncTask<Void, Void, String> {
		// ID della fermata da cercare.
		private int m_iStopId = -1;
		// Dialog di attesa mostrato durante il caricamento.
		private ProgressDialog m_oDialog = null;
		// Oggetto eccezione ritornato in caso di problemi tecnici.
		private Exception m_oException = null;

		/**
		 * Costruttore.
		 */
		public ExecuteTaskDettaglioFermata() {
			// Defaults to -1 when the intent has no "StopId" extra, and that value is passed to
			// the cache unchanged.
			this.m_iStopId = getIntent().getIntExtra("StopId", -1);
		}

		/**
		 * Metodo chiamato prima dell'esecuzione del task.
		 */
		@Override
		protected void onPreExecute() {
			// Disegna il dialog che dice di attendere.
			this.m_oDialog = ProgressDialog.show(DettaglioFermataActivity.this, DettaglioFermataActivity.this.getString(R.string.label_waiting), DettaglioFermataActivity.this.getString(R.string.label_caricamento_info_fermata));
		}

		/**
		 * Metodo eseguito nel thread separato.
		 * @return Stringa JSON della fermata letta dalla cache. Ritorna "null" se c'è un errore.
		 */
		@Override
		protected String doInBackground(Void... params) {
			String sResponse = null;
			try {
				// Chiamata alla cache per acquisire l'oggetto JSON.
				sResponse = DettaglioFermataActivity.this.m_oCh.getFermateByStopId(this.m_iStopId);
			}
			catch (Exception oException) {
				// Prepara l'exception per la stampa in caso di errore.
				this.m_oException = oException;
				sResponse = null;
			}
			// Null means failure. When the cache returns null without throwing, m_oException is
			// still null when it reaches showAlertException.
			return sResponse;
		}

		/**
		 * Questo metodo viene richiamato al termine dell'esecuzione del metodo doInBackground().
		 * @param sResponse Oggetto restituito dal richiamo al metodo doInBackground().
		 */
		@Override
		protected void onPostExecute(String sResponse) {
			// Crea la view della fermata.
			LayoutInflater oLayoutInflater = (LayoutInflater) DettaglioFermataActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Questo è il layout dentro al quale vengono per via programmatica inseriti i dati della fermata.
			LinearLayout oLinearLayoutFermate = (LinearLayout) DettaglioFermataActivity.this.findViewById(R.id.layout_fermate);
			// Verifica l'oggetto response per controllare eventuali errori.
			if (sResponse == null) {
				// Rimuove il dialog di attesa.
				this.m_oDialog.dismiss();
				// Disegna il messaggio di errore.
				TbusUtil.showAlertException(DettaglioFermataActivity.this, this.m_oException, "70", true);
			}
			else {
				// Any missing key or unparsable number jumps to the catch with code "71". The stop
				// view is attached only at the end, so a failure shows no partial stop, but line
				// tasks started before the failure stay in the list and are cancelled in
				// onDestroy.
				try {
					// Crea un layout per inserire i dati della fermata.
					View oViewFermata = oLayoutInflater.inflate(R.layout.elemento_fermata_vicina, null);
					// Colora il fondo con il colore dell'intestazione.
					oViewFermata.setBackgroundColor(Constants.COLOR_HEADER);
					// Costruzione dell'oggetto JSON che rappresenta la fermata.
					JSONObject oJsonFermata = new JSONObject(sResponse);
					// Creazione dell'oggetto che contiene le informazioni della fermata.
					final Globals.Fermata oFermata = Globals.fermata();
					oFermata.m_sStopName = oJsonFermata.getString("stop_name");
					// stop_id comes as a string, so a non-integer value throws
					// NumberFormatException and ends in the "71" alert.
					oFermata.m_iStopId = Integer.parseInt(oJsonFermata.getString("stop_id"));
					oFermata.m_sStopAddress = oJsonFermata.getString("stop_address");
					// Coordinates are kept as strings and parsed again here and in the direction
					// click listener.
					oFermata.m_sStopLat = oJsonFermata.getString("stop_lat");
					oFermata.m_sStopLon = oJsonFermata.getString("stop_lon");
					// Imposta l'icona preferito.
					((ImageView) oViewFermata.findViewById(R.id.image_view_preferito)).setVisibility(View.VISIBLE);
					// The star is always made visible; it shows "on" only when the cache already
					// holds this stop as a favourite.
					if (m_oCh.getFavorite(oFermata.m_iStopId) != null) {
						((ImageView) oViewFermata.findViewById(R.id.image_view_preferito)).setImageResource(R.drawable.preferito_on);
						((ImageView) oViewFermata.findViewById(R.id.image_view_preferito)).setContentDescription(DettaglioFermataActivity.this.getString(R.string.label_preferito_on));
					}
					// Calcola la distanza tra la posizione dell'utente e la fermata.
					float[] fResults = new float[3];
					// results[0] is the distance in metres, and it is the same in either
					// direction. For example, 152.6 m rounds to 153 and is shown as "153 "
					// followed by label_metri.
					Location.distanceBetween(Double.parseDouble(oFermata.m_sStopLat), Double.parseDouble(oFermata.m_sStopLon), Globals.getInst().m_dLatitude, Globals.getInst().m_dLongitude, fResults);
					String sDistance = Integer.toString(Math.round(fResults[0]));
					sDistance += " " + DettaglioFermataActivity.this.getString(R.string.label_metri);
					// Inserisce i dati della fermata all'interno del layout.
					String sText = oFermata.m_sStopName + " (N° " + oFermata.m_iStopId + ")";
					((TextView) oViewFermata.findViewById(R.id.text_denominazione_fermata)).setText(sText);
					((TextView) oViewFermata.findViewById(R.id.text_denominazione_fermata)).setContentDescription(DettaglioFermataActivity.this.getString(R.string.label_fermata) + sText);
					sText = oFermata.m_sStopAddress + " (" + sDistance + ")";
					((TextView) oViewFermata.findViewById(R.id.text_ubicazione_fermata)).setText(sText);
					((TextView) oViewFermata.findViewById(R.id.text_ubicazione_fermata)).setContentDescription(sText);
					// Listener di selezione del click sull'icona di direzione verso la fermata.
					((ImageView) oViewFermata.findViewById(R.id.image_view_rotta_verso)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View oView) {
							TbusUtil.vibrazione(DettaglioFermataActivity.this);
							// Passaggio all'activity che visualizza la mappa con le direzioni.
							Intent oIntent = new Intent(DettaglioFermataActivity.this, MappaNavigaActivity.class);
							// The user position is read when the icon is tapped, so it reflects
							// the current Globals values rather than those used to compute the
							// distance.
							oIntent.putExtra("start_latitude", Globals.getInst().m_dLatitude);
							oIntent.putExtra("start_longitude", Globals.getInst().m_dLongitude);
							oIntent.putExtra("stop_latitude", Double.parseDouble(oFermata.m_sStopLat));
							oIntent.putExtra("stop_longitude", Double.parseDouble(oFermata.m_sStopLon));
							oIntent.putExtra("stop_nome_fermata", DettaglioFermataActivity.this.getString(R.string.label_fermata) + " " + oFermata.m_sStopName);
							DettaglioFermataActivity.this.startActivity(oIntent);
						}
					});
					// Listener icona preferito.
					((ImageView) oViewFermata.findViewById(R.id.image_view_preferito)).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View oView) {
							TbusUtil.vibrazione(DettaglioFermataActivity.this);
							ImageView oImageView = (ImageView) oViewFermata.findViewById(R.id.image_view_preferito);
							// The favourite state is read from the cache on every tap rather than
							// held locally, so the icon always toggles against what is stored.
							Globals.Fermata oFavorite = m_oCh.getFavorite(oFermata.m_iStopId);
							if (oFavorite == null) {
								m_oCh.putFavorite(oFermata);
								oImageView.setImageResource(R.drawable.preferito_on);
								oImageView.setContentDescription(DettaglioFermataActivity.this.getString(R.string.label_preferito_on));
							}
							else {
								m_oCh.deleteFavorite(oFavorite.m_iStopId);
								oImageView.setImageResource(R.drawable.preferito_off);
								oImageView.setContentDescription(DettaglioFermataActivity.this.getString(R.string.label_preferito_off));
							}
						}
					});

					// Ricostruisce l'array di linee della fermata.
					LinearLayout oLinearLayoutLinee = (LinearLayout) oViewFermata.findViewById(R.id.layout_linee_fermata);
					// "trips" is required; if it is absent a JSONException is thrown and no stop
					// is shown.
					JSONArray oJsonLinee = oJsonFermata.getJSONArray("trips");
					// iCnt counts only the rows actually added, so it differs from indexLinea once
					// a line is skipped; it is the index handed to each AsyncTaskInfoLinea.
					int iCnt = 0;
					// Ciclo per disegnare tutte le linee.
					for (int indexLinea = 0; indexLinea < oJsonLinee.length(); indexLinea++) {
						// Costruzione della linea dall'oggetto JSON.
						JSONObject oJsonLinea = oJsonLinee.getJSONObject(indexLinea);
						final Globals.Linea oLinea = Globals.linea();
						oLinea.m_sTripId = oJsonLinea.getString("trip_id");
						oLinea.m_sRouteId = oJsonLinea.getString("route_id");
						oLinea.m_sTripShortName = oJsonLinea.getString("trip_short_name");
						oLinea.m_sTextColor = oJsonLinea.getString("route_text_color");
						oLinea.m_sBackColor = oJsonLinea.getString("route_color");
						// "capolinea" must be an object containing "stop_name".
						oLinea.m_sCapoliena = oJsonLinea.getJSONObject("capolinea").getString("stop_name");
						// For a JSON null value org.json getString returns the text "null" rather
						// than a Java null, which is why the departure time is later compared with
						// "null".
						oLinea.m_sDepartureTime = oJsonLinea.getString("departure_time");
						// Crea la view per l'elemento linea.
						View oViewLinea = oLayoutInflater.inflate(R.layout.elemento_linea_fermata, null);
						// Colora il fondo in modo alternato.
						oViewLinea.setBackgroundColor((iCnt % 2 == 0) ? Constants.COLOR_ODDS : Constants.COLOR_EVENS);
						// Carica la denominazione del capolinea.
						((TextView) oViewLinea.findViewById(R.id.text_view_linea_capolinea)).setText(oLinea.m_sCapoliena);
						// Crea l'immagine con il nome della linea.
						ImageView oImageLine = (ImageView) oViewLinea.findViewById(R.id.image_view_linea);
						TbusUtil.createImageSquare(oImageLine, oLinea.m_sTextColor, oLinea.m_sBackColor, oLinea.m_sTripShortName);
						// Crea la freccia.
						ImageView oImageLine1 = (ImageView) oViewLinea.findViewById(R.id.image_view_freccia_svg);
						TbusUtil.createImageArrow(DettaglioFermataActivity.this, oImageLine1, oLinea.m_sTextColor, oLinea.m_sBackColor);
						// Click sulla freccetta o sull'intera riga, secondo le impostazioni.
						if (!SettingsActivity.rowClickMode(DettaglioFermataActivity.this)) {
							// Rende visibile la freccetta e le associa l'apertura delle fermate della linea.
							((ImageView) oViewLinea.findViewById(R.id.image_view_freccia_dx)).setVisibility(View.VISIBLE);
							((ImageView) oViewLinea.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new OnRowClickListener(oFermata, oLinea));
						}
						else {
							// Associa all'intera riga l'apertura delle fermate della linea.
							oViewLinea.setOnClickListener(new OnRowClickListener(oFermata, oLinea));
						}
						// Ricerca l'orario di partenza della linea che si troverà alla fermata in questione.
						TextView oTextView = (TextView) oViewLinea.findViewById(R.id.text_view_linea_in_arrivo);
						// The cached arrival time is shown right away; the AsyncTaskInfoLinea
						// started below refreshes the row afterwards.
						String sRet = m_oCh.getOrarioDiArrivo(true, oFermata.m_iStopId, oLinea.m_sRouteId, oLinea.m_sTripShortName);
						// Guarda se ha recuperato l'orario di arrivo.
						if (sRet == null) {
							// A departure time stored as the text "null" counts as missing, so the
							// row falls back to the "in arrivo tra..." placeholder.
							if (oLinea.m_sDepartureTime != null && !oLinea.m_sDepartureTime.equalsIgnoreCase("null")) {
								oTextView.setText(DettaglioFermataActivity.this.getString(R.string.label_in_arrivo_alle) + " " + oLinea.m_sDepartureTime);
							}
							else {
								oTextView.setText(DettaglioFermataActivity.this.getString(R.string.label_in_arrivo_tra) + "...");
							}
						}
						else {
							// Nel caso la linea venga rimossa dalla visualizzazione.
							if (AsyncTaskInfoLinea.isLineaMostrabile(DettaglioFermataActivity.this, sRet)) {
								oTextView.setText(sRet);
							}
							else {
								// A line whose cached time is not showable is dropped: no view is
								// added, no task is started and iCnt is not advanced. Row colours
								// alternate on iCnt, so the visible rows keep alternating.
								continue;
							}
						}
						// Aggiunge la view della linea al layout delle linee della fermata.
						oLinearLayoutLinee.addView(oViewLinea);
						// Recupera, in un thread separato, l'orario di arrivo della linea.
						AsyncTaskInfoLinea oAsyncTaskInfoLinea = new AsyncTaskInfoLinea(DettaglioFermataActivity.this, iCnt, oViewLinea, oFermata.m_iStopId, oLinea.m_sRouteId, oLinea.m_sTripShortName);
						// Each visible row gets its own task; it is stored in the list so
						// onDestroy can cancel it.
						oAsyncTaskInfoLinea.execute();
						// Memorizza nella lista comune l'istanza del task asincrono in modo da interromperla alla chiusura dell'activity.
						DettaglioFermataActivity.this.m_oAsyncTaskList.add(oAsyncTaskInfoLinea);
						// Contatore delle linee visualizzate.
						iCnt++;
					}
					// Aggiunge la view della fermata al layout generale.
					oLinearLayoutFermate.addView(oViewFermata);
				}
				catch (Exception oException) {
					// Disegna il messaggio di errore.
					TbusUtil.showAlertException(DettaglioFermataActivity.this, oException, "71", true);
				}
				// Rimuove il dialog di attesa.
				this.m_oDialog.dismiss();
			}
		}
	}

	/**
	 * Listener del tap/click su una linea (riga completa o freccetta) che apre le fermate della linea.
	 */
	private class OnRowClickListener implements View.OnClickListener {
		private Globals.Fermata m_oFermata = null;
		private Globals.Linea m_oLinea = null;
		public OnRowClickListener(Globals.Fermata oFermata, Globals.Linea oLinea) {
			this.m_oFermata = oFermata;
			this.m_oLinea = oLinea;
		}
		@Override
		public void onClick(View oView) {
			// Vibrazione.
			TbusUtil.vibrazione(DettaglioFermataActivity.this);
			// Passaggio all'activity che visualizza le fermate della linea.
			Intent oIntent = new Intent(DettaglioFermataActivity.this, FermateLineaActivity.class);
			// putExtra accepts these objects only as Serializable or Parcelable, so the receiving
			// activity gets its own copies. All rows share the same Fermata instance, and each row
			// has its own Linea.
			oIntent.putExtra("Fermata", m_oFermata);
			oIntent.putExtra("Linea", m_oLinea);
			DettaglioFermataActivity.this.startActivity(oIntent);
		}
	}
}
