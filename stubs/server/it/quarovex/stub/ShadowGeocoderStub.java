// Plain stand-in for the device's geocoder: a Robolectric shadow of android.location.Geocoder answering from the stub's address data (StubData), for tests and the local start.
package it.quarovex.stub;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoderStub {
	/** Farthest address (m) that a point is reverse-geocoded to. */
	private static final double MAX_DISTANCE = 20000;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/** The nearest addresses first, up to iMax, within MAX_DISTANCE. */
	@Implementation
	protected List<Address> getFromLocation(double dLat, double dLng, int iMax) {
		List<Address> aRet = new ArrayList<Address>();
		StubData.Point oAt = new StubData.Point(dLat, dLng);
		for (StubData.Place oPlace : StubData.nearestFirst(StubData.get().m_aPlaces, oAt)) {
			if (aRet.size() >= iMax || oAt.distanceTo(oPlace) > MAX_DISTANCE) break;
			aRet.add(address(oPlace));
		}
		return aRet;
	}

	/** The addresses that the text names, up to iMax; empty when none. */
	@Implementation
	protected List<Address> getFromLocationName(String sName, int iMax) {
		List<Address> aRet = new ArrayList<Address>();
		for (StubData.Place oPlace : StubData.get().placesMatching(sName)) {
			if (aRet.size() >= iMax) break;
			aRet.add(address(oPlace));
		}
		return aRet;
	}

	private static Address address(StubData.Place oPlace) {
		Address oAddress = new Address(Locale.ITALY);
		oAddress.setAddressLine(0, oPlace.text());
		oAddress.setFeatureName(oPlace.m_sStreet);
		oAddress.setThoroughfare(oPlace.m_sStreet.replaceAll("\\s+\\d+\\w*$", ""));
		oAddress.setLocality(oPlace.m_sCity);
		oAddress.setLatitude(oPlace.m_dLat);
		oAddress.setLongitude(oPlace.m_dLng);
		return oAddress;
	}
}
