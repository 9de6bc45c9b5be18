/*
 * Shows the page behind a tapped push notification in a full-screen in-app browser built entirely
 * in code. onCreate reads the notification id and click-through URL from the launching intent. It
 * builds a RelativeLayout with a top bar, a thin strip, two close controls and a WebView, then
 * records a click event and loads the URL. The webView field is shared with the lifecycle
 * callbacks and onKeyDown, which forward pause and resume to it and let Back walk its history.
 * When offline the activity finishes at once.
 */
package com.rensaria.pushnotifications.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensaria.pushnotifications.factory.Factory;
import com.rensaria.pushnotifications.managers.TrackerManager;
import com.rensaria.pushnotifications.utils.Utils;

public class ContentActivity extends Activity 
{       
	/**
	 * Assigned only on the online path of onCreate; onResume, onPause and onKeyDown all
	 * dereference it.
	 */
	WebView webView;
	
	/**
	 * Base64 image data, decoded in onCreate into the bitmap shown by the close image.
	 */
	private final String CLOSE_BUTTON = "iVBORw0KGgoAAAANSUhEUgAAAD8AAAA/CAYAAABXXxDfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA4ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDY3IDc5LjE1Nzc0NywgMjAxNS8wMy8zMC0yMzo0MDo0MiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpiMzdlNzYxMS1hN2JiLTRhY2ItYjZlMS05MzEyYmE5MzU3NmEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTg4MzI5RkI4NkI2MTFFNTg2NURBRjRBQjNEQzk3RjUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTg4MzI5RkE4NkI2MTFFNTg2NURBRjRBQjNEQzk3RjUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTUgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpkNjMzNzNkMi0yMjUyLTRiMGEtOTc3Zi0xYzNjYWQxYmE1ODgiIHN0UmVmOmRvY3VtZW50SUQ9ImFkb2JlOmRvY2lkOnBob3Rvc2hvcDo0ZGU0ZDc2NS1jY2UzLTExNzgtYWY4YS1hM2RlZjRmZTJmYTciLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4+p5QMAAAGg0lEQVR42txbX0iWVxg/36uNhkleLHB0MVnIamAqS5ozEW8cDCqYzi12kTFYberVKtlYhFez2RjDNdbF0MaGf1hdFAR5UYRJSBMXwSZIzZvBRrsoNBZZueeXv+P3IO/3x/c93/t9nw/88H1f9T3P7znPOec5z/ucWFVVlcmgFAp2COoEWwXlgjJBiaBY4AmeCuYE9wSzghnBtGBc8KvgcbIGpqamQinnWjYKWgStgnrB8yn+3uP/AC8JGtTv/hOMCUYEvwjuu+4ZV1IjOCrYI3jO5/cLgjuC24K7gnn2KnTYINgk2CJ4WbCO/wPDNRHfCc4LvhTcyBXy6N1uQeOK5w8ElwRXBNcEtwRP0nhfgaBCsIvvfFNQRIO2EHjncXpFYImFGPObBb2CfSuejwr6BRdogLAC4rsFB+gBWgYFR2Tc/xXkxV5AhQ5yUrLE0aM/C7azp4YcEbceNMT3bmc71oPQ/nR1dfXBKHq+mL3arJ7B9ToFN010Uino45CzchbeIV4wl4mexxI1oYg/oCs2REzcsL0Gtm89DHpNiBeUuSaPCei6YBvvfxNUCwYEiyY7ssj2q6mPoX7XxQAVrsjjRZcFpbwfFtQyGMm6iJvPUJ9hPoKel9MxgJeGq2P2foH3pzjJPDQ5JGKAh9TrFB9B39FUQ8BLMbldVD2OF3dk0c1TGWBR0KEMAL0vigGKg5AfUGN8mDN6PkinGgLbuDqtijzWzbfV5NaWqz3u5wHU106CzYniAC9B5HZSLWetuTbG05wDWtUyeFIMsDkd8r3caBiO8RmTh8JVoIO3G8grKfl6FbIicjtj8lvOqM3PPun9+mTku1Ws3pkv4zzF+O9Ue4HuRORr1LZ0KAsha6YMcJN8II3S+zV+5I+q6xNmbckJP56eSj3tUfvxW2uJufT+LfKC7JHe36jJt6jUU7+D9t7nOtsVJtHCJReJzWMOdLK8bEZomXyrWtcvOGjoGPfcPUQQ4sjZfUKv/MCBTjqz1GrJr1NJgUuOMjBn1XXXKg1giR9Sz7524Po2p/hsSRfXLwT510w8vXzF0TD7XPB9AAP4Ef9U8I0jvSw/8N0B8nXql9ccJho+XqUBEhHvMe5E86sD+a28WXA8y6/GAFEQN+S3wOutIF/Omzsmvby6awNERRzj/gl5Qso9ZmsgtzO0zCYzQGTElVieZfhiU8Kbuxls0BrAKKIwAD5CVEdIXPMs8ZiugsxnuFE/D4iauOZZ7KlA53EEDcMA7YLfVzy/GhFxzdOz38chhRE0jDGOBOOrK543REje8nwK8nMq25Fp4isnt4kQkWBQsTznPG4cIJsiJo4xXhswEgwjluc9kJ/lzZaIifcEjATDiuU5C/I2QYmKiIIIiYcJhQOJbGYKyBMyA/LTvMHuriJi4lEboMLES16mQX5c/XJXFohHaQDNbxzkJ81S1ROk0VEjXwQMWRMZ4DNHell+4DvpcZdjc9u2+Ces7A0RufkZ4EMH472I/CBjsslZsNHdCH/a4h8XaSys4Z0B3dYaAGVn/5j4l9cwslt17IhRoS0K/B7x+oCDhvC+1wXfhgyF4fL41NzrQCfL6xH1WyaPysbzvG5yPOtnXVilYcvYzovL39fkDV1MTzJrSbr8eGryKOm0Cb73zFLqeS30eiX5QK5Ir9/wIw85zp+IhPq4Xucz8Rh5FKzg50seS94gr5HL35/nHb/fxL9JDEqvjyUjDzmish2YrcvztNfL1WozT14mFXkU8R5W6z7WxPV5Rnw99bbr+mG/4uREBUmnBed4jeLcgXwZ/xznA9Qbck6In/b722SlaG2CP3j9LieOfJA+6muof1uiP0yWt0N66y2zVHOLKKudz3OyXEXN7FbPv6F/sirsVOWns4yM/uV9O1eD9Tk4xgcVcejbJMRnk+6706y3R3g4auKlqCg8aDW5UaZWzsmtSvV4E6sxkkq6Jed4Ua2aA9DQFMdTtibCGNufUsShX206xFdD3g6BnWoVwDKCUo+rWQiFK9luv1rOoNfOVK4elLydBJuZpZlXkSCyQT9FsBusYDuTKnKDHoeEdPNqjpg8i+FLS0uDKIHGfxS8SIVgRBz++Ujwhln6JPSniX8LDyNFNPhXZqlAabvqNExye4V0oIqSmIPjpFGdq9OyfK4uzHHSmMOztJk4UanlkfE5UZkrZ2mh0Dsm8VlaEHqFSFfy5iytFSj4AwHCqPYKeop60tG84Sv/CzAAY8HovLXe8qQAAAAASUVORK5CYII=";
	private String TEXT_CLOSE = "CLOSE";
	/**
	 * View ids that the RelativeLayout rules below use to place siblings relative to each other;
	 * they only need to be distinct within this layout.
	 */
	private int ID_BAR = 1111;
	private int ID_YELLOW_BAR = 1112;
	private int ID_IMG_CLOSE = 1113;
	
