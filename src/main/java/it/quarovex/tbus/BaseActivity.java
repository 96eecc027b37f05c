/*
 * Common base for the app's screens. onCreate(Bundle, int) sets the layout, locks portrait unless
 * the orientation preference is on and, unless banners are disabled, starts a task that reads the
 * ad settings for the current screen from CacheHelper. Back on the UI thread, those settings and
 * the time-stamped counters in preferences decide whether BannerActivity opens after one second
 * and whether a small banner is added to linear_layout_main. onDestroy destroys that banner.
 */
package it.quarovex.tbus;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import it.quarovex.util.FormHelper;
import it.quarovex.util.MyLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	private AdView m_oAdView = null;
	
	
	/**
	 * Waits one second off the UI thread, then opens BannerActivity. An interrupted sleep is
	 * ignored and the screen still opens.
	 */
	private class AsyncTaskStartDelayed extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... arg) {
			try {
				Thread.sleep(1000);
			}
			catch(Exception ex) {
				
			}
			
			return null;
		}
		

	    protected void onPostExecute(String sResponse) {
	    	BaseActivity.this.startActivity(new Intent(BaseActivity.this, BannerActivity.class));
	    }
	}
	
	
	private class AsyncTaskAdMobConfig extends AsyncTask<Void, Void, String> {
		private int m_iResId = -1;
		
		
		public AsyncTaskAdMobConfig(int iResId) {
			m_iResId = iResId;
		}
		
		
		@Override
		protected String doInBackground(Void... arg) {
			String adMobConfig = null;
			String sScreenName = "home";
			
			// Maps the screen's layout id to the name used to look up its ad settings. Layouts not
			// listed use "home".
			switch (m_iResId) {
				case R.layout.activity_calcola_percorso:
					sScreenName = "calcola_percorso_input";
					break;
				case R.layout.activity_dettaglio_percorso:
					sScreenName = "calcola_percorso_risultato_dettaglio";
					break;
				case R.layout.activity_fermate_linea:
					sScreenName = "dettaglio_linea";
					break;
				case R.layout.activity_fermate_vicine:
					sScreenName = "fermate_vicine";
					break;
				case R.layout.activity_mappa_fermate:
					sScreenName = "dettaglio_fermata";
					break;
				case R.layout.activity_mappa_naviga:
					sScreenName = "attiva_tracciamento";
					break;
				case R.layout.activity_percorsi_trovati:
					sScreenName = "calcola_percorso_risultato";
					break;
				default:
					break;
			}

		
			// On an exception the settings stay null. onPostExecute then skips every check and
			// shows the small banner.
			try {				
				CacheHelper oCh = new CacheHelper(BaseActivity.this);
				adMobConfig = oCh.getAdMobConfig(sScreenName);
				oCh.close();
				
			}
			catch(Exception oException) {
				MyLog.exception(BaseActivity.this, oException);
			}
			
			return adMobConfig;
		}


		@Override
	    protected void onPostExecute(String sResponse) {
			// A screen already gone gets no banner: onDestroy could not destroy it any more.
			if (isDestroyed()) return;
			try {
				if (sResponse != null) {
					JSONArray oJsonConfs = new JSONArray(sResponse);
					
					// Entry 0 is read as the fullscreen settings and entry 1 as the small ones.
					// The two type checks below override this when an entry's ads_banner_type says
					// otherwise. With fewer than two entries the small banner is shown without
					// checks.
					if (oJsonConfs.length() >= 2) {
						JSONObject oJson1 = oJsonConfs.getJSONObject(0);
						JSONObject oJson2 = oJsonConfs.getJSONObject(1);
						
						int iFullFrequencyOnEntry = 0;
						int iFullShowOnEntry = 0;
						int iSmallFrequencyOnEntry = 0;
						int iSmallShowOnEntry = 0;

						iFullFrequencyOnEntry = Integer.parseInt(oJson1.getString("ads_frequency_on_entry"));
						iFullShowOnEntry = Integer.parseInt(oJson1.getString("ads_show_on_entry"));
						
						iSmallFrequencyOnEntry = Integer.parseInt(oJson2.getString("ads_frequency_on_entry"));
						iSmallShowOnEntry = Integer.parseInt(oJson2.getString("ads_show_on_entry"));
						
						if (oJson1.getString("ads_banner_type").equals("small")) {
							iSmallFrequencyOnEntry = Integer.parseInt(oJson1.getString("ads_frequency_on_entry"));
							iSmallShowOnEntry = Integer.parseInt(oJson1.getString("ads_show_on_entry"));
						}
						
						if (oJson2.getString("ads_banner_type").equals("fullscreen")) {
							iFullFrequencyOnEntry = Integer.parseInt(oJson2.getString("ads_frequency_on_entry"));
							iFullShowOnEntry = Integer.parseInt(oJson2.getString("ads_show_on_entry"));
						}
						
						// The fullscreen screen opens only when its show flag is 1 and its counter
						// allows it.
						if (iFullShowOnEntry == 1) {
							if (incAndTestCounter("fullscreeen", iFullFrequencyOnEntry)) {
								AsyncTaskStartDelayed oTask = new AsyncTaskStartDelayed();
								oTask.execute();
							}
						}
						
						// The small banner is added only when its show flag is not 0 and its
						// counter allows it. A parse exception skips these returns and also ends
						// in the banner being added.
						if (iSmallShowOnEntry == 0) {
							return;
						}
						
						if (!incAndTestCounter("small", iSmallFrequencyOnEntry)) {
							return;
						}
					}
				}
			}
			catch(Exception oException) {
				MyLog.exception(BaseActivity.this, oException);
			}
			
			AdRequest oAdRequest = new AdRequest.Builder().build();
			m_oAdView = new AdView(BaseActivity.this);
			m_oAdView.setAdUnitId(getString(R.string.admob_unit_id));
			m_oAdView.setAdSize(AdSize.BANNER);
			m_oAdView.loadAd(oAdRequest);

			((LinearLayout)findViewById(R.id.linear_layout_main)).addView(m_oAdView);
	    }
	}

	
	public BaseActivity() {
		m_oAdView = null;
	}
	
	
	/**
	 * A frequency of 0 always passes. The first call only stores the current second and fails.
	 * Later calls pass, and store the new time, when more than frequency / 1.666 seconds have
	 * passed. For a frequency of 100 the limit is (long) 60.02 = 60 s.
	 */
	private boolean incAndTestCounter(String sType, int iFrequency) {
		boolean bRisultato = true;

		if (iFrequency != 0) {
			long lCurrentSec = System.currentTimeMillis() / 1000;
			Long lLastSec = (Long)FormHelper.getPreference(this, sType, -1L);
			
			if (lLastSec == -1) {
				FormHelper.setPreference(this, sType, lCurrentSec);
				bRisultato = false;
			}
			else {
				if ((lCurrentSec - lLastSec) > (long)(iFrequency / 1.666)) {
					FormHelper.setPreference(this, sType, lCurrentSec);
				}
				else {
					bRisultato = false;
				}
			}
		}

		return bRisultato;
	}
	
	
	/**
	 * Subclasses call this with their layout id in place of the plain onCreate, for example
	 * AutobusActivity.
	 */
	public void onCreate(Bundle savedInstanceState, int iResId) {
		super.onCreate(savedInstanceState);
		super.setContentView(iResId);
		
		// Fissa orientazione schermo
		Boolean bOrientazione = (Boolean)FormHelper.getPreference(this, "setting_orientazione_schermo", false);
		if (!bOrientazione) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		if (!TbusUtil.isBanerDisabled(this)) {
			AsyncTaskAdMobConfig oTask = new AsyncTaskAdMobConfig(iResId);
			oTask.execute();
		}
	}
	
	
	public void onDestroy() {
		super.onDestroy();
		
	    if (m_oAdView != null) {
	    	m_oAdView.destroy();
	    }
	}
	
	
	/**
	 * Restarts this screen with its own intent and suppresses the transition animations, both on
	 * leaving and on entering.
	 */
	public void forceReload() {
		Intent intent = getIntent();
		overridePendingTransition(0, 0);
		intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);		
	}
}
