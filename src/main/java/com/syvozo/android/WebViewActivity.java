/*
 * Shows a URL in a dimmed popup web view and reports back to the caller through the activity
 * result: RESULT_OK from the close button, RESULT_CANCELED for a missing URL, a load error, or
 * back with no page history. The static show methods start it for result, and the static instance
 * field, set in onCreate and cleared in onDestroy, lets them refuse a second popup while one is
 * up. One show takes a ready URL; the other builds it on a worker thread with a UrlBuilder and may
 * start a subclass. The WebViewClient's loadingFinished and redirect flags decide when the
 * progress bar gives way to the page.
 */
package com.syvozo.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.syvozo.R;
import com.syvozo.android.main.MainActivity;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;

import java.util.Date;

/**
 * Activity that shows a URL in a popup web view. A progress bar is shown
 * until the page, including any redirects, has finished loading.
 */
public class WebViewActivity extends Activity {
	
	private static final String TAG = "->WebViewActivity";
	private static final String URL_EXTRA = "url";
	private static String REQUEST_CODE_EXTRA = "request_code";

	/**
	 * Set in onCreate and cleared first thing in onDestroy; both show methods and both isShown
	 * methods read it to refuse a second popup.
	 */
	private static WebViewActivity instance = null;
	
	private String _url = null;
	
	private WebView webview = null;
	private LinearLayout progressBarLayout;
	private TextView progressBarText;
	
