/*
 * Ad web view callbacks: load starting, page finished, click leaving the app.
 */
package torvozo.android.sdk;

public interface BCADAdViewListener {
    void BCADAdViewWillLoadAd();
    void BCADAdViewDidLoadAd();
    void BCADAdViewWillLeaveApplication();
}
