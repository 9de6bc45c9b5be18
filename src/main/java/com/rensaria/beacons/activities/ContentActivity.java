/*
 * Shows a beacon's campaign content, either an image or a video with a title and description, in a
 * WebView under a native header with two close controls. onCreate builds the view tree in code,
 * reads the beacon from the launching intent, fills an HTML template by string replacement, loads
 * it, and reports event 1 to the tracker. The inner web client starts the video by script shortly
 * after each page finishes, and reports event 2 when a loaded resource URL contains the
 * click-through text. Pause and resume are passed on to the WebView, and the volume and back keys
 * are handled here.
 */
package com.rensaria.beacons.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.rensaria.beacons.factory.Factory;
import com.rensaria.beacons.helpers.Helper;
import com.rensaria.beacons.models.RensariaBeacon;

public class ContentActivity extends Activity {

	/**
	 * Base64 text that onCreate decodes into the bitmap shown as the top-right close icon; it is
	 * decoded again each time the activity is created.
	 */
	private final String CLOSE_BUTTON = "iVBORw0KGgoAAAANSUhEUgAAAD8AAAA/CAYAAABXXxDfAAAAGXRFWHRTb2Z0d2FyZQBBZG9iZSBJbWFnZVJlYWR5ccllPAAAA4ZpVFh0WE1MOmNvbS5hZG9iZS54bXAAAAAAADw/eHBhY2tldCBiZWdpbj0i77u/IiBpZD0iVzVNME1wQ2VoaUh6cmVTek5UY3prYzlkIj8+IDx4OnhtcG1ldGEgeG1sbnM6eD0iYWRvYmU6bnM6bWV0YS8iIHg6eG1wdGs9IkFkb2JlIFhNUCBDb3JlIDUuNi1jMDY3IDc5LjE1Nzc0NywgMjAxNS8wMy8zMC0yMzo0MDo0MiAgICAgICAgIj4gPHJkZjpSREYgeG1sbnM6cmRmPSJodHRwOi8vd3d3LnczLm9yZy8xOTk5LzAyLzIyLXJkZi1zeW50YXgtbnMjIj4gPHJkZjpEZXNjcmlwdGlvbiByZGY6YWJvdXQ9IiIgeG1sbnM6eG1wTU09Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC9tbS8iIHhtbG5zOnN0UmVmPSJodHRwOi8vbnMuYWRvYmUuY29tL3hhcC8xLjAvc1R5cGUvUmVzb3VyY2VSZWYjIiB4bWxuczp4bXA9Imh0dHA6Ly9ucy5hZG9iZS5jb20veGFwLzEuMC8iIHhtcE1NOk9yaWdpbmFsRG9jdW1lbnRJRD0ieG1wLmRpZDpiMzdlNzYxMS1hN2JiLTRhY2ItYjZlMS05MzEyYmE5MzU3NmEiIHhtcE1NOkRvY3VtZW50SUQ9InhtcC5kaWQ6RTg4MzI5RkI4NkI2MTFFNTg2NURBRjRBQjNEQzk3RjUiIHhtcE1NOkluc3RhbmNlSUQ9InhtcC5paWQ6RTg4MzI5RkE4NkI2MTFFNTg2NURBRjRBQjNEQzk3RjUiIHhtcDpDcmVhdG9yVG9vbD0iQWRvYmUgUGhvdG9zaG9wIENDIDIwMTUgKE1hY2ludG9zaCkiPiA8eG1wTU06RGVyaXZlZEZyb20gc3RSZWY6aW5zdGFuY2VJRD0ieG1wLmlpZDpkNjMzNzNkMi0yMjUyLTRiMGEtOTc3Zi0xYzNjYWQxYmE1ODgiIHN0UmVmOmRvY3VtZW50SUQ9ImFkb2JlOmRvY2lkOnBob3Rvc2hvcDo0ZGU0ZDc2NS1jY2UzLTExNzgtYWY4YS1hM2RlZjRmZTJmYTciLz4gPC9yZGY6RGVzY3JpcHRpb24+IDwvcmRmOlJERj4gPC94OnhtcG1ldGE+IDw/eHBhY2tldCBlbmQ9InIiPz4+p5QMAAAGg0lEQVR42txbX0iWVxg/36uNhkleLHB0MVnIamAqS5ozEW8cDCqYzi12kTFYberVKtlYhFez2RjDNdbF0MaGf1hdFAR5UYRJSBMXwSZIzZvBRrsoNBZZueeXv+P3IO/3x/c93/t9nw/88H1f9T3P7znPOec5z/ucWFVVlcmgFAp2COoEWwXlgjJBiaBY4AmeCuYE9wSzghnBtGBc8KvgcbIGpqamQinnWjYKWgStgnrB8yn+3uP/AC8JGtTv/hOMCUYEvwjuu+4ZV1IjOCrYI3jO5/cLgjuC24K7gnn2KnTYINgk2CJ4WbCO/wPDNRHfCc4LvhTcyBXy6N1uQeOK5w8ElwRXBNcEtwRP0nhfgaBCsIvvfFNQRIO2EHjncXpFYImFGPObBb2CfSuejwr6BRdogLAC4rsFB+gBWgYFR2Tc/xXkxV5AhQ5yUrLE0aM/C7azp4YcEbceNMT3bmc71oPQ/nR1dfXBKHq+mL3arJ7B9ToFN010Uino45CzchbeIV4wl4mexxI1oYg/oCs2REzcsL0Gtm89DHpNiBeUuSaPCei6YBvvfxNUCwYEiyY7ssj2q6mPoX7XxQAVrsjjRZcFpbwfFtQyGMm6iJvPUJ9hPoKel9MxgJeGq2P2foH3pzjJPDQ5JGKAh9TrFB9B39FUQ8BLMbldVD2OF3dk0c1TGWBR0KEMAL0vigGKg5AfUGN8mDN6PkinGgLbuDqtijzWzbfV5NaWqz3u5wHU106CzYniAC9B5HZSLWetuTbG05wDWtUyeFIMsDkd8r3caBiO8RmTh8JVoIO3G8grKfl6FbIicjtj8lvOqM3PPun9+mTku1Ws3pkv4zzF+O9Ue4HuRORr1LZ0KAsha6YMcJN8II3S+zV+5I+q6xNmbckJP56eSj3tUfvxW2uJufT+LfKC7JHe36jJt6jUU7+D9t7nOtsVJtHCJReJzWMOdLK8bEZomXyrWtcvOGjoGPfcPUQQ4sjZfUKv/MCBTjqz1GrJr1NJgUuOMjBn1XXXKg1giR9Sz7524Po2p/hsSRfXLwT510w8vXzF0TD7XPB9AAP4Ef9U8I0jvSw/8N0B8nXql9ccJho+XqUBEhHvMe5E86sD+a28WXA8y6/GAFEQN+S3wOutIF/Omzsmvby6awNERRzj/gl5Qso9ZmsgtzO0zCYzQGTElVieZfhiU8Kbuxls0BrAKKIwAD5CVEdIXPMs8ZiugsxnuFE/D4iauOZZ7KlA53EEDcMA7YLfVzy/GhFxzdOz38chhRE0jDGOBOOrK543REje8nwK8nMq25Fp4isnt4kQkWBQsTznPG4cIJsiJo4xXhswEgwjluc9kJ/lzZaIifcEjATDiuU5C/I2QYmKiIIIiYcJhQOJbGYKyBMyA/LTvMHuriJi4lEboMLES16mQX5c/XJXFohHaQDNbxzkJ81S1ROk0VEjXwQMWRMZ4DNHell+4DvpcZdjc9u2+Ces7A0RufkZ4EMH472I/CBjsslZsNHdCH/a4h8XaSys4Z0B3dYaAGVn/5j4l9cwslt17IhRoS0K/B7x+oCDhvC+1wXfhgyF4fL41NzrQCfL6xH1WyaPysbzvG5yPOtnXVilYcvYzovL39fkDV1MTzJrSbr8eGryKOm0Cb73zFLqeS30eiX5QK5Ir9/wIw85zp+IhPq4Xucz8Rh5FKzg50seS94gr5HL35/nHb/fxL9JDEqvjyUjDzmish2YrcvztNfL1WozT14mFXkU8R5W6z7WxPV5Rnw99bbr+mG/4uREBUmnBed4jeLcgXwZ/xznA9Qbck6In/b722SlaG2CP3j9LieOfJA+6muof1uiP0yWt0N66y2zVHOLKKudz3OyXEXN7FbPv6F/sirsVOWns4yM/uV9O1eD9Tk4xgcVcejbJMRnk+6706y3R3g4auKlqCg8aDW5UaZWzsmtSvV4E6sxkkq6Jed4Ua2aA9DQFMdTtibCGNufUsShX206xFdD3g6BnWoVwDKCUo+rWQiFK9luv1rOoNfOVK4elLydBJuZpZlXkSCyQT9FsBusYDuTKnKDHoeEdPNqjpg8i+FLS0uDKIHGfxS8SIVgRBz++Ujwhln6JPSniX8LDyNFNPhXZqlAabvqNExye4V0oIqSmIPjpFGdq9OyfK4uzHHSmMOztJk4UanlkfE5UZkrZ2mh0Dsm8VlaEHqFSFfy5iytFSj4AwHCqPYKeop60tG84Sv/CzAAY8HovLXe8qQAAAAASUVORK5CYII=";

