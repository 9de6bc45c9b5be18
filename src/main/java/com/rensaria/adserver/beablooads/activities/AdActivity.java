/*
 * Shows the URL passed in the launching Intent under Params.URL in a full-screen WebView, with the
 * whole view built in code rather than from a layout. onCreate stacks a 40dp light bar, a 2dp
 * yellow strip and the WebView inside one RelativeLayout, and puts a text button at the top right
 * that finishes the activity. The Back key walks back through the WebView history before closing.
 * RensariaWebClient keeps http and https links inside the WebView and hands every other scheme to
 * an outside app.
 */
package com.rensaria.adserver.beablooads.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.rensaria.adserver.beablooads.constants.General.Params;
import com.rensaria.adserver.beablooads.helpers.Helper;

/**
 * The Class AdActivity.
 */
public class AdActivity extends Activity {

	WebView webView;
	/**
	 * These ids let the RelativeLayout BELOW rules find the bars, so the two values must stay
	 * distinct.
	 */
	private int ID_BAR = 1111;
	private int ID_YELLOW_BAR = 1112;
	private String minimize = "CLOSE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar only exists from API 11, so the version check keeps older devices from
		// calling it.
		if(Build.VERSION.SDK_INT >= 11 && getActionBar()!=null)
			getActionBar().hide();

		View bar = new View(this);
		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getPixelsFromDp(this, 40));
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bar.setLayoutParams(barParams);
		bar.setBackgroundColor(Color.rgb(252, 252, 252));
		bar.setId(ID_BAR);

		View yellowBar = new View(this);
		RelativeLayout.LayoutParams yellowBarParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Helper.getPixelsFromDp(this, 2));
		// Placing the strip BELOW ID_BAR puts it 40dp from the top, and this only works because
		// setId runs on bar first.
		yellowBarParams.addRule(RelativeLayout.BELOW,ID_BAR);
		yellowBar.setLayoutParams(yellowBarParams);
		yellowBar.setBackgroundColor(Color.rgb(252, 214, 13));
		yellowBar.setId(ID_YELLOW_BAR);

		Button btnClose = new Button(this);
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, Helper.getPixelsFromDp(this, 40));
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		btnClose.setPadding(Helper.getPixelsFromDp(this, 10), 0, Helper.getPixelsFromDp(this, 10), 0);
		btnClose.setLayoutParams(btnParams);
		btnClose.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		btnClose.setText(minimize);
		btnClose.setTextColor(getResources().getColor(android.R.color.black));
		btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdActivity.this.finish();
			}
		});

		webView = new WebView(this);
		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The WebView fills what is left below the strip, which is the screen height minus 42dp.
		webParams.addRule(RelativeLayout.BELOW,ID_YELLOW_BAR);
		webView.setLayoutParams(webParams);
		WebSettings settings = webView.getSettings();
		webView.setWebViewClient(new RensariaWebClient());
		webView.setBackgroundColor(getResources().getColor(android.R.color.white));
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.getSettings().setBuiltInZoomControls(true) ;

		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDefaultTextEncodingName("utf-8");
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setSupportZoom(true);
		// File URLs are refused here, and the two setters below exist only from API 16, so they
		// are guarded by the version check.
		settings.setAllowFileAccess(false);
		if(Build.VERSION.SDK_INT >= 16) {
			settings.setAllowFileAccessFromFileURLs(false);
			settings.setAllowUniversalAccessFromFileURLs(false);
		}

		RelativeLayout rl_content = new RelativeLayout(this);
		rl_content.addView(bar);
		rl_content.addView(yellowBar);
		rl_content.addView(webView);
		// The button is added last so it is drawn over the bar it overlaps and still receives
		// touches.
		rl_content.addView(btnClose);

		setContentView(rl_content);

		String url = getIntent().getStringExtra(Params.URL);

		webView.loadUrl(url);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){

		boolean defaultBehaviour = false;
		// On ACTION_DOWN only Back does anything, and every other key is swallowed without effect;
		// other actions fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
			case KeyEvent.KEYCODE_BACK:

				// After the user follows two links, two Back presses return to the first page and
				// a third closes the activity.
				if(webView.canGoBack()) webView.goBack();
				else finish();

				break;
			}
			// every key press is consumed here
			defaultBehaviour = true;
		} else
			defaultBehaviour = super.onKeyDown(keyCode, event);

		return defaultBehaviour;
	}

	private class RensariaWebClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// isNetworkUrl accepts http and https, so a link such as a tel: URI goes to an
			// ACTION_VIEW intent instead.
			if (URLUtil.isNetworkUrl(url)) {
				view.loadUrl(url);
			} else {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					// When no installed app handles the scheme, only a warning is logged and the
					// current page stays.
					Helper.printWarningLog("AdActivity.class", "No app opens " + url);
				}
			}
			// Returning true stops the WebView from loading the URL itself, which is why network
			// URLs are loaded explicitly above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

}
