/*
 * Helpers for a browser's media capture. They turn a URL into a file name or title, then either
 * hand an image to DownloadUtils or broadcast a captured-media intent inside the app. They also
 * classify MIME types and tags as HLS or downloadable, and take URLs apart or join them. When no
 * name can be guessed, "unknown" plus a date string is used, and resolveUrl builds on getBaseUrl
 * to make relative playlist links absolute.
 */
package app.browser2;

import app.media.DateFormatter;
import app.media.DownloadUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.data.ContentItemData;

import java.net.URI;
import java.net.URISyntaxException;

public class MediaUtils {
   /**
    * Does nothing unless a context and a non-empty URL are given; the name is guessed as if the
    * response were an image/jpg attachment.
    */
   static void downloadImage(Context context, String url, int webpageIndex) {
      if (context != null
         && !TextUtils.isEmpty(url)
         && !TextUtils.isEmpty("image/jpg")) {
         // When no file name can be guessed, "unknown" plus DateFormatter.getCurrentDate(17) is used;
         // otherwise known extensions are stripped.
         String fileName = URLUtil.guessFileName(url, "attachment", "image/jpg");
         if (TextUtils.isEmpty(fileName)) {
            StringBuilder builder = new StringBuilder();
            builder.append("unknown");
            builder.append(DateFormatter.getCurrentDate(17));
            fileName = builder.toString();
         } else {
            fileName = DownloadUtils.fileNameWithoutExtension(fileName);
         }

         DownloadUtils.probeWebpageDownload(context, url, fileName, webpageIndex);
      }
   }

