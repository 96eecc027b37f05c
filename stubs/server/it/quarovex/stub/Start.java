// The start: launches the app under Robolectric as a phone does, prints each screen's visible text and saves a screenshot.
package it.quarovex.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import it.quarovex.tbus.DisclaimerActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	/**
	 * Runs as a JUnit test so that Robolectric supplies the device; the native graphics mode lets
	 * the decor view really draw into the screenshot bitmap.
	 */
	@Test
	public void start() throws Exception {
		Phone.start();
		// The first fix comes before any screen exists and reaches no listener of the app; the
		// second, once the main screen is up, is the one it can receive.
		Phone.fix(44.4939, 11.3426);
		Activity oDisclaimer = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		show(oDisclaimer, "disclaimer");
		// The person reads the terms and taps the accept link.
		WebView oWebView = (WebView) oDisclaimer.findViewById(it.quarovex.tbus.R.id.web_view_disclaimer);
		ShadowWebView oShadow = shadowOf(oWebView);
		// Calls the WebView client's URL hook directly, as a tap on the accept link would; the
		// activity it starts is read back from the recorded intent.
		oShadow.getWebViewClient().shouldOverrideUrlLoading(oWebView, "http://tbus/accetta_continua");
		Intent oNext = shadowOf(oDisclaimer).getNextStartedActivity();
		// The next screen's class comes from the intent rather than being fixed here, and the
		// intent is handed on so the screen gets its extras.
		Activity oMain = Robolectric.buildActivity(Class.forName(oNext.getComponent().getClassName()).asSubclass(Activity.class), oNext).setup().get();
		Phone.fix(44.4939, 11.3426);
		// Waits up to 5 s for the current-position text to contain a space; the result is ignored,
		// so the screen is shown even after a timeout.
		Phone.waitFor(() -> ((TextView) oMain.findViewById(it.quarovex.tbus.R.id.text_posizione_corrente)).getText().toString().contains(" "), 5000);
		show(oMain, "main");
	}

	private static void show(Activity oActivity, String sName) throws Exception {
		// Runs the work posted on the main thread first, so the printed text and the picture show
		// the screen's latest state.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("=== " + oActivity.getClass().getSimpleName() + (oActivity.getActionBar() != null ? " - " + oActivity.getActionBar().getTitle() : ""));
		View oRoot = oActivity.getWindow().getDecorView();
		print(oActivity, oRoot);
		// Math.max keeps both sides at least 1, because createBitmap throws for a zero width or
		// height.
		Bitmap oBitmap = Bitmap.createBitmap(Math.max(oRoot.getWidth(), 1), Math.max(oRoot.getHeight(), 1), Bitmap.Config.ARGB_8888);
		oRoot.draw(new Canvas(oBitmap));
		String sFile = "target/screen-" + sName + ".png";
		try (FileOutputStream oOut = new FileOutputStream(sFile)) {
			oBitmap.compress(Bitmap.CompressFormat.PNG, 100, oOut);
		}
		System.out.println("(screenshot: " + sFile + ")");
	}

	private static void print(Activity oActivity, View oView) throws Exception {
		if (!oView.isShown()) return;
		if (oView instanceof WebView) {
			// The page a WebView shows, as text: Robolectric's WebView does not render it.
			String sUrl = shadowOf((WebView) oView).getLastLoadedUrl();
			try (InputStream oIn = oActivity.getAssets().open(sUrl.replace("file:///android_asset/", ""))) {
				// The \A delimiter makes next() return the whole stream as one token.
				String sHtml = new Scanner(oIn, "UTF-8").useDelimiter("\\A").next();
				System.out.println(Html.fromHtml(sHtml).toString().trim());
			}
		}
		else if (oView instanceof TextView && ((TextView) oView).getText().length() > 0) {
			System.out.println(((TextView) oView).getText());
		}
		// Children are visited in order, after their parent, so the text prints top to bottom in
		// layout order.
		if (oView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) oView).getChildCount(); i++) print(oActivity, ((ViewGroup) oView).getChildAt(i));
		}
	}
}
