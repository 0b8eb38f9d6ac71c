/*
 * Renders an ad by loading a small HTML page. A script block in the page carries the partner,
 * type, size, device and app parameters, and the page then pulls the remote ad script. loadRequest
 * throttles loads by an expiry time, builds that script and hands it to loadHtml. loadHtml adds
 * viewport and style markup and loads the result base64-encoded. The WebViewClient then reports
 * completion to the listener and, for text ads, asks parentView for a credit label. Every
 * loadRequest and setApplicationID also starts an AppTrackingTask, which reports the application
 * until its stored marks say it is done and then sets stopTracking.
 */
package torvozo.android.sdk;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.List;

public class BCADAdViewWebView extends WebView {
	public String partnerID = "";
	public boolean autoLoadRequest = true;
	public String customAdSize = "320x50";
	public BCADAdView parentView = null;
	private String applicationID = "";
	private BCADAdType adType = BCADAdType.BCAD_TYPE_IMAGE;
	private BCADAdSize adSize = BCADAdSize.BCAD_SIZE_320x50;
	private BCADRequest adRequest = new BCADRequest();
	private Date adDate = null;
	private BCADAdViewListener adViewListener = null;
	private int expiry = 30; //In seconds
	private boolean stopTracking = false;
	private String TAG = "BCADAdViewWebView";
	private Context _ctx;

	public BCADAdViewWebView(Context ctx, BCADAdType adType, BCADAdSize adSize)
	{
		super(ctx);
		_ctx = ctx;
		this.adType =  adType;
		this.adSize = adSize;
		initWebView();
	}

	/**
	 * The parent's measure specs are ignored: the view always takes the ad's pixel size, so a
	 * parent cannot shrink or stretch it.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimensionAsAdSize();
	}

	private void setMeasuredDimensionAsAdSize()
	{
		if (adSize == BCADAdSize.BCAD_SIZE_320x50) {
			setMeasuredDimension(320, 50);
		}
		else if (adSize == BCADAdSize.BCAD_SIZE_CUSTOM) {
			// customAdSize "300x250" measures 300 by 250. "300" throws on size[1] and "abc" throws
			// in parseInt; both fall back to 320x50 and switch adSize, so later measures and
			// getAdSize use the fixed size.
			String[] size = customAdSize.split("x");
			try {
				setMeasuredDimension(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
			} catch (Exception ex) {
				// If there's exception caught, set the ad size as default (320x50)
				setMeasuredDimension(320, 50);
				adSize = BCADAdSize.BCAD_SIZE_320x50;
			}
		}
		else { // Unknown size
			setMeasuredDimension(320, 50);
			adSize = BCADAdSize.BCAD_SIZE_320x50;
		}

	}

	public boolean loadRequest(BCADRequest request)
	{
		// Tracking starts before the expiry check, so every call attempts it, including calls that
		// load nothing.
		trackApp();
		if (request != null) {
			//Override the Ad Request on every new Ad load
			adRequest = request;
			// A positive autorefresh becomes the new throttle interval and stays in effect for
			// later calls that pass null.
			if (request.autorefresh > 0) {
				expiry = request.autorefresh;
			}
		}

		Date currDate = new Date();
		// With the default 30 s expiry, a call 20 s after the last load gives 20000 <= 30000 and
		// returns false, while a call at 31 s loads. The first call, with adDate null, always
		// loads.
		if ((adDate != null) && (currDate.getTime() - adDate.getTime()) <= (expiry*1000)) {
			return false;
		}
		else {
			// adDate is set before the page loads, so even a load that never finishes blocks
			// reloads until the expiry passes.
			adDate = currDate;
			if (adViewListener != null) {
				adViewListener.BCADAdViewWillLoadAd();
			}
		}
		
		String adParamAutoRefresh = "";
		// autorefresh is added to the script only when it is positive.
		if (adRequest.autorefresh > 0) {
			adParamAutoRefresh = "autorefresh:'" +adRequest.autorefresh+ "',";
		}
		// Parameters are sent in this order: partner, ad type, size string, the ODIN.getODIN1
		// value, app id, optional autorefresh, then a fixed browser tag. The second script tag
		// loads the remote script that reads bcads_vars.
		String bcAdJSParam = "<script type='text/javascript'>var bcads_vars={partnerid:'" +partnerID+ "',"
							+"get:'" +getAdType()+ "',"
							+"imgsize:'" +getAdSize()+ "',"
							+"udid:'" +ODIN.getODIN1(_ctx)+ "',"
							+"appid:'" +applicationID+ "',"
							+adParamAutoRefresh
							+"browser:'app_android'"
							+"};</script>"
							+ "<script type='text/javascript' src='https://js.adnetwork.example/bcads.js'></script>"; 
		loadHtml(bcAdJSParam);
		return true;
	}

	/**
	 * Maps the enum to the strings the ad script expects; any type other than text is sent as
	 * image.
	 */
	private String getAdType() {
		if (adType == BCADAdType.BCAD_TYPE_TEXT) {
			return "text";
		}
		else if (adType == BCADAdType.BCAD_TYPE_IMAGE) {
			return "image";
		}
		else {
			return "image";
		}
	}