   /**
    * Lowercases the type and looks for any of three HLS playlist types as a substring, so
    * "application/x-mpegURL; charset=UTF-8" matches; null or empty gives false.
    */
   public static boolean isHlsType(String mimeType) {
      if (TextUtils.isEmpty(mimeType)) {
         return false;
      } else {
         mimeType = mimeType.toLowerCase();
         String[] hlsTypes = "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl".split(",");
         int count = hlsTypes.length;

         for(int i = 0; i < count; ++i) {
            String hlsType = hlsTypes[i];
            int index = mimeType.indexOf(hlsType);
            if (index != -1) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Only the first tag is checked, and its extension runs from the last dot. "live/index.m3u8"
    * gives ".m3u8" and "a.m3u8?t=1" also matches, while a tag whose only dot is at index 0 is
    * rejected.
    */
   public static boolean isM3u8Item(ContentItemData item) {
      if (item.getTags() != null && !item.getTags().isEmpty()) {
         String first = (String)item.getTags().get(0);
         if (first.lastIndexOf(".") > 0) {
            String extension = first.substring(first.lastIndexOf("."));
            if (extension.contains("m3u8")) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Nothing is sent if the activity is null, if the URL or MIME type is empty, or if
    * isDownloadableMime rejects the type. The title is derived as in downloadImage but with the
    * real content disposition.
    */
   static void broadcastMediaCaptured(Activity activity, String url, String contentDisposition, String mimeType, int webpageIndex) {
      if (activity != null) {
         if (!TextUtils.isEmpty(url)) {
            if (!TextUtils.isEmpty(mimeType)) {
               String title = URLUtil.guessFileName(url, contentDisposition, mimeType);
               if (TextUtils.isEmpty(title)) {
                  StringBuilder builder = new StringBuilder();
                  builder.append("unknown");
                  builder.append(DateFormatter.getCurrentDate(17));
                  title = builder.toString();
               } else {
                  title = DownloadUtils.fileNameWithoutExtension(title);
               }

               if (isDownloadableMime(mimeType)) {
                  Intent intent = new Intent();
                  intent.setAction("com.lornelio.moviebox.media.captured");
                  intent.putExtra("url", url);
                  intent.putExtra("title", title);
                  intent.putExtra("mime-type", mimeType);
                  intent.putExtra("webpage_index", webpageIndex);
                  // Setting the package keeps the broadcast inside this app, so only its own
                  // receivers get the url, title, mime-type and webpage_index extras.
                  intent.setPackage(activity.getPackageName());
                  activity.sendBroadcast(intent);
               }

            }
         }
      }
   }

   public static String getHost2(String url) throws URISyntaxException {
      String host = new URI(url).getHost();
      String result = url;
      if (host != null) {
         if (host.startsWith("www.")) {
            result = host.substring("www.".length());
         } else {
            result = host;
         }
      }

      return result;
   }

   public static String getBaseUrl(String url) throws URISyntaxException {
      URI uri = new URI(url);
      String scheme = uri.getScheme();
      // The authority keeps the port: "http://host:8080/a/i.m3u8" gives "http://host:8080/a"
      String host = uri.getRawAuthority();
      String path = uri.getPath();
      String result;
      if (scheme != null && host != null && path != null) {
         StringBuilder builder = new StringBuilder();
         builder.append(scheme);
         builder.append("://");
         builder.append(host);
         // an empty path has no slash to cut at
         int lastSlash = path.lastIndexOf("/");
         builder.append(lastSlash >= 0 ? path.substring(0, lastSlash) : "");
         result = builder.toString();
      } else {
         result = url;
      }

      return result;
   }

   /**
    * True only when DownloadUtils judges the URL to look like media and the application reports a
    * non-empty supported extract site for it.
    */
   public static boolean isDownloaded(String url) {
      if (TextUtils.isEmpty(url)) {
         return false;
      } else {
         return DownloadUtils.looksLikeMediaUrl(url) && !TextUtils.isEmpty(MovieBoxApplication.getInstance().getSupportExtractSite(url)) ? true : false;
      }
   }

   /**
    * Matching is by substring, so "video/mp4" and "application/vnd.ms-excel" both pass; types
    * outside the listed families give false.
    */
   public static boolean isDownloadableMime(String mimeType) {
      if (TextUtils.isEmpty(mimeType)) {
         return false;
      } else if (mimeType.contains("video")) {
         return true;
      } else if (mimeType.contains("image")) {
         return true;
      } else if (mimeType.contains("pdf")) {
         return true;
      } else if (mimeType.contains("audio")) {
         return true;
      } else if (mimeType.contains("msword")) {
         return true;
      } else if (mimeType.contains("wordprocessingml.document")) {
         return true;
      } else if (mimeType.contains("excel")) {
         return true;
      } else if (mimeType.contains("spreadsheetml.sheet")) {
         return true;
      } else if (mimeType.contains("ms-powerpoint")) {
         return true;
      } else if (mimeType.contains("presentationml.presentation")) {
         return true;
      } else if (mimeType.contains("application/rtf")) {
         return true;
      } else {
         return mimeType.contains("application/x-rar-compressed") ? true : false;
      }
   }

   public static String resolveUrl(String baseUrl, String link) throws URISyntaxException {
      URI uri = new URI(baseUrl);
      String scheme = uri.getScheme();
      String authority = uri.getRawAuthority();
      if (scheme != null && authority != null) {
         if (link.startsWith("//")) {
            StringBuilder builder = new StringBuilder();
            builder.append(scheme);
            builder.append(":");
            builder.append(link);
            return builder.toString();
         }

         if (link.startsWith("/")) {
            StringBuilder builder = new StringBuilder();
            builder.append(scheme);
            builder.append("://");
            builder.append(authority);
            builder.append(link);
            return builder.toString();
         }
      }

      // A link with its own scheme is already absolute; the root-relative cases above apply only
      // when the base has both a scheme and an authority.
      if (link.matches("[A-Za-z][A-Za-z0-9+.-]*://.*")) {
         return link;
      }

      String base = getBaseUrl(baseUrl);
      StringBuilder builder = new StringBuilder();
      builder.append(base);
      String separator;
      // A leading slash reaches here only when the base lacks a scheme or authority, and then
      // getBaseUrl returns the base unchanged, so the link is appended to the whole base.
      if (link.startsWith("/")) {
         separator = "";
      } else {
         separator = "/";
      }

      builder.append(separator);
      builder.append(link);
      return builder.toString();
   }
}
