/*
 * Drives the app-install tracking that BCADAdView starts, under Robolectric, with its HTTP routed
 * to a local TrackingServer through the standard http.proxyHost and http.proxyPort properties.
 * AsyncTask work runs inline, so a tracking request has finished before the next assertion. Each
 * test optionally marks the first start as done in preferences, creates a view with an application
 * ID, then checks the started intents, the stored state and the installs the server recorded.
 */
package torvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.TrackingServer;

@RunWith(RobolectricTestRunner.class)
public class AppTrackingTest {
	/**
	 * Matches ODIN.getODIN1 once setUp stores the ANDROID_ID abc.
	 */
	private static final String UDID = "a9993e364706816aba3e25717850c26c9cd0d89d"; // SHA-1 of "abc"
	private final Application app = RuntimeEnvironment.getApplication();
	private TrackingServer server;

	@Before
	public void setUp() throws Exception {
		// Runs AsyncTask work on the calling thread instead of a background pool.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
		// Port 0 lets the system pick a free port, read back through port().
		server = new TrackingServer(0);
		// Plain-http connections use these properties, so requests to the ad network host reach
		// the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	@After
	public void tearDown() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		// Restores the normal AsyncTask executor for later tests.
		ShadowPausedAsyncTask.reset();
	}

	private BCADAdView trackedView(String applicationID) {
		BCADAdView view = new BCADAdView(app, BCADAdType.BCAD_TYPE_IMAGE, BCADAdSize.BCAD_SIZE_320x50);
		view.setApplicationID(applicationID);
		return view;
	}

	/**
	 * Each key names both the preferences file and the entry in it; TRACKED holds APP_TRACKED once
	 * the first start has run.
	 */
	private static final String TRACKED = "TorvoZo_AppTracking_Prefs_key", BACKUP = "TorvoZo_AppTracking_BackUp_Prefs_key";

	/* The tracking task keeps each state in a preferences file named after its own key */
	private SharedPreferences prefs(String key) {
		return app.getSharedPreferences(key, Context.MODE_PRIVATE);
	}

	/**
	 * commit writes at once, so a view created right after sees the first start as done.
	 */
	private void startedBefore() {
		prefs(TRACKED).edit().putString(TRACKED, "APP_TRACKED").commit();
	}

	@Test
	public void emptyApplicationIDTracksNothing() {
		// An empty ID opens no page, stores no state and reports no install.
		trackedView("").loadRequest(null);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(prefs(TRACKED).getString(TRACKED, null));
		assertEquals(List.of(), server.installs);
	}

	@Test
	public void firstStartOpensTrackingPageThenReturnsToTheApp() {
		// Creating the view is enough to start tracking; no request is needed.
		trackedView("app7");
		assertEquals("APP_TRACKED", prefs(TRACKED).getString(TRACKED, null));
		Intent back = shadowOf(app).getNextStartedActivity();
		assertEquals(AppTrackingActivity.class.getName(), back.getComponent().getClassName());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// NEW_TASK is required because the browser is started from the application context, not an
		// activity.
		assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals("http://ads.adnetwork.example/apptracking.php?appid=app7&udid=" + UDID, browser.getDataString());
		// Building the return activity from its intent shows it finishes straight away in
		// onCreate.
		assertTrue(Robolectric.buildActivity(AppTrackingActivity.class, back).setup().get().isFinishing());
	}

	@Test
	public void laterStartReportsInstallOnceThenStops() {
		startedBefore();
		// With the first start marked done, creating the view reports the install with appid, udid
		// and a ua field.
		BCADAdView view = trackedView("app7");
		assertEquals(1, server.installs.size());
		Map<String, String> install = server.installs.get(0);
		assertEquals("app7", install.get("appid"));
		assertEquals(UDID, install.get("udid"));
		assertTrue(install.containsKey("ua"));
		// Later requests and new views send nothing more: one report per install.
		view.loadRequest(null);
		trackedView("app7");
		assertEquals(1, server.installs.size());
	}

	@Test
	public void unreachableServerIsTriedAgainOnTheNextRequest() throws Exception {
		// Opening and closing a socket yields a port nothing listens on, so the report cannot
		// connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		startedBefore();
		BCADAdView view = trackedView("app7");
		// A failed report leaves the backup state unset.
		assertNull(prefs(BACKUP).getString(BACKUP, null));
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// With the proxy pointing back at the server, the next request retries and the install is
		// recorded.
		view.loadRequest(null);
		assertEquals(1, server.installs.size());
	}
}
