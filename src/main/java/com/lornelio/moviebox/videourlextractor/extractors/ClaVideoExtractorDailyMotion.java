/*
 * Extracts one playable stream for a Dailymotion or lequipe.fr video URL. startExtract takes the
 * video id from the URL and runs GetVideoExtractorTask in the background. The task gets a bearer
 * token, either from cookies or from the OAuth client-credentials endpoint, and asks the GraphQL
 * API for the media's xid. It then reads the player metadata for that xid to collect formats. The
 * title and the top-ranked format go back through finishFromTask to finishWithMakeVideoInfo, which
 * fills videos and calls finish(). Endpoints and credentials come from a site pattern that
 * initPattern seeds with defaults and then passes the app's stored value to.
 */
package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ClaVideoExtractorDailyMotion extends ClaVideoExtractor {
	/**
	 * Set from group 1 of the URL regex in startExtract; its emptiness decides startExtract's
	 * return value, and it is appended to the page URL stored in the result.
	 */
	private String vid;
	
	public ClaVideoExtractorDailyMotion(String input_url) {
		super(input_url);
		
		initPattern();
	}
	
	/**
	 * On failure, or on any JSON error, finish() runs without touching videos, so getVideos keeps
	 * returning null for a fresh extractor.
	 */
	private void finishWithMakeVideoInfo(boolean is_success, String info, JSONObject formats) {
		if (!is_success) {
			finish();
			return;
		}
		
		try {
			String url = formats.getString("url");
			
			ClaVideoInfo one_info = new ClaVideoInfo();
			
			final ArrayList<String> url_list = new ArrayList<>();
			url = url.split("#")[0];
			url_list.add(url);
			one_info.setUrls(url_list);
			one_info.setTitle(info);
			one_info.setUserAgent("https://www.dailymotion.com/"+vid);
			one_info.setReferer(formats.has("ext") ? formats.getString("ext") : "mp4");
			one_info.setThumbnail("video/mp4");
			
			ArrayList<String> sub_urls = new ArrayList<>();
			if (formats.has("format_id")) {
				sub_urls.add(formats.getString("format_id"));
			}
			
			one_info.setSubtitleUrls(sub_urls);
			videos = new ArrayList<>();
			videos.add(one_info);
			
			finish();
		} catch (Exception e) {
			finish();
		}
	}
	
	@Override
	public ArrayList<ClaVideoInfo> getVideos() {
		// An empty list is reported as null, the same as no result at all.
		if (videos == null || videos.isEmpty()) return null;
		return videos;
	}
	
	public void initPattern() {
		// Defaults are installed only while pattern is still null; the stored pattern value below
		// is applied on every call.
		if (pattern == null) {
			pattern = new ClaSitePatternData("www.dailymotion.com", null, 1);
			final Map<String, String> cookies_map = new HashMap<>();
			cookies_map.put(RequestKeys.KEY_CLIENT_ID, "YOUR_CLIENT_ID");
			cookies_map.put(RequestKeys.KEY_CLIENT_SECRET, "YOUR_CLIENT_SECRET");
			cookies_map.put(RequestKeys.KEY_TOKEN_URL, "https://graphql.api.dailymotion.com/oauth/token");
			cookies_map.put(RequestKeys.KEY_API_URL, "https://graphql.api.dailymotion.com/");
			cookies_map.put(RequestKeys.KEY_METADATA_URL, "https://www.dailymotion.com/player/metadata/video/");
			cookies_map.put(RequestKeys.ENABLED_KEY, "NO");
			pattern.setCookies(cookies_map);
		}
		
		final String ptn = MovieBoxApplication.getInstance().findPatternValue("www.dailymotion.com");
		updatePatternInfo(ptn);
	}
	
	/**
	 * Lets the static task reach the private finisher through the extractor instance it holds.
	 */
	static void finishFromTask(ClaVideoExtractorDailyMotion extractor, boolean is_success, String info, JSONObject formats) {
		extractor.finishWithMakeVideoInfo(is_success, info, formats);
	}
	
	@Override
	public boolean startExtract() {
		if (this.isEnable()) {
			final String _VALID_URL = "(?ix)https?://(?:(?:(?:www|touch)\\.)?dailymotion\\.[a-z]{2,3}/(?:(?:(?:embed|swf|\\#)/)?video|swf)|(?:www\\.)?lequipe\\.fr/video)/([^/?_]+)(?:.+?\\bplaylist=(x[0-9a-z]+))?";
			
			final Pattern p = Pattern.compile(_VALID_URL);
			final Matcher m = p.matcher(this.inputUrl);
			if (m.find()) {
				vid = m.group(1);
			}
			
			if (!TextUtils.isEmpty(vid)) {
				AppUtils.executeTask(new GetVideoExtractorTask(this), new String[] {vid});
			}
		}
		
		// True only when an id was found and the task was started; the result itself arrives later
		// through finishFromTask.
		return !TextUtils.isEmpty(vid);
	}
	
	private static class GetVideoExtractorTask extends BaseExtractorAsyncTask {
		/**
		 * Set only at the end of a doInBackground run that raised no exception; onPostExecute
		 * forwards it.
		 */
		private boolean is_success = false;
		
		/**
		 * Starts without an Authorization entry; _call_api swaps in a three-entry table that
		 * carries the bearer token.
		 */
		private String[][] HEADER_MapTable = {
				{"Content-Type", "application/json"},
				{"Origin", "https://www.dailymotion.com"},
		};
		
		GetVideoExtractorTask(ClaVideoExtractorDailyMotion extractor) {
			super(extractor);
		}
		
		/**
		 * Returns the GraphQL "data.<resource>" object, or an empty JSONObject on any failure, so
		 * callers get an empty object rather than null.
		 */
		private JSONObject _call_api(String resource, String _id, String fields) {
			final JSONObject ret = new JSONObject();
			try {
				boolean is_has_header = false;
				for (String[] ennity : HEADER_MapTable) {
					if (ennity[0].equals("Authorization") && TextUtils.isEmpty(ennity[1])) {
						is_has_header = true;
						break;
					}
				}
				
				String access_token = "";
				String cookies = CookieManager.getInstance().getCookie("https://www.dailymotion.com/");
				if (TextUtils.isEmpty(cookies)) {
					cookies = "";
				}
				
				// Writes ff=off into the Dailymotion cookie before any token lookup.
				set_cookie_value("https://www.dailymotion.com/", cookies, "ff", "off");
				
				// A token cached as access_token, then client_token, is used first; the token
				// endpoint is called only when both are empty.
				if (!is_has_header) {
					access_token = get_cookie_value(cookies, "access_token");
					
					if (TextUtils.isEmpty(access_token)) {
						access_token = get_cookie_value(cookies, "client_token");
					}
					
					// No token cached in the cookies: request one with the client credentials
					if (TextUtils.isEmpty(access_token)) {
						final List<BasicNameValuePair> form_list = new ArrayList<>(3);
						form_list.add(new BasicNameValuePair("client_id", getPattern(RequestKeys.KEY_CLIENT_ID, "YOUR_CLIENT_ID")));
						form_list.add(new BasicNameValuePair("client_secret", getPattern(RequestKeys.KEY_CLIENT_SECRET, "YOUR_CLIENT_SECRET")));
						form_list.add(new BasicNameValuePair("grant_type", "client_credentials"));
						
						final UrlEncodedFormEntity postbody = new UrlEncodedFormEntity(form_list, "ascii");
						final JSONObject object = _download_json(getPattern(RequestKeys.KEY_TOKEN_URL, "https://graphql.api.dailymotion.com/oauth/token"), null, postbody, "POST");
						// No response from the token endpoint ends the call with the empty result.
						if (object == null) {
							return ret;
						}
						
						if (object.has("access_token")) {
							access_token = object.getString("access_token");
						}
						
						if (!TextUtils.isEmpty(access_token)) {
							// Caches the new token as client_token so later calls can read it from
							// the cookie instead of asking again.
							set_cookie_value("https://www.dailymotion.com/", cookies, "client_token", access_token);
						}
					}
					
					final String[][] table = new String[3][];
					table[0] = new String[] {"Content-Type", "application/json"};
					table[1] = new String[] {"Origin", "https://www.dailymotion.com"};
					table[2] = new String[] {"Authorization", "Bearer "+access_token};
					
					HEADER_MapTable = table;
				}
				
				final ArrayList<Header> headers = new ArrayList<>();
				for (String[] entity : HEADER_MapTable) {
					headers.add(new BasicHeader(entity[0], entity[1]));
				}
				
				final JSONObject js = new JSONObject();
				// For resource "media" and id "x7abc" this builds "{ media(xid: \"x7abc\") {
				// <fields> } }" with newlines; the third placeholder is always filled with an
				// empty string.
				final String body = String.format("{\n  %s(xid: \"%s\"%s) {\n    %s\n  }\n}", resource, _id, "", fields);
				js.put("query", body);
				
				final JSONObject data = _download_json(getPattern(RequestKeys.KEY_API_URL, "https://graphql.api.dailymotion.com/"), headers.toArray(new Header[0]), new StringEntity(js.toString()), "POST");
				// Only a response with data.<resource> counts; anything else falls through to the
				// empty result.
				if (data != null && data.has("data")) {
					final JSONObject json = data.getJSONObject("data");
					if (json.has(resource)) {
						return json.getJSONObject(resource);
					}
				}
			} catch (Exception e) {}
			
			return ret;
		}

		/**
		 * Returns the text after the first '=' of the first ';'-separated segment containing key,
		 * e.g. "a=1; access_token=xyz" gives "xyz". A matching segment without '=' throws, and
		 * _call_api's catch turns that into an empty result.
		 */
		private String get_cookie_value(String cookie, String key) {
			if (TextUtils.isEmpty(cookie)) {
				return "";
			}

			for (String one : cookie.split(";")) {
				if (one.contains(key)) {
					return one.split("=")[1];
				}
			}

			return "";
		}

		/**
		 * Rebuilds the cookie string without every segment whose text contains key anywhere, then
		 * appends key=value and stores it for url.
		 */
		private void set_cookie_value(String url, String cookie, String key, String value) {
			final StringBuilder sb = new StringBuilder();
			for (String one : cookie.split(";")) {
				if (!one.contains(key)) {
					sb.append(one).append(";");
				}
			}

			sb.append(key).append("=").append(value);
			CookieManager.getInstance().setCookie(url, sb.toString());
		}
		
		/**
		 * Sorts the collected formats in ascending rank and returns the last one. With no formats,
		 * get(-1) throws from both branches, so doInBackground's catch ends the run with
		 * is_success still false.
		 */
		private JSONObject getHighFormat() {
			final List<JSONObject> srt = new ArrayList<>();
			try {
				for (int i = 0; i < formats.length(); i++) {
					final JSONObject one = formats.getJSONObject(i);
					srt.add(one);
				}
				
				// Ranks by tbr, then height, then width, then http/https protocol over others,
				// then format_id text. Each step applies only when both objects have the key and
				// the earlier steps tied; a parse error keeps the ret reached so far.
				Collections.sort(srt, (JSONObject o1, JSONObject o2) -> {
					int ret = 0;
					try {
						if (o1.has("tbr") && o2.has("tbr")) {
							final String str1 = o1.getString("tbr");
							final String str2 = o2.getString("tbr");
							
							// e.g. heights 720 and 480 give 1, so the 720 entry sorts later and
							// wins.
							ret = (Integer.parseInt(str1) >= Integer.parseInt(str2)) ? 1 : -1;
							if (Integer.valueOf(str1).equals(Integer.valueOf(str2))) {
								ret = 0;
							}
						}
						
						if (0 == ret) {
							if (o1.has("height") && o2.has("height")) {
								final String str1 = o1.getString("height");
								final String str2 = o2.getString("height");
								
								ret = (Integer.parseInt(str1) >= Integer.parseInt(str2)) ? 1 : -1;
								if (Integer.valueOf(str1).equals(Integer.valueOf(str2))) {
									ret = 0;
								}
							}
						}
						
						if (0 == ret) {
							if (o1.has("width") && o2.has("width")) {
								final String str1 = o1.getString("width");
								final String str2 = o2.getString("width");
								
								ret = (Integer.parseInt(str1) >= Integer.parseInt(str2)) ? 1 : -1;
								if (Integer.valueOf(str1).equals(Integer.valueOf(str2))) {
									ret = 0;
								}
							}
						}
						
						if (0 == ret) {
							if (o1.has("protocol") && o2.has("protocol")) {
								final String str1 = o1.getString("protocol");
								final String str2 = o2.getString("protocol");
								
								if ((str1.equals("http") || str1.equals("https")) && (str2.equals("http") || str2.equals("https"))) {
									Log.e("ID", "is http");
								} else if (str1.equals("http") || str1.equals("https")) {
									ret = 1;
								} else if (str2.equals("http") || str2.equals("https")) {
									ret = -1;
								}
							}
						}
						
						if (0 == ret && o1.has("format_id") && o2.has("format_id")) {
							ret = o1.getString("format_id").compareTo(o2.getString("format_id"));
						}
					} catch (Exception e) {
					}
					return ret;
				});
				
				return srt.get(srt.size() - 1);
			} catch (Exception e) {
				return srt.get(srt.size() - 1);
			}
		}
		
		@Override
		protected String doInBackground(String[] input_urls) {
			String info = "";
			
			try {
				// Requested in both the Video and Live fragments, so an xid comes back for either
				// media type.
				String fields = "description\ngeoblockedCountries {\nallowed\n}\nxid";
				JSONObject v_info = _call_api("media", input_urls[0],
					String.format("... on Video {\n" +
						"      %s\n" +
						"      stats {\n" +
						"        likes {\n" +
						"          total\n" +
						"        }\n" +
						"        views {\n" +
						"          total\n" +
						"        }\n" +
						"      }\n" +
						"    }\n" +
						"    ... on Live {\n" +
						"      %s\n" +
						"      audienceCount\n" +
						"      isOnAir\n" +
						"    }", new Object[] { fields, fields }));
				
				// _call_api returns an empty object on failure, so the missing-xid test is what
				// catches a failed API call.
				if (v_info == null || !v_info.has("xid")) {
					return info;
				}
				
				final String cur = v_info.getString("xid");
				// For xid "x8abc" this gives
				// ".../player/metadata/video/x8abc?app=com.dailymotion.neon".
				String url = getPattern(RequestKeys.KEY_METADATA_URL, "https://www.dailymotion.com/player/metadata/video/")+cur;
				final Uri.Builder builder = Uri.parse(url).buildUpon();
				builder.appendQueryParameter("app", "com.dailymotion.neon");
				url = builder.build().toString();
				
				v_info = _download_json(url, null, null, "GET");
				if (v_info == null) {
					return info;
				}
				
				if (v_info.has("error")) {
					return info;
				}
				
				info = v_info.getString("title");
				// A missing isOnAir counts as not live, which selects "m3u8_native" below.
				boolean is_live = v_info.has("isOnAir") ? v_info.getBoolean("isOnAir") : false;
				
				if (v_info.has("qualities")) {
					final JSONObject json = v_info.getJSONObject("qualities");
					final Iterator<String> iter = json.keys();
					while (iter.hasNext()) {
						final String key = iter.next();
						final JSONArray qualities = json.getJSONArray(key);
						for (int i = 0; i < qualities.length(); i++) {
							final JSONObject quality = qualities.getJSONObject(i);
							final String l_url = quality.getString("url");
							final String type = quality.getString("type");
							// Entries with an empty url and lumberjack manifests are skipped; HLS
							// playlists are handed to _extract_m3u8_formats; the rest become
							// direct HTTP formats named "http-" plus the quality key.
							if (TextUtils.isEmpty(l_url) || type.equals("application/vnd.lumberjack.manifest")) {
								continue;
							} else if (type.equals("application/x-mpegURL")) {
								_extract_m3u8_formats(l_url, is_live ? "m3u8" : "m3u8_native", "hls");
							} else {
								final JSONObject format = new JSONObject();
								format.put("url", l_url);
								format.put("format_id", "http-"+key);
								final String h264_url = l_url;
								// A URL containing "/H264-1280x720-60/" yields width 1280, height
								// 720 and fps 60; "/H264-848x480" yields only width and height.
								final Pattern p = Pattern.compile("/H264-(\\d+)x(\\d+)(?:-(60)/)?");
								final Matcher m = p.matcher(h264_url);
								if (m.find()) {
									final int width = Integer.parseInt(m.group(1));
									final int height = Integer.parseInt(m.group(2));
									format.put("width", width);
									format.put("height", height);
									// the frame rate part of the path is optional
									if (m.group(3) != null) {
										format.put("fps", Integer.parseInt(m.group(3)));
									}
								}
								formats.put(format);
							}
						}
					}
				}
				
				// Runs even if no qualities were found, in which case getHighFormat throws and the
				// catch returns "".
				finalObject = getHighFormat();
			} catch (Exception e) {
				return "";
			}
			
			is_success = true;
			return info;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// The extractor is held weakly; if it is gone, the result is dropped.
			if (weakReference.get() != null) {
				finishFromTask((ClaVideoExtractorDailyMotion) weakReference.get(), is_success, result, finalObject);
			}
			super.onPostExecute(result);
		}
	}
}
