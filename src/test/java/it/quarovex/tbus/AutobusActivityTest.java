/*
 * Drives the bus-lines screen. With its server unreachable, the load ends in a numbered alert
 * whose OK closes the screen. With the stub, the screen lays out a header for each category and a
 * badge for each line, and a badge opens the stops screen for its route. A second test leaves the
 * screen before its load runs and checks that no alert appears.
 */
package it.quarovex.tbus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.*;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class AutobusActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	@Test
	public void linesDrawnByCategoryABadgeOpensItsStopsAndTheConnectionAlert() throws Exception {
		// the server down: the background work waits until the lines screen's cache points at a closed port
		List<Runnable> aQueued = new ArrayList<Runnable>();
		// AsyncTask work is held in this list instead of run, so the cache's URL can be changed
		// after the screen creates its task but before the task uses it.
		ShadowPausedAsyncTask.overrideExecutor(aQueued::add);
		AutobusActivity oDown = Robolectric.buildActivity(AutobusActivity.class).setup().get();
		try (ServerSocket oSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The socket closes on leaving the block, so the URL names a loopback port with
			// nothing listening and the request fails.
			ReflectionHelpers.setField(ReflectionHelpers.getField(oDown, "m_oCh"), "m_sUrl", "http://127.0.0.1:" + oSocket.getLocalPort());
		}
		// The held work runs here on the test thread; its results reach the screen only when the
		// main looper is idled next.
		for (Runnable oRun : aQueued) oRun.run();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog oAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(oAlert).getMessage().toString().startsWith("Exception n.90\n"));
		oAlert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oDown.isFinishing());
		// Restores the executor so the next screen's load runs normally.
		ShadowPausedAsyncTask.reset();

		AutobusActivity a = Robolectric.buildActivity(AutobusActivity.class).setup().get();
		RelativeLayout oLayout = (RelativeLayout) a.findViewById(R.id.layout_autobus);
		List<String> aExpected = new ArrayList<String>(), aShown = new ArrayList<String>();
		// Expected children in order: a category's name the first time that category is met, then
		// each line's short name in brackets, the form used below for views that are not
		// TextViews.
		for (StubData.Line oLine : StubData.get().m_aLines) {
			if (!aExpected.contains(oLine.m_sCategory)) aExpected.add(oLine.m_sCategory);
			aExpected.add("[" + oLine.m_sShortName + "]");
		}
		assertTrue(Phone.waitFor(() -> oLayout.getChildCount() == aExpected.size(), 10000));
		View oBadge = null;
		for (int i = 0; i < oLayout.getChildCount(); i++) {
			View oView = oLayout.getChildAt(i);
			aShown.add(oView instanceof TextView ? ((TextView) oView).getText().toString() : "[" + oView.getContentDescription() + "]");
			if ("27".equals(oView.getContentDescription())) oBadge = oView;
		}
		assertEquals(aExpected, aShown);
		// Each badge takes one column: the layout's width divided by NUM_COLUMN.
		assertEquals(oLayout.getWidth() / AutobusActivity.NUM_COLUMN, oBadge.getLayoutParams().width);
		oBadge.performClick();
		Intent oIntent = shadowOf(a).getNextStartedActivity();
		assertEquals(FermateVicineActivity.class.getName(), oIntent.getComponent().getClassName());
		assertEquals("27", oIntent.getStringExtra("RouteId"));
	}

	@Test
	public void leftDuringTheLoadTheCacheStaysOpenForItAndNoAlertShows() throws Exception {
		List<Runnable> aQueued = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(aQueued::add);
		ActivityController<AutobusActivity> oController = Robolectric.buildActivity(AutobusActivity.class).setup();
		oController.pause().stop().destroy();
		// The queued load runs only after destroy, so it meets a finished screen.
		for (Runnable oRun : aQueued) oRun.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size()); // the progress dialog, no alert
		assertNull(ReflectionHelpers.getField(oController.get(), "m_oCh")); // the task closed it
	}
}
