package it.quarovex.tbus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.quarovex.stub.Phone;
import it.quarovex.util.FormHelper;
import it.quarovex.util.Util;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	private Context m_oContext;

	@Before
	public void setUp() throws Exception {
		Phone.start();
		m_oContext = RuntimeEnvironment.getApplication();
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Runs the main thread until the ad tasks queued so far (config, then the delayed page) have ended. */
	private static void adTasksDone() throws Exception {
		for (int i = 0; i < 2; i++) {
			CountDownLatch oLatch = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(oLatch::countDown);
			assertTrue(oLatch.await(10, TimeUnit.SECONDS));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The small banner at the bottom of the screen, or null. */
	private static AdView banner(Activity oActivity) {
		LinearLayout oMain = (LinearLayout) oActivity.findViewById(R.id.linear_layout_main);
		View oLast = oMain.getChildAt(oMain.getChildCount() - 1);
		return oLast instanceof AdView ? (AdView) oLast : null;
	}

	/** The home entered with sConfig cached for it iSecondsAgo; true when it opens the full-screen page. */
	private boolean home(String sConfig, int iSecondsAgo, boolean bBanner) throws Exception {
		CacheHelper oCh = new CacheHelper(m_oContext);
		oCh.getWritableDatabase().execSQL("DELETE FROM cache_admob");
		oCh.getWritableDatabase().execSQL("INSERT INTO cache_admob (screen_name, dati_admob, inserimento) VALUES (?, ?, datetime('now', ?))", new Object[] {"home", sConfig, "-" + iSecondsAgo + " second"});
		oCh.close();
		MainActivity oHome = Robolectric.buildActivity(MainActivity.class).setup().get();
		adTasksDone();
		assertEquals(sConfig, bBanner, banner(oHome) != null);
		Intent oNext = shadowOf(oHome).getNextStartedActivity();
		return oNext != null && oNext.getComponent().getClassName().equals(BannerActivity.class.getName());
	}

	private static String conf(String sType1, int iFreq1, int iShow1, String sType2, int iFreq2, int iShow2) {
		return "[{\"ads_banner_type\":\"" + sType1 + "\",\"ads_frequency_on_entry\":\"" + iFreq1 + "\",\"ads_show_on_entry\":\"" + iShow1 + "\"},"
				+ "{\"ads_banner_type\":\"" + sType2 + "\",\"ads_frequency_on_entry\":\"" + iFreq2 + "\",\"ads_show_on_entry\":\"" + iShow2 + "\"}]";
	}

	@Test
	public void eachScreenAsksItsAdConfigShowsTheBannerAndOpensTheFullScreenPage() throws Exception {
		// Both ads were last shown 10 s ago; the stub's home config: full screen every 5 / 1.666 s, banner every 1 / 1.666 s.
		FormHelper.setPreference(m_oContext, "fullscreeen", now() - 10);
		FormHelper.setPreference(m_oContext, "small", now() - 10);
		MainActivity oHome = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(Phone.waitFor(() -> banner(oHome) != null, 10000));
		assertEquals(AdSize.BANNER, banner(oHome).m_oAdSize);
		assertEquals(oHome.getString(R.string.admob_unit_id), banner(oHome).m_sAdUnitId);
		assertTrue(Phone.waitFor(() -> shadowOf(oHome).peekNextStartedActivity() != null, 5000));
		Intent oPage = shadowOf(oHome).getNextStartedActivity();
		assertEquals(BannerActivity.class.getName(), oPage.getComponent().getClassName());
		BannerActivity oBanner = Robolectric.buildActivity(BannerActivity.class, oPage).setup().get();
		LinearLayout oMain = (LinearLayout) oBanner.findViewById(R.id.linear_layout_main);
		assertEquals(AdSize.MEDIUM_RECTANGLE, ((AdView) oMain.getChildAt(oMain.getChildCount() - 1)).m_oAdSize);

		// The planner's input screen asks under its own name; each answer is cached under its screen's name.
		Robolectric.buildActivity(CalcolaPercorsoActivity.class).setup();
		adTasksDone();
		Cursor oCursor = new CacheHelper(m_oContext).getWritableDatabase().rawQuery("SELECT screen_name FROM cache_admob ORDER BY screen_name", null);
		assertEquals(2, oCursor.getCount());
		oCursor.moveToNext();
		assertEquals("calcola_percorso_input", oCursor.getString(0));
		oCursor.moveToNext();
		assertEquals("home", oCursor.getString(0));
		oCursor.close();
	}

	@Test
	public void adConfigBranches() throws Exception {
		// Fewer than two entries, or an answer that can't be read: the banner, no counters, no page.
		assertFalse(home(conf("fullscreen", 0, 1, "small", 0, 1).split(",\\{")[0] + "]", 0, true));
		assertFalse(home("not json", 0, true));
		// The types taken from the other entry: the banner from the first, the page from the second.
		assertTrue(home(conf("small", 0, 0, "fullscreen", 0, 1), 0, false));
		assertFalse(home(conf("small", 0, 1, "fullscreen", 0, 0), 0, true));
		// In their own places.
		assertTrue(home(conf("fullscreen", 0, 1, "small", 0, 0), 0, false));
		// Show flags off.
		assertFalse(home(conf("fullscreen", 0, 0, "small", 0, 0), 0, false));
		// Kept 300 s: a config cached 290 s ago is used, one cached 310 s ago is asked again (the stub's first entry only stamps).
		assertFalse(home("[]", 290, true));
		assertFalse(home("[]", 310, false));
		assertTrue((Long) FormHelper.getPreference(m_oContext, "small", -1L) > 0);
	}

	@Test
	public void incAndTestCounterIntervals() throws Exception {
		MainActivity oHome = Robolectric.buildActivity(MainActivity.class).get();
		Method oCounter = BaseActivity.class.getDeclaredMethod("incAndTestCounter", String.class, int.class);
		oCounter.setAccessible(true);
		// Frequency 0: always, nothing stamped.
		assertTrue((Boolean) oCounter.invoke(oHome, "small", 0));
		assertEquals(-1L, FormHelper.getPreference(m_oContext, "small", -1L));
		// The first call only stamps.
		assertFalse((Boolean) oCounter.invoke(oHome, "small", 5));
		long lStamp = (Long) FormHelper.getPreference(m_oContext, "small", -1L);
		assertTrue(Math.abs(lStamp - now()) <= 1);
		// Later: after frequency / 1.666 s (5 gives 3 s, 300 gives 180 s), restamping.
		long[][] aCases = {{2, 5, 0}, {4, 5, 1}, {179, 300, 0}, {181, 300, 1}};
		for (long[] a : aCases) {
			FormHelper.setPreference(m_oContext, "small", now() - a[0]);
			assertEquals(Arrays.toString(a), a[2] == 1, oCounter.invoke(oHome, "small", (int) a[1]));
			assertEquals(Arrays.toString(a), a[2] == 1, Math.abs((Long) FormHelper.getPreference(m_oContext, "small", -1L) - now()) <= 1);
		}
	}

	@Test
	public void purchaseCheckFollowsTheKeyFileAndTalkBack() throws Exception {
		File oKey = new File(Environment.getExternalStorageDirectory().getAbsoluteFile(), "/Android/data/.tbuskey");
		oKey.getParentFile().mkdirs();
		assertFalse(oKey.exists());
		assertFalse(TbusUtil.isBanerDisabled(m_oContext));
		assertTrue(Util.writeFile("/Android/data/.tbuskey", "not a key"));
		assertFalse(TbusUtil.isBanerDisabled(m_oContext));
		assertTrue(Util.writeFile("/Android/data/.tbuskey", Util.desEncrypt(Constants.TBUS_DES_KEY, "0123456789ABCDEF0123456789ABCDEF-PAYED")));
		assertFalse(TbusUtil.isBanerDisabled(m_oContext)); // another device's key

		// Paid here (test code only): no ad config asked, no banner.
		TbusUtil.setBanerDisabled(m_oContext);
		assertTrue(TbusUtil.isBanerDisabled(m_oContext));
		MainActivity oHome = Robolectric.buildActivity(MainActivity.class).setup().get();
		adTasksDone();
		assertNull(banner(oHome));
		Cursor oCursor = new CacheHelper(m_oContext).getWritableDatabase().rawQuery("SELECT * FROM cache_admob", null);
		assertEquals(0, oCursor.getCount());
		oCursor.close();

		// TalkBack running: no ads, key or not.
		assertTrue(oKey.delete());
		ActivityManager.RunningAppProcessInfo oTalkBack = new ActivityManager.RunningAppProcessInfo();
		oTalkBack.processName = "com.google.android.marvin.talkback";
		shadowOf((ActivityManager) m_oContext.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(oTalkBack));
		assertTrue(TbusUtil.isBanerDisabled(m_oContext));
	}
}
