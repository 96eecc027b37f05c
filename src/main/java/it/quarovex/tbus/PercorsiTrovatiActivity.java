package it.quarovex.tbus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quarovex.util.FormHelper;
import it.quarovex.util.MyLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists the routes found, from either a TPER object with "overview" and "detail" or a Google-style
 * array of routes with "legs".
 */
public class PercorsiTrovatiActivity extends BaseActivity {

	/**
	 * The screen width is split into this many icon slots per row.
	 */
	public static final int	NUM_COLUMN	= 10;
	public int				m_iImageDim	= 54;
	public int				m_iImagePad	= 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState, R.layout.activity_percorsi_trovati);

		// Definisce la dimensione delle immagini delle linee in base alla larghezza dello schermo.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// For example, 1085 px gives 108 px icons, a remainder of 5 and a pad of 5 / 11 = 0.
		m_iImageDim = metrics.widthPixels / NUM_COLUMN;
		m_iImagePad = ( metrics.widthPixels % m_iImageDim ) / ( NUM_COLUMN + 1 );

		// Imposta i testi di 'partenza' e 'arrivo'.
		( (TextView)findViewById(R.id.text_arrivo_a) ).setText(Html.fromHtml(getString(R.string.label_a)
																			 + " <font color='#AA2222'>"
																			 + getIntent().getStringExtra("arrivo_a")
																			 + "<fontb>"));
		( (TextView)findViewById(R.id.text_partenza_da) ).setText(Html.fromHtml(getString(R.string.label_da)
																				+ " <font color='#AA2222'>"
																				+ getIntent().getStringExtra("partenza_da")
																				+ "<fontb>"));

		// Qui vengono ricevuti i risultati della ricerca.
		String sResponse = getIntent().getStringExtra("response");

		// Tutte le icone e i dati dei percorsi trovati vengono aggiunti qui.
		LinearLayout oLayoutPercorsiTrovati = (LinearLayout)findViewById(R.id.layout_percorsi_trovati);
		LayoutInflater oLayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Controlla l'esito della ricerca.
		if ( sResponse.indexOf("{\"overview\":") != -1 && sResponse.indexOf("\"detail\":") != -1 ) {

			// ############################
			// Esito e' percorsi trovati.
			// ############################

			// Controlla se l'esito di e' percorsi NON trovati.
			if ( sResponse.indexOf("detail\":[]") != -1 ) {

				// An empty "detail" array means the search ran but found no route.
				FormHelper.showAlert(this, getString(R.string.msg_nessun_percorso_valido), true);
			}
			else {

				// Tenta la lettura dei percorsi trovati.
				try {
					JSONObject oMainJson = new JSONObject(sResponse);
					JSONObject oJsonDetail = oMainJson.getJSONObject("detail");
					JSONArray oJsonOverview = oMainJson.getJSONArray("overview");
					// "detail" is keyed "1", "2", …, and entry n pairs with overview index n-1. If
					// overview has fewer entries, getJSONObject throws and only the rows built so
					// far remain.
					for (int indp = 0; indp < oJsonDetail.length(); indp++) {

						// Definisce la riga del percorso.
						View oElementoPercorso = oLayoutInflater.inflate(R.layout.elemento_percorsi_trovati, null);

						// Aggiunge il tragitto del percorso.
						RelativeLayout oLayoutIcone = (RelativeLayout)oElementoPercorso.findViewById(R.id.layout_percorso_icone);
						JSONArray oStepsDetails = oJsonDetail.getJSONArray(Integer.toString(indp + 1));
						JSONObject oStepsOverview = oJsonOverview.getJSONObject(indp);
						for (int inds = 0; inds < oStepsDetails.length(); inds++) {

							// Crea l'immagine che costituira' il tragitto.
							ImageView oImage = new ImageView(this);

							// Verifica se si tratta di un tragitto a piedi.
							JSONArray oStep = oStepsDetails.getJSONArray(inds);
							// Position 3 holds the step type. For a bus, substring(8) keeps the
							// line number, e.g. "Autobus 27" gives "27", and positions 10 and 9
							// hold the colours.
							if ( oStep.getString(3).indexOf("Autobus") != -1 ) {

								// Crea l'immagine che presenta il numero dell'autobus in approssimato quadrato.
								TbusUtil.createImageSquare(oImage, oStep.getString(10), oStep.getString(9),
														   oStep.getString(3).substring(8));
							}
							else {
								// Usa l'immagine del tragitto a piedi.
								oImage.setImageResource(R.drawable.a_piedi);
							}

							// Crea i parametri di posizionamento immagine e lo aggiunge automaticamente sul margine left
							// per creare lo spazio tra i vari.
							RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(m_iImageDim, m_iImageDim);
							// Icon n sits at n × (dim + pad), e.g. with 108 px icons and pad 0 the
							// third icon starts at 216 px.
							oParams.leftMargin = ( m_iImageDim + m_iImagePad ) * inds;
							oLayoutIcone.addView(oImage, oParams);
						}

						// Ultima posizione dello step e' l'indirizzo di arrivo del tragitto. Usato anche l'indirizzo di
						// partenza della prima linea.
						String sPartenza = oStepsDetails.getJSONArray(0).getString(0);
						// Position 0 of the first step is the departure and position 4 of the last
						// step is the arrival. An empty step array throws here and ends in the
						// "50" alert.
						String sArrivo = oStepsDetails.getJSONArray(oStepsDetails.length() - 1).getString(4);
						if ( sPartenza.length() > 0 && sArrivo.length() > 0 ) {

							// Lascia soltanto il nome della fermata.
							if ( sArrivo.length() > 10 ) {
								// Names longer than 10 characters lose their first 7. Names of 10
								// or fewer characters are kept whole.
								sArrivo = sArrivo.substring(7);
							}
							if ( sPartenza.length() > 10 ) {
								sPartenza = sPartenza.substring(7);
							}
							( (TextView)oElementoPercorso.findViewById(R.id.text_arrivo_e_partenza) ).setText( sPartenza
																											   + " - " + sArrivo);
						}

						// Visualizza la durata del percorso.
						( (TextView)oElementoPercorso.findViewById(R.id.text_durata_percorso) ).setText(getString(R.string.label_durata)
																										+ " "
																										+ oStepsOverview.getString("Tempo") + " ");

						// Predispone il click sulla freccia DX oppure su tutto l'elemento se previsto.
						if ( !SettingsActivity.rowClickMode(this) ) {
							( (ImageView)oElementoPercorso.findViewById(R.id.image_view_freccia_dx) ).setVisibility(View.VISIBLE);
							( (ImageView)oElementoPercorso.findViewById(R.id.image_view_freccia_dx) )
																										.setOnClickListener(new OnRowClickListener(
																																				   true,
																																				   oStepsDetails));
						}
						else {
							// In row-click mode the icon layout gets its own listener as well, so
							// taps on the icons also open the detail.
							oLayoutIcone.setOnClickListener(new OnRowClickListener(true, oStepsDetails));
							oElementoPercorso.setOnClickListener(new OnRowClickListener(true, oStepsDetails));
						}

						// Aggiunge il dovuto percorso alla linear con scroll verticale.
						oLayoutPercorsiTrovati.addView(oElementoPercorso);
					}
				}
				catch (Exception ex) {

					// Segnala il dato che provoca l'eccezione.
					MyLog.text(this, sResponse);
					// "50" marks a failure in the TPER format, and "51" one in the array format.
					// The raw response is logged first.
					TbusUtil.showAlertException(this, ex, "50", true);
				}
			}
		}
		else if ( sResponse.trim().equals("[]") ) {

			// Visualizzzare soltanto se 'sResponse' e' '[]'.
			FormHelper.showAlert(this, getString(R.string.msg_nessun_percorso_valido), true);
		}
		else {

			// Tenta la lettura dei percorsi trovati.
			try {
				// Array format: each element is a route, and its "legs" carry the steps and
				// timings.
				JSONArray oJsonPercorsi = new JSONArray(sResponse);
				for (int indp = 0; indp < oJsonPercorsi.length(); indp++) {

					// Definisce la riga del percorso.
					View oElementoPercorso = oLayoutInflater.inflate(R.layout.elemento_percorsi_trovati, null);

					// Aggiunge i tragitti del percorso.
					RelativeLayout oLayoutIcone = (RelativeLayout)oElementoPercorso.findViewById(R.id.layout_percorso_icone);
					// Stays at Long.MAX_VALUE when no leg has "departure_time", as on walking-only
					// routes. The time range is then left out.
					long lDepartureTime = Long.MAX_VALUE;
					// The durations and the icon slots run on across all the legs of the route.
					long lTotalDuration = 0;
					int iIcona = 0;
					JSONObject oJsonPercorso = oJsonPercorsi.getJSONObject(indp);
					JSONArray oJsonLegs = oJsonPercorso.getJSONArray("legs");
					for (int indl = 0; indl < oJsonLegs.length(); indl++) {

						// Estrae il minimo 'departure_time'.
						JSONObject oJsonLeg = oJsonLegs.getJSONObject(indl);
						if ( oJsonLeg.has("departure_time") ) {
							// The departure time is in seconds since the epoch; the smallest
							// across the legs is kept.
							long t = oJsonLeg.getJSONObject("departure_time").getInt("value");
							if ( t < lDepartureTime ) {
								lDepartureTime = t;
							}
						}

						// Costruisce le linee del percorso.
						JSONArray oJsonSteps = oJsonLeg.getJSONArray("steps");
						for (int inds = 0; inds < oJsonSteps.length(); inds++) {

							// Crea l'immagine che costituira' il tragitto.
							ImageView oImage = new ImageView(this);

							// ----------------------------------------------------------------------------
							// sTravelMode
							// ----------------------------------------------------------------------------
							// WALKING	: JSONObject "distance", "duration", "end_location", "polyline", "html_instructions", "travel_mode".
							// TRANSIT	: JSONObject "distance", "duration", "end_location", "polyline", "html_instructions", "travel_mode", "transit_details".

							// Verifica come e' progettata la linea.
							JSONObject oJsonStep = oJsonSteps.getJSONObject(inds);
							String sTravelMode = oJsonStep.getString("travel_mode");
							// Step durations are summed in seconds and shown through
							// formatElapsedTime, e.g. 1800 gives "30:00" and 3725 gives "1:02:05".
							lTotalDuration += oJsonStep.getJSONObject("duration").getInt("value");
							// Transit vehicles other than Bus or Train leave the icon empty, but
							// it still takes a slot.
							if ( sTravelMode.equalsIgnoreCase("TRANSIT") ) {

								// Recupera la linea.
								JSONObject oLine = oJsonStep.getJSONObject("transit_details").getJSONObject("line");

								// Verifica il tipo del mezzo utilizzato.
								String sVehicleType = oLine.getJSONObject("vehicle").getString("name");

								// Elemento BUS.
								if ( sVehicleType.equalsIgnoreCase("Bus") ) {

									// Crea l'immagine che presenta il numero dell'autobus in approssimato quadrato.
									TbusUtil.createImageSquare(oImage, oLine.getString("route_text_color"),
															   oLine.getString("route_color"), oLine.getString("short_name"));
								}

								// Elemento TRENO.
								if ( sVehicleType.equalsIgnoreCase("Train") ) {

									// Crea l'immagine del treno.
									oImage.setImageResource(R.drawable.treno);
								}
							}
							else {

								// Usa l'immagine del tragitto a piedi.
								oImage.setImageResource(R.drawable.a_piedi);
							}

							// Creare i parametri di posizionamento immagine e lo aggiunge automaticamente sul margine left
							// per creare lo spazio tra i vari.
							RelativeLayout.LayoutParams oParams = new RelativeLayout.LayoutParams(m_iImageDim, m_iImageDim);
							oParams.leftMargin = ( m_iImageDim + m_iImagePad ) * iIcona++;
							oLayoutIcone.addView(oImage, oParams);
						}

						// ----------------------------------------------------------------------------
						// Somma le durate e definisce l'orario di partenza prendendo il 'departure_time'.
						// Solo se lDepartureTime e' infinito non ci sono tragitti con i mezzi.
						// ----------------------------------------------------------------------------
						if ( lDepartureTime != Long.MAX_VALUE ) {

							// Definisce l'orario di 'partenza e arrivo'
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
							// Seconds are scaled to milliseconds and formatted in the device's
							// default time zone. For example, a 08:00 departure with 1800 s of
							// steps shows "08:00 - 08:30".
							String sPartArr = sdf.format(new Date(1000L * lDepartureTime)) + " - "
											  + sdf.format(new Date(1000L * ( lDepartureTime + lTotalDuration )));
							( (TextView)oElementoPercorso.findViewById(R.id.text_arrivo_e_partenza) ).setText(sPartArr);
						}

						// Visualizza la durata del percorso.
						( (TextView)oElementoPercorso.findViewById(R.id.text_durata_percorso) ).setText(getString(R.string.label_durata)
																										+ " "
																										+ DateUtils.formatElapsedTime(lTotalDuration)
																										+ " ");

					}

					// Predispone il click sulla freccia DX oppure su tutto l'elemento se previsto.
					if ( !SettingsActivity.rowClickMode(this) ) {
						( (ImageView)oElementoPercorso.findViewById(R.id.image_view_freccia_dx) ).setVisibility(View.VISIBLE);
						( (ImageView)oElementoPercorso.findViewById(R.id.image_view_freccia_dx) )
																									.setOnClickListener(new OnRowClickListener(
																																			   false,
																																			   oJsonLegs));
					}
					else {
						// Mode false sends the Google legs array, so the detail screen parses that
						// format.
						oLayoutIcone.setOnClickListener(new OnRowClickListener(false, oJsonLegs));
						oElementoPercorso.setOnClickListener(new OnRowClickListener(false, oJsonLegs));
					}

					// Aggiunge il dovuto percorso alla linear con scroll verticale.
					oLayoutPercorsiTrovati.addView(oElementoPercorso);
				}
			}
			catch (Exception ex) {

				// Segnala il dato che provoca l'eccezione.
				MyLog.text(this, sResponse);
				TbusUtil.showAlertException(this, ex, "51", true);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Barra.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				finish();
				break;
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Helper.
	// -----------------------------------------------------------------------------------------------------------------
	private class OnRowClickListener implements View.OnClickListener {

		// true=TPER, false=GOOGLE.
		private boolean		m_bMode	= false;
		/**
		 * Holds the TPER step array or the Google legs array, whichever matches m_bMode.
		 */
		private JSONArray	m_oJson	= null;

		public OnRowClickListener(boolean bTperMode, JSONArray oJson) {
			super();
			m_bMode = bTperMode;
			m_oJson = oJson;
		}

		@Override
		public void onClick(View v) {

			TbusUtil.vibrazione(PercorsiTrovatiActivity.this);

			Intent oIntent = new Intent(PercorsiTrovatiActivity.this, DettaglioPercorsoActivity.class);
			// The origin and destination labels are passed on unchanged from this activity's own
			// intent.
			oIntent.putExtra("arrivo_a", getIntent().getStringExtra("arrivo_a"));
			oIntent.putExtra("partenza_da", getIntent().getStringExtra("partenza_da"));
			oIntent.putExtra("tper_mode", m_bMode);
			// The JSON is passed as a string, serialized at the moment of the click.
			oIntent.putExtra("json_data", m_oJson.toString());
			startActivity(oIntent);
		}
	}
}
