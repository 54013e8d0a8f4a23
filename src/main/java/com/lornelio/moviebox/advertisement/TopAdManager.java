/*
 * Builds one JavaScript-enabled WebView banner that loads an ad script from inline HTML, then
 * moves it between containers or detaches it. The single instance holds one banner, so calling
 * createBanner again replaces it, and moveBanner reparents the existing view instead of building a
 * new one.
 */
package com.lornelio.moviebox.advertisement;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.lornelio.moviebox.R;

public class TopAdManager {

	final String LOG_TAG = "TopAdManager";

	private static TopAdManager topAdManager;

	public static synchronized TopAdManager getInstance() {
		if (topAdManager == null) {
			topAdManager = new TopAdManager();
		}
		return topAdManager;
	}

	private WebView _banner = null;

	@SuppressLint("SetJavaScriptEnabled")
	public void createBanner(Activity activity) {
		Log.d(LOG_TAG, "createBanner");
		if (activity == null) {
			return;
		}
		_banner = new WebView(activity);
		_banner.getSettings().setJavaScriptEnabled(true);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				activity.getResources().getDimensionPixelSize(R.dimen.top_banner_height));
		_banner.setLayoutParams(layoutParams);
		// The inline page sets the ad parameters in a global before the external loader script
		// runs, and the app's asset folder serves as the base URL.
		_banner.loadDataWithBaseURL(
				"file:///android_asset/",
				"<html>\n" +
						"<head>\n" +
						"\t<title>Test</title>\n" +
						"</head>\n" +
						"<body style=\"margin:0px;padding:0px\">\n" +
						"<script type=\"text/javascript\">\n" +
						"var nend_params = {\"media\":\"YOUR_MEDIA_ID\",\"site\":\"YOUR_SITE_ID\",\"spot\":\"YOUR_SPOT_ID\",\"type\":10,\"oriented\":3};\n" +
						"</script>\n" +
						"<script type=\"text/javascript\" src=\"https://js1.nend.net/js/nendAdLoader.js\"></script>\n" +
						"</body>\n" +
						"</html>",
				"text/html",
				"UTF-8",
				null
		);
	}

	public void moveBanner(ViewGroup viewGroup) {
		Log.d(LOG_TAG, "moveBanner");
		if (_banner == null || viewGroup == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) _banner.getParent();
		// The banner is already in the target group, so only its timers are resumed.
		if (parent == viewGroup) {
			_banner.resumeTimers();
			return;
		}
		if (parent != null) {
			parent.removeView(_banner);
		}
		viewGroup.addView(_banner);
		// resumeTimers is process-wide and resumes JavaScript timers in every WebView, not only
		// this banner.
		_banner.resumeTimers();
	}

	public void removeBanner() {
		Log.d(LOG_TAG, "removeBanner");
		if (_banner == null) {
			return;
		}
		ViewGroup parent = (ViewGroup) _banner.getParent();
		if (parent != null) {
			parent.removeView(_banner);
			_banner = null;
			// The former parent is hidden as well; a banner that has no parent is left in place.
			parent.setVisibility(View.GONE);
		}
	}
}
