package it.quarovex.tbus;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.TextView;

import it.quarovex.util.MyLog;
import it.quarovex.util.Util;

import java.net.URI;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Client WebSocket per aggiornare dinamicamente i tempi di arrivo delle linee.
 * Qui c'è anche la ExecuteTaskAggiornaLinea che aggiorna la TextView indicata nel messaggio.
 */
public class WebSocketLinee {
    private Activity m_oActivity=null;
    private WebSocketClient m_oWebSocketClient=null;
    private Queue<String> m_oQueue=null;

    // Costruttore, instanzio la classe e mi inizializzo il WebSocket per essere pronto alla richiesta...
    public WebSocketLinee(Activity oActivity) {
        m_oActivity=oActivity;
        MyLog.text(m_oActivity,"WebSocketLinee.WebSocketLinee()");
        URI oUri=null;
        try {oUri=new URI(Constants.TBUS_WEBSOCKET_URL);} catch (Exception ex) {ex.printStackTrace();}
        m_oWebSocketClient=new WebSocketClient(oUri,new Draft_17()) {
            @Override
            public void onError(Exception ex) {
                MyLog.exception(m_oActivity,ex);
            }

            @Override
            public void onClose(int code,String reason,boolean remote) {
                MyLog.text(m_oActivity,"WebSocketLinee.onClose() - Code: "+code+" Reason: "+reason);
            }

            @Override
            public void onMessage(String sMessage) {
                MyLog.text(m_oActivity,"WebSocketLinee.onMessage() - "+sMessage);
                new ExecuteTaskAggiornaLinea().execute(sMessage);
            }

            @Override
            public void onOpen(ServerHandshake oHandshake) {
                MyLog.text(m_oActivity,"WebSocketLinee.onOpen() - "+oHandshake.toString());
                synchronized (WebSocketLinee.this) { // sendRequest() accoda dal thread UI...
                    Iterator<String> itrQueue=m_oQueue.iterator();
                    while (itrQueue.hasNext()) {
                        m_oWebSocketClient.send(itrQueue.next());
                    }
                    m_oQueue.clear();
                }
            }
        };
        m_oQueue=new LinkedList<String>();
        m_oWebSocketClient.connect();
    }

    // Chiudo il WebSocket...
    public void close() {
        if (m_oWebSocketClient!=null) {
            m_oWebSocketClient.close();
            m_oWebSocketClient=null;
        }
    }

    public synchronized void sendRequest(String sData) {
        MyLog.text(m_oActivity,"WebSocketLinee.send() - "+sData);
        if (m_oWebSocketClient.getConnection().isOpen()) m_oWebSocketClient.send(sData); // Sono connesso...
        else m_oQueue.add(sData); // Connessione non pronta, accodo la richiesta, sarà eseguita all'evento onOpen()...
    }

    /**
     * Aggiorna la TextView indicata nel messaggio "id;orario" con il tempo residuo all'arrivo.
     */
    private class ExecuteTaskAggiornaLinea extends AsyncTask<String,Void,String> {
        protected String doInBackground(String... aArgs) {
            return aArgs[0];
        }

        protected void onPostExecute(String sArg) {
            // valuto che ho 2 dati in risposta separati da ";" per cui faccio una split e lavoro diretto li
            String[] aKeyValue=sArg.split(";");
            if (aKeyValue.length==2) {
                int iIdTextView=Integer.parseInt(aKeyValue[0]);
                String sArrivo;
                if (aKeyValue[1].equals("--:--")) {sArrivo=m_oActivity.getString(R.string.label_nessuna_corsa_prevista);}
                else {
                    int iMin=Util.minutiResidui(aKeyValue[1]);
                    if (iMin==-1) {sArrivo=m_oActivity.getString(R.string.label_oggi_nessuna_corsa);}
                    else {sArrivo=TbusUtil.formattaTempoResiduo(m_oActivity,iMin);}
                }
                ((TextView)m_oActivity.findViewById(iIdTextView)).setText(sArrivo);
            }
        }
    }
}