	/**
	 * Replaced in onCreate by the intent's clickThroughURL extra.
	 */
	String contentPath = "";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Connectivity is checked once, before any view exists; when offline no click is tracked
		// and nothing is shown.
		if(Utils.isOnline(this))
		{
			// getActionBar exists only from API 11, so this guard keeps older devices from calling
			// it; hiding it leaves the custom bar as the only header.
			if(Build.VERSION.SDK_INT >= 11)
			{
				if(getActionBar() != null)
				{
					getActionBar().hide();
				}				
			}

			// Falls back to 0 when the intent carries no notificationId, and that 0 is passed to
			// the click tracker unchanged.
			long notificationId = getIntent().getLongExtra("notificationId", 0);
			contentPath = getIntent().getStringExtra("clickThroughURL");

			Utils.printErrorLog(getClass().getName(), "------------- ContentActivity: " + notificationId + " -------------");			
			
			/*TOPBAR*/
			View bar = new View(this);			
	    	// Heights go through Utils.getPixelsFromDp so the bar stays 40 dp tall on any screen
	    	// density.
	    	RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getPixelsFromDp(this, 40));
	    	barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	bar.setLayoutParams(barParams);
	    	bar.setBackgroundColor(Color.rgb(204, 204, 204));
	    	bar.setId(ID_BAR);
	    	
