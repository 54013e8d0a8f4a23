/*
 * Resolves an FC2 video page URL, or an "fc2:<id>" string, to one stream URL and a title.
 * startExtract matches the id with a configurable regex and starts GetVideoExtractorTask with the
 * id and the original input. The task reads a title from the page when one exists, then queries
 * the playlist API for a stream path. onPostExecute passes the absolute URL and the title to
 * finishWithMakeVideoInfo, which builds the single ClaVideoInfo and calls finish().
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.DownloadUtils;
import app.media.AppUtils;

import app.request.RequestKeys;

import android.text.TextUtils;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ClaVideoExtractorFc2 extends ClaVideoExtractor {	
	private String video_id;
	
	public ClaVideoExtractorFc2(String input_url) {
		super(input_url);
		
		initPattern();
	}
	
	/**
	 * Null or empty url, including the task's null on error, ends extraction with videos unset.
	 */
	private void finishWithMakeVideoInfo(String url, String info) {
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}
		
		final String l_url = DownloadUtils.decodeUnicodeEscapes(url);
		
		final ClaVideoInfo one_info = new ClaVideoInfo();
		final ArrayList<String> l_ret = new ArrayList<>();
		l_ret.add(l_url);
		one_info.setUrls(l_ret);
		one_info.setTitle(info);
		one_info.setReferer("mp4");
		one_info.setThumbnail("application/x-mpegurl");
		one_info.setUserAgent("https://video.fc2.com");
		videos = new ArrayList<>();
		videos.add(one_info);
		
		finish();
	}
	
	@Override
	public ArrayList<ClaVideoInfo> getVideos() {
		if (videos == null || videos.isEmpty()) return null;
		return videos;
	}
	
	public void initPattern() {
		if (pattern == null) {
			pattern = new ClaSitePatternData("video.fc2.com", null, 1);
			final Map<String, String> cookies_map = new HashMap<>();
			cookies_map.put(RequestKeys.KEY_URL_PATTERN, "^(?:https?://video\\.fc2\\.com/(?:[^/]+/)*content/|fc2:)([^/]+)");
			cookies_map.put(RequestKeys.KEY_PLAYLIST_URL, "https://video.fc2.com/api/v3/videoplaylist/%s?sh=1&fs=0");
			cookies_map.put(RequestKeys.ENABLED_KEY, "NO");
			pattern.setCookies(cookies_map);
		}
		
		final String ptn = MovieBoxApplication.getInstance().findPatternValue("video.fc2.com");
		updatePatternInfo(ptn);
	}
	
	static void finishFromTask(ClaVideoExtractorFc2 extractor, String l_url, String info) {
		extractor.finishWithMakeVideoInfo(l_url, info);
	}
	
	@Override
	public boolean startExtract() {
		if (this.isEnable()) {	
			final Pattern url_vid = Pattern.compile(getPattern(RequestKeys.KEY_URL_PATTERN, "^(?:https?://video\\.fc2\\.com/(?:[^/]+/)*content/|fc2:)([^/]+)"));
			video_id = getFirstGroupPatternWithDetails(inputUrl, url_vid);
			
			if (!TextUtils.isEmpty(video_id)) {
				// Index 0 is the id and index 1 the untouched input, which doInBackground reads in
				// that order.
				AppUtils.executeTask(new GetVideoExtractorTask(this), new String[] {video_id, inputUrl});
			}
		}
		
		return !TextUtils.isEmpty(video_id);
	}
	
	private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
		/**
		 * Filled on the background thread and read in onPostExecute; it is never left empty,
		 * because a fallback built from the id is used.
		 */
		private String videoTitle = "";
		
		GetVideoExtractorTask(ClaVideoExtractorFc2 extractor) {
			super(extractor);
		}
		
		@Override	
		protected String doInBackground(String[] input_urls) {
			try {
				final String vid = input_urls[0];
				final String url = input_urls[1];
				final Header[] headers = getStandardHeaderList(false);
				final ArrayList<String> patterns = new ArrayList<>();
				String webpage = "";
				
				// "fc2:" ids have no page to read the title from
				if (!url.startsWith("fc2:")) {
					webpage = getHtml(url, headers, "GET", "", null);
				}

				if (!TextUtils.isEmpty(webpage)) {
					// The third pattern uses a backreference, so it matches a nofollow link whose
					// visible text repeats its title attribute.
					patterns.add("<h2\\s+class=\"videoCnt_title\">([^<]+?)</h2>");
					patterns.add("\\s+href=\"[^\"]+\"\\s*title=\"([^\"]+?)\"\\s*rel=\"nofollow\">\\s*<img");
					patterns.add("\\s+href=\"[^\"]+\"\\s*title=\"([^\"]+?)\"\\s*rel=\"nofollow\">\\s*\\1");
					
					videoTitle = _search_regex(patterns, webpage);
				}

				if (TextUtils.isEmpty(videoTitle)) {
					videoTitle = "FC2 Video:"+vid;
				}
				
				String l_url = "";
				JSONObject playlist = null;
				// A null response makes json.has throw; the catch then returns null and the
				// extractor finishes with nothing.
				final JSONObject json = _download_json(String.format(getPattern(RequestKeys.KEY_PLAYLIST_URL, "https://video.fc2.com/api/v3/videoplaylist/%s?sh=1&fs=0"), vid), null, null, "GET");
				if (json.has("playlist")) {
					playlist = json.getJSONObject("playlist");
					// "nq" is preferred, with "sample" as the fallback.
					if (playlist.has("nq")) {
						l_url = playlist.getString("nq");
					} else if (playlist.has("sample")) {
						l_url = playlist.getString("sample");
					}
				}
				
				if (TextUtils.isEmpty(l_url)) return l_url;
				if (l_url.startsWith("/")) {
					l_url = "https://video.fc2.com" + l_url;
				} else {
					l_url = "https://video.fc2.com/" + l_url;
				}
				
				return l_url;
			} catch (Exception e) {}
			
			return null;
		}
		
		@Override	
		protected void onPostExecute(String result) {
			// The extractor is held weakly; if it is gone, the result is dropped.
			if (weakReference.get() != null) {
				finishFromTask((ClaVideoExtractorFc2) weakReference.get(), result, videoTitle);
			}
			super.onPostExecute(result);
		}
	}
}
