/*
 * Polls the arrival text for one stop, route and trip on a low-priority background thread and
 * shows it in one list row. doInBackground waits a delay staggered by m_iIndex, reads the text
 * through a fresh CacheHelper and publishes it. It then sleeps the rest of a roughly one-minute
 * cycle. onProgressUpdate, on the UI thread, reads m_sArrivoText, which the worker thread wrote,
 * puts it into the row's TextView and hides or shows the row through isLineaMostrabile.
 */
package it.quarovex.tbus;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.quarovex.util.AsyncTaskEx;
import it.quarovex.util.FormHelper;
import it.quarovex.util.MyLog;

/**
 * Polls the arrival text for one stop, route and trip in the background and writes it into
 * m_oView. The task ends when the lookup returns null or when it is cancelled.
 */
public class AsyncTaskInfoLinea extends AsyncTaskEx<Void, Void, Boolean> {	
	public Context m_oContext = null;
	public int m_iIndex = -1;
	public int m_iStopId = -1;
	public View m_oView = null;
	public String m_sRouteId = null;
	public String m_sTripShortName = null;
	public String m_sArrivoText = "";
	
	
	public AsyncTaskInfoLinea(Context oContext, int iIndex, View oView, int iStopId, String sRouteId, String sTripShortName) {
		m_oContext = oContext;
		m_iIndex = iIndex;
		m_oView = oView;
		m_iStopId = iStopId;
		m_sRouteId = sRouteId;
		m_sTripShortName = sTripShortName;
		
		Log.i("Tbus", "AsyncTaskInfoLinea.AsyncTaskInfoLinea() - Index: " + m_iIndex + ", StopId: " + m_iStopId + ", RouteId: " + m_sRouteId + ", TripShortName: " + m_sTripShortName);
	}
	
	
	/**
	 * Returns true when the "show all lines" preference is on. Otherwise it returns false only
	 * when the text equals one of the two "no trip" labels, and true for any other text.
	 */
	public static boolean isLineaMostrabile(Context oContext, String sText) {
		Boolean bMostraTutteLinee = (Boolean)FormHelper.getPreference(oContext, "setting_mostra_tutte_linee", false);
		boolean bRis = false;

		if (bMostraTutteLinee) {
			bRis = true;
		}
		else if (sText.equals(oContext.getString(R.string.label_nessuna_corsa_prevista))) {
			bRis = false;
		}
		else if (sText.equals(oContext.getString(R.string.label_oggi_nessuna_corsa))) {
			bRis = false;
		}
		else {
			bRis = true;
		}
		
		return bRis;
	}	
	
	@Override
	protected void onPreExecute() {
	}	
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// Lowest priority, so the polling threads yield to the UI thread.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		// On error the polling is restarted
		while (true) {
			try {
				int iSec;
				
				while (true) {
		    		// Indexes up to 5 wait 1 s before each read, and higher indexes wait index
		    		// minus 5 seconds: index 8 waits 3 s. This spreads the reads of different rows
		    		// over time.
		    		if (m_iIndex <= 5) {
		    			iSec = 1;
		    		}
		    		else {
		        		iSec = m_iIndex - 5;
		    		}	

					Thread.sleep(iSec * 1000);
					// A new CacheHelper is opened for each read.
					CacheHelper oCh = new CacheHelper(m_oContext);
					try {
						m_sArrivoText = oCh.getOrarioDiArrivo(false, m_iStopId, m_sRouteId, m_sTripShortName);
					}
					finally {
						oCh.close(); // also when the lookup throws and polling restarts
					}
					
					if (m_sArrivoText == null) break;
					else { 
						Log.i("Tbus", "AsyncTaskInfoLinea.doInBackground() - Index: " + m_iIndex + ", StopId: " + m_iStopId + ", RouteId: " + m_sRouteId + ", TripShortName: " + m_sTripShortName + ", Arrivo: " + m_sArrivoText);
						publishProgress();
						
			    		// Fills the rest of a 60-second cycle: a 3 s lead-in is followed by 57 s
			    		// here, so each row is read about once a minute. From index 65 on, iSec is
			    		// at least 60 and only 1 s is added.
			    		if (iSec < 60) {
				    		iSec = 60 - iSec;
			    		}
			    		else {
				    		iSec = 1;
			    		}
			    		
						Thread.sleep(iSec * 1000);
					}
				}
			}
			catch(Exception oException) {
				if (oException instanceof InterruptedException) return false; // cancel(true) ends the polling
				// Any other exception is logged and polling restarts from the initial staggered delay.
				MyLog.exception(m_oContext, oException);
				continue;
			}
			
			// Reached only after a null lookup broke the inner loop; onPostExecute only logs the
			// result.
			return false;
		}
	}
	

	@Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate();

		TextView oTextOrario = (TextView)m_oView.findViewById(R.id.text_view_linea_in_arrivo);
		oTextOrario.setText(m_sArrivoText);

		if (!AsyncTaskInfoLinea.isLineaMostrabile(m_oContext, m_sArrivoText)) {
			m_oView.setVisibility(View.GONE);
		}
		else {
			m_oView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean bOk) {
		Log.i("Tbus", "AsyncTaskInfoLinea.onPostExecute()");
	}
}
