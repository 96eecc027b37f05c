/*
 * Checks that Util.minutiResidui counts the minutes from now to an "HH:mm" time of day, returns 0
 * for times already past and -1 for text it cannot read.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import it.quarovex.util.Util;

public class UtilTest {
	@Test
	public void minutesLeftToATimeOfDayZeroOncePastMinusOneWhenUnreadable() {
		LocalTime oNow = LocalTime.now();
		LocalTime oLater = oNow.plusMinutes(95);
		int iLeft = Util.minutiResidui(oLater.format(DateTimeFormatter.ofPattern("HH:mm")));
		// Seconds already gone in the current minute can make it read 94; if adding 95 minutes
		// wraps past midnight, the time counts as past and gives 0.
		if (oLater.isAfter(oNow)) assertTrue(iLeft == 95 || iLeft == 94);
		else assertEquals(0, iLeft); // after midnight: taken as past
		assertEquals(0, Util.minutiResidui("00:00"));
		assertEquals(-1, Util.minutiResidui("ab:cd"));
		assertEquals(-1, Util.minutiResidui("7"));
		assertEquals(-1, Util.minutiResidui(""));
	}
}
