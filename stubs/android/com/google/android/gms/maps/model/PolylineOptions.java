// Plain stand-in for Google Maps' PolylineOptions: keeps the points, width and colour.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class PolylineOptions {
	public final List<LatLng> m_aPoints = new ArrayList<LatLng>();
	public float m_fWidth;
	public int m_iColor;

	public PolylineOptions addAll(Iterable<LatLng> aPoints) {
		for (LatLng oPoint : aPoints) m_aPoints.add(oPoint);
		return this;
	}

	public PolylineOptions width(float fWidth) {
		m_fWidth = fWidth;
		return this;
	}

	public PolylineOptions color(int iColor) {
		m_iColor = iColor;
		return this;
	}
}
