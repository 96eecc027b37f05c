/*
 * Shows a bundled disclaimer page until it is accepted, tracked by the disclaimer_accetato
 * preference. With SI the screen closes and opens MainActivity at once; with MENU, accepting or
 * pressing back just closes it. Accepting always stores SI.
 */
package it.quarovex.tbus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.quarovex.util.FormHelper;

public class DisclaimerActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_disclaimer);
		if (FormHelper.getPreference(this, "disclaimer_accetato", "NO").toString().equalsIgnoreCase("SI"))
		{
			this.finish();
			this.startActivity(new Intent(this, MainActivity.class));
		}
		else
		{
			WebView oWebView = (WebView)this.findViewById(R.id.web_view_disclaimer);
			oWebView.setWebViewClient(new MyWebViewClient(R.id.web_view_disclaimer));
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Back records acceptance only in the MENU case; on a first launch it leaves the
			// preference unchanged.
			if (FormHelper.getPreference(this, "disclaimer_accetato", "NO").toString().equalsIgnoreCase("MENU"))
			{
				this.finish();
				FormHelper.setPreference(this, "disclaimer_accetato", "SI");
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyWebViewClient extends WebViewClient
	{
		public MyWebViewClient(int id)
		{
			((WebView)(DisclaimerActivity.this.findViewById(id))).loadUrl("file:///android_asset/disclaimer.htm");
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Any link containing accetta_continua counts as acceptance; every other link opens in
			// an external viewer, and returning true keeps the WebView from loading it itself.
			if (url.indexOf("accetta_continua") != -1)
			{
				if (FormHelper.getPreference(DisclaimerActivity.this, "disclaimer_accetato", "NO").toString().equalsIgnoreCase("MENU"))
					DisclaimerActivity.this.onBackPressed();
				else
					DisclaimerActivity.this.startActivity(new Intent(DisclaimerActivity.this, MainActivity.class));
				DisclaimerActivity.this.finish();
				FormHelper.setPreference(DisclaimerActivity.this, "disclaimer_accetato", "SI");
			}
			else
				DisclaimerActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
	}
}
