// Plain stand-in for the real backend's data: the made-up stops, lines, addresses and ad settings of stubs/tbus-data.txt, shared by the stub server and the geocoder shadow, for tests and the local start.
package it.quarovex.stub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StubData {

	public static class Point {
		public double m_dLat, m_dLng;

		public Point() {
		}

		public Point(double dLat, double dLng) {
			m_dLat = dLat;
			m_dLng = dLng;
		}

		/** Great-circle (haversine) distance in metres. */
		public double distanceTo(Point o) {
			double dLat = Math.toRadians(o.m_dLat - m_dLat), dLng = Math.toRadians(o.m_dLng - m_dLng);
			double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(m_dLat)) * Math.cos(Math.toRadians(o.m_dLat)) * Math.pow(Math.sin(dLng / 2), 2);
			return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
		}
	}

	public static class Stop extends Point {
		public String m_sId, m_sName, m_sAddress;
	}

	public static class Place extends Point {
		public String m_sStreet, m_sCity;

		public String text() {
			return m_sStreet + ", " + m_sCity;
		}
	}

	public static class Line {
		public String m_sRouteId, m_sShortName, m_sCategory, m_sColor, m_sTextColor;
		public int m_iHeadway, m_iFirst, m_iLast;
	}

	/** One direction of a line: its stops in order and the minutes from its first stop. */
	public static class Trip {
		public String m_sId;
		public Line m_oLine;
		public Stop[] m_aStops;
		public int[] m_aMinutes;

		public int indexOf(Stop oStop) {
			return Arrays.asList(m_aStops).indexOf(oStop);
		}

		public Stop terminus() {
			return m_aStops[m_aStops.length - 1];
		}

		/** Whether the trip leaves from this stop (serves it and does not end there). */
		public boolean departsFrom(Stop oStop) {
			int i = indexOf(oStop);
			return i >= 0 && i < m_aStops.length - 1;
		}

		/** The first passage at stop index iStop at or after oFrom; the timetable repeats every day. */
		public ZonedDateTime nextPassage(int iStop, ZonedDateTime oFrom) {
			for (int iDay = -1; iDay <= 1; iDay++) {
				ZonedDateTime oDay = oFrom.toLocalDate().plusDays(iDay).atStartOfDay(oFrom.getZone());
				for (int iMin = m_oLine.m_iFirst; iMin <= m_oLine.m_iLast; iMin += m_oLine.m_iHeadway) {
					ZonedDateTime oPassage = oDay.plusMinutes(iMin + m_aMinutes[iStop]);
					if (!oPassage.isBefore(oFrom)) return oPassage;
				}
			}
			return null;
		}

		/** The next passage at the stop from oNow's minute on, or null when there is none more today. */
		public ZonedDateTime nextToday(Stop oStop, ZonedDateTime oNow) {
			ZonedDateTime oPassage = nextPassage(indexOf(oStop), oNow.truncatedTo(ChronoUnit.MINUTES));
			return oPassage != null && oPassage.toLocalDate().equals(oNow.toLocalDate()) ? oPassage : null;
		}
	}

	public final List<Stop> m_aStops = new ArrayList<Stop>();
	public final List<Line> m_aLines = new ArrayList<Line>();
	public final List<Trip> m_aTrips = new ArrayList<Trip>();
	public final List<Place> m_aPlaces = new ArrayList<Place>();
	/** Per ad entry: screen name, banner type, frequency on entry, show on entry. */
	public final List<String[]> m_aAds = new ArrayList<String[]>();

	private static StubData s_oData;

	/** The data of the file named by the system property tbus.stub.data, default stubs/tbus-data.txt (from the project root). */
	public static synchronized StubData get() {
		if (s_oData == null) {
			try {
				s_oData = load(System.getProperty("tbus.stub.data", "stubs/tbus-data.txt"));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
		return s_oData;
	}

	public static StubData load(String sPath) throws IOException {
		StubData oData = new StubData();
		for (String sLine : Files.readAllLines(Paths.get(sPath), StandardCharsets.UTF_8)) {
			String[] a = sLine.split(";", -1);
			if (a[0].equals("stop")) {
				Stop oStop = point(new Stop(), a[4], a[5]);
				oStop.m_sId = a[1];
				oStop.m_sName = a[2];
				oStop.m_sAddress = a[3];
				oData.m_aStops.add(oStop);
			} else if (a[0].equals("place")) {
				Place oPlace = point(new Place(), a[3], a[4]);
				oPlace.m_sStreet = a[1];
				oPlace.m_sCity = a[2];
				oData.m_aPlaces.add(oPlace);
			} else if (a[0].equals("ads")) {
				oData.m_aAds.add(Arrays.copyOfRange(a, 1, 5));
			} else if (a[0].equals("line")) {
				Line oLine = new Line();
				oLine.m_sRouteId = a[1];
				oLine.m_sShortName = a[2];
				oLine.m_sCategory = a[3];
				oLine.m_sColor = a[4];
				oLine.m_sTextColor = a[5];
				oLine.m_iHeadway = Integer.parseInt(a[6]);
				oLine.m_iFirst = Integer.parseInt(a[7].substring(0, 2)) * 60 + Integer.parseInt(a[7].substring(3));
				oLine.m_iLast = Integer.parseInt(a[8].substring(0, 2)) * 60 + Integer.parseInt(a[8].substring(3));
				oData.m_aLines.add(oLine);
				String[] aIds = a[9].trim().split("\\s+"), aGaps = a[10].trim().split("\\s+");
				for (int iDir = 0; iDir < 2; iDir++) {
					Trip oTrip = new Trip();
					oTrip.m_sId = oLine.m_sRouteId + (iDir == 0 ? "_A" : "_R");
					oTrip.m_oLine = oLine;
					oTrip.m_aStops = new Stop[aIds.length];
					oTrip.m_aMinutes = new int[aIds.length];
					for (int i = 0; i < aIds.length; i++) {
						int k = iDir == 0 ? i : aIds.length - 1 - i;
						oTrip.m_aStops[i] = oData.stop(aIds[k]);
						if (oTrip.m_aStops[i] == null) throw new IOException("Unknown stop " + aIds[k] + " in: " + sLine);
						if (i > 0) oTrip.m_aMinutes[i] = oTrip.m_aMinutes[i - 1] + Integer.parseInt(aGaps[iDir == 0 ? i - 1 : k]);
					}
					oData.m_aTrips.add(oTrip);
				}
			}
		}
		return oData;
	}

	public static <T extends Point> T point(T o, String sLat, String sLng) {
		o.m_dLat = Double.parseDouble(sLat.trim());
		o.m_dLng = Double.parseDouble(sLng.trim());
		return o;
	}

	public Stop stop(String sId) {
		for (Stop oStop : m_aStops) {
			if (oStop.m_sId.equals(sId)) return oStop;
		}
		return null;
	}

	public Line line(String sRouteId) {
		for (Line oLine : m_aLines) {
			if (oLine.m_sRouteId.equalsIgnoreCase(sRouteId)) return oLine;
		}
		return null;
	}

	public Trip trip(String sTripId) {
		for (Trip oTrip : m_aTrips) {
			if (oTrip.m_sId.equalsIgnoreCase(sTripId)) return oTrip;
		}
		return null;
	}

	/** The lines that serve the stop, in data order. */
	public List<Line> linesAt(Stop oStop) {
		List<Line> aRet = new ArrayList<Line>();
		for (Trip oTrip : m_aTrips) {
			if (oTrip.indexOf(oStop) >= 0 && !aRet.contains(oTrip.m_oLine)) aRet.add(oTrip.m_oLine);
		}
		return aRet;
	}

	/** A copy of the list, nearest to oFrom first. */
	public static <T extends Point> List<T> nearestFirst(List<T> a, Point oFrom) {
		List<T> aRet = new ArrayList<T>(a);
		aRet.sort(Comparator.comparingDouble(oFrom::distanceTo));
		return aRet;
	}

	/**
	 * The places that the text names, ignoring case: each word of the text that has a letter starts a word of
	 * "street, city"; places that also have the text's house number come first. Empty when none.
	 */
	public List<Place> placesMatching(String sText) {
		List<Place> aRet = new ArrayList<Place>(), aNumbered = new ArrayList<Place>();
		List<String> aText = words(sText);
		if (aText.isEmpty()) return aRet;
		for (Place oPlace : m_aPlaces) {
			List<String> aPlace = words(oPlace.text());
			boolean bAll = true, bNumber = false;
			for (String sWord : aText) {
				boolean bFound = aPlace.stream().anyMatch(s -> s.startsWith(sWord));
				if (sWord.matches("[0-9]+")) bNumber |= bFound;
				else bAll &= bFound;
			}
			if (bAll) (bNumber ? aNumbered : aRet).add(oPlace);
		}
		aNumbered.addAll(aRet);
		return aNumbered;
	}

	private static List<String> words(String sText) {
		List<String> aRet = new ArrayList<String>(Arrays.asList((sText == null ? "" : sText).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
		aRet.remove("");
		return aRet;
	}

	/** The next passages today of the line at the stop, one per direction leaving from it: earliest first, null (none more today) last. */
	public List<ZonedDateTime> nextToday(Stop oStop, Line oLine, ZonedDateTime oNow) {
		List<ZonedDateTime> aRet = new ArrayList<ZonedDateTime>();
		for (Trip oTrip : m_aTrips) {
			if (oTrip.m_oLine == oLine && oTrip.departsFrom(oStop)) aRet.add(oTrip.nextToday(oStop, oNow));
		}
		aRet.sort(Comparator.nullsLast(Comparator.naturalOrder()));
		return aRet;
	}
}
