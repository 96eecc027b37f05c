// Plain stand-in for Google Maps' CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {
	/**
	 * Needs no MapsInitializer call, unlike Google's factory, which throws when the maps are not
	 * initialised.
	 */
	public static CameraUpdate newLatLngZoom(LatLng oTarget, float fZoom) {
		return new CameraUpdate(oTarget, fZoom);
	}

	public static CameraUpdate zoomTo(float fZoom) {
		return new CameraUpdate(null, fZoom);
	}
}
