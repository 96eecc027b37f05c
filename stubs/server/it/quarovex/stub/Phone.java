// Plain stand-in for the phone around the app under Robolectric: the stub server, ANDROID_ID and the GPS provider.
package it.quarovex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

import it.quarovex.tbus.Globals;

public class Phone {
	private static StubServer s_oServer;
	private static long s_lFix = 0;

	/**
	 * Starts the stub server once and points the app at it (before the app reads its settings), then
	 * gives the device its ANDROID_ID and a GPS provider that is on; like a new process, the app knows
	 * no position or address yet.
	 */
	public static StubServer start() throws Exception {
		if (s_oServer == null) {
			s_oServer = StubServer.start(0);
			System.setProperty("tbus.json.url", s_oServer.getHttpUrl());
			System.setProperty("tbus.google.url", s_oServer.getHttpUrl());
			System.setProperty("tbus.websocket.url", s_oServer.getWsUrl());
		}
		Globals.getInst().m_dLatitude = Globals.getInst().m_dLongitude = -1;
		Globals.getInst().m_sTextAddress = null;
		Context oContext = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(oContext.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c0ffee0b0b0");
		LocationManager oLocationManager = (LocationManager) oContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(oLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		return s_oServer;
	}

	/**
	 * The GPS provider delivers a fix at lat/lng, two seconds after the last one (a listener drops a fix
	 * that comes sooner than its interval), and the main thread runs what it posted.
	 */
	public static void fix(double dLat, double dLng) {
		Location oLocation = new Location(LocationManager.GPS_PROVIDER);
		oLocation.setLatitude(dLat);
		oLocation.setLongitude(dLng);
		oLocation.setAccuracy(5);
		oLocation.setTime(System.currentTimeMillis());
		oLocation.setElapsedRealtimeNanos(++s_lFix * 2000000000L);
		LocationManager oLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(oLocationManager).simulateLocation(oLocation);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main thread until the condition holds, while background tasks and the stub server
	 * work; false when it still does not hold after the timeout.
	 */
	public static boolean waitFor(Callable<Boolean> oCondition, long lTimeoutMs) throws Exception {
		long lEnd = System.currentTimeMillis() + lTimeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (oCondition.call()) return true;
			if (System.currentTimeMillis() > lEnd) return false;
			Thread.sleep(50);
		}
	}
}
