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

	/** As large as its ad size (dp), like the real banner, instead of all the room a plain view takes. */
	@Override
	protected void onMeasure(int iWidthSpec, int iHeightSpec) {
		float fDensity = getResources().getDisplayMetrics().density;
		setMeasuredDimension(m_oAdSize == null ? 0 : resolveSize((int) (m_oAdSize.width * fDensity), iWidthSpec),
				m_oAdSize == null ? 0 : resolveSize((int) (m_oAdSize.height * fDensity), iHeightSpec));
	}
}
