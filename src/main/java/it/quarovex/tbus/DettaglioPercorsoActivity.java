/*
 * Builds a route-detail screen from a JSON string passed in the launching intent, inflating one
 * row per route step into a vertical layout. The boolean extra tper_mode picks between two
 * formats. One is an array of positional arrays, where index 3 holds the step kind and other
 * indexes hold times, stops, colours and coordinates. The other is an array of legs whose step
 * objects follow the Google Directions layout. Bus rows get listeners that open a stop-detail or
 * nearby-stops screen, and walking rows get one that opens a navigation map. Any failure stops
 * building at that step, logs it and shows an alert.
 */
package it.quarovex.tbus;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.quarovex.util.GoogleUtil;
import it.quarovex.util.MyLog;
import it.quarovex.util.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DettaglioPercorsoActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.activity_dettaglio_percorso);
		((TextView)findViewById(R.id.text_arrivo_a)).setText(Html.fromHtml(getString(R.string.label_a) + " " + "<font color='#AA2222'>" + this.getIntent().getStringExtra("arrivo_a") + "<fontb>"));
		((TextView)findViewById(R.id.text_partenza_da)).setText(Html.fromHtml(getString(R.string.label_da) + " " + "<font color='#AA2222'>" + this.getIntent().getStringExtra("partenza_da") + "<fontb>"));
		LinearLayout oLayoutDettaglioPercorso = (LinearLayout)findViewById(R.id.layout_dettaglio_percorso);
		LayoutInflater oLayoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// --------------------------------------------------------------------------------------------------
		//  T-perChi
		// --------------------------------------------------------------------------------------------------
		if (this.getIntent().getBooleanExtra("tper_mode", true)) {
			// Reached when tper_mode is true or absent, since the default passed to
			// getBooleanExtra is true.
			try {
				// Each element of json_data must itself be an array; a missing extra or malformed
				// JSON throws into the catch below.
				JSONArray oSteps = new JSONArray(this.getIntent().getStringExtra("json_data"));
				for (int inds=0; inds<oSteps.length(); inds++) {
					View oElemento = null;
					JSONArray oStep = oSteps.getJSONArray(inds);
					// A step is a bus ride when its kind text at index 3 contains Autobus; every
					// other step becomes a walking row.
					if (oStep.getString(3).indexOf("Autobus")!=-1) {
						oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_in_bus, null);
						// substring(8) drops the first eight characters of the kind text to get
						// the line label, so "Autobus 27" yields "27"; indexes 10 and 9 are passed
						// in the same order as route_text_color and route_color in the other
						// branch.
						TbusUtil.createImageSquare((ImageView)oElemento.findViewById(R.id.image_view_linea), oStep.getString(10), oStep.getString(9), oStep.getString(3).substring(8));
						TbusUtil.createImageArrow(this,(ImageView)oElemento.findViewById(R.id.image_view_freccia_svg), oStep.getString(10), oStep.getString(9));
						((TextView)oElemento.findViewById(R.id.text_view_sali_a)).setText(oStep.getString(7));
						((TextView)oElemento.findViewById(R.id.text_view_orario_partenza)).setText(getString(R.string.label_delle) + " " + oStep.getString(0));
						((TextView)oElemento.findViewById(R.id.text_view_scendi_a)).setText(oStep.getString(6));
						((TextView)oElemento.findViewById(R.id.text_view_durata_percorso)).setText(Util.differenzaOrari(oStep.getString(0), oStep.getString(4)) + " ");
						// Index 8 holds the stop id; only numeric ids get a click listener, so
						// rows without one are not clickable.
						if (Util.isNumeric(oStep.getString(8))) {
							int iStopId = Integer.parseInt(oStep.getString(8));
							// With rowClickMode off the listener goes on the visible right-arrow
							// icon; with it on, the whole row is clickable.
							if (!SettingsActivity.rowClickMode(this)) {
								((ImageView)oElemento.findViewById(R.id.image_view_freccia_dx)).setVisibility(View.VISIBLE);
								((ImageView)oElemento.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new OnClickDettaglioFermata(iStopId));
							}
							else {
								oElemento.setOnClickListener(new OnClickDettaglioFermata(iStopId));
							}
						}
					} else {
						oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_a_piedi, null);
						((TextView)oElemento.findViewById(R.id.text_view_fermata)).setText(Html.fromHtml("<b>" + oStep.getString(6) + "</b>"));
						((TextView)oElemento.findViewById(R.id.text_view_distanza_step)).setText(oStep.getString(7));
						((TextView)oElemento.findViewById(R.id.text_view_durata_percorso)).setText(oStep.getString(3));
						// Only the first step, and only when a following step exists, can get a
						// navigation button, leading from the geocoded departure address to the
						// next step's position.
						if (inds==0 && oSteps.length()>1) {
							// Index 11 of the next step is read as "lat,lng", e.g. "44.49,11.34"
							// gives two parts; text without a comma gives one part and no button.
							String [] arr = oSteps.getJSONArray(inds+1).getString(11).split(",");
							if (arr.length>1) {
								double dEndLatitude = Double.parseDouble(arr[0]);
								double dEndLongitude = Double.parseDouble(arr[1]);
								// The next step's kind text, minus its first eight characters,
								// becomes the stop name shown on the map.
								String sFermata = oSteps.getJSONArray(inds+1).getString(3).substring(8);
								// When geocoding the departure text returns null, the button stays
								// hidden.
								Address oAddr = GoogleUtil.getTextAddress(this, -1, -1, this.getIntent().getStringExtra("partenza_da"));
								if (oAddr != null) {
									((ImageView)oElemento.findViewById(R.id.image_view_rotta_verso)).setVisibility(View.VISIBLE);
									((ImageView)oElemento.findViewById(R.id.image_view_rotta_verso)).setOnClickListener(new OnNavigatoreClickListener(oAddr.getLatitude(), oAddr.getLongitude(), dEndLatitude, dEndLongitude, sFermata));
								}
							}
						}
					}
					// Each step appends exactly one row, in array order.
					oLayoutDettaglioPercorso.addView(oElemento);
				}
			} catch (Exception ex) {
				// Rows added before the failing step stay on screen; the alert carries the code
				// "61".
				MyLog.exception(this, ex);
				TbusUtil.showAlertException(this, ex, "61", true);
			}
		}
		// --------------------------------------------------------------------------------------------------
		//  GOOGLE MAPS
		// --------------------------------------------------------------------------------------------------
		else {
			try {
				// Here json_data is an array of legs, each with a steps array; the steps of all
				// legs are flattened into one list of rows.
				JSONArray oJsonLegs = new JSONArray(this.getIntent().getStringExtra("json_data"));
				for (int indl=0; indl<oJsonLegs.length(); indl++) {
					JSONObject oJsonLeg = oJsonLegs.getJSONObject(indl);
					JSONArray oJsonSteps = oJsonLeg.getJSONArray("steps");
					for (int inds=0; inds<oJsonSteps.length(); inds++) {
						View oElemento = null;
						JSONObject oJsonStep = oJsonSteps.getJSONObject(inds);
						String sTravelMode = oJsonStep.getString("travel_mode");
						double dStartLatitude  = oJsonStep.getJSONObject("start_location").getDouble("lat");
						double dStartLongitude = oJsonStep.getJSONObject("start_location").getDouble("lng");
						double dEndLatitude    = oJsonStep.getJSONObject("end_location").getDouble("lat");
						double dEndLongitude   = oJsonStep.getJSONObject("end_location").getDouble("lng");
						// duration.value is in seconds; formatElapsedTime turns 754 into "12:34",
						// followed by a trailing space.
						String sDurata  = DateUtils.formatElapsedTime(oJsonStep.getJSONObject("duration").getInt("value")) + " ";
						// TRANSIT steps become vehicle rows; any other travel mode becomes a
						// walking row.
						if (sTravelMode.equalsIgnoreCase("TRANSIT")) {
							JSONObject oDetails = oJsonStep.getJSONObject("transit_details");
							JSONObject oLine = oDetails.getJSONObject("line");
							String sVehicle      = oLine.getJSONObject("vehicle").getString("name");
							String sArrivalStop  = oDetails.getJSONObject("arrival_stop").getString("name");
							// The departure time is in epoch seconds and is scaled to milliseconds
							// below.
							long lDepartureTime = oDetails.getJSONObject("departure_time").getInt("value");
							String sCapolinea    = oDetails.getString("headsign");
							// Formats the departure as 24-hour HH:mm in the device's default time
							// zone; the locale affects only formatting symbols.
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.ITALY);
							// The L suffix keeps the multiplication in long, so 1700000000 seconds
							// becomes 1700000000000 milliseconds without int overflow.
							String sDepartureTime = sdf.format(new Date(lDepartureTime * 1000L));
							// Bus, Train and Long distance train are matched case-insensitively; a
							// vehicle name can equal at most one of them, so at most one row is
							// inflated here.
							if (sVehicle.equalsIgnoreCase("Bus")) {
								String sShortName = oLine.getString("short_name");
								// The departure stop's coordinates, together with the line's short
								// name, are what the nearby-stops screen receives.
								JSONObject oLocation = oDetails.getJSONObject("departure_stop").getJSONObject("location");
								Double dLat = oLocation.getDouble("lat");
								Double dLng = oLocation.getDouble("lng");
								oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_in_bus, null);
								TbusUtil.createImageSquare((ImageView)oElemento.findViewById(R.id.image_view_linea), oLine.getString("route_text_color"), oLine.getString("route_color"), sShortName);
								TbusUtil.createImageArrow(this,(ImageView)oElemento.findViewById(R.id.image_view_freccia_svg), oLine.getString("route_text_color"), oLine.getString("route_color"));
								if (!SettingsActivity.rowClickMode(this)) {
									((ImageView)oElemento.findViewById(R.id.image_view_freccia_dx)).setVisibility(View.VISIBLE);
									((ImageView)oElemento.findViewById(R.id.image_view_freccia_dx)).setOnClickListener(new OnClickFermateVicine(sShortName, dLat, dLng));
								}
								else {
									oElemento.setOnClickListener(new OnClickFermateVicine(sShortName, dLat, dLng));
								}
							}
							if (sVehicle.equalsIgnoreCase("Train")) {
								oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_in_treno, null);
								((TextView)oElemento.findViewById(R.id.text_view_nome_treno)).setText(oLine.getString("name"));
							}
							// Long-distance trains are labelled with the first agency's name
							// rather than the line name; an empty agencies array throws.
							if (sVehicle.equalsIgnoreCase("Long distance train")) {
								oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_in_treno, null);
								((TextView)oElemento.findViewById(R.id.text_view_nome_treno)).setText(oLine.getJSONArray("agencies").getJSONObject(0).getString("name"));
							}
							// Any other vehicle (tram, subway, ferry, ...) gets the train row with its line's name.
							if (oElemento == null) {
								// optString falls back to the vehicle name when the line has no
								// name field.
								oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_in_treno, null);
								((TextView)oElemento.findViewById(R.id.text_view_nome_treno)).setText(oLine.optString("name", sVehicle));
							}
							((TextView)oElemento.findViewById(R.id.text_view_durata_percorso)).setText(sDurata);
							((TextView)oElemento.findViewById(R.id.text_view_sali_a)).setText(Html.fromHtml("<b>" + sCapolinea + "</b>"));
							((TextView)oElemento.findViewById(R.id.text_view_orario_partenza)).setText(getString(R.string.label_delle) + " " + sDepartureTime);
							((TextView)oElemento.findViewById(R.id.text_view_scendi_a)).setText(sArrivalStop);
						}
						else {
							// distance.text is an already formatted string such as "350 m", shown
							// as is.
							String sDistanza = oJsonStep.getJSONObject("distance").getString("text");
							String sHtmlInstructions = oJsonStep.getString("html_instructions");
							// Removes every "Walk to " phrase so the row and the map label keep
							// just the destination.
							sHtmlInstructions = sHtmlInstructions.replace("Walk to ","");
							oElemento = oLayoutInflater.inflate(R.layout.elemento_percorso_a_piedi, null);
							((TextView)oElemento.findViewById(R.id.text_view_fermata)).setText(Html.fromHtml("<b>" + sHtmlInstructions + "</b>"));
							((TextView)oElemento.findViewById(R.id.text_view_distanza_step)).setText(Html.fromHtml(sDistanza));
							((TextView)oElemento.findViewById(R.id.text_view_durata_percorso)).setText(Html.fromHtml(sDurata));
							((ImageView)oElemento.findViewById(R.id.image_view_rotta_verso)).setVisibility(View.VISIBLE);
							((ImageView)oElemento.findViewById(R.id.image_view_rotta_verso)).setOnClickListener(new OnNavigatoreClickListener(dStartLatitude, dStartLongitude, dEndLatitude, dEndLongitude, sHtmlInstructions));
						}
						// Every step of every leg adds one row, so the row count equals the total
						// number of steps.
						oLayoutDettaglioPercorso.addView(oElemento);
					}
				}
			} catch (Exception ex) {
				MyLog.exception(this, ex);
				// As in the other branch, rows built before the failure remain and the alert
				// carries its own code, "62".
				TbusUtil.showAlertException(this, ex, "62", true);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shows the up arrow on every start; pressing it is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem oMenuItem) {
		// Only the home item does anything: it vibrates and closes the screen; true is returned
		// for every item, so none reaches the superclass.
		switch (oMenuItem.getItemId()) {
			case android.R.id.home:
				TbusUtil.vibrazione(this);
				this.finish();
				break;
		}
		return true;
	}
	
	/**
	 * Opens the stop-detail screen for the stop id captured when the row was built, sent as the
	 * int extra StopId.
	 */
	private class OnClickDettaglioFermata implements View.OnClickListener {
		private int m_iDepartureStopId = -1;
		public OnClickDettaglioFermata(int iDepartureStopId) {
			m_iDepartureStopId = iDepartureStopId;
		}
		@Override
		public void onClick(View oView) {
			TbusUtil.vibrazione(DettaglioPercorsoActivity.this);
			Intent oIntent = new Intent(DettaglioPercorsoActivity.this, DettaglioFermataActivity.class);
			oIntent.putExtra("StopId", m_iDepartureStopId);
			DettaglioPercorsoActivity.this.startActivity(oIntent);
		}
	}
	
	/**
	 * Opens the nearby-stops screen with the bus line's short name and the departure stop's
	 * coordinates; the constructor always overwrites the -1 defaults.
	 */
	private class OnClickFermateVicine implements View.OnClickListener {
		private String m_sShortName   = null;
		private double m_dLatitude    = -1;
		private double m_dLongitude   = -1;
		public OnClickFermateVicine(String sShortName, double dLatitude, double dLongitude) {
			m_sShortName = sShortName;
			m_dLatitude = dLatitude;
			m_dLongitude = dLongitude;
		}
		@Override
		public void onClick(View oView) {
			TbusUtil.vibrazione(DettaglioPercorsoActivity.this);
			Intent oIntent = new Intent(DettaglioPercorsoActivity.this, FermateVicineActivity.class);
			oIntent.putExtra("ShortName", m_sShortName);
			oIntent.putExtra("Latitude",  m_dLatitude);
			oIntent.putExtra("Longitude", m_dLongitude);
			DettaglioPercorsoActivity.this.startActivity(oIntent);
		}
	}
	
	/**
	 * Opens the navigation map between two coordinate pairs; a non-null stop name is prefixed with
	 * the label_fermata string and sent as stop_nome_fermata, otherwise that extra is omitted.
	 */
	private class OnNavigatoreClickListener implements View.OnClickListener {
		private double m_dStartLatitude  = -1;
		private double m_dStartLongitude = -1;
		private double m_dEndLatitude    = -1;
		private double m_dEndLongitude   = -1;
		private String m_sFermata        = null;
		public OnNavigatoreClickListener(double dStartLatitude, double dStartLongitude, double dEndLatitude, double dEndLongitude, String sFermata) {
			m_dStartLatitude  = dStartLatitude;
			m_dStartLongitude = dStartLongitude;
			m_dEndLatitude    = dEndLatitude;
			m_dEndLongitude   = dEndLongitude;
			m_sFermata        = sFermata;
		}
		@Override
		public void onClick(View oView) {
			TbusUtil.vibrazione(DettaglioPercorsoActivity.this);
			Intent oIntent = new Intent(DettaglioPercorsoActivity.this, MappaNavigaActivity.class);
			oIntent.putExtra("start_latitude",  m_dStartLatitude);
			oIntent.putExtra("start_longitude", m_dStartLongitude);
			oIntent.putExtra("stop_latitude",   m_dEndLatitude);
			oIntent.putExtra("stop_longitude",  m_dEndLongitude);
			if (m_sFermata != null) oIntent.putExtra("stop_nome_fermata", DettaglioPercorsoActivity.this.getString(R.string.label_fermata) + " " + m_sFermata);
			DettaglioPercorsoActivity.this.startActivity(oIntent);
		}
	}
}