	/**
	 * Placeholder tokens in the HTML template; String.replace swaps every occurrence of a token,
	 * not just the first.
	 */
	private final String PATTERN_TYPE = "[%TYPE%]";
	private final String PATTERN_TITLE = "[%TITLE%]";
	private final String PATTERN_DESCRIPTION = "[%DESCRIPTION%]";
	private final String PATTERN_SRC = "[%SRC%]";
	private final String PATTERN_CLICK = "[%CLICK_URL%]";

	/**
	 * Used as the link target when the content has no click-through, so the anchor points back
	 * into the same page.
	 */
	private final String EMPTY_CLICK = "#";

	/**
	 * Inlined into the template head; the .fileMedia img rule scales the image to the page width
	 * with its aspect ratio kept.
	 */
	private final String STYLES = "<style type=\"text/css\">" + "body{" +
			"background-color:#FFF;" +
			"\tfont-family:Helvetica, Arial, sans-serif;" +
			"\tmargin:0;" +
			"}" +
			"h1{" +
			"font-family:Helvetica, Arial, sans-serif;" +
			"\tfont-size:" +
			"}" +
			".header{" +
			"width:100%; height:30px;" +
			"\tpadding:10px; background-color:#cccccc;" +
			"}" +
			".closeText p{ float:right;" +
			"\tfont-size:12px;" +
			" margin-top:0.8em;" +
			"\tmargin-right:0.5em;" +
			"}" +
			".closeBt{ float:right;" +
			"\theight:30px; " +
			"margin-right:20px;"
			+ "}" +
			".closeBt img{width:30px; height:auto;" +
			"}" +
			".container{" +
			" padding:10px;" +
			"}" +
			".title{ width:100%;" +
			"\tmargin:auto;" +
			"text-align:center;" +
			"}" +
			".media{" +
			"}" +
			".fileMedia img{width:100%; height:auto;" +
			"\t}" +
			".description{" +
			"}" + "</style>";

