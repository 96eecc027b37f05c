/*
 * Checks how TbusUtil.showAlertException turns an exception into the text of its alert. Timeouts,
 * a missing response and an unknown host each get a string resource. Anything else gets "Exception
 * n.", the code passed, a newline and the exception's text. A last call with the finish flag
 * checks that OK closes the activity.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.quarovex.stub.Phone;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** The message of the alert that showAlertException shows for ex. */
	private static String alert(Activity oActivity, Exception ex) {
		// Each call shows a new dialog, so the latest one is the alert for this exception.
		TbusUtil.showAlertException(oActivity, ex, "70");
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void timeoutResponseAndHostErrorsGetTheirMessagesOthersTheirNumber() {
		Activity oActivity = Robolectric.buildActivity(Activity.class).setup().get();
		String sTimeout = oActivity.getString(R.string.msg_timeout_connessione);
		assertEquals(sTimeout, alert(oActivity, new SocketTimeoutException("Read timed out")));
		assertEquals(sTimeout, alert(oActivity, new ConnectTimeoutException("Connect to 127.0.0.1:80 timed out")));
		// A ConnectException counts as a timeout only by its message: this one names ETIMEDOUT,
		// while the plain "Connection refused" below gets the numbered text.
		assertEquals(sTimeout, alert(oActivity, new ConnectException("failed to connect to /127.0.0.1 (port 9): connect failed: ETIMEDOUT (Connection timed out)")));
		assertEquals(oActivity.getString(R.string.msg_response_exception), alert(oActivity, new NoHttpResponseException("The target server failed to respond")));
		assertEquals(oActivity.getString(R.string.msg_errore_connessione), alert(oActivity, new UnknownHostException("Unable to resolve host \"busapi.example\": No address associated with hostname")));
		assertEquals("Exception n.70\nConnection refused", alert(oActivity, new ConnectException("Connection refused")));
		// With no message, the text after the code is the exception's class name.
		assertEquals("Exception n.70\njava.lang.NullPointerException", alert(oActivity, new NullPointerException()));
		assertFalse(oActivity.isFinishing());

		// With bFinish, OK closes the screen.
		TbusUtil.showAlertException(oActivity, new SocketTimeoutException(), "90", true);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The click's effect is checked only after the main looper has run what it queued.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(oActivity.isFinishing());
	}
}