	private String getAdSize() {
		if (adSize == BCADAdSize.BCAD_SIZE_320x50) {
			return "320x50";
		}
		else if (adSize == BCADAdSize.BCAD_SIZE_CUSTOM) {
			// The raw customAdSize string is sent as is; parsing happens only in onMeasure and
			// loadHtml.
			return customAdSize;
		}
		else {
			return "320x50";
		}
	}

	private void initWebView()
	{	
		// Use WebViewClient to intercept ad clicks
		this.setWebViewClient(new WebViewClient() {
			/** Opens clicked links in an external activity (eg. a browser) instead of inside this webview */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any navigation the page starts, such as an ad click, goes to another app through
				// ACTION_VIEW. NEW_TASK lets startActivity work when _ctx is not an Activity.
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (adViewListener != null) {
					adViewListener.BCADAdViewWillLeaveApplication();
				}
				_ctx.startActivity(intent);
				// Returning true keeps the web view on the ad page instead of following the link.
				return true;
			}
			public void onPageFinished (WebView view, String url) {
				super.onPageFinished(view, url);
				if (adViewListener != null) {
					adViewListener.BCADAdViewDidLoadAd();
				}
				if (parentView != null) {
					// The credit label is added only when parentView was set by
					// BCADAdView.loadRequest and the ad type is text.
					if ("text".equals(getAdType())) {
						parentView.addCreditLabelAnimation();
					}
				}
			}
		});

		this.getSettings().setJavaScriptEnabled(true);

		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		// Transparent background
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	private void loadHtml(String bcAdJavaScriptCode)
	{
		// The viewport maps one CSS pixel to one device pixel at scale 1, matching the pixel size
		// set in onMeasure.
		String header = "<meta name=\"viewport\" content=\"target-densitydpi=device-dpi, width=device-width, initial-scale=1.0, user-scalable=no\">";
		String styleCSS = "";
		// Text ads get a div sized to the ad, with the link as a centered black table cell. For
		// example, customAdSize "300x250" gives a 300px by 250px div.
		if (adType == BCADAdType.BCAD_TYPE_TEXT) {
			int width = 320, height = 50;
			if (adSize == BCADAdSize.BCAD_SIZE_CUSTOM) {
				String[] size = customAdSize.split("x");
				try {
					width = Integer.parseInt(size[0]);
					height = Integer.parseInt(size[1]);
				} catch (Exception ex) {
					// If there's exception caught, set the ad size as default (320x50)
					width = 320;
					height = 50;
					adSize = BCADAdSize.BCAD_SIZE_320x50;
				}
			}
			styleCSS = "<style>"
				+ "body{padding:0;margin:0;background-color:transparent;color:#FFF;}"
				+ "div{width:" +width+ "px;" + "height:" +height+ "px;" + "text-align:center;display:table;}"
				+ "a:link{color:#FFF;}a:visited{color:#FFF;}"
				+ "a{text-decoration:none;display:table-cell;text-align:center;vertical-align: middle;background-color:#000;}"
				+ "</style>";
		}
		else {
			styleCSS = "<style>"
				+ "body{padding:0;margin:0;background-color:transparent;text-align:center;}"
				+ "a{background-color:#000;display:table-cell;}"
				+ "</style>";
		}
		// The markup is passed base64-encoded with the "base64" encoding argument, so characters
		// such as # or % reach the web view unaltered.
		loadData(Base64.encodeToString((header + styleCSS + "<div>" + bcAdJavaScriptCode + "</div>").getBytes(), Base64.NO_WRAP), "text/html", "base64");
	}
	
	public void setListener(BCADAdViewListener adViewListener) {
		this.adViewListener = adViewListener;
	}
	
	/**
	 * Setting the ID also starts tracking, because tracking does nothing while applicationID is
	 * empty.
	 */
	public void setApplicationID(String appID) {
		this.applicationID = appID;
		trackApp();
	}

	/**
	 * stopTracking is set only inside a task, so calls made before a task finishes may start
	 * further tasks.
	 */
	private void trackApp() {
		if (!stopTracking) {
			new AppTrackingTask();
		}
	}
	
