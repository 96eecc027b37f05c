// Plain stand-in for the real backend (/tb/...) and Google's web services (Places autocomplete, Directions), computing each answer from StubData, for tests and the local start.
package it.quarovex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import it.quarovex.stub.StubData.Line;
import it.quarovex.stub.StubData.Place;
import it.quarovex.stub.StubData.Point;
import it.quarovex.stub.StubData.Stop;
import it.quarovex.stub.StubData.Trip;

public class StubServer {
	/** Walking speed (m/s), farthest walk to or from a stop (m), farthest walking directions (m). */
	private static final double WALK_SPEED = 1.25, WALK_MAX = 800, DIRECTIONS_MAX = 20000;

	private final StubData m_oData = StubData.get();
	private HttpServer m_oHttp;
	private StubWebSocketServer m_oWs;

	/** Starts the HTTP server on 127.0.0.1:iPort (0: a free port) and the WebSocket server on iPort + 1 (or a free port). */
	public static StubServer start(int iPort) throws Exception {
		StubServer oServer = new StubServer();
		oServer.m_oHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		oServer.m_oHttp.createContext("/", oServer::handle);
		oServer.m_oHttp.setExecutor(Executors.newCachedThreadPool());
		oServer.m_oHttp.start();
		oServer.m_oWs = new StubWebSocketServer(new InetSocketAddress("127.0.0.1", iPort == 0 ? 0 : iPort + 1), oServer.m_oData);
		oServer.m_oWs.start();
		// The WebSocket server binds in its own thread: wait until it listens.
		for (int i = 0; oServer.m_oWs.getPort() <= 0; i++) {
			if (i == 100) {
				oServer.stop();
				throw new IOException("The WebSocket server did not start");
			}
			Thread.sleep(50);
		}
		return oServer;
	}

	public String getHttpUrl() {
		return "http://127.0.0.1:" + m_oHttp.getAddress().getPort();
	}

	public String getWsUrl() {
		return "ws://127.0.0.1:" + m_oWs.getPort();
	}

