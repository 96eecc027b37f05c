/*
 * Tests the terms screen, which loads disclaimer.htm from assets into a WebView and handles link
 * taps through its WebViewClient. The "disclaimer_accetato" preference sets the behaviour. On a
 * first start, accepting stores "SI", starts MainActivity and finishes, and once it is "SI" a
 * later start finishes and starts MainActivity at once. From the menu ("MENU"), other links open
 * with ACTION_VIEW and accepting only finishes. link reads hrefs from the asset, so the tests
 * follow the page's links.
 */
package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;

@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {
	@Before
	public void setUp() throws Exception {
		Phone.start();
	}

	/** The first href of the terms page that matches, as the person would tap it. */
	private static String link(DisclaimerActivity oActivity, String sRegex) throws Exception {
		// try-with-resources closes the asset stream even if the match fails.
		try (InputStream oIn = oActivity.getAssets().open("disclaimer.htm")) {
			// The "\A" delimiter makes Scanner return the whole file as one token; group 1 is the
			// href value, matched by the caller's regex inside the quotes.
			Matcher oMatcher = Pattern.compile("href=\"(" + sRegex + ")\"").matcher(new Scanner(oIn, "UTF-8").useDelimiter("\\A").next());
			// Fails if the page has no matching link.
			assertTrue(oMatcher.find());
			return oMatcher.group(1);
		}
	}

	@Test
	public void firstStartShowsTermsAcceptOpensHomeAndLaterStartsSkipThem() throws Exception {
		DisclaimerActivity oActivity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		WebView oWebView = (WebView) oActivity.findViewById(R.id.web_view_disclaimer);
		assertEquals("file:///android_asset/disclaimer.htm", shadowOf(oWebView).getLastLoadedUrl());

		// Calls shouldOverrideUrlLoading directly, as the WebView would on a tap; true means the
		// client handled the link itself.
		assertTrue(shadowOf(oWebView).getWebViewClient().shouldOverrideUrlLoading(oWebView, link(oActivity, "[^\"]*accetta_continua[^\"]*")));
		assertEquals("SI", FormHelper.getPreference(oActivity, "disclaimer_accetato", "NO"));
		assertEquals(MainActivity.class.getName(), shadowOf(oActivity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(oActivity.isFinishing());

		DisclaimerActivity oLater = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		// No tap needed: with the preference already "SI", the screen leaves during setup.
		assertTrue(oLater.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(oLater).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void fromTheMenuAcceptReturnsAndOtherLinksOpenOutside() throws Exception {
		// Set before the build so that onCreate sees "MENU".
		FormHelper.setPreference(RuntimeEnvironment.getApplication(), "disclaimer_accetato", "MENU");
		DisclaimerActivity oActivity = Robolectric.buildActivity(DisclaimerActivity.class).setup().get();
		WebView oWebView = (WebView) oActivity.findViewById(R.id.web_view_disclaimer);

		// The negative lookahead skips hrefs containing accetta_continua, so this picks the first
		// other http link.
		String sOther = link(oActivity, "(?![^\"]*accetta_continua)http[^\"]*");
		shadowOf(oWebView).getWebViewClient().shouldOverrideUrlLoading(oWebView, sOther);
		Intent oView = shadowOf(oActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, oView.getAction());
		assertEquals(sOther, oView.getDataString());

		shadowOf(oWebView).getWebViewClient().shouldOverrideUrlLoading(oWebView, link(oActivity, "[^\"]*accetta_continua[^\"]*"));
		// Accepting from the menu starts nothing and only finishes, yet the preference still
		// becomes "SI".
		assertNull(shadowOf(oActivity).getNextStartedActivity());
		assertTrue(oActivity.isFinishing());
		assertEquals("SI", FormHelper.getPreference(oActivity, "disclaimer_accetato", "NO"));
	}
}
