/*
 * Standalone screen that shows one medium-rectangle AdMob banner inside the main linear layout.
 * BaseActivity opens it as the fullscreen ad. The AdView is built and loaded in onCreate and
 * destroyed in onDestroy, and the up arrow closes the screen.
 */
package it.quarovex.tbus;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class BannerActivity extends Activity {
	private AdView m_oAdView = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_banner);
		
		AdRequest oAdRequest = new AdRequest.Builder().build();
		m_oAdView = new AdView(this);
		m_oAdView.setAdUnitId(getString(R.string.admob_unit_id));
		m_oAdView.setAdSize(AdSize.MEDIUM_RECTANGLE);
		m_oAdView.loadAd(oAdRequest);
		m_oAdView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

		((LinearLayout)findViewById(R.id.linear_layout_main)).addView(m_oAdView);
	}
	
	
	public void onDestroy() {
		super.onDestroy();
		
	    if (m_oAdView != null) {
	    	m_oAdView.destroy();
	    }
	}
	
	
	protected void onStart() {
		super.onStart();
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:    
				TbusUtil.vibrazione(this);
				finish();
				break;
		}
		
		// Returns true for every item, including ids with no case.
		return true;
	}
}
