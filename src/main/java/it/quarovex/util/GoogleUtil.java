package it.quarovex.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import it.quarovex.tbus.Constants;
import it.quarovex.tbus.R;

/**
 * Geocoding through the device's Geocoder, and the Google web services for place suggestions and
 * walking directions.
 */
public class GoogleUtil {

	/**
	 * With an empty text, the address at lat/lng; else the first place that the text names. Null
	 * when nothing is found or the geocoder fails.
	 */
	public static Address getTextAddress(Context context, double dLat, double dLng, String sText) {
		try {
			Geocoder oGeocoder = new Geocoder(context);
			List<Address> aList;
			if (sText == null || sText.trim().length() == 0)
				aList = oGeocoder.getFromLocation(dLat, dLng, 1);
			else
				aList = oGeocoder.getFromLocationName(sText, 1);
			if (aList != null && aList.size() > 0)
				return aList.get(0);
		}
		catch (Exception ex) {
			MyLog.exception(context, ex);
		}
		return null;
	}

	/**
	 * The address lines joined into one line.
	 */
	public static String convertAddressToText(Address oAddress) {
		String sRet = "";
		for (int i = 0; i <= oAddress.getMaxAddressLineIndex(); i++) {
			sRet += (i > 0 ? ", " : "") + oAddress.getAddressLine(i);
		}
		return sRet;
	}

	/**
	 * The descriptions of the places that Google's Places Autocomplete suggests for the input near
	 * lat/lng; an empty list when the call fails.
	 */
	public static ArrayList<String> getAutocompletePlace(Context context, String sInput, double dLat, double dLng) {
		ArrayList<String> aRet = new ArrayList<String>();
		try {
			String sUrl = Constants.GOOGLE_API_URL + "/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(sInput, "UTF-8")
					+ "&location=" + dLat + "," + dLng + "&radius=50000&language=" + Constants.DEFAULT_LANG
					+ "&key=" + context.getString(R.string.google_apikey);
			JSONArray aPredictions = new JSONObject(HttpClient.execute(context, Constants.DEFAULT_TIMEOUT * 1000, sUrl)).getJSONArray("predictions");
			for (int i = 0; i < aPredictions.length(); i++) {
				aRet.add(aPredictions.getJSONObject(i).getString("description"));
			}
		}
		catch (Exception ex) {
			MyLog.exception(context, ex);
		}
		return aRet;
	}

	/**
	 * For each route of a Directions answer, its points (keys "lat" and "lng"), decoded from the
	 * encoded polyline of each step.
	 */
	public static List<List<HashMap<String, String>>> parseJsonDirections(String sJson) throws Exception {
		List<List<HashMap<String, String>>> aRoutes = new ArrayList<List<HashMap<String, String>>>();
		JSONArray aJsonRoutes = new JSONObject(sJson).getJSONArray("routes");
		for (int i = 0; i < aJsonRoutes.length(); i++) {
			List<HashMap<String, String>> aPath = new ArrayList<HashMap<String, String>>();
			JSONArray aLegs = aJsonRoutes.getJSONObject(i).getJSONArray("legs");
			for (int j = 0; j < aLegs.length(); j++) {
				JSONArray aSteps = aLegs.getJSONObject(j).getJSONArray("steps");
				for (int k = 0; k < aSteps.length(); k++) {
					String sPoints = aSteps.getJSONObject(k).getJSONObject("polyline").getString("points");
					for (double[] aPoint : decodePolyline(sPoints)) {
						HashMap<String, String> oPoint = new HashMap<String, String>();
						oPoint.put("lat", Double.toString(aPoint[0]));
						oPoint.put("lng", Double.toString(aPoint[1]));
						aPath.add(oPoint);
					}
				}
			}
			aRoutes.add(aPath);
		}
		return aRoutes;
	}

	/**
	 * Decodes Google's encoded polyline format into lat/lng pairs.
	 */
	private static List<double[]> decodePolyline(String sEncoded) {
		List<double[]> aPoints = new ArrayList<double[]>();
		int iIndex = 0, iLat = 0, iLng = 0;
		while (iIndex < sEncoded.length()) {
			int[] aDelta = new int[2];
			for (int n = 0; n < 2; n++) {
				int iShift = 0, iResult = 0, b;
				do {
					b = sEncoded.charAt(iIndex++) - 63;
					iResult |= (b & 0x1f) << iShift;
					iShift += 5;
				} while (b >= 0x20);
				aDelta[n] = ((iResult & 1) != 0) ? ~(iResult >> 1) : (iResult >> 1);
			}
			iLat += aDelta[0];
			iLng += aDelta[1];
			aPoints.add(new double[] { iLat / 1E5, iLng / 1E5 });
		}
		return aPoints;
	}
}