	    	/*TOPYELLOWBAR*/
			View yellowBar = new View(this);			
			// Two-dp strip placed under the bar via ID_BAR; the WebView is anchored below this
			// strip, so dropping it means changing the WebView rule too.
			RelativeLayout.LayoutParams yellowBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.getPixelsFromDp(this, 2));
			yellowBarParams.addRule(RelativeLayout.BELOW, ID_BAR);
			yellowBar.setLayoutParams(yellowBarParams);
			yellowBar.setBackgroundColor(Color.rgb(204, 204, 204));
			yellowBar.setId(ID_YELLOW_BAR);
				    	
	    	/*IMGCLOSE*/
			ImageView imgClose = new ImageView(this);			
	    	// The 30 dp image with 5 dp top margin fits exactly inside the 40 dp bar (5 + 30 + 5 =
	    	// 40), pinned to its right edge.
	    	RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(Utils.getPixelsFromDp(this, 30), Utils.getPixelsFromDp(this, 30));
	    	imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    	imgParams.topMargin = Utils.getPixelsFromDp(this, 5);
	    	imgParams.rightMargin = Utils.getPixelsFromDp(this, 5);
	    	imgClose.setLayoutParams(imgParams);
	    	
	    	// Decoded again on every onCreate, including recreation after a configuration change.
	    	byte[] decodedString = Base64.decode(CLOSE_BUTTON, Base64.DEFAULT);
	    	Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    		imgClose.setImageBitmap(decodedByte);
			imgClose.setId(ID_IMG_CLOSE);
			// Both close controls call finish directly, so they skip any WebView history that Back
			// would walk.
			imgClose.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});
			
			/*BTNCLOSE*/
			Button btnClose = new Button(this);
	    	RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Utils.getPixelsFromDp(this, 40));
	    	btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	    	// LEFT_OF ID_IMG_CLOSE places the text right beside the image, which works because the
	    	// image was given that id above.
	    	btnParams.addRule(RelativeLayout.LEFT_OF, ID_IMG_CLOSE);
	    	btnClose.setPadding(Utils.getPixelsFromDp(this, 10), 0, Utils.getPixelsFromDp(this, 5), 0);
	    	btnClose.setLayoutParams(btnParams);
	    	btnClose.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	    	btnClose.setText(TEXT_CLOSE);
	    	btnClose.setTextColor(getResources().getColor(android.R.color.black));
	    	btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
	    	btnClose.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					finish();
				}
			});

			/*WEBVIEW*/
			webView = new WebView(this);			
			RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			// Matching the parent below the strip gives the WebView all remaining height under the
			// header.
			webParams.addRule(RelativeLayout.BELOW, ID_YELLOW_BAR);
			webView.setLayoutParams(webParams);
						
			/*WebView settings*/
			WebSettings webSettings = webView.getSettings();
		    webSettings.setLoadWithOverviewMode(true);
		    webSettings.setUseWideViewPort(false);
		    webSettings.setDefaultTextEncodingName("utf-8");
		    webSettings.setJavaScriptEnabled(true);
		    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);		    
		    webSettings.setPluginState(PluginState.ON);
		    webSettings.setDomStorageEnabled(true);
		    webSettings.setSupportMultipleWindows(false);
		    webSettings.setSupportZoom(false);
		    // File and content access are turned off; the content and file-URL switches exist only
		    // from API 11 and 16, hence the version checks.
		    webSettings.setAllowFileAccess(false);
		    if(Build.VERSION.SDK_INT >= 11)
		    {
		    	webSettings.setAllowContentAccess(false);
		    }
		    if(Build.VERSION.SDK_INT >= 16)
		    {
		    	webSettings.setAllowFileAccessFromFileURLs(false);
		    	webSettings.setAllowUniversalAccessFromFileURLs(false);
		    }
		    webView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
			// Routes link navigation through RensariaWebClient so pages open inside this WebView.
			webView.setWebViewClient(new RensariaWebClient());
			webView.setWebChromeClient(new WebChromeClient());
			
			// This later call sets the background that remains in effect.
			webView.setBackgroundColor(getResources().getColor(android.R.color.white));
			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
			webView.getSettings().setBuiltInZoomControls(false);
				
			// RelativeLayout draws children in the order added, so btnClose, added last, is drawn
			// over the bar.
			RelativeLayout rl_content = new RelativeLayout(this);
			
			rl_content.addView(bar);
			rl_content.addView(imgClose);
			rl_content.addView(yellowBar);
			rl_content.addView(webView);
			rl_content.addView(btnClose);
			
			this.setContentView(rl_content);	
			
			String organizationId = Factory.getPreferencesManager(this).getOrganizationId();
			// savedInstanceState is null only on first creation, so recreation (for example after
			// rotation) does not record the same click a second time.
			if (savedInstanceState == null)
			{
				TrackerManager.trackClickEvent(ContentActivity.this, organizationId, notificationId);
			}
			
			// An empty URL leaves the WebView blank while the header and close controls still
			// work.
			if (!"".equals(contentPath)) 
			{	
				webView.loadUrl(contentPath);	
			}
		}
		else{
			finish();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Forwarding lets the WebView suspend and restart its own processing together with the
		// activity.
		webView.onResume();
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		webView.onPause();		
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean handled = false;
	    if (event.getAction() == KeyEvent.ACTION_DOWN) 
	    {
	        // every key-down event is consumed here
	        handled = true;
	        switch (keyCode) 
	        {
	            // Back first steps through pages visited in the WebView and closes only when none
	            // remain; after following two links, three Back presses go back twice and then
	            // finish.
	            case KeyEvent.KEYCODE_BACK:	            	
	            	if(webView.canGoBack())
	            	{
	            		webView.goBack();
	            	}
	            	else
	            	{
	            		finish();
	            	}
	            	break;
	
	            // Other keys are still reported as handled, so they never reach the default
	            // Activity handling on key-down.
	            default:
	            		
	                break;
	        }
	    } 
	    else 
	    {
	        // Only non-key-down actions, such as key-up, reach the Activity's default handling.
	        handled = super.onKeyDown(keyCode, event);
	    	
	    }
	    return handled;			    
	}
	
	/**
	 * Keeps all navigation inside the activity's WebView instead of handing it elsewhere.
	 */
	private class RensariaWebClient extends WebViewClient
	{
		/**
		 * Empty override, so nothing runs when a page finishes loading.
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{
			
		}
		
		@Override
		public void onLoadResource(WebView view, String url)
		{
			super.onLoadResource(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{			
			// Loading the URL in the same view and returning true keeps every clicked link in
			// place rather than letting the system pick another app for it.
			view.loadUrl(url);
			return true;
		}
	}
}
