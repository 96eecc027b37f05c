/*
 * Holds app-wide state in one lazily created instance: the last GPS position and its address text,
 * written by the address screen and read for autocompletion and map fallbacks. It also defines the
 * serializable Linea and Fermata records, built through two static factories.
 */
package it.quarovex.tbus;

import java.io.Serializable;

// CLASSE GLOBALS COME SINGLETON
public class Globals implements Serializable {
	private static final long serialVersionUID = 56543444L;

	// SINGLETON
	private static Globals m_oInstance = null;

	// VARIABILI
	public double m_dLatitude = -1;
	/**
	 * Both coordinates stay -1 until a GPS fix is saved; the address screen passes the same -1
	 * pair for text-only lookups.
	 */
	public double m_dLongitude = -1;
	public String m_sTextAddress = null;	
	
	// CLASSI
	class Linea implements Serializable {
		private static final long serialVersionUID = 56543445L;
		
		public String m_sTripId = null;
		public String m_sRouteId = null;
		public String m_sTripShortName = null;
		public String m_sTextColor = null;
		public String m_sBackColor = null;
		public String m_sCapoliena = null;
		public String m_sTripTdays = null;
		public String m_sDepartureTime = null;		
	}
	class Fermata implements Serializable {
		private static final long serialVersionUID = 56543446L;
		
		public String m_sStopName = null;
		public int m_iStopId = -1;
		public String m_sStopAddress = null;
		public String m_sDistance = null;	
		public String m_sStopLat = null;
		public String m_sStopLon = null;		
	}
		
	// METODI
	public static synchronized Globals getInst() {
	    // synchronized, so concurrent first calls still create one instance.
	    if(m_oInstance == null) {
	    	m_oInstance = new Globals();	    	
	    }
	   
	    return m_oInstance;
	}	
	/**
	 * Linea and Fermata are inner classes that need an enclosing instance, so each call builds a
	 * throwaway Globals rather than using the shared one.
	 */
	public static Linea linea() { return ((new Globals()).new Linea()); }
	public static Fermata fermata() { return ((new Globals()).new Fermata()); }	
}
