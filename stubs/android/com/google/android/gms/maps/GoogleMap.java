// Plain stand-in for Google Maps' GoogleMap: draws nothing, keeps the markers, lines, camera and listeners it is given.
package com.google.android.gms.maps;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class GoogleMap {
	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();
		void onCancel();
	}

	public final List<Marker> m_aMarkers = new ArrayList<Marker>();
	public final List<PolylineOptions> m_aPolylines = new ArrayList<PolylineOptions>();
	public CameraUpdate m_oCamera;
	public OnMapClickListener m_oMapClickListener;
	public OnInfoWindowClickListener m_oInfoWindowClickListener;

	public Marker addMarker(MarkerOptions oOptions) {
		Marker oMarker = new Marker("m" + m_aMarkers.size(), oOptions);
		m_aMarkers.add(oMarker);
		return oMarker;
	}

	public void addPolyline(PolylineOptions oOptions) {
		m_aPolylines.add(oOptions);
	}

	public void clear() {
		m_aMarkers.clear();
		m_aPolylines.clear();
	}

	public void moveCamera(CameraUpdate oUpdate) {
		m_oCamera = oUpdate;
	}

	/**
	 * The duration is ignored and the callback is never called, unlike Google's map, which calls
	 * onFinish or onCancel when the animation ends.
	 */
	public void animateCamera(CameraUpdate oUpdate, int iDurationMs, CancelableCallback oCallback) {
		m_oCamera = oUpdate;
	}

	public void setOnMapClickListener(OnMapClickListener oListener) {
		m_oMapClickListener = oListener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener oListener) {
		m_oInfoWindowClickListener = oListener;
	}
}
