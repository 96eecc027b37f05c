/*
 * Holds shared settings read across the app: service endpoints, fixed strings, the date-time
 * pattern, distance thresholds, row colors and the byte key.
 */
package it.quarovex.tbus;

import android.graphics.Color;

public class Constants {
	/**
	 * System.getProperty runs once, when the class initializes; if the property is unset, the
	 * second argument is used.
	 */
	public static final String TBUS_JSON_URL = System.getProperty("tbus.json.url", "http://busapi.example");	
	
	public static final String TBUS_WEBSOCKET_URL = System.getProperty("tbus.websocket.url", "ws://undefined");

	public static final String GOOGLE_API_URL = System.getProperty("tbus.google.url", "https://maps.googleapis.com");
	
	public static final String DEFAULT_LANG = "it";	
	public static final int DEFAULT_TIMEOUT = 30;
	public static final String FILE_CRP = "/Android/data/.tbuskey";
	public static final String FILE_LOG = "/Android/data/it.quarovex.tbus/tbuslog.txt";
	/**
	 * CalcolaPercorsoActivity uses this pattern both to show and to parse the trip time.
	 */
	public static final String DATATIME_FORMAT = "dd/MM/yyyy HH:mm";
	
	public static final int DISTANCE_PROXIMITY_STOP = 150;
	public static final int MAX_DISTANCE_INITIAL_STOP = 50;
	public static final int APPROACHING_DISTANCE = 35;
	public static final int LEAVING_DISTANCE = 30;
	
	/**
	 * All three colors are fully opaque (alpha 255) and differ only slightly in their RGB values.
	 */
	public static final int COLOR_HEADER = Color.argb(255, 253, 253, 254);
	public static final int COLOR_ODDS = Color.argb(255, 254, 254, 254);
	public static final int COLOR_EVENS = Color.argb(255, 255, 255, 255);
	
	//Chiave di codifica DES
	public static byte [] TBUS_DES_KEY = "CHANGEME".getBytes();

}