	public void stop() {
		m_oHttp.stop(0);
		try {
			m_oWs.stop();
		} catch (IOException | InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		StubServer oServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("tbus stub: " + oServer.getHttpUrl() + " " + oServer.getWsUrl());
	}

	private void handle(HttpExchange oExchange) throws IOException {
		int iStatus = 200;
		String sBody;
		try {
			oExchange.getRequestBody().readAllBytes();
			Map<String, String> q = new HashMap<String, String>();
			String sQuery = oExchange.getRequestURI().getRawQuery();
			for (String sPair : (sQuery == null ? "" : sQuery).split("&")) {
				int i = sPair.indexOf('=');
				if (i > 0) q.put(URLDecoder.decode(sPair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(sPair.substring(i + 1), StandardCharsets.UTF_8));
			}
			Object oAnswer = answer(oExchange.getRequestURI().getPath(), q);
			if (oAnswer == null) iStatus = 404;
			sBody = oAnswer == null ? "{\"status\":\"NOT_FOUND\"}" : oAnswer.toString();
		} catch (IllegalArgumentException ex) {
			iStatus = 400;
			sBody = "{\"status\":\"INVALID_REQUEST\"}";
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			iStatus = 500;
			sBody = "{\"status\":\"ERROR\"}";
		}
		byte[] aBody = sBody.getBytes(StandardCharsets.UTF_8);
		oExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		oExchange.sendResponseHeaders(iStatus, aBody.length);
		try (OutputStream oOut = oExchange.getResponseBody()) {
			oOut.write(aBody);
		}
	}

	/** The answer to the call, or null for an unknown path or stop. */
	private Object answer(String sPath, Map<String, String> q) {
		ZonedDateTime oNow = ZonedDateTime.now();
		Stop oStop = m_oData.stop(q.get("stop_id"));
		switch (sPath) {
			case "/tb/routes": return routes();
			case "/tb/stops": return stops(latLng(q.get("latlng")), Integer.parseInt(q.getOrDefault("r", "500")), q.get("route_id"), oNow);
			case "/tb/stop": return oStop == null ? null : stop(oStop, -1, oNow);
			case "/tb/trip": return trip(m_oData.trip(q.get("trip_id")), m_oData.stop(q.get("current_stop")));
			case "/tb/incoming": return incoming(oStop, m_oData.line(q.get("route_id")), oNow);
			case "/tb/planner": return planner(q, oNow);
			case "/tb/ads": return ads(q.get("screen_name"));
			case "/maps/api/place/autocomplete/json": return autocomplete(q.get("input"), q.get("location"));
			case "/maps/api/directions/json": return directions(q.get("origin"), q.get("destination"));
			default: return null;
		}
	}

	/** A JSON object from name/value pairs (a null value leaves the name out). */
	private static JSONObject obj(Object... a) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < a.length; i += 2) o.put((String) a[i], a[i + 1]);
			return o;
		} catch (JSONException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** A JSON object from both lists of name/value pairs. */
	private static JSONObject obj(Object[] a, Object... aMore) {
		List<Object> aPairs = new ArrayList<Object>(Arrays.asList(a));
		aPairs.addAll(Arrays.asList(aMore));
		return obj(aPairs.toArray());
	}

	/** A JSON object from name/value pairs, with the line's colours. */
	private static JSONObject colours(Line oLine, Object... a) {
		return obj(a, "route_color", oLine.m_sColor, "route_text_color", oLine.m_sTextColor);
	}

	private static Point latLng(String sLatLng) {
		String[] a = (sLatLng == null ? "" : sLatLng).split(",");
		if (a.length != 2) throw new IllegalArgumentException(sLatLng);
		return StubData.point(new Point(), a[0], a[1]);
	}

	private static JSONObject json(Point o) {
		return obj("lat", o.m_dLat, "lng", o.m_dLng);
	}

	private static String metres(double dMetres) {
		return dMetres < 1000 ? Math.round(dMetres) + " m" : String.format(Locale.ROOT, "%.1f km", dMetres / 1000);
	}

	private static long walkSeconds(double dMetres) {
		return Math.round(dMetres / WALK_SPEED);
	}

	private static String minutes(long lSeconds) {
		return (lSeconds + 59) / 60 + " min";
	}

	private static String format(ZonedDateTime o, String sPattern) {
		return o.format(DateTimeFormatter.ofPattern(sPattern));
	}

	private JSONArray routes() {
		Map<String, JSONArray> aByCategory = new LinkedHashMap<String, JSONArray>();
		for (Line oLine : m_oData.m_aLines) {
			aByCategory.computeIfAbsent(oLine.m_sCategory, k -> new JSONArray()).put(colours(oLine, "route_id", oLine.m_sRouteId, "route_short_name", oLine.m_sShortName));
		}
		JSONArray aRet = new JSONArray();
		aByCategory.forEach((sCategory, aRoutes) -> aRet.put(obj("tper_categoria", sCategory, "routes", aRoutes)));
		return aRet;
	}

	private JSONArray stops(Point oAt, int iRadius, String sRouteId, ZonedDateTime oNow) {
		JSONArray aRet = new JSONArray();
		for (Stop oStop : StubData.nearestFirst(m_oData.m_aStops, oAt)) {
			if (oAt.distanceTo(oStop) > iRadius) break;
			if (sRouteId == null || sRouteId.length() == 0 || m_oData.linesAt(oStop).contains(m_oData.line(sRouteId))) aRet.put(stop(oStop, oAt.distanceTo(oStop), oNow));
		}
		return aRet;
	}

	/** The stop with the trips leaving from it; dDistance < 0 leaves "distance" out. */
	private JSONObject stop(Stop oStop, double dDistance, ZonedDateTime oNow) {
		JSONArray aTrips = new JSONArray();
		for (Trip oTrip : m_oData.m_aTrips) {
			if (!oTrip.departsFrom(oStop)) continue;
			ZonedDateTime oNext = oTrip.nextToday(oStop, oNow);
			aTrips.put(colours(oTrip.m_oLine, "trip_id", oTrip.m_sId, "route_id", oTrip.m_oLine.m_sRouteId, "trip_short_name", oTrip.m_oLine.m_sShortName,
					"capolinea", obj("stop_name", oTrip.terminus().m_sName), "trip_tdays", "0", "departure_time", oNext == null ? JSONObject.NULL : format(oNext, "HH:mm")));
		}
		return obj("stop_id", oStop.m_sId, "stop_name", oStop.m_sName, "stop_address", oStop.m_sAddress, "stop_lat", Double.toString(oStop.m_dLat),
				"stop_lon", Double.toString(oStop.m_dLng), "distance", dDistance < 0 ? null : Math.round(dDistance), "trips", aTrips);
	}

	private JSONArray trip(Trip oTrip, Stop oCurrent) {
		JSONArray aRet = new JSONArray();
		for (int i = oTrip == null ? -1 : oTrip.indexOf(oCurrent); i >= 0 && i < oTrip.m_aStops.length; i++) {
			Stop oStop = oTrip.m_aStops[i];
			JSONArray aCross = new JSONArray();
			for (Line oLine : m_oData.linesAt(oStop)) {
				if (oLine != oTrip.m_oLine) aCross.put(colours(oLine, "route_short_name", oLine.m_sShortName));
			}
			aRet.put(obj("stop_id", oStop.m_sId, "stop_name", oStop.m_sName, "stop_lat", Double.toString(oStop.m_dLat), "stop_lon", Double.toString(oStop.m_dLng), "cross", aCross));
		}
		return aRet;
	}

	private JSONObject incoming(Stop oStop, Line oLine, ZonedDateTime oNow) {
		if (oStop == null || oLine == null) return obj("status", "NOT_FOUND", "arrivals", new JSONArray());
		JSONArray aArrivals = new JSONArray();
		for (ZonedDateTime oTime : m_oData.nextToday(oStop, oLine, oNow)) {
			aArrivals.put(obj("nome_linea", oLine.m_sShortName, "time", oTime == null ? "" : format(oTime, "HH:mm")));
		}
		return obj("status", "OK", "arrivals", aArrivals);
	}

	private JSONArray ads(String sScreen) {
		JSONArray aRet = new JSONArray();
		for (String[] a : m_oData.m_aAds) {
			if (a[0].equals(sScreen)) aRet.put(obj("ads_banner_type", a[1], "ads_frequency_on_entry", a[2], "ads_show_on_entry", a[3]));
		}
		return aRet;
	}

	private JSONObject autocomplete(String sInput, String sLocation) {
		List<Place> aPlaces = m_oData.placesMatching(sInput);
		JSONArray aPredictions = new JSONArray();
		// Sorts the predictions strictly by distance from location and gives each one only a
		// description, whereas Google's autocomplete uses location just as a bias and adds fields
		// such as place_id.
		for (Place oPlace : sLocation == null ? aPlaces : StubData.nearestFirst(aPlaces, latLng(sLocation))) {
			aPredictions.put(obj("description", oPlace.text()));
		}
		return obj("status", aPlaces.isEmpty() ? "ZERO_RESULTS" : "OK", "predictions", aPredictions);
	}

	/** Walking directions: one step along the straight line, its polyline of a few points. */
	private JSONObject directions(String sOrigin, String sDestination) {
		// A missing or malformed origin or destination gives ZERO_RESULTS here, where Google's
		// service answers INVALID_REQUEST; the key and the other parameters are ignored.
		Point a, b;
		try {
			a = latLng(sOrigin);
			b = latLng(sDestination);
		} catch (IllegalArgumentException ex) {
			a = b = null;
		}
		if (a == null || !(a.distanceTo(b) <= DIRECTIONS_MAX)) return obj("status", "ZERO_RESULTS", "routes", new JSONArray());
		List<double[]> aPoints = new ArrayList<double[]>();
		for (int i = 0; i <= 4; i++) {
			aPoints.add(new double[] { a.m_dLat + (b.m_dLat - a.m_dLat) * i / 4, a.m_dLng + (b.m_dLng - a.m_dLng) * i / 4 });
		}
		// The leg carries only its steps, without the distance, duration, addresses and
		// overview_polyline that Google's directions give.
		JSONObject oLeg = obj("steps", new JSONArray().put(walkStep(a, b, "polyline", obj("points", encodePolyline(aPoints)))));
		return obj("status", "OK", "routes", new JSONArray().put(obj("legs", new JSONArray().put(oLeg))));
	}

	/** Google's encoded polyline: 1e-5 degree deltas, zig-zag signed, in 5-bit chunks plus 63. */
	static String encodePolyline(List<double[]> aPoints) {
		StringBuilder sb = new StringBuilder();
		long lLat = 0, lLng = 0;
		for (double[] p : aPoints) {
			long lNewLat = Math.round(p[0] * 1e5), lNewLng = Math.round(p[1] * 1e5);
			for (long v : new long[] { lNewLat - lLat, lNewLng - lLng }) {
				for (v = v < 0 ? ~(v << 1) : v << 1; v >= 0x20; v >>= 5) {
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				}
				sb.append((char) (v + 63));
			}
			lLat = lNewLat;
			lLng = lNewLng;
		}
		return sb.toString();
	}

	/** One way found: walk from the origin to m_oOn, ride the trip to m_oOff, walk to the destination. */
	private static class Plan {
		Place m_oFrom, m_oTo;
		Trip m_oTrip;
		Stop m_oOn, m_oOff;
		ZonedDateTime m_oLeave, m_oBoard, m_oAlight, m_oArrive;
	}

	/** The origin and destination texts resolved against the places; for each trip the way that arrives first (then leaves latest), the earliest three. */
	private Object planner(Map<String, String> q, ZonedDateTime oNow) {
		List<Place> aFrom = m_oData.placesMatching(q.get("origin")), aTo = m_oData.placesMatching(q.get("destination"));
		ZonedDateTime oWhen = q.containsKey("departure_time") ? Instant.ofEpochSecond(Long.parseLong(q.get("departure_time"))).atZone(ZoneId.systemDefault()) : oNow;
		List<Plan> aPlans = new ArrayList<Plan>();
		for (Trip oTrip : aFrom.isEmpty() || aTo.isEmpty() ? new ArrayList<Trip>() : m_oData.m_aTrips) {
			Plan oBest = null;
			for (int i = 0; i < oTrip.m_aStops.length - 1; i++) {
				double dWalk1 = aFrom.get(0).distanceTo(oTrip.m_aStops[i]);
				if (dWalk1 > WALK_MAX) continue;
				ZonedDateTime oBoard = oTrip.nextPassage(i, oWhen.plusSeconds(walkSeconds(dWalk1)));
				for (int j = i + 1; j < oTrip.m_aStops.length; j++) {
					double dWalk2 = oTrip.m_aStops[j].distanceTo(aTo.get(0));
					ZonedDateTime oAlight = oBoard.plusMinutes(oTrip.m_aMinutes[j] - oTrip.m_aMinutes[i]);
					ZonedDateTime oArrive = oAlight.plusSeconds(walkSeconds(dWalk2));
					ZonedDateTime oLeave = oBoard.minusSeconds(walkSeconds(dWalk1));
					if (dWalk2 > WALK_MAX || (oBest != null && (oArrive.isAfter(oBest.m_oArrive) || (oArrive.isEqual(oBest.m_oArrive) && !oLeave.isAfter(oBest.m_oLeave))))) continue;
					oBest = new Plan();
					oBest.m_oFrom = aFrom.get(0);
					oBest.m_oTo = aTo.get(0);
					oBest.m_oTrip = oTrip;
					oBest.m_oOn = oTrip.m_aStops[i];
					oBest.m_oOff = oTrip.m_aStops[j];
					oBest.m_oLeave = oLeave;
					oBest.m_oBoard = oBoard;
					oBest.m_oAlight = oAlight;
					oBest.m_oArrive = oArrive;
				}
			}
			if (oBest != null) aPlans.add(oBest);
		}
		aPlans.sort(Comparator.comparing((Plan p) -> p.m_oArrive));
		aPlans = aPlans.subList(0, Math.min(3, aPlans.size()));
		return "tper".equalsIgnoreCase(q.get("engine")) ? plannerTper(aPlans) : plannerArray(aPlans);
	}

	/** Google's form: routes of one leg, whose steps are walk, bus, walk. */
	private JSONArray plannerArray(List<Plan> aPlans) {
		JSONArray aRet = new JSONArray();
		for (Plan p : aPlans) {
			long lBoard = p.m_oBoard.toEpochSecond(), lRide = p.m_oAlight.toEpochSecond() - lBoard;
			// Unlike Google's transit steps, transit_details has no arrival_time or num_stops.
			JSONObject oTransit = obj("line", colours(p.m_oTrip.m_oLine, "vehicle", obj("name", "Bus"), "short_name", p.m_oTrip.m_oLine.m_sShortName),
					"departure_stop", obj("name", p.m_oOn.m_sName, "location", json(p.m_oOn)), "arrival_stop", obj("name", p.m_oOff.m_sName, "location", json(p.m_oOff)),
					"departure_time", obj("value", lBoard, "text", format(p.m_oBoard, "HH:mm")), "headsign", p.m_oTrip.terminus().m_sName);
			JSONArray aSteps = new JSONArray().put(walkStep(p.m_oFrom, p.m_oOn, "html_instructions", "Walk to " + p.m_oOn.m_sName))
					.put(obj("travel_mode", "TRANSIT", "duration", obj("value", lRide, "text", minutes(lRide)), "start_location", json(p.m_oOn), "end_location", json(p.m_oOff), "transit_details", oTransit))
					.put(walkStep(p.m_oOff, p.m_oTo, "html_instructions", "Walk to " + p.m_oTo.text()));
			aRet.put(obj("legs", new JSONArray().put(obj("departure_time", obj("value", p.m_oLeave.toEpochSecond(), "text", format(p.m_oLeave, "HH:mm")), "steps", aSteps))));
		}
		return aRet;
	}

	/** A walking step, with the name/value pairs a. */
	private static JSONObject walkStep(Point oStart, Point oEnd, Object... a) {
		double dMetres = oStart.distanceTo(oEnd);
		return obj(a, "travel_mode", "WALKING", "distance", obj("value", Math.round(dMetres), "text", metres(dMetres)),
				"duration", obj("value", walkSeconds(dMetres), "text", minutes(walkSeconds(dMetres))), "start_location", json(oStart), "end_location", json(oEnd));
	}

	/** TPER form: "overview" with each way's duration, "detail" with its steps as positional arrays. */
	private JSONObject plannerTper(List<Plan> aPlans) {
		JSONArray aOverview = new JSONArray();
		List<Object> aDetail = new ArrayList<Object>();
		for (Plan p : aPlans) {
			Line oLine = p.m_oTrip.m_oLine;
			long lMinutes = (p.m_oArrive.toEpochSecond() - p.m_oLeave.toEpochSecond() + 59) / 60;
			aOverview.put(obj("Tempo", lMinutes / 60 + ":" + String.format("%02d", lMinutes % 60)));
			double dWalk1 = p.m_oFrom.distanceTo(p.m_oOn), dWalk2 = p.m_oOff.distanceTo(p.m_oTo);
			aDetail.addAll(Arrays.asList(Integer.toString(aOverview.length()), new JSONArray()
					.put(tperStep(p.m_oLeave, p.m_oBoard, minutes(walkSeconds(dWalk1)), "Fermata " + p.m_oOn.m_sName, metres(dWalk1), "", "", "", p.m_oFrom))
					.put(tperStep(p.m_oBoard, p.m_oAlight, "Autobus " + oLine.m_sShortName, p.m_oOff.m_sName, p.m_oOn.m_sName, p.m_oOn.m_sId, oLine.m_sColor, oLine.m_sTextColor, p.m_oOn))
					.put(tperStep(p.m_oAlight, p.m_oArrive, minutes(walkSeconds(dWalk2)), p.m_oTo.text(), metres(dWalk2), "", "", "", p.m_oOff))));
		}
		return obj("overview", aOverview, "detail", aPlans.isEmpty() ? new JSONArray() : obj(aDetail.toArray()));
	}

	/** 0 departure, 3 "Autobus NN" or walking time, 4 arrival, 6 get off at / walk to, 7 get on at / distance, 8 stop id, 9-10 colours, 11 "lat,lng" of the start. */
	private static JSONArray tperStep(ZonedDateTime oStart, ZonedDateTime oEnd, String s3, String s6, String s7, String s8, String s9, String s10, Point oAt) {
		return new JSONArray().put(format(oStart, "dd/MM, HH:mm")).put("").put("").put(s3).put(format(oEnd, "dd/MM, HH:mm")).put("")
				.put(s6).put(s7).put(s8).put(s9).put(s10).put(oAt.m_dLat + "," + oAt.m_dLng);
	}
}
