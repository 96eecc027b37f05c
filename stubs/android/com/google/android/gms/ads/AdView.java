// Plain stand-in for Google Mobile Ads' AdView: a view that loads and shows nothing (the ad service is not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public String m_sAdUnitId;
	public AdSize m_oAdSize;
	public AdRequest m_oRequest;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String sAdUnitId) {
		m_sAdUnitId = sAdUnitId;
	}

	public void setAdSize(AdSize oAdSize) {
		m_oAdSize = oAdSize;
	}

	public void loadAd(AdRequest oRequest) {
		m_oRequest = oRequest;
	}

	public void destroy() {
	}
}
