/*
 * Keeps a local SQLite cache in front of a JSON web service for bus stops, arrival times, trips,
 * routes, trip plans and ad settings, and also stores search history and favourite stops. Each
 * cache getter first deletes its own expired rows, then looks for a row keyed by the request's
 * parameters, and only on a miss calls HttpClient with the base URL and timeout set in the
 * constructor, saving the reply text for later calls. The single database handle opened in the
 * constructor is shared by all methods. A schema version change drops and rebuilds every table.
 * Two comparators and sort() put JSON lists in order.
 */
package it.quarovex.tbus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Address;

import it.quarovex.util.GoogleUtil;
import it.quarovex.util.HttpClient;
import it.quarovex.util.MyLog;
import it.quarovex.util.Util;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class CacheHelper extends SQLiteOpenHelper {
	
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database, which
     * wipes all tables, favorites and history included.
     */
    private static int DATABASE_VERSION = 68;
    
    private String m_sUrl = null;
    private int m_iTimeoutMS = 0;
    private Context m_context = null;
	/**
	 * Opened once in the constructor and used by every query below; close() releases it through
	 * the superclass.
	 */
	private SQLiteDatabase m_oSqlLite = null;

	public CacheHelper(Context context) {
    	super(context, "tbus.db", null, DATABASE_VERSION);
    	// Opening the database here runs onCreate or onUpgrade when needed, before any getter
    	// runs; those two methods use only their db argument, not the fields set after this line.
    	m_oSqlLite = getWritableDatabase();
    	// The constant is in seconds; HttpClient receives milliseconds, so 10 becomes 10000.
    	m_iTimeoutMS = Constants.DEFAULT_TIMEOUT * 1000;
    	m_sUrl = Constants.TBUS_JSON_URL;
    	m_context = context;
    }
	
	/**
	 * Orders route objects by route_short_name so that numeric names sort by value, not by their
	 * text.
	 */
	public class RouteNameComparator implements Comparator<JSONObject> {
	    public int compare(JSONObject lhs, JSONObject rhs) {
	    	int iRet = -1;
			try {
				// Left-pad with zeros so that numeric route names sort by value
				String sLhs = "00000000000" + lhs.getString("route_short_name");
				String sRhs = "00000000000" + rhs.getString("route_short_name");
				// Keeps the last ten characters: "5" becomes "0000000005" and "12" becomes
				// "0000000012", so "5" sorts before "12".
				sLhs = sLhs.substring(sLhs.length() - 10, sLhs.length());
				sRhs = sRhs.substring(sRhs.length() - 10, sRhs.length());
				// A missing route_short_name throws JSONException, which is logged, and the method
				// then returns -1.
				iRet = sLhs.compareToIgnoreCase(sRhs);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
	    	return iRet;
	    }

	}
	
	/**
	 * Orders objects by tper_categoria in descending order, ignoring case.
	 */
	public class CategoriaComparator implements Comparator<JSONObject> {
	    public int compare(JSONObject lhs, JSONObject rhs) {
	    	int iRet = -1;
			try {
				String sLhs = lhs.getString("tper_categoria");
				String sRhs = rhs.getString("tper_categoria");
				// The operands are swapped (rhs against lhs), and this is what reverses the order;
				// as in the other comparator, a missing key gives -1.
				iRet = sRhs.compareToIgnoreCase(sLhs);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
	    	return iRet;
	    }
	}
	
	/**
	 * Copies each element into a list, sorts it with the given comparator and builds a new
	 * JSONArray, so the input array is left unchanged; a non-object element makes getJSONObject
	 * throw.
	 */
	public JSONArray sort(JSONArray oJsonIn, Comparator<? super JSONObject> oComparator) throws JSONException {
		List<JSONObject> oJson = new ArrayList<JSONObject>();
	    for (int i = 0; i < oJsonIn.length(); i++) {
	    	oJson.add(oJsonIn.getJSONObject(i));
	    }
	    // Collections.sort is stable, so elements that compare equal keep their input order.
	    Collections.sort(oJson, oComparator);
	    return new JSONArray(oJson);
	}

	@Override
	public void close() {
		super.close();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each cache table stores the raw reply text plus an inserimento timestamp set by SQLite;
		// the getters compare that timestamp with datetime('now', ...) to expire rows.
		String sCreateCacheFermate = "CREATE TABLE IF NOT EXISTS cache_fermate (" +
										   "id_cache_fermate INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "latitude NUMERIC NOT NULL, " +
									       "longitude NUMERIC NOT NULL, " +
									       "raggio INTEGER NOT NULL, " +
									       "route_id TEXT NOT NULL, " +
									   	   "dati_fermata VARCHAR(32000) NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheFermate);
		
		String sCreateCacheFermata = "CREATE TABLE IF NOT EXISTS cache_fermata (" +
										   "id_cache_fermata INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "stop_id INTEGER NOT NULL, " +
									   	   "dati_fermata VARCHAR(32000) NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheFermata);
		
		String sCreateCacheOrari = "CREATE TABLE IF NOT EXISTS cache_orari (" +
										   "id_cache_orari INTEGER PRIMARY KEY AUTOINCREMENT, " +
               						       "codice_fermata INTEGER NOT NULL, " +
									       "codice_linea TEXT NOT NULL, " +
									       "orario_arrivo TEXT NOT NULL, " +
									       "status TEXT NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheOrari);
		
		String sCreateCacheLinee = "CREATE TABLE IF NOT EXISTS cache_linee (" +
										   "id_cache_linee INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "trip_id TEXT NOT NULL, " +
                						   "stop_id INTEGER NOT NULL, " +
									   	   "dati_fermate VARCHAR(32000) NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheLinee);
		
		String sCreateCachePercorsi = "CREATE TABLE IF NOT EXISTS cache_percorsi (" +
										   "id_cache_percorsi INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "engine TEXT NOT NULL, " +
										   "origin TEXT NOT NULL, " +
            						       "destination INTEGER NOT NULL, " +
            						       "departure TIMESTAMP, " +
									   	   "dati_percorsi VARCHAR(64000) NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCachePercorsi);
		
		String sCreateCacheIndirizzi = "CREATE TABLE IF NOT EXISTS cache_indirizzi (" +
										   "id_cache_indirizzi INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "latitude NUMERIC NOT NULL, " +
						       			   "longitude NUMERIC NOT NULL, " +
										   "indirizzo TEXT NOT NULL, " +
                						   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheIndirizzi);
		
		String sCreateCacheAutobus = "CREATE TABLE IF NOT EXISTS cache_autobus (" +
										   "id_cache_autobus INTEGER PRIMARY KEY AUTOINCREMENT, " +
									   	   "dati_autobus VARCHAR(256000) NOT NULL, " +
									   	   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheAutobus);
		
		String sCreateCacheAdMob = "CREATE TABLE IF NOT EXISTS cache_admob (" +
										   "id_cache_admob INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "screen_name TEXT NOT NULL, " +
				       			 		   "dati_admob VARCHAR(1024) NOT NULL, " +
				       			 		   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateCacheAdMob);
		
		String sCreateHistory = "CREATE TABLE IF NOT EXISTS history (" +
										   "id_history INTEGER PRIMARY KEY AUTOINCREMENT, " +
				       			 		   "dati VARCHAR(1024) NOT NULL, " +
				       			 		   "inserimento TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);";
		db.execSQL(sCreateHistory);
		
		// Favorites has no inserimento column and no expiry, unlike the cache and history tables.
		String sCreateFavorites = "CREATE TABLE IF NOT EXISTS favorites (" +
										   "id_favorites INTEGER PRIMARY KEY AUTOINCREMENT, " +
										   "stop_name TEXT NOT NULL, " +
										   "stop_id INTEGER NOT NULL, " +
										   "stop_address TEXT NOT NULL, " +
										   "stop_lat NUMERIC NOT NULL, " +
										   "stop_lon NUMERIC NOT NULL);";
		db.execSQL(sCreateFavorites);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every table is dropped, not migrated, so history and favorites are lost on a version
		// change or on recreate().
		db.execSQL("DROP TABLE IF EXISTS cache_fermate");
		db.execSQL("DROP TABLE IF EXISTS cache_fermata");
		db.execSQL("DROP TABLE IF EXISTS cache_orari");
		db.execSQL("DROP TABLE IF EXISTS cache_linee");
		db.execSQL("DROP TABLE IF EXISTS cache_percorsi");
		db.execSQL("DROP TABLE IF EXISTS cache_indirizzi");
		db.execSQL("DROP TABLE IF EXISTS cache_autobus");
		db.execSQL("DROP TABLE IF EXISTS cache_admob");
		db.execSQL("DROP TABLE IF EXISTS history");
		db.execSQL("DROP TABLE IF EXISTS favorites");
		// The tables are rebuilt empty on the same connection.
		onCreate(db);
	}
	
	/**
	 * Wipes and rebuilds all tables on the open database; the version numbers passed in are not
	 * used by onUpgrade.
	 */
	public void recreate() {		
		onUpgrade(m_oSqlLite, 0, 0);
	}
	
	/**
	 * Returns the display text for the next arrival of sTripShortName at a stop on a route. Rows
	 * in cache_orari hold a status: PENDING while a request runs, ERROR after it failed, SUCCESS
	 * with the arrivals JSON. Any row that is not SUCCESS makes the method return null until the
	 * row expires after 120 seconds. With bMode true the method only reads the cache and returns
	 * null on a miss.
	 */
	public String getOrarioDiArrivo(boolean bMode, int iStopId, String sRouteId, String sTripShortName) throws Exception {
		String sArrivi = null;
		String sStatus = null;
		JSONArray oArrivi = null;
		// Purging first means a row older than 120 seconds is never read, and a PENDING or ERROR
		// row blocks new requests for at most that long.
		m_oSqlLite.execSQL("DELETE FROM cache_orari WHERE inserimento < datetime('now', '-120 second')");
		String sSql = "SELECT orario_arrivo, status FROM cache_orari WHERE codice_fermata = " + iStopId + " AND codice_linea = " + DatabaseUtils.sqlEscapeString(sRouteId);
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sArrivi = oCursor.getString(oCursor.getColumnIndex("orario_arrivo"));
			sStatus = oCursor.getString(oCursor.getColumnIndex("status"));
		}
		if ((oCursor != null) && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sArrivi != null) {
			if (sStatus.equalsIgnoreCase("SUCCESS")) {
				oArrivi = new JSONArray(sArrivi);
			} else {
				return null;
			}
		} else if (bMode) {
			return null;
		} else {
			// Mark the request as pending so that concurrent lookups don't repeat it
			m_oSqlLite.execSQL("INSERT INTO cache_orari (codice_fermata, codice_linea, orario_arrivo, status) VALUES (" + iStopId + ", " + DatabaseUtils.sqlEscapeString(sRouteId) + ", " + DatabaseUtils.sqlEscapeString("") + ", " + DatabaseUtils.sqlEscapeString("PENDING") + ")");
			String sUrl = m_sUrl + "/tb/incoming?stop_id=" + Integer.toString(iStopId) + "&route_id=" + sRouteId + "&agency_id=TPER";
			try {
				sArrivi = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);
			} catch (Exception e) {
				// The failure is recorded as ERROR before the exception is rethrown to the caller.
				m_oSqlLite.execSQL("UPDATE cache_orari SET status = " + DatabaseUtils.sqlEscapeString("ERROR") + " WHERE codice_fermata = " + iStopId + " AND codice_linea = " + DatabaseUtils.sqlEscapeString(sRouteId));
				MyLog.text(m_context, "JsonHelper.getOrarioDiArrivo() - Exception, URL: " + sUrl);
				throw e;
			}
			JSONObject oJson = new JSONObject(sArrivi);
			if (!oJson.getString("status").equalsIgnoreCase("OK")) {
				return null;
			}
			oArrivi = oJson.getJSONArray("arrivals");
			if (oArrivi == null) {
				return null;
			}
			m_oSqlLite.execSQL("UPDATE cache_orari SET status = " + DatabaseUtils.sqlEscapeString("SUCCESS") + ", orario_arrivo = " + DatabaseUtils.sqlEscapeString(oArrivi.toString()) + " WHERE codice_fermata = " + iStopId + " AND codice_linea = " + DatabaseUtils.sqlEscapeString(sRouteId));
		}
		// This text is returned when no arrival's nome_linea matches sTripShortName.
		String sArrivoText = m_context.getString(R.string.label_nessuna_corsa_prevista);
		for (int i = 0; i < oArrivi.length(); i++) {
			JSONObject oLinea = oArrivi.getJSONObject(i);
			// An arrival with an empty time, or one that Util.minutiResidui rejects with -1, is
			// shown as no ride today.
			String sArrivo = m_context.getString(R.string.label_oggi_nessuna_corsa);
			String sTime = oLinea.getString("time");
			if ((sTime != null) && (sTime.length() > 0)) {
				int iMin = Util.minutiResidui(sTime);
				if (iMin != -1) {
					sArrivo = TbusUtil.formattaTempoResiduo(m_context, iMin);
				}
			}
			String sNomeLinea = oLinea.getString("nome_linea");
			// The first arrival whose line name matches, ignoring case, decides the result; later
			// ones are skipped.
			if (sNomeLinea.equalsIgnoreCase(sTripShortName)) {
				sArrivoText = sArrivo;
				break;
			}
		}
		return sArrivoText;			
	}
	
	/**
	 * Returns the stop details JSON for one stop id, cached for 120 seconds; a null reply is
	 * returned but not stored.
	 */
	public String getFermateByStopId(int iStopId) throws Exception {
		String sRet = null;
		m_oSqlLite.execSQL("DELETE FROM cache_fermata WHERE inserimento < datetime('now', '-120 second')");
		String sSql = "SELECT dati_fermata FROM cache_fermata WHERE stop_id = " + iStopId;
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_fermata"));
		}
		if ((oCursor != null) && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
			String sUrl = m_sUrl + "/tb/stop?stop_id=" + iStopId + "&agency_id=TPER";
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);	
			if (sRet != null) {
				sSql = "INSERT INTO cache_fermata (stop_id, dati_fermata) VALUES (" + iStopId + 
						               ", " + 
						             DatabaseUtils.sqlEscapeString(sRet) + 
						             ")";
				m_oSqlLite.execSQL(sSql);
			}
		}
		return sRet;
	}
	
	/**
	 * Returns the stops within iRaggio of a point, optionally filtered by route, cached for 120
	 * seconds. The cache key is the position rounded to three decimals, so nearby points share one
	 * row and receive the reply fetched for whichever point came first.
	 */
	public String getFermateByPosizioneAndRaggio(double dLatitude, double dLongitude, int iRaggio, String sRouteId) throws Exception {
		String sRet = null;
		// Rounds to a 0.001-degree grid: 44.49387 becomes round(44493.87) = 44494, then 44.494.
		double dLatReduced = Math.round(1000 * dLatitude) / 1000.0;
		double dLngReduced = Math.round(1000 * dLongitude) / 1000.0;
		m_oSqlLite.execSQL("DELETE FROM cache_fermate WHERE inserimento < datetime('now', '-120 second')");
		String sSql = "SELECT dati_fermata FROM cache_fermate WHERE latitude = " + dLatReduced + " AND longitude = " + dLngReduced + " AND raggio = " + iRaggio;
		if ((sRouteId != null) && (sRouteId.length() > 0)) {
			sSql += " AND route_id = " + DatabaseUtils.sqlEscapeString(sRouteId);
		} else {
			// An unfiltered lookup takes only the unfiltered rows, stored with an empty route_id.
			sSql += " AND route_id = ''";
		}
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_fermata"));
		}
		if ((oCursor != null)  && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
	        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(); 
	        // Forces a dot separator whatever the device locale, so the URL is always 44.49387 and
	        // never 44,49387.
	        dfs.setDecimalSeparator('.'); 
	        // The request uses the exact position with up to five decimals, not the rounded key:
	        // 11.342617 is sent as 11.34262.
	        final DecimalFormat df = new DecimalFormat("#.#####", dfs);
			String sUrl = m_sUrl + "/tb/stops?latlng=" + df.format(dLatitude) + "," + df.format(dLongitude) + "&r=" + iRaggio;
			if ((sRouteId != null) && (sRouteId.length() > 0)) {
				sUrl += "&route_id=" + sRouteId;
			} else {
				// Stored as an empty string so that the insert below matches the unfiltered query
				// above.
				sRouteId = "";
			}
			sUrl += "&agency_id=TPER";
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);	
			if (sRet != null) {
				sSql = "INSERT INTO cache_fermate (latitude, longitude, raggio, route_id, dati_fermata) VALUES (" + dLatReduced + 
						                        ", " + dLngReduced + 
						                        ", " + iRaggio + 
						                        ", " + DatabaseUtils.sqlEscapeString(sRouteId) + 
						                        ", " + DatabaseUtils.sqlEscapeString(sRet) + 
						                        ")";
				m_oSqlLite.execSQL(sSql);
			}
		}
		return sRet;
	}
	
	/**
	 * Returns the stops of a trip seen from the current stop, cached for 24 hours per trip and
	 * stop pair.
	 */
	public String getFermateLinea(String sTripId, int iCurrentStopId) throws Exception {
		String sRet = null;
		m_oSqlLite.execSQL("DELETE FROM cache_linee WHERE inserimento < datetime('now', '-24 hour')");
		String sSql = "SELECT dati_fermate FROM cache_linee WHERE trip_id = " + DatabaseUtils.sqlEscapeString(sTripId) + " AND stop_id = " + iCurrentStopId;
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_fermate"));
		}
		if ((oCursor != null) && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
			String sParams = "trip_id=" + sTripId + "&current_stop=" + iCurrentStopId;
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, m_sUrl + "/tb/trip?" + sParams);
			if (sRet != null) {
				sSql = "INSERT INTO cache_linee (trip_id, stop_id, dati_fermate) VALUES (" + DatabaseUtils.sqlEscapeString(sTripId) +
			                ", " + iCurrentStopId +
			                ", " + DatabaseUtils.sqlEscapeString(sRet) +
			                ")";
				
				m_oSqlLite.execSQL(sSql);
			}	
		}
		return sRet;
	}
	
	/**
	 * Returns trip plans between two places, cached for one hour. The key includes the engine
	 * chosen in settings, so changing that setting gives a cache miss.
	 */
	public String getPercorsi(String sOrigin, String sDestination, Date oDeparture) throws Exception {
		String sRet = null;
		String sEngine = SettingsActivity.transitEngineMode(m_context);
		m_oSqlLite.execSQL("DELETE FROM cache_percorsi WHERE inserimento < datetime('now', '-3600 second')");
		String sSql = "SELECT dati_percorsi FROM cache_percorsi WHERE engine = " + DatabaseUtils.sqlEscapeString(sEngine) +
					  " AND " +
					  "origin = " + DatabaseUtils.sqlEscapeString(sOrigin) +
				      " AND " +
				      "destination = " + DatabaseUtils.sqlEscapeString(sDestination) + 
				      " AND " +
				      "departure = " + (oDeparture == null ? 0 : (oDeparture.getTime() / 60000));
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_percorsi"));
		}
		if ((oCursor != null)  && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
			// Origin and destination are URL-encoded as UTF-8 because they are free text.
			String sUrl = m_sUrl + "/tb/planner?origin=" + URLEncoder.encode(sOrigin, "UTF-8") + "&destination=" + URLEncoder.encode(sDestination, "UTF-8");
			if (oDeparture != null) {
				// The service receives seconds, not the minutes used for the key: 120000 ms is
				// sent as 120.
				sUrl += "&departure_time=" + (oDeparture.getTime() / 1000);
			}
			// Maps the setting to the service's engine name; any other value adds no engine
			// parameter.
			if (sEngine.equalsIgnoreCase("notdef")) {
				sUrl += "&engine=planner-transit";
			} else if (sEngine.equalsIgnoreCase("tper")) {
				sUrl += "&engine=tper";
			} else if (sEngine.equalsIgnoreCase("google")) {
				sUrl += "&engine=transit";
			}
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);
			// Only replies longer than 100 characters are cached; a shorter one is still returned,
			// but the next call fetches again.
			if ((sRet != null) && (sRet.length() > 100)) {
				sSql = "INSERT INTO cache_percorsi (engine, origin, destination, departure, dati_percorsi) VALUES (" + DatabaseUtils.sqlEscapeString(sEngine) +
					                           ", " + 
					                           DatabaseUtils.sqlEscapeString(sOrigin) + 
					                           ", " + 
					                           DatabaseUtils.sqlEscapeString(sDestination) + 
					                           ", " +
					                           (oDeparture == null ? 0 : (oDeparture.getTime() / 60000)) +
					                           ", " + DatabaseUtils.sqlEscapeString(sRet) +
					                           ")";
				m_oSqlLite.execSQL(sSql);
			}	
		}
		return sRet;
	}
	
	/**
	 * Caches the full route list as one row for 24 hours; with no key, the first row found is
	 * returned.
	 */
	public String getAutobus() throws Exception {
		String sRet = null;
		m_oSqlLite.execSQL("DELETE FROM cache_autobus WHERE inserimento < datetime('now', '-24 hour')");
		String sSql = "SELECT dati_autobus FROM cache_autobus";
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_autobus"));
		}
		if ((oCursor != null) && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
			String sUrl = m_sUrl + "/tb/routes?agency_id=TPER&sort=true";
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);
			if (sRet != null) {
				sSql = "INSERT INTO cache_autobus (dati_autobus) VALUES (" + DatabaseUtils.sqlEscapeString(sRet) + ")";
				m_oSqlLite.execSQL(sSql);
			}		
		}
		return sRet;
	}
	
	/**
	 * Returns the ad settings for one screen name, cached for five minutes.
	 */
	public String getAdMobConfig(String sScreenName) throws Exception {
		String sRet = null;
		m_oSqlLite.execSQL("DELETE FROM cache_admob WHERE inserimento < datetime('now', '-300 second')");
		String sSql = "SELECT dati_admob FROM cache_admob WHERE screen_name = " + DatabaseUtils.sqlEscapeString(sScreenName);
		Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
		if (oCursor.moveToNext()) {
			sRet = oCursor.getString(oCursor.getColumnIndex("dati_admob"));
		}
		if ((oCursor != null)  && (!oCursor.isClosed())) {
			oCursor.close();
		}
		if (sRet == null) {
			String sUrl = m_sUrl + "/tb/ads?device=android&screen_name=" + URLEncoder.encode(sScreenName, "UTF-8");
			sRet = HttpClient.execute(m_context, m_iTimeoutMS, sUrl);	
			if (sRet != null) {
				sSql = "INSERT INTO cache_admob (screen_name, dati_admob) VALUES (" + DatabaseUtils.sqlEscapeString(sScreenName) + 
						               ", " + 
						             DatabaseUtils.sqlEscapeString(sRet) + 
						             ")";
				m_oSqlLite.execSQL(sSql);
			}
		}
		return sRet;
	}	
	
	/**
	 * Adds a history entry only when no row holds exactly the same text, so repeats do not create
	 * duplicates. Errors are logged and not thrown.
	 */
	public void putHistoryData(String sDati) {
		try {
			String sRet = null;
			String sSql = "SELECT * FROM history WHERE dati = " + DatabaseUtils.sqlEscapeString(sDati);
			Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
			if (oCursor.moveToNext()) {
				sRet = oCursor.getString(oCursor.getColumnIndex("dati"));
			}
			if ((oCursor != null) && (!oCursor.isClosed())) {
				oCursor.close();
			}
			if (sRet == null) {
				sSql = "INSERT INTO history (dati) VALUES (" + DatabaseUtils.sqlEscapeString(sDati) + ")";
				m_oSqlLite.execSQL(sSql);
			} 
		} catch (Exception e) {
			MyLog.exception(m_context, e);
		}
	}
	
	/**
	 * Returns the history entries that contain sChars, newest first, after deleting entries older
	 * than 30 days. An iLimit of -1 means no limit. The result is an empty list when nothing
	 * matches, but null when an error occurs, so callers must check for both.
	 */
	public ArrayList<String> getHistoryData(int iLimit, String sChars) {
		ArrayList<String> sRet = new ArrayList<String>();
		try {
			m_oSqlLite.execSQL("DELETE FROM history WHERE inserimento < datetime('now', '-30 day')");
			// The escaped value wraps sChars in %...%, so an empty sChars matches every entry.
			String sSql = "SELECT * FROM history WHERE dati LIKE " + DatabaseUtils.sqlEscapeString("%" + sChars + "%") + " ORDER BY inserimento DESC";
			if (iLimit != -1) {
				sSql += " LIMIT " + iLimit;
			}
			Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
			while (oCursor.moveToNext()) {
				sRet.add(oCursor.getString(oCursor.getColumnIndex("dati")));
			}
			if ((oCursor != null)  && (!oCursor.isClosed())) {
				oCursor.close();
			}
		} catch (Exception e) {
			MyLog.exception(m_context, e);
			return null;
		}
		return sRet;
	}
	
	/**
	 * Returns the stored favourite for a stop id, or null when there is none or the query fails.
	 */
	public Globals.Fermata getFavorite(int iStopId) {
		Globals.Fermata oRet = null;
		try {
			String sSql = "SELECT * FROM favorites WHERE stop_id = " + iStopId;
			Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
			if (oCursor.moveToNext()) {
		        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(); 
		        dfs.setDecimalSeparator('.'); 
		        final DecimalFormat df = new DecimalFormat("#.#####", dfs);
		        oRet = Globals.fermata();
		        oRet.m_sStopName = oCursor.getString(oCursor.getColumnIndex("stop_name"));
		        oRet.m_iStopId = oCursor.getInt(oCursor.getColumnIndex("stop_id"));
		        oRet.m_sStopAddress = oCursor.getString(oCursor.getColumnIndex("stop_address"));
		        // Coordinates come back as text with at most five decimals and a dot separator,
		        // the same format putFavorite writes back into SQL.
		        oRet.m_sStopLat = df.format(oCursor.getDouble(oCursor.getColumnIndex("stop_lat")));
		        oRet.m_sStopLon = df.format(oCursor.getDouble(oCursor.getColumnIndex("stop_lon")));
			}
			if ((oCursor != null)  && (!oCursor.isClosed())) {
				oCursor.close();
			}
		} catch (Exception e) {
			oRet = null;
			MyLog.exception(m_context, e);
		}	
		return oRet;
	}
	
	/**
	 * Removes every favourite row with this stop id; errors are logged and not thrown.
	 */
	public void deleteFavorite(int iStopId) {
		try {
			String sSql = "DELETE FROM favorites WHERE stop_id = " + iStopId;
			m_oSqlLite.execSQL(sSql);
		} catch (Exception e) {
			MyLog.exception(m_context, e);
		}	
	}
	
	/**
	 * Inserts the stop only when getFavorite finds no row for its id. Before inserting, it
	 * reverse-geocodes the coordinates and, when that gives a non-empty address, overwrites
	 * m_sStopAddress on the caller's object too.
	 */
	public void putFavorite(Globals.Fermata oFermata) {
		try {
			Globals.Fermata oRet = getFavorite(oFermata.m_iStopId);
			if (oRet == null) {
				// The coordinate strings must parse as numbers: a NumberFormatException here is
				// caught below and nothing is inserted.
				Address addr = GoogleUtil.getTextAddress(m_context, Double.parseDouble(oFermata.m_sStopLat), Double.parseDouble(oFermata.m_sStopLon), "");
				if (addr != null) {
					String sAddr = GoogleUtil.convertAddressToText(addr);
					if ((sAddr != null) && (sAddr.length() > 0)) {
						oFermata.m_sStopAddress = sAddr;
					}
				}
				String sSql = "INSERT INTO favorites (stop_name, stop_id, stop_address, stop_lat, stop_lon) VALUES (" +
		                      DatabaseUtils.sqlEscapeString(oFermata.m_sStopName) + ", " + 
		                      oFermata.m_iStopId + ", " + 
		                      DatabaseUtils.sqlEscapeString(oFermata.m_sStopAddress) + ", " + 
		                      oFermata.m_sStopLat + ", " + 
		                      oFermata.m_sStopLon + ")";
				m_oSqlLite.execSQL(sSql);
	        } 
		} catch (Exception e) {
			MyLog.exception(m_context, e);
		}	
	}
	
	/**
	 * Returns all favourites in the order SQLite gives them, since there is no ORDER BY. The
	 * result is an empty list when there are none, but null on error.
	 */
	public ArrayList<Globals.Fermata> getFavorites() {
		ArrayList<Globals.Fermata> sRet = new ArrayList<Globals.Fermata>();
		try {
			String sSql = "SELECT * FROM favorites";
			
			Cursor oCursor = m_oSqlLite.rawQuery(sSql, null);
			while (oCursor.moveToNext()) {
		        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(); 
		        dfs.setDecimalSeparator('.'); 
		        final DecimalFormat df = new DecimalFormat("#.#####", dfs);
		        Globals.Fermata oFermata = Globals.fermata();
		        oFermata.m_sStopName = oCursor.getString(oCursor.getColumnIndex("stop_name"));
		        oFermata.m_iStopId = oCursor.getInt(oCursor.getColumnIndex("stop_id"));
		        oFermata.m_sStopAddress = oCursor.getString(oCursor.getColumnIndex("stop_address"));
		        oFermata.m_sStopLat = df.format(oCursor.getDouble(oCursor.getColumnIndex("stop_lat")));
		        oFermata.m_sStopLon = df.format(oCursor.getDouble(oCursor.getColumnIndex("stop_lon")));
		        sRet.add(oFermata);
			}
			if ((oCursor != null)  && (!oCursor.isClosed())) {
				oCursor.close();
			}
		} catch (Exception e) {
			MyLog.exception(m_context, e);
			return null;
		}
		return sRet;
	}
	
}
