/*
 * Exercises BCADAdView under Robolectric: how layout attributes and constructors configure it, the
 * HTML it loads into its child web view, when a request really loads, the listener calls, link
 * handling and the credit label of text ads. Helpers read back the child WebView, decode its last
 * loaded data and take its WebViewClient, so tests can fire page events by hand. AsyncTask work
 * runs inline, so anything the view starts in the background finishes within the call.
 */
package torvozo.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BCADAdViewTest {
	private Activity activity;
	private final List<String> heard = new ArrayList<>();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Builds the view as layout inflation would, always with partner 42 and application app7; type
	 * and size are given as enum names, and customAdSize is empty when unused.
	 */
	private BCADAdView fromLayout(String adType, String adSize, String customAdSize, String autoLoadRequest) {
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.partnerID, "42")
				.addAttribute(R.attr.applicationID, "app7").addAttribute(R.attr.adType, adType)
				.addAttribute(R.attr.adSize, adSize).addAttribute(R.attr.customAdSize, customAdSize);
		return new BCADAdView(activity, attrs.addAttribute(R.attr.autoLoadRequest, autoLoadRequest).build(), 0);
	}

	private static WebView webView(BCADAdView view) {
		// The web view is expected as the view's first child.
		return (WebView) view.getChildAt(0);
	}

	/* The page as the web view reads it: its data URL ends at the first '#', which starts the fragment */
	private static String page(BCADAdView view) {
		ShadowWebView.LoadData loaded = shadowOf(webView(view)).getLastLoadData();
		if (loaded == null) return null;
		String data = loaded.data.split("#")[0];
		// loadData may carry base64 or plain text, so both are read back.
		return "base64".equals(loaded.encoding) ? new String(Base64.decode(data, Base64.DEFAULT)) : data;
	}

	private static WebViewClient client(BCADAdView view) {
		return shadowOf(webView(view)).getWebViewClient();
	}

	private void listenTo(BCADAdView view) {
		view.setListener(new BCADAdViewListener() {
			public void BCADAdViewWillLoadAd() { heard.add("will"); }
			public void BCADAdViewDidLoadAd() { heard.add("did"); }
			public void BCADAdViewWillLeaveApplication() { heard.add("leave"); }
		});
	}

	private static void assertContains(String page, String... parts) {
		// On failure the message shows the missing part and the whole page.
		for (String part : parts) assertTrue(part + " in " + page, page.contains(part));
	}

	@Test
	public void layoutAttributesConfigureTheView() {
		BCADAdView view = fromLayout("BCAD_TYPE_TEXT", "BCAD_SIZE_CUSTOM", "300x100", "false");
		// false means the view waits for an explicit loadRequest.
		assertFalse(view.autoLoadRequest);
		view.loadRequest(new BCADRequest());
		// The custom 300x100 size appears both in imgsize and as the CSS size of the ad div.
		assertContains(page(view), "partnerid:'42',", "get:'text'", "imgsize:'300x100'", "appid:'app7'",
				"browser:'app_android'", "div{width:300px;height:100px;", "src='https://js.adnetwork.example/bcads.js'");
	}

	@Test
	public void leftOutAttributesKeepTheDefaults() {
		// No attributes at all: empty IDs, image type, 320x50 and auto-loading on.
		BCADAdView view = new BCADAdView(activity, Robolectric.buildAttributeSet().build(), 0);
		assertTrue(view.autoLoadRequest);
		view.loadRequest(null);
		assertContains(page(view), "partnerid:'',", "get:'image'", "imgsize:'320x50'", "appid:''",
				"a{background-color:#000;display:table-cell;}");
	}

	@Test
	public void viewInCodeHoldsTheWebViewAtTopCentre() {
		BCADAdView view = new BCADAdView(activity, BCADAdType.BCAD_TYPE_IMAGE, BCADAdSize.BCAD_SIZE_320x50);
		activity.setContentView(view);
		// Idling the main looper lets layout run, so measured sizes are set.
		shadowOf(Looper.getMainLooper()).idle();
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) webView(view).getLayoutParams();
		assertTrue(params.getRule(RelativeLayout.ALIGN_PARENT_TOP) != 0 && params.getRule(RelativeLayout.CENTER_HORIZONTAL) != 0);
		assertEquals(320, webView(view).getMeasuredWidth());
		assertEquals(50, webView(view).getMeasuredHeight());
	}

	@Test
	public void requestLoadsOncePerExpiry() throws Exception {
		BCADAdView view = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_320x50", "", "false");
		listenTo(view);
		BCADRequest request = new BCADRequest();
		// A one-second refresh sets when the loaded ad expires.
		request.autorefresh = 1;
		view.loadRequest(request);
		String first = page(view);
		assertContains(first, "udid:'", "autorefresh:'1',browser:'app_android'");
		BCADRequest second = new BCADRequest();
		second.autorefresh = 1;
		// Asking the web view again before expiry returns false and leaves the page and listener
		// untouched.
		assertFalse(((BCADAdViewWebView) webView(view)).loadRequest(second));
		assertEquals(first, page(view));
		// After 1.1 s the expiry has passed, so this request loads again; the listener hears will
		// once per real load, twice in all.
		Thread.sleep(1100);
		view.loadRequest(null);
		assertEquals(List.of("will", "will"), heard);
	}

	@Test
	public void autoLoadsOnlyWhenAsked() {
		// Attaching an auto-loading view loads the page with no call from the test.
		BCADAdView auto = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_320x50", "", "true");
		activity.setContentView(auto);
		assertContains(page(auto), "get:'image'");
		BCADAdView waiting = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_320x50", "", "false");
		activity.setContentView(waiting);
		// A view that waits has loaded nothing until loadRequest.
		assertNull(page(waiting));
		waiting.loadRequest(null);
		assertContains(page(waiting), "get:'image'");
	}

	@Test
	public void customSizeMeasuresAndBadSizeFallsBack() {
		BCADAdView custom = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_CUSTOM", "300x100", "true");
		activity.setContentView(custom);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, webView(custom).getMeasuredWidth());
		assertEquals(100, webView(custom).getMeasuredHeight());
		// A size without x between the numbers falls back to 320x50, both when measuring and in
		// the text ad's CSS.
		BCADAdView bad = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_CUSTOM", "300-100", "true");
		activity.setContentView(bad);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(320, webView(bad).getMeasuredWidth());
		assertEquals(50, webView(bad).getMeasuredHeight());
		BCADAdView badText = fromLayout("BCAD_TYPE_TEXT", "BCAD_SIZE_CUSTOM", "300-100", "false");
		badText.loadRequest(null);
		assertContains(page(badText), "div{width:320px;height:50px;");
	}

	@Test
	public void listenerHearsLoadFinishAndLeave() {
		BCADAdView view = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_320x50", "", "false");
		listenTo(view);
		view.loadRequest(null);
		// The load gives will, page finish gives did and following a link gives leave, in that
		// order.
		client(view).onPageFinished(webView(view), "about:blank");
		client(view).shouldOverrideUrlLoading(webView(view), "http://example.com/ad");
		assertEquals(List.of("will", "did", "leave"), heard);
	}

	@Test
	public void clickedLinkOpensOutsideTheApp() {
		BCADAdView view = fromLayout("BCAD_TYPE_IMAGE", "BCAD_SIZE_320x50", "", "false");
		// true tells the web view not to follow the link itself; the view sends it to a browser
		// intent.
		assertTrue(client(view).shouldOverrideUrlLoading(webView(view), "http://example.com/ad"));
		Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/ad", intent.getDataString());
		// NEW_TASK lets the browser start outside the app's own task.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void textAdShowsCreditLabelThenRemovesIt() {
		List<String> shown = new ArrayList<>();
		// Both types run, yet only one label appears, so the image ad adds no child view.
		for (String adType : new String[] {"BCAD_TYPE_TEXT", "BCAD_TYPE_IMAGE"}) {
			BCADAdView view = fromLayout(adType, "BCAD_SIZE_320x50", "", "true");
			activity.setContentView(view);
			// Times are counted in whole seconds from the page finish.
			long finished = SystemClock.uptimeMillis();
			view.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
				public void onChildViewAdded(View parent, View child) {
					shown.add(((TextView) child).getText() + " at " + (SystemClock.uptimeMillis() - finished) / 1000);
				}
				public void onChildViewRemoved(View parent, View child) {
					shown.add("removed at " + (SystemClock.uptimeMillis() - finished) / 1000);
				}
			});
			client(view).onPageFinished(webView(view), "about:blank");
			// Idling five seconds runs the delayed posts: the label is added one second after
			// finish and removed at four.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertEquals(List.of("Ads by AdNetwork at 1", "removed at 4"), shown);
	}
}