	// @formatter:off
	private final String TEMPLATE = "<html>" +
			"<meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=1.0;'>" +
			"<head>" + STYLES + " </head>" + "<body>" +
			"<div class=\"container\">" +
			"<div class=\"title\"><h1>" + PATTERN_TITLE + "</h1></div>" +
			"<div class=\"media\">" +
			"<div class=\"fileMedia\"><a href=\""+ PATTERN_CLICK +"\" >"+ PATTERN_TYPE +" </a>" +
			"</div>" +
			"</div>" +
			"<div class=\"description\"><p>" + PATTERN_DESCRIPTION +
			"</p>" + "</div>" +
			"</div>" +
			"</body>" + 
			"</html>";
	// @formatter:on

	private final String _IMAGE = "<img width=\"100%\" src=\"" + PATTERN_SRC + "\">";

	/**
	 * The id "video" is what the page-finished script looks up, so it must match that script.
	 */
	private final String _VIDEO = "<video id=\"video\" width=\"100%\" src=\"" + PATTERN_SRC + "\" controls=\"\" type=\"video/mp4\"></video>";

	/**
	 * The type token is replaced here, when the instance is built, so the SRC token inside the
	 * media markup is still there for onCreate to fill.
	 */
	private final String TEMPLATE_IMAGE = TEMPLATE.replace(PATTERN_TYPE, _IMAGE);
	private final String TEMPLATE_VIDEO = TEMPLATE.replace(PATTERN_TYPE, _VIDEO);

