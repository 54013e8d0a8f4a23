package com.lornelio.moviebox.videourlextractor.extractors;

import cz.msebera.android.httpclient.Header;

import app.media.AppUtils;

import app.request.RequestKeys;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.videourlextractor.common.ClaVideoInfo;
import com.lornelio.moviebox.videourlextractor.database.ClaSitePatternData;

import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class ClaVideoExtractorTwitter extends ClaVideoExtractor {

  private static final String _BASE_API_URL =
      "https://api.x.com/1.1/";

  private static final String _AUTH =
      "YOUR_BEARER_TOKEN";

  public ClaVideoExtractorTwitter(String inputURL) {
    super(inputURL);
    initPattern();
  }

  @Override public ArrayList<ClaVideoInfo> getVideos() {
    // An empty list is reported as null, the same as no result.
    if (videos != null && videos.isEmpty() == false) {
      return videos;
    } else {
      return null;
    }
  }

  public void initPattern() {

    // The default pattern data is built only once. The stored "x.com" entry found below is then
    // passed to updatePatternInfo.
    if (pattern == null) {
      pattern = new ClaSitePatternData("x.com", null, 1);
      final Map<String, String> hash = new HashMap<String, String>();
      final String third = "https?://x\\.com/[\\w]+/status/(\\d+)";
      hash.put(RequestKeys.PATTERN, third);
      hash.put(RequestKeys.ENABLED_KEY, "NO");
      pattern.setCookies(hash);
    }

    ClaSitePatternData tmp =
        MovieBoxApplication.getInstance().findPatternValue("x.com");

    updatePatternInfo(tmp);
  }

  @Override public boolean startExtract() {

    // No task is started when the extractor is disabled or the URL is not accepted.
    if (!isEnable() || !isAvailableExtractorURL()) {
      return false;
    }

    final String strPattern = getPattern(RequestKeys.PATTERN,
        "https?://x\\.com/[\\w]+/status/(\\d+)");
    final String id = getFirstGroupPatternWithDetails(
        this.inputUrl,
        Pattern.compile(strPattern));

    if (TextUtils.isEmpty(id)) {
      return false;
    }

    // params[0] is the input URL and params[1] the id. Only the id is read in doInBackground.
    AppUtils.executeTask(new GetVideoExtractorTask(this),
        new String[] {inputUrl, id});

    return true;
  }

  private static class GetVideoExtractorTask
      extends ClaVideoExtractor.BaseExtractorAsyncTask {

    private boolean is_success = false;

    GetVideoExtractorTask(ClaVideoExtractorTwitter claVideoExtractor) {
      super(claVideoExtractor);
    }

    private void _extract_formats_from_vmap_url(String vmapUrl) {

      if (vmapUrl == null || vmapUrl.isEmpty()) return;

      final DocumentBuilderFactory dbf =
          DocumentBuilderFactory.newInstance();
      // Coalescing merges CDATA into the text node, so MediaFile's first child holds the whole
      // URL.
      dbf.setCoalescing(true);
      // Refuse DOCTYPE declarations where the parser supports it, so no external entities are resolved.
      try {
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // not supported by this parser
      }
      dbf.setExpandEntityReferences(false);

      Document doc;

      try {
        final String html = getHtml(vmapUrl,
            getStandardHeaderList(true), "GET",
            "",
            null);

        final DocumentBuilder db = dbf.newDocumentBuilder();
        final InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(html));
        doc = db.parse(is);

      } catch (Exception e) {
        return;
      }

      ArrayList<String> urls =
          new ArrayList<String>();

      try {
        final String targetTag =
            getPattern(RequestKeys.VIDEO_VARIANT, "tw:videoVariant");
        NodeList nodes = doc.getElementsByTagName(targetTag);
        for (int i = 0; i < nodes.getLength(); i++) {
          Element element = (Element) nodes.item(i);

          // Each variant needs a url attribute. One without it throws, and the outer catch then
          // skips all later variants.
          String value =
              element.getAttributeNode("url")
                  .getValue();
          // URLDecoder.decode(String, Charset) exists from API 33 on. Older releases pass the
          // charset name instead.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            value = URLDecoder.decode(value, StandardCharsets.UTF_8);
          } else {
            try {
              value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
              Log.e("extract_formats", "Error URL Decoder", e);
            }
          }

          // The decoded URL is written back so that the JSON built from the attributes below
          // carries it.
          element.setAttribute("url", value);
          // Recorded so the MediaFile fallback below does not add a URL that a variant already
          // gave.
          urls.add(value);

          JSONObject jsonObject =
              new JSONObject();
          final NamedNodeMap attrs = element.getAttributes();
          for (int j = 0; j < attrs.getLength(); j++) {
            final Node attr = attrs.item(j);
            jsonObject.put(attr.getNodeName(), attr.getNodeValue());
          }

          _extract_variant_formats(jsonObject);
        }
      } catch (Exception e) {

      }

      try {
        // Only the first MediaFile is read. A missing element throws, and the catch swallows it.
        Element mediaFile =
            (Element) doc.getElementsByTagName("MediaFile").item(0);

        String mediaFileUrl =
            mediaFile.getFirstChild().getNodeValue().trim();

        if (!urls.contains(mediaFileUrl)) {
          JSONObject jsonObject =
              new JSONObject();
          jsonObject.put("url", mediaFileUrl);
          _extract_variant_formats(jsonObject);
        }
      } catch (Exception e) {

      }
    }

    private void _extract_variant_formats(JSONObject variant) {

      try {
        final String m3u8_url = variant.optString("url");

        if (TextUtils.isEmpty(m3u8_url)) return;

        // Any URL containing ".m3u8" anywhere goes to the HLS path, not only a URL that ends with
        // it.
        if (m3u8_url.contains(".m3u8")) {

          _extract_m3u8_formats(m3u8_url, "m3u8_native", "hls");

        } else {

          int bitrate;

          if (variant.has("bitrate")) {
            bitrate = variant.optInt("bitrate");
          } else if (variant.has("bit_rate")) {
            bitrate = variant.optInt("bit_rate");
          } else {
            // 1000 is used when the variant gives no bitrate. A bitrate of 2176000 yields
            // format_id "http-2176000", while 0 yields plain "http".
            bitrate = 1000;
          }

          JSONObject fmt =
              new JSONObject();

          fmt.put("format_id", "http" + (bitrate > 0
              ? String.format(Locale.US, "-%d",
              bitrate) : ""));

          fmt.put("url", m3u8_url);

          fmt.put("tbr", bitrate);

          fmt.put("ext", "mp4");

          formats.put(fmt);
        }

      } catch (Exception e) {

      }
    }

    private ArrayList<Header> setBaseHeaders() {

      ArrayList<Header> headerList =
          new ArrayList<Header>();
      headerList.add(new BasicHeader("Authorization",
          "Bearer " + _AUTH));

      String cookie =
          CookieManager.getInstance().getCookie(_BASE_API_URL);
      String csrf_token;

      try {
        // The x-csrf-token header is added only when the cookie for the API URL holds a ct0 value.
        csrf_token = getCsrfTokenFromCookie(cookie);
        if (!TextUtils.isEmpty(csrf_token)) {
          headerList.add(new BasicHeader("x-csrf-token", csrf_token));
        }
      } catch (Exception e) {

      }

      return headerList;
    }

    private String fetchGuestToken() {

      try {

        JSONObject result = _download_json(_BASE_API_URL +
                "guest/activate.json",
            setBaseHeaders().toArray(new Header[0]), null, "POST");
        // Any failure or a missing guest_token field yields "", which stops the lookup early.
        if (result != null && result.has("guest_token")) {
          return result.getString("guest_token");
        }
      } catch (Exception e) {

      }
      return "";
    }

    private String getCsrfTokenFromCookie(String cookie) {

      if (cookie == null || cookie.isEmpty()) return "";
      final String ct0_key = "ct0=";

      // indexOf gives -1 when "ct0=" is absent, so start becomes 3, which the next check catches.
      // For "a=1; ct0=abc; b=2", start is 9.
      int start = cookie.indexOf(ct0_key) + ct0_key.length();

      if (start < ct0_key.length()) return "";

      int end = cookie.indexOf(";", start);

      // The token may be the last cookie, with no trailing separator.
      if (end < 0) {
        end = cookie.length();
      }

      // start < end rejects an empty value such as "ct0=;". With the example above, end is 12 and
      // the token is "abc".
      if (end <= cookie.length() && start < end) {
        return cookie.substring(start, end);
      }

      return "";
    }

    private void extract_from_video_info(JSONObject media) {

      JSONObject videoInfo =
          media.optJSONObject("video_info");

      if (videoInfo != null) {

        JSONArray variants =
            videoInfo.optJSONArray("variants");

        if (variants != null && variants.length() > 0) {

          for (int i = 0; i < variants.length(); i++) {
            try {
              JSONObject v =
                  variants.getJSONObject(i);
              _extract_variant_formats(v);
            } catch (Exception e) {

            }
          }
        }
      }
    }

    // Card binding values are stored under "<type>_value", e.g. "string_value".
    private String get_binding_value(JSONObject binding_values, String key) {

      if (binding_values == null) return "";
      JSONObject value =
          binding_values.optJSONObject(key);
      if (value != null) {
        // The type is lowercased, so type "STRING" reads key "string_value". A missing type reads
        // "_value".
        return value.optString(value.optString("type")
            .toLowerCase() +
            "_value");
      } else {
        return "";
      }
    }

    private String update_url_query(String url_, JSONObject query) {

      Uri url = Uri.parse(url_);
      Uri.Builder builder = url.buildUpon();

      // Every value is appended as one query parameter and percent-encoded by Uri.Builder. Here
      // the values are JSON text.
      for (Iterator<String> it = query.keys(); it.hasNext();) {
        final String key = it.next();
        try {
          builder.appendQueryParameter(key, query.getString(key));
        } catch (Exception e) {

        }
      }

      return builder.build().toString();
    }

    @Override protected String doInBackground(String... params) {

      String uuid = params[1];
      Log.d("Twitter download", "catchTweetResultByRestId start");

      String json = catchTweetResultByRestId(uuid);

      if (json != null && !json.isEmpty()) {
        Log.d("Twitter download", "catchTweetResultByRestId end");
      }

      return json;
    }

    @Override protected void onPostExecute(String result) {

      // The extractor is only weakly held. If it has been collected, no result is delivered, but
      // super still runs.
      if (weakReference.get() != null) {
        ClaVideoExtractorTwitter renditionURLExtractor =
            (ClaVideoExtractorTwitter) weakReference.get();

        renditionURLExtractor.finishWithMakeVideoInfo(is_success, result,
            finalObject);
      }

      super.onPostExecute(result);
    }

    private JSONObject getHighFormat() {

      List<JSONObject> formatsSorted = new ArrayList<>();
      JSONObject valueFormat = null;

      try {

        for (int i = 0; i < formats.length(); i++) {

          formatsSorted.add(formats.getJSONObject(i));
        }

        // Ascending order, so the preferred format ends up last.
        Collections.sort(formatsSorted, (o1, o2) -> {

          try {

            int flag = 0;
            String checkHttp;

            if (o1.has("tbr") && o2.has("tbr")) {
              checkHttp = o1.getString("tbr");
              String checkHttp2 = o2.getString("tbr");
              // ">=" gives 1 even for equal values, and the next line resets that case to 0. For
              // tbr 832 against 2176 the result is -1, so 2176 sorts later.
              flag = (Integer.parseInt(checkHttp) >=
                  Integer.parseInt(checkHttp2)) ?
                  1 : -1;
              flag = (Integer.valueOf(checkHttp)
                  .equals(Integer.valueOf(checkHttp2))) ?
                  0 : flag;
            }

            if (flag != 0) {
              return flag;
            }

            if (o1.has("height") && o2.has("height")) {
              checkHttp = o1.getString("height");
              String checkHttp2 = o2.getString("height");
              flag = (Integer.parseInt(checkHttp) >=
                  Integer.parseInt(checkHttp2)) ?
                  1 : -1;
              flag = (Integer.valueOf(checkHttp)
                  .equals(Integer.valueOf(checkHttp2))) ?
                  0 : flag;
            }

            if (flag != 0) {
              return flag;
            }

            if (o1.has("width") && o2.has("width")) {
              checkHttp = o1.getString("width");
              String checkHttp2 = o2.getString("width");
              flag = (Integer.parseInt(checkHttp) >=
                  Integer.parseInt(checkHttp2)) ?
                  1 : -1;
              flag = (Integer.valueOf(checkHttp)
                  .equals(Integer.valueOf(checkHttp2))) ?
                  0 : flag;
            }

            if (flag != 0) {
              return flag;
            }

            if (o1.has("protocol") && o2.has("protocol")) {
              checkHttp = o1.getString("protocol");
              String checkHttp2 = o2.getString("protocol");
              // Only an http or https protocol on one side changes the order. That side ranks
              // higher and sorts later.
              if (checkHttp.equals("http") ||
                  checkHttp.equals("https")) {
                if (checkHttp2.equals("http") ||
                    checkHttp2.equals("https")) {
                  Log.d("check_http", "is http");
                } else {
                  flag = 1;
                }
              } else if (checkHttp2.equals("http") ||
                  checkHttp2.equals("https")) {
                flag = -1;
              }
            }

            // Only this last tie-break returns the raw compareTo result, which may be any sign and
            // magnitude.
            if (flag == 0 && o1.has("format_id") &&
                o2.has("format_id")) {
              checkHttp = o1.getString("format_id");
              String checkHttp2 = o2.getString("format_id");

              return checkHttp.compareTo(checkHttp2);
            }

            return flag;

          } catch (Exception e) {

            return 0;
          }
        });

        // The caller invokes this only when formats has at least one entry.
        valueFormat = formatsSorted.get(formatsSorted.size() - 1);
      } catch (Exception e) {

        valueFormat = formatsSorted.get(formatsSorted.size() - 1);
      }

      return valueFormat;
    }

    private String catchTweetResultByRestId(String uuid) {

      String title = "";

      try {

        String guestToken = fetchGuestToken();

        // Without a guest token the result is "" and is_success stays false.
        if (guestToken.isEmpty()) {

          return "";
        }
        JSONObject params =
            new JSONObject();
        params.put("variables",
            String.format("{\"tweetId\":\"%s\",\"withCommunity\":false,\"includePromotedContent\":false,\"withVoice\":false}",
                uuid));
        params.put("features",
            "{\"creator_subscriptions_tweet_preview_api_enabled\":true,\"tweetypie_unmention_optimization_enabled\":true,\"responsive_web_edit_tweet_api_enabled\":true," +
                "\"graphql_is_translatable_rweb_tweet_is_translatable_enabled\":true,\"view_counts_everywhere_api_enabled\":true,\"longform_notetweets_consumption_enabled\":true," +
                "\"responsive_web_twitter_article_tweet_consumption_enabled\":false,\"tweet_awards_web_tipping_enabled\":false," +
                "\"freedom_of_speech_not_reach_fetch_enabled\":true,\"standardized_nudges_misinfo\":true,\"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\":true," +
                "\"longform_notetweets_rich_text_read_enabled\":true,\"longform_notetweets_inline_media_enabled\":true," +
                "\"responsive_web_graphql_exclude_directive_enabled\":true,\"verified_phone_label_enabled\":false,\"responsive_web_media_download_video_enabled\":false," +
                "\"responsive_web_graphql_skip_user_profile_image_extensions_enabled\":false,\"responsive_web_graphql_timeline_navigation_enabled\":true," +
                "\"responsive_web_enhance_cards_enabled\":false}");
        params.put("fieldToggles",
            "{\"withArticleRichContentState\":false}");

        String api_url =
            update_url_query(
                "https://x.com/i/api/graphql/2ICDjqPd81tulZcYrtpTuQ/TweetResultByRestId",
                params);

        ArrayList<Header> headers =
            new ArrayList<Header>();
        headers.add(new BasicHeader("Authorization", "Bearer " + _AUTH));
        headers.add(new BasicHeader("x-guest-token", guestToken));

        Header[] headersArray = headers.toArray(new Header[0]);

        JSONObject data =
            _download_json(api_url, headersArray, null, "GET");
        // A null response returns null rather than "", and is_success stays false.
        if (data == null) return null;

        // These getJSONObject calls throw JSONException when a level is missing, which ends in the
        // "" return below.
        JSONObject status =
            data.getJSONObject("data")
                .getJSONObject("tweetResult")
                .getJSONObject("result");

        JSONObject legacy_status =
            data.getJSONObject("data")
                .getJSONObject("tweetResult")
                .getJSONObject("result")
                .getJSONObject("legacy");

        title = legacy_status.optString("full_text", "")
            .replace("\n", " ")
            .replaceFirst("\\s+(https?://[^ ]+)", "");

        if (status.has("core")) {
          String profile_name =
              status.getJSONObject("core")
                  .getJSONObject("user_results")
                  .getJSONObject("result")
                  .getJSONObject("legacy")
                  .optString("name");

          if (!TextUtils.isEmpty(profile_name)) {
            // The title becomes "Name - text". With empty text it is "Name - ".
            title =
                String.format("%s - %s", profile_name, title);
          }
        }

        if (TextUtils.isEmpty(title)) {
          title = "Twitter - " + uuid;
        }

        JSONObject media = null;

        if (legacy_status.has("extended_entities")) {
          JSONArray mediaList =
              legacy_status.getJSONObject("extended_entities")
                  .getJSONArray("media");
          // Only the first media item is used.
          if (mediaList.length() > 0) media = mediaList.getJSONObject(0);
        }

        // Non-photo media is read from video_info. A photo, or no media at all, falls through to
        // the card or link lookup.
        if (media != null && !media.optString("type")
            .equals("photo")) {
          extract_from_video_info(media);
        } else {

          String unified_url = "";
          JSONObject card =
              legacy_status.optJSONObject("card");

          if (card == null) {
            JSONObject entities =
                legacy_status.optJSONObject("entities");
            JSONArray urls =
                (entities == null) ? null : entities.optJSONArray("urls");
            if (urls != null && urls.length() > 0) {
              JSONObject urlObj = urls.optJSONObject(0);
              if (urlObj != null) {
                unified_url = urlObj.optString("expanded_url");
              }
            }

            if (TextUtils.isEmpty(unified_url)) {
              return "";
            }
            finalObject =
                new JSONObject();

            finalObject.put("url", unified_url);

            return title;

          } else {

            JSONObject bindValues = card.optJSONObject("binding_values");
            String[] data_path =
                card.optString("name").split(":");
            // Only the part after the last colon selects the branch. "prefix:player" gives
            // "player".
            String card_name = data_path[data_path.length - 1];

            switch (card_name) {
              case "unified_card":
                String mediaInfoCard =
                    get_binding_value(bindValues, "unified_card");
                // The binding holds JSON text. Empty or malformed text throws JSONException, so
                // the result is "".
                JSONObject mediaInfo =
                    new JSONObject(mediaInfoCard);

                JSONObject medias =
                    mediaInfo.optJSONObject("media_entities");
                if (medias == null) {
                  unified_url = "";
                } else {
                  for (Iterator<String> it = medias.keys(); it.hasNext();) {
                    final String mediaId = it.next();
                    JSONObject _media =
                        medias.getJSONObject(mediaId);
                    extract_from_video_info(_media);
                  }
                  unified_url = "";
                }
                break;
              default:
                switch (card_name) {
                  case "summary":
                    unified_url = "card_url";
                    unified_url = get_binding_value(bindValues, unified_url);
                    break;
                  case "player":
                    unified_url = "player_url";
                    unified_url = get_binding_value(bindValues, unified_url);
                    break;
                  case "broadcast":
                    unified_url = "broadcast_url";
                    unified_url = get_binding_value(bindValues, unified_url);
                    break;
                  case "periscope_broadcast":
                    String value =
                        get_binding_value(bindValues, "url");
                    if (TextUtils.isEmpty(value)) {
                      value =
                          get_binding_value(bindValues, "player_url");
                    }
                    unified_url = value;
                    break;
                  default:
                    String amplifyName = "amplify_url_vmap";
                    // "amplify" reads amplify_url_vmap. Every other unmatched card name reads
                    // player_stream_url.
                    if (!card_name.equals("amplify")) amplifyName =
                        "player_stream_url";
                    _extract_formats_from_vmap_url(
                        get_binding_value(bindValues, amplifyName));
                    unified_url = "";
                    break;
                }
                break;
            }
            // A card URL is returned as the whole result. The formats are then not ranked.
            if (!TextUtils.isEmpty(unified_url)) {
              finalObject =
                  new JSONObject();

              finalObject.put("url", unified_url);

              return title;
            }
          }
        }

        // With no formats, finalObject keeps any earlier value.
        if (formats.length() > 0) {
          finalObject = getHighFormat();
        }

        // Reached only after every step above has finished without an early return.
        is_success = true;

      } catch (JSONException e) {

        return "";
      }

      return title;
    }
  }

  /**
   * When b is false, finish runs without building a video.
   */
  private void finishWithMakeVideoInfo(boolean b, String result, JSONObject formatObject) {

    if (b) {
      try {
        ClaVideoInfo videoInfo =
            new ClaVideoInfo();

        ArrayList<String> urls =
            new ArrayList<>();
        // A format without "url" throws here, and the catch only calls finish, so videos is left
        // unset.
        urls.add(formatObject.getString("url"));
        videoInfo.setUrls(urls);
        videoInfo.setTitle(result);
        videoInfo.setReferer(
            formatObject.has("ext") ? formatObject.getString("ext") :
                "mp4");
        videoInfo.setThumbnail("video/mp4");

        ArrayList<String> subtitleUrls =
            new ArrayList<String>();
        if (formatObject.has("format_id")) {
          subtitleUrls.add(formatObject.getString("format_id"));
        }
        videoInfo.setSubtitleUrls(subtitleUrls);

        videos =
            new ArrayList<ClaVideoInfo>();
        videos.add(videoInfo);

        finish();

      } catch (Exception e) {
        finish();
      }

    } else {

      finish();
    }
  }
}
