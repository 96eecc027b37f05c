// Plain stand-in for the real backend's arrival WebSocket: reads "ID;STOP_ID;ROUTE_ID" and answers "ID;HH:MM" (next passage today) or "ID;--:--", from StubData, for tests and the local start.
package it.quarovex.stub;

import java.net.InetSocketAddress;
import java.time.ZonedDateTime;
import java.util.List;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class StubWebSocketServer extends WebSocketServer {
	private final StubData m_oData;

	public StubWebSocketServer(InetSocketAddress oAddress, StubData oData) {
		super(oAddress);
		m_oData = oData;
	}

	@Override
	public void onOpen(WebSocket oConnection, ClientHandshake oHandshake) {
	}

	@Override
	public void onClose(WebSocket oConnection, int iCode, String sReason, boolean bRemote) {
	}

	@Override
	public void onMessage(WebSocket oConnection, String sMessage) {
		String[] a = sMessage.trim().split(";");
		List<ZonedDateTime> aTimes = m_oData.nextToday(m_oData.stop(a.length == 3 ? a[1].trim() : null), m_oData.line(a.length == 3 ? a[2].trim() : null), ZonedDateTime.now());
		ZonedDateTime oTime = aTimes.isEmpty() ? null : aTimes.get(0);
		oConnection.send(a[0] + ";" + (oTime == null ? "--:--" : String.format("%02d:%02d", oTime.getHour(), oTime.getMinute())));
	}

	@Override
	public void onError(WebSocket oConnection, Exception ex) {
		ex.printStackTrace();
	}
}