	/* Reports the app install to the tracking server; runs itself on creation */
	private class AppTrackingTask extends AsyncTask<Void, Void, Void>{
		private final String SHARED_PREF_KEY = "TorvoZo_AppTracking_Prefs_key";
		private final String SHARED_PREF_KEY_BACKUP = "TorvoZo_AppTracking_BackUp_Prefs_key";
		PendingIntent startTrackingPI, endTrackingPI;
		String udid, ua;
		public AppTrackingTask(){
			// The task runs itself on construction, which is why trackApp only has to create it.
			this.execute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With an empty application ID, stopTracking is set, and nothing shown clears it
			// again.
			if (!"".equals(applicationID)) {
				SharedPreferences persistentPrefs = _ctx.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);
				SharedPreferences.Editor appTrackingState = persistentPrefs.edit();
				String appTrackingPersistentString = persistentPrefs.getString(SHARED_PREF_KEY, null);
				/* if doesn't exist */
				if (appTrackingPersistentString == null){
					udid = ODIN.getODIN1(_ctx);
					/* open the tracking URL in the browser */
					Intent trackingIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://ads.adnetwork.example/apptracking.php?appid="+applicationID+"&udid="+udid));
					trackingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startTrackingPI = PendingIntent.getActivity(_ctx, 0, trackingIntent, 0);
					Intent returnIntent = new Intent(_ctx, AppTrackingActivity.class);
					returnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					endTrackingPI = PendingIntent.getActivity(_ctx, 0, returnIntent, 0);
					// The mark is stored only when the app is in the foreground and online;
					// otherwise nothing is saved and the next trackApp call tries again.
					if (isAppOnForeground() && isOnline()) {
						appTrackingState.putString(SHARED_PREF_KEY, "APP_TRACKED");
						appTrackingState.commit();
						// Opens the tracking URL as an activity, waits 500 ms, then starts
						// AppTrackingActivity to bring the app back to the front.
						try {
							// Activity to start browser
							startTrackingPI.send();
						} catch (PendingIntent.CanceledException e) {}
						try {
							/* Short delay before leaving the browser */
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						try {
							// Activity to leave browser
							endTrackingPI.send();
						} catch (PendingIntent.CanceledException e) {}
					}
				}
				else {
					// Second stage, reached once the primary mark exists: the same report is sent
					// as a direct HTTP GET that also carries the URL-encoded default user agent.
					SharedPreferences persistentPrefsBackup = _ctx.getSharedPreferences(SHARED_PREF_KEY_BACKUP, Context.MODE_PRIVATE);
					SharedPreferences.Editor appTrackingStateBackup = persistentPrefsBackup.edit();
					String appTrackingPersistentStringBackup = persistentPrefsBackup.getString(SHARED_PREF_KEY_BACKUP, null);
					if (appTrackingPersistentStringBackup == null) {
						udid = ODIN.getODIN1(_ctx);
						ua = getUserAgent();
						// The backup mark is written before the request and removed on any
						// exception or non-200 reply, so only a successful report keeps it and a
						// failed one is retried on a later call.
						appTrackingStateBackup.putString(SHARED_PREF_KEY_BACKUP, "APP_TRACKED");
						appTrackingStateBackup.commit();
						boolean success = false;
						try {
							URL url = new URL("http://ads.adnetwork.example/apptracking.php?appid="+applicationID+"&udid="+udid+"&ua="+ua);
							HttpURLConnection connection = (HttpURLConnection)url.openConnection();
							connection.setDoInput(true);
							connection.connect();
							int response = connection.getResponseCode();
							connection.disconnect();
							if (response == HttpURLConnection.HTTP_OK) {
								success = true;
							}
						} catch (Exception e) {
						}
						if (!success)
						{
							appTrackingStateBackup.remove(SHARED_PREF_KEY_BACKUP);
							appTrackingStateBackup.commit();
						}
						else
							stopTracking = true;
					}
					else
						stopTracking = true;
				}
			}	
			else
				stopTracking = true;
			return null;
		}

		/* Checks whether the app's process is in the foreground */
		private boolean isAppOnForeground () {
			ActivityManager activityManager = (ActivityManager) _ctx.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses == null) {
				return false;
			}
			final String packageName = _ctx.getPackageName();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				// Returns true only when a process named after this package has foreground
				// importance; a null process list counts as not in the foreground.
				if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
					return true;
				}
			}
			return false;
		}

		private boolean isOnline() {
			ConnectivityManager cm = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			// Requires an active network that is both available and connected; with no active
			// network the result is false.
			if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
				return true;
			}
			return false;
		}

	}

	private String getUserAgent() {
		String userAgent = "";
		try {
			// The agent is URL-encoded as UTF-8 because it is appended as a query value.
			userAgent = URLEncoder.encode(WebSettings.getDefaultUserAgent(_ctx), "UTF-8"); 
		} 
		catch (Exception e) {
			//If there's any exception caught, user agent will be empty
		}
		return userAgent;
	}

}