	/**
	 * View ids used by the RelativeLayout rules in onCreate (BELOW, LEFT_OF); they must differ
	 * from each other for those rules to resolve.
	 */
	private int ID_BAR = 1111;
	private int ID_YELLOW_BAR = 1112;
	private int ID_IMG_CLOSE = 1113;
	private String TEXT_CLOSE = "CLOSE";

	WebView wb;
	String contentPath = "";
	/**
	 * Beacon read from the intent in onCreate; the web client reads it again later for
	 * click-through tracking.
	 */
	RensariaBeacon bbeacon;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getActionBar exists only from Honeycomb on, and it can be null when the theme has no
		// action bar, hence both checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null)
				getActionBar().hide();
		}

		// Everything below, including the template fill and both tracker calls, works from this
		// extra stored under the key "rensaria_beacon".
		bbeacon = getIntent().getParcelableExtra("rensaria_beacon");

		View bar = new View(this);

		RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getPixelsFromDp(this, 40));
		barParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		bar.setLayoutParams(barParams);
		bar.setBackgroundColor(Color.rgb(204, 204, 204));
		bar.setId(ID_BAR);

		View yellowBar = new View(this);
		RelativeLayout.LayoutParams yellowBarParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Helper.getPixelsFromDp(this, 2));
		// The 2 dp strip sits directly under the header bar, and the WebView is placed below the
		// strip rather than the bar.
		yellowBarParams.addRule(RelativeLayout.BELOW, ID_BAR);
		yellowBar.setLayoutParams(yellowBarParams);
		yellowBar.setBackgroundColor(Color.rgb(204, 204, 204));
		yellowBar.setId(ID_YELLOW_BAR);

		ImageView imgClose = new ImageView(this);
		// The close icon is 30 dp square, pinned to the top-right corner with 5 dp margins, so it
		// lies inside the 40 dp bar.
		RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(Helper.getPixelsFromDp(this, 30), Helper.getPixelsFromDp(this, 30));
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		imgParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		imgParams.topMargin = Helper.getPixelsFromDp(this, 5);
		imgParams.rightMargin = Helper.getPixelsFromDp(this, 5);
		imgClose.setLayoutParams(imgParams);

		byte[] decodedString = Base64.decode(CLOSE_BUTTON, Base64.DEFAULT);
		Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
		imgClose.setImageBitmap(decodedByte);
		imgClose.setId(ID_IMG_CLOSE);
		imgClose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		
		Button btnClose = new Button(this);
		RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, Helper.getPixelsFromDp(this, 40));
		btnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// The text button sits left of the close icon and is as tall as the bar, so both controls
		// share the header row; each one finishes the activity.
		btnParams.addRule(RelativeLayout.LEFT_OF, ID_IMG_CLOSE);

		btnClose.setPadding(
				Helper.getPixelsFromDp(this, 10),
				0,
				Helper.getPixelsFromDp(this, 5) ,0);

		btnClose.setLayoutParams(btnParams);
		// A transparent background lets the header bar colour show through behind the button text.
		btnClose.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		btnClose.setText(TEXT_CLOSE);
		btnClose.setTextColor(getResources().getColor(android.R.color.black));
		btnClose.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
		btnClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		wb = new WebView(this);

		RelativeLayout.LayoutParams webParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webParams.addRule(RelativeLayout.BELOW, ID_YELLOW_BAR);
		wb.setLayoutParams(webParams);

		WebSettings wbSettings = wb.getSettings();
		wbSettings.setLoadWithOverviewMode(true);
		wbSettings.setUseWideViewPort(false);
		wbSettings.setDefaultTextEncodingName("utf-8");

		// Script is required: the page-finished handler calls play() on the video element through
		// a javascript: URL.
		wbSettings.setJavaScriptEnabled(true);
		wbSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		wbSettings.setPluginState(PluginState.ON);
		wbSettings.setDomStorageEnabled(true);
		wbSettings.setSupportMultipleWindows(false);

		wbSettings.setSupportZoom(false);
		// Together with clearCache below, this keeps a new load from reusing cached copies of the
		// page or its media.
		wbSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		wb.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
		wb.setWebViewClient(new RensariaWebClient());
		wb.setWebChromeClient(new WebChromeClient());

		// Let media start playing without a user gesture.
		if (android.os.Build.VERSION.SDK_INT >= 17) {
			wbSettings.setMediaPlaybackRequiresUserGesture(false);
		}

		// This later call replaces the dark blue set above, so the page area shows white until
		// content paints.
		wb.setBackgroundColor(getResources().getColor(android.R.color.white));
		wb.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		wb.getSettings().setBuiltInZoomControls(false);
		wb.clearCache(true);

		RelativeLayout rl_content = new RelativeLayout(this);

		// Children are drawn in the order they are added, so the icon and the button, added after
		// the bar, appear on top of it.
		rl_content.addView(bar);
		rl_content.addView(imgClose);
		rl_content.addView(yellowBar);
		rl_content.addView(wb);
		rl_content.addView(btnClose);

		setContentView(rl_content);

		// Informe tracker (1: content opened)
		Factory.getTrackerManager(this).trackCampaign(1, bbeacon);

		// Load content
		String template = "";
		// File key used to look up the downloaded asset, e.g. content id 12 and beacon id "b3"
		// give "12-b3".
		String contentName = bbeacon.getContent().getContentId() + "-" + bbeacon.getBeaconId();
		int type = bbeacon.getContent().getType();

		// 1: image, 2: video
		switch (type) {
		case 1:
			template = TEMPLATE_IMAGE;
			break;
		case 2:
			template = TEMPLATE_VIDEO;
			break;
		}

		// The click-through URL is HTML-encoded because it goes into an href attribute; without a
		// click-through the href becomes "#".
		if (bbeacon.getContent().hasClickThrough()) {
			template = template.replace(PATTERN_CLICK, TextUtils.htmlEncode(bbeacon.getContent().getClickThrough()));
		} else {
			template = template.replace(PATTERN_CLICK, EMPTY_CLICK);
		}

		// For any type other than 1 or 2 the template stays empty and nothing is loaded, so the
		// WebView remains blank.
		if (type == 1 || type == 2) {
			contentPath = "file://" + Factory.getFileManager(this).getAssetPath(contentName, type);

			// Title and description are HTML-encoded so their text cannot break the markup; the
			// path in src is inserted as it is.
			template = template.replace(PATTERN_TITLE, TextUtils.htmlEncode(bbeacon.getContent().getTitle()));
			template = template.replace(PATTERN_DESCRIPTION, TextUtils.htmlEncode(bbeacon.getContent().getDescription()));
			template = template.replace(PATTERN_SRC, contentPath);

			// The filled template is handed to the WebView directly as UTF-8 HTML rather than
			// fetched from a URL.
			wb.loadDataWithBaseURL("", template, "text/html", "utf-8", "");
		}
	}

	/**
	 * Starts playback once a page is finished and reports click-through loads to the tracker.
	 */
	private class RensariaWebClient extends WebViewClient {
		

		@Override
		public void onPageFinished(final WebView view, String url) {
			// The 200 ms wait runs on a worker thread so the UI thread is not blocked; the script
			// itself must run on the UI thread, hence runOnUiThread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						public void run() {
							// Reloads and plays the element with id "video", which only the video
							// template contains; this runs after every finished page, not only the
							// first.
							view.loadUrl("javascript:(function() { document.getElementById('video').load();document.getElementById('video').play(); })()");
						}
					});
				}
			});
			thread.start();
		}

		/**
		 * Matching is by substring, so any resource whose URL contains the click-through text
		 * triggers event 2, possibly more than once per page.
		 */
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);

			// Informe tracker (2: click-through opened).
			if (bbeacon != null && bbeacon.getContent() != null && bbeacon.getContent().hasClickThrough() && url.contains(bbeacon.getContent().getClickThrough())) {
				Factory.getTrackerManager(view.getContext()).trackCampaign(2, bbeacon);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Passes the activity lifecycle on so the WebView resumes its own processing, such as
		// media, together with the activity.
		wb.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Lets the WebView pause its own processing while the activity is not in the foreground.
		wb.onPause();
	}

	@Override
	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		boolean handled = false;
		AudioManager audio;
		// The volume keys change the music stream, which the WebView video plays on, and show the
		// system volume panel.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (KeyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				handled = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				// Back first walks the WebView history, for example after a click-through page was
				// opened, and finishes the activity only when there is no history left.
				if (wb.canGoBack()) {
					wb.goBack();
				} else {
					finish();
				}
				handled = true;
				break;

			default:
				break;
			}
		}
		// Keys not handled above fall through to the default Activity behaviour.
		return handled || super.onKeyDown(KeyCode, event);
	}

}
