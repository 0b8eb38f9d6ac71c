/*
 * Finishes as soon as it is created, so starting it only brings the app's task forward.
 */
package torvozo.android.sdk;

import android.app.Activity;
import android.os.Bundle;

/* Started after the tracking URL was opened in the browser, to bring the user back to the app */
public class AppTrackingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
