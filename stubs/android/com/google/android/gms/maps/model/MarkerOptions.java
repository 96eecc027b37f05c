// Plain stand-in for Google Maps' MarkerOptions: keeps what it is given.
package com.google.android.gms.maps.model;

public class MarkerOptions {
	public LatLng m_oPosition;
	public String m_sTitle;
	public String m_sSnippet;
	public BitmapDescriptor m_oIcon;

	public MarkerOptions position(LatLng oPosition) {
		m_oPosition = oPosition;
		return this;
	}

	public MarkerOptions title(String sTitle) {
		m_sTitle = sTitle;
		return this;
	}

	public MarkerOptions snippet(String sSnippet) {
		m_sSnippet = sSnippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor oIcon) {
		m_oIcon = oIcon;
		return this;
	}
}
