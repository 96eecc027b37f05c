// Plain stand-in for Google Maps' BitmapDescriptor: the drawable resource it stands for.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	public final int m_iResourceId;

	BitmapDescriptor(int iResourceId) {
		m_iResourceId = iResourceId;
	}
}
