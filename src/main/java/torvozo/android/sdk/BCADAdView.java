/*
 * Wraps an ad web view in a RelativeLayout. It reads partner, application, type, size and
 * auto-load settings from XML attributes or takes them from the code constructor, then places the
 * web view centered at the top. Each loadRequest copies the public partnerID, customAdSize and
 * autoLoadRequest fields into the web view just before loading, so changes to those fields take
 * effect on the next load. When the window becomes visible and autoLoadRequest is set, a load
 * starts with no request. For text ads the web view calls back into addCreditLabelAnimation to
 * show a credit label that fades out.
 */
package torvozo.android.sdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class BCADAdView extends RelativeLayout {
	private BCADAdViewWebView adWebView;
	public String partnerID = "";
	public boolean autoLoadRequest = true;
	public String customAdSize = "320x50";
	private String applicationID = "";
	private String TAG = "BCADAdView";
	private String CREDIT = "Ads by AdNetwork";
	private Context _ctx;
	
    public BCADAdView(Context context) {
        this(context, null);
    }

    public BCADAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BCADAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        BCADAdType adType = BCADAdType.BCAD_TYPE_IMAGE;
        BCADAdSize adSize = BCADAdSize.BCAD_SIZE_320x50;
		// An attribute overrides a field default only when it is present; a missing string
		// attribute keeps the empty or "320x50" default.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BCADAdView, defStyle, 0);
        if (a.getString(R.styleable.BCADAdView_partnerID) != null) partnerID = a.getString(R.styleable.BCADAdView_partnerID);
        if (a.getString(R.styleable.BCADAdView_applicationID) != null) applicationID = a.getString(R.styleable.BCADAdView_applicationID);
        // Only the enum value 1 selects a text ad; 0 or any other value keeps the image default.
        if (a.getInt(R.styleable.BCADAdView_adType, 0) != 0) if (a.getInt(R.styleable.BCADAdView_adType, 0) == 1) adType = BCADAdType.BCAD_TYPE_TEXT;
        // Only value 1 selects a custom size, and only then is customAdSize read; any other value
        // keeps the fixed 320x50 size.
        if (a.getInt(R.styleable.BCADAdView_adSize, 0) != 0) {
        	if (a.getInt(R.styleable.BCADAdView_adSize, 0) == 1) {
        		adSize = BCADAdSize.BCAD_SIZE_CUSTOM;
        		if (a.getString(R.styleable.BCADAdView_customAdSize) != null) customAdSize = a.getString(R.styleable.BCADAdView_customAdSize);
        	}
		}
        if (a.getBoolean(R.styleable.BCADAdView_autoLoadRequest, true) == false) autoLoadRequest = false;
        a.recycle();
		_ctx = context;
    	// Type and size are fixed when the web view is built, while partnerID and the size string
    	// are handed over again on every load.
    	adWebView = new BCADAdViewWebView(context, adType, adSize);
    	adWebView.setApplicationID(applicationID);
        initAdViewLayout();
    }
    
    /**
     * Code-only constructor: partnerID, applicationID and customAdSize keep their defaults until
     * set through the fields or setApplicationID.
     */
    public BCADAdView(Context context, BCADAdType adType, BCADAdSize adSize) {
    	super(context);
		_ctx = context;
    	adWebView = new BCADAdViewWebView(context, adType, adSize);
        initAdViewLayout();
    }
    
    public void loadRequest(BCADRequest request) {
    	// Pass the view's params on to BCADAdViewWebView
    	adWebView.partnerID = this.partnerID;
    	adWebView.customAdSize = this.customAdSize;
    	adWebView.autoLoadRequest = this.autoLoadRequest;
    	// parentView lets the web view ask this layout for the credit label once a text ad page
    	// finishes.
    	adWebView.parentView = this;
        adWebView.loadRequest(request);
    }
    
    public void setListener(BCADAdViewListener adViewListener) {
    	adWebView.setListener(adViewListener);
    }
    
    public void setApplicationID(String appID) {
    	this.applicationID = appID;
    	adWebView.setApplicationID(appID);
    }
    
    /**
     * Every change to visible attempts a load, but the web view's expiry check drops it if the
     * last ad is younger than the expiry time, so repeated visibility changes do not reload each
     * time.
     */
    protected void onWindowVisibilityChanged(int visibility) {
    	// Automatically trigger "loadRequest" when the window becomes VISIBLE
    	if (visibility == View.VISIBLE) {
    		if (autoLoadRequest) {
    			loadRequest(null);
    		}
    	}
    }
    
    private void initAdViewLayout() {
    	this.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        //Parameters for ad webview
        LayoutParams topCenterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        topCenterParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,1);
        topCenterParams.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
        // Id 1 is the anchor that the credit label's ALIGN_BOTTOM and ALIGN_RIGHT rules refer to,
        // which puts the label at the web view's lower right corner.
        adWebView.setId(1);
        adWebView.setLayoutParams(topCenterParams);
        this.addView(adWebView);
    }
    
    /** Called if BCADAdView is text */
    public void addCreditLabelAnimation()
    {
    	LayoutParams creditLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    	creditLayout.addRule(RelativeLayout.ALIGN_BOTTOM,1);
    	creditLayout.addRule(RelativeLayout.ALIGN_RIGHT,1);
    	final TextView creditLabel = new TextView(_ctx);
    	creditLabel.setText(CREDIT);
    	creditLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX,14);
    	creditLabel.setTextColor(Color.parseColor("#CCCCCC"));
    	creditLabel.setLayoutParams(creditLayout);
    	
    	// Timeline from the call: the label is added at 1 s, stays opaque through the 2 s start
    	// offset, fades over 1 s and is removed at about 4 s.
    	Runnable showAndHideCreditLabel = new Runnable() {
    		public void run () {
	            AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
	            animation.setStartOffset(2000L); // delay 2 seconds
	            animation.setDuration(1000L);
	            animation.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						creditLabel.setVisibility(View.GONE);
						removeCreditLabel(creditLabel);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
	            });
	            addCreditLabel(creditLabel);
	            creditLabel.startAnimation(animation);
    		}
    	};
    	// Show the label after a short delay
    	new Handler().postDelayed(showAndHideCreditLabel, 1000);
    }
    
    private void addCreditLabel(TextView label) {
    	this.addView(label);
    }
    
    private void removeCreditLabel(TextView label) {
    	this.removeView(label);
    }
}
