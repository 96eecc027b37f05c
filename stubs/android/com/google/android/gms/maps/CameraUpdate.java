// Plain stand-in for Google Maps' CameraUpdate: the target and zoom asked for (target null for a zoom only).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
	public final LatLng m_oTarget;
	public final float m_fZoom;

	CameraUpdate(LatLng oTarget, float fZoom) {
		m_oTarget = oTarget;
		m_fZoom = fZoom;
	}
}
