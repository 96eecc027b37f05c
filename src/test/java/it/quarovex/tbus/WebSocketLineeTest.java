/*
 * Tests WebSocketLinee, which writes the remaining time of a line into the TextView whose id is
 * the first field of each request. Rows are bare TextViews added to a blank activity, and the
 * expected text is computed from the same stub timetable. Requests go out before anything has been
 * received, and answers are also injected straight into the private client through reflection to
 * cover a past time and an unreadable time.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import org.java_websocket.client.WebSocketClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.quarovex.stub.Phone;
import it.quarovex.stub.StubData;

@RunWith(RobolectricTestRunner.class)
public class WebSocketLineeTest {
	private Activity m_oActivity;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** A TextView with this id on the activity, as a row's arrival text would be. */
	private TextView row(int iId) {
		TextView oText = new TextView(m_oActivity);
		oText.setId(iId);
		((ViewGroup) m_oActivity.findViewById(android.R.id.content)).addView(oText);
		return oText;
	}

	/** What the row shows for the stub's next passage of route 11 at stop 101 now. */
	private String expected() {
		ZonedDateTime oNext = StubData.get().nextToday(StubData.get().stop("101"), StubData.get().line("11"), ZonedDateTime.now()).get(0);
		if (oNext == null) return m_oActivity.getString(R.string.label_nessuna_corsa_prevista);
		// Minutes from now to the next passage, counted on whole minutes of the day.
		int iMin = oNext.getHour() * 60 + oNext.getMinute() - (ZonedDateTime.now().getHour() * 60 + ZonedDateTime.now().getMinute());
		return TbusUtil.formattaTempoResiduo(m_oActivity, iMin);
	}

	@Test
	public void requestMadeBeforeOpenIsSentAndTheAnswerWritesTheRemainingTime() throws Exception {
		TextView oRow = row(1001), oUnknownStop = row(1002);
		String sBefore = expected();
		WebSocketLinee oLinee = new WebSocketLinee(m_oActivity);
		// A request reads "row id;stop;line": this one answers into the TextView with id 1001.
		oLinee.sendRequest("1001;101;11");
		oLinee.sendRequest("1002;999;11");
		assertTrue(Phone.waitFor(() -> oRow.getText().length() > 0 && oUnknownStop.getText().length() > 0, 5000));
		// Either value is accepted, since the minute may change between computing sBefore and the
		// answer arriving.
		assertTrue(oRow.getText().toString(), Arrays.asList(sBefore, expected()).contains(oRow.getText().toString()));
		assertEquals(m_oActivity.getString(R.string.label_nessuna_corsa_prevista), oUnknownStop.getText().toString());

		// A time already past reads "in arrivo"; a time that can't be read, no more trips today.
		Field oClient = WebSocketLinee.class.getDeclaredField("m_oWebSocketClient");
		oClient.setAccessible(true);
		((WebSocketClient) oClient.get(oLinee)).onMessage("1001;00:00");
		assertTrue(oRow.getText().toString(), Phone.waitFor(() -> m_oActivity.getString(R.string.label_in_arrivo).equals(oRow.getText().toString()), 5000));
		((WebSocketClient) oClient.get(oLinee)).onMessage("1001;ab:cd");
		assertTrue(oRow.getText().toString(), Phone.waitFor(() -> m_oActivity.getString(R.string.label_oggi_nessuna_corsa).equals(oRow.getText().toString()), 5000));
		oLinee.close();
	}
}
