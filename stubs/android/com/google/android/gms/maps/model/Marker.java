// Plain stand-in for Google Maps' Marker: an id and the options it was added with.
package com.google.android.gms.maps.model;

public class Marker {
	private final String m_sId;
	public final MarkerOptions m_oOptions;

	public Marker(String sId, MarkerOptions oOptions) {
		m_sId = sId;
		m_oOptions = oOptions;
	}

	public String getId() {
		return m_sId;
	}

	public void setIcon(BitmapDescriptor oIcon) {
		m_oOptions.icon(oIcon);
	}
}
