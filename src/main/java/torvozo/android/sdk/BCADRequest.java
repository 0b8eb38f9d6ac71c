/*
 * Holds per-request options for loadRequest; only the auto-refresh interval so far.
 */
package torvozo.android.sdk;

/* An ad request handed to loadRequest */
public class BCADRequest {
	public int autorefresh = 0; //In seconds, 0 for none
}