	/**
	 * Starts true so that the first onPageFinished after the initial load, with no redirect
	 * pending, hides the progress bar; it turns false whenever the client takes over a navigation.
	 */
	private boolean loadingFinished = true;
	/**
	 * Set when a navigation is taken over while the previous one has not finished; the next
	 * onPageFinished consumes it and keeps the progress bar up.
	 */
	private boolean redirect = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.webview);
	    
	    // Only one instance can be shown at a time
	    instance = this;
	    
	    Intent intent = getIntent();
	    _url = intent.getStringExtra(URL_EXTRA);
	    
	    // A missing URL, which a UrlBuilder returning null also produces, ends the popup at once
	    // with RESULT_CANCELED; the layout is already set, so onDestroy still finds the web view.
	    if (_url == null) {
	    	Logger.e(TAG, "No URL was provided to WebViewActivity");
	    	Toast.makeText(WebViewActivity.this, "Internal error in webview process", Toast.LENGTH_SHORT).show();
	    	setResult(Activity.RESULT_CANCELED);
			finish();
	    } else {
	    	
			// Dim the background behind the popup
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// On the 0 to 1 dim scale, 0.65 darkens the caller's screen by about two thirds.
			lp.dimAmount = 0.65f;
			getWindow().setAttributes(lp);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    
    	
    	Button popupCloseBtn = (Button) findViewById(R.id.popupCloseBtn);
    	progressBarText = (TextView) findViewById(R.id.progressBarText);
    	progressBarText.setTypeface(FontsOverride.appTypeface);

		// Without the extra, the code is CATALOG_REQUEST_CODE (105), which selects the catalog wait text and the
		// my-library close caption. Any other code gets the generic texts.
		int requestCode = intent.getIntExtra(REQUEST_CODE_EXTRA, MainActivity.CATALOG_REQUEST_CODE);
		
			if(MainActivity.CATALOG_REQUEST_CODE == requestCode){
				progressBarText.setText(getString(R.string.progress_bar_wait_catalog_text));
				popupCloseBtn.setText(getResources().getString(R.string.webview_close_button_caption_mylibrary));
			}else{
				progressBarText.setText(getString(R.string.progress_bar_wait_text));
				popupCloseBtn.setText(getResources().getString(R.string.webview_close_button_caption_close));
			}

    	
		popupCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Stats.reportView("Android: Download books");
				Stats.reportEvent("Library", "Close downloaded books", UserAgent.user.email, 1L);
				
				// The close button is the only path that returns RESULT_OK to the caller.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		
		// Both the web view and the progress layout must be assigned before showProgressBar, which
		// touches both.
		webview = initializeWebView();
		progressBarLayout = (LinearLayout)findViewById(R.id.progressBarLayout);
		
		// The page stays hidden behind the progress text until onPageFinished decides the last
		// redirect has loaded.
		showProgressBar(true);
		
	    Logger.d(TAG, "Loading URL:" + _url);
		webview.loadUrl(_url);
	    }	     
    }
	
	@Override
	protected void onDestroy() {
		
		// Cleared before teardown so that a new popup can be requested as soon as this one is
		// going away.
		instance = null;
		
		// Looked up again rather than read from the field, because the field stays null when
		// onCreate ended early for a missing URL.
		final WebView webview = (WebView) findViewById(R.id.theWebView);
		// clearing all webview resources
        // stop loading the url
        webview.stopLoading();
        webview.clearFormData();
        webview.clearAnimation();
        webview.clearDisappearingChildren();
        webview.clearView();
        webview.clearHistory();
        webview.destroyDrawingCache();
        webview.freeMemory();
        ViewGroup parenViewGroup = (ViewGroup) webview.getParent();
        if (parenViewGroup != null)
            parenViewGroup.removeView(webview);

        webview.removeAllViews();
        webview.destroy(); 		
        
		super.onDestroy();
		System.gc();
		
		stopService(getIntent());
	}
	
	
	@Override
	public void onBackPressed() {
		WebView localWebview = (WebView) findViewById(R.id.theWebView);
		// Back walks the web view's own history first; only with no page to return to does it
		// close the popup with RESULT_CANCELED.
		if(localWebview.canGoBack()) {
			localWebview.goBack();
		}else{
			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	/**
	 * 
	 * @return configured WebView, where page redirection is tracked so that the progress bar
	 * is hidden only once the final page has loaded
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView initializeWebView() {
		WebView localWebview = (WebView) findViewById(R.id.theWebView);
		localWebview.setVerticalScrollBarEnabled(true);
		localWebview.getSettings().setJavaScriptEnabled(true);
		localWebview.setWebViewClient(new WebViewClient() {

			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                // Example: two navigations are taken over before any page finishes. The first only
                // clears loadingFinished, and the second sees it false and sets redirect. The next
                // onPageFinished clears redirect and keeps the bar, and the one after that sets
                // loadingFinished and hides it.
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false;
                view.loadUrl(urlNewString);
                // Loading the URL here and returning true keeps every navigation inside this web
                // view and routes it through the two flags.
                return true;
            }
			
            @Override
            public void onPageFinished(WebView view, String url) {
            	Logger.d(TAG, "Page " + url + " finished " + new Date());
            	if(!redirect){
                    loadingFinished = true;
                }

                // Only a finish with no pending redirect reveals the page; otherwise the flag is
                // consumed so that a later finish can.
                if(loadingFinished && !redirect){
                    showProgressBar(false);
                    view.setVisibility(View.VISIBLE);
                } else{
                    redirect = false;
                }
            }
            

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// A reported load error closes the popup with RESULT_CANCELED after a toast,
				// whatever stage of a redirect chain it hits.
				Logger.e(TAG, "Error " + failingUrl +  ": " + description);
				Toast.makeText(WebViewActivity.this, "Couldn't reach the server, try again later", Toast.LENGTH_LONG).show();
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		
		localWebview.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
			{
				// Alerts are logged as errors and confirmed at once; returning true means no
				// dialog is shown and the script goes on.
				Logger.e(TAG, url + ": " + message);
				result.confirm();				                
				return true;
			     }
			
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Logger.v(TAG, sourceID  + " (" + lineNumber + "): " + message);
			}
			
		});
		return localWebview;
	}
	
	/**
	 * Starts the activity for the given URL, unless one is already shown.
	 * 
	 */
	public static void show(final Activity activity, String url, int request_code) {
		
		// The toast is posted from a short-lived thread back onto the caller's UI thread.
		if (instance != null) {
	    	Logger.e(TAG, "Can't start a WebViewActivity, one is already shown");
	    	new Thread() {
	    		@Override
	    		public void run() {
	    			activity.runOnUiThread(new Runnable() {
	    				@Override
						public void run() {
	    					Toast.makeText(activity, "Internal error in webview process", Toast.LENGTH_SHORT).show();
	    				}
	    			});
	    		}
	    	}.start();
		}
		else {
		
			Intent intent = new Intent(activity, WebViewActivity.class);
			Logger.v(TAG, "URL=" + url);
			intent.putExtra(URL_EXTRA, url);
			intent.putExtra(REQUEST_CODE_EXTRA, request_code);
			// The request code is sent both as the extra that picks the texts in onCreate and as
			// the code the caller's onActivityResult receives.
			activity.startActivityForResult(intent, request_code);
		}
	}
	
	public static boolean isShown() {
		return instance != null;
	}

	/**
	 * Whether the page shown is one of the given class.
	 */
	static boolean isShown(Class<? extends WebViewActivity> page) {
		// Compares the exact runtime class, so a subclass of the given page does not count as that
		// page.
		return instance != null && instance.getClass() == page;
	}

	/**
	 * Builds the URL of a page; it may wait for the server (a one-time token in it).
	 */
	interface UrlBuilder {
		String build();
	}

	/**
	 * Starts the page of the given class for result, once its URL is built off the UI thread.
	 */
	static void show(final Activity caller, final Class<? extends WebViewActivity> page, final UrlBuilder urlBuilder,
			final int requestCode) {
		if (isShown()) {
			// Here instance is non-null, so the null URL is never put into an intent.
			show(caller, null, requestCode); // the first show refuses a second popup, with its toast
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// build may wait on the server, so it runs on this worker thread, and the activity
				// is then started back on the caller's UI thread.
				final String url = urlBuilder.build();
				caller.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(caller, page);
						intent.putExtra(URL_EXTRA, url);
						intent.putExtra(REQUEST_CODE_EXTRA, requestCode);
						caller.startActivityForResult(intent, requestCode);
					}
				});
			}
		}.start();
	}

	/**
	 * INVISIBLE rather than GONE keeps the space of both views in the layout while they swap.
	 */
	private void showProgressBar(boolean show) {
		if(show){
			progressBarLayout.setVisibility(View.VISIBLE);
			webview.setVisibility(View.INVISIBLE);
		} else {
			progressBarLayout.setVisibility(View.INVISIBLE);
			webview.setVisibility(View.VISIBLE);
		}			
	}	
	
}
