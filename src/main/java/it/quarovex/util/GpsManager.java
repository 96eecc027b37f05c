/*
 * Wraps LocationManager. On construction it registers itself for GPS updates and, when asked, for
 * network updates, each only if that provider is enabled at that moment. It hands every fix to a
 * single Listener until close() unregisters it.
 */
package it.quarovex.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GpsManager implements LocationListener {
	
	// ms
	public final static int MIN_TIME_UPD = 1000;
	
	// meters
	public final static int MIN_DISTANCE_UPD = 10;
	
	public interface Listener {
		public void onLocationChanged(GpsManager sender, Location oLocation);
	}
	
	private Context m_oContext = null;
	private Listener m_oListener = null;
	private LocationManager m_oLocationManager = null;
	
	public GpsManager(Context oContext, boolean bNetwork, Listener oListener) {
		
		m_oContext = oContext;
		m_oListener = oListener;
		
		m_oLocationManager = (LocationManager)oContext.getSystemService(Context.LOCATION_SERVICE);
		if (m_oLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// Without a looper argument, updates are delivered on the calling thread's looper, so
			// the constructor must run on a thread that has one, such as the main thread.
			m_oLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
					MIN_TIME_UPD, MIN_DISTANCE_UPD, this);
		}
		
		// aggiunge rete cellulare
		if (bNetwork) {
			if (m_oLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				m_oLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
						MIN_TIME_UPD, MIN_DISTANCE_UPD, this);
			}
		}
		
		MyLog.text(m_oContext, "GpsManager.GpsManager() - bNetwork: " + bNetwork);		
	}
	
	public void close() {
		if (m_oLocationManager!=null) {
			// Clearing the field makes a second close() do nothing.
			m_oLocationManager.removeUpdates(this);
			m_oLocationManager = null;
		}
	}
	
	@Override
	public void onLocationChanged(Location oLocation) {
		MyLog.text(m_oContext, 
				"GpsManager.onLocationChanged() - " + 
				"Provider: " + oLocation.getProvider() + " - " +  
				"Speed: " + oLocation.getSpeed() + " - " + 
				"Location: " + oLocation.getLatitude() + "/" + oLocation.getLongitude());
		
		
		// notifica al listener
		m_oListener.onLocationChanged(this, oLocation);
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
}
