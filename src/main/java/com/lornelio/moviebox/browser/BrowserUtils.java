/*
 * Helpers for the in-app browser. They decide whether a download's MIME type is worth capturing
 * and announce it with a broadcast limited to this app, pass image URLs on to a network check, and
 * parse URLs for a bare domain, HLS (m3u8) detection and a playlist base prefix. The title sent
 * with captured media comes from the guessed file name, or from "unknown" plus the current date
 * when no name is found. One more helper switches accessibility off on API 17 through reflection.
 */
package com.lornelio.moviebox.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;
import android.webkit.URLUtil;

import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.utils.DateUtils;
import com.lornelio.moviebox.utils.IntentUtils;
import com.lornelio.moviebox.utils.NetworkUtils;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * 浏览器相关方法
 */
public class BrowserUtils {

	/**
	 * 媒体下载
	 */
	static void downloadFile(Activity activity, String url, String contentDisposition, String mimeType, int webpageIndex) {
		if (activity == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(mimeType))
			return;
		
		String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		String movieTitle = TextUtils.isEmpty(fileName)
				? "unknown" + DateUtils.getCurrDate(17)
						: IntentUtils.getTitleFromFileName(fileName);
		// The title is computed first, but nothing is sent unless the type passes the allow-list:
		// "text/html" is dropped, while "video/mp4" is broadcast.
		if(!isAllowedMimeType(mimeType))
			return;
		
		Intent intent = new Intent();
		intent.setAction("com.lornelio.moviebox.media.captured");
		intent.putExtra("url", url);
		intent.putExtra("title", movieTitle);
		intent.putExtra("mime-type", mimeType);
		intent.putExtra("webpage_index", webpageIndex);
		// Limiting the broadcast to this app's own package keeps the captured URL away from
		// receivers in other apps.
		intent.setPackage(activity.getPackageName());
		activity.sendBroadcast(intent);
	}
	
	/**
	 * 判断图片地址是否可下载
	 */
	static void checkImageDownload(Context context, String url, String contentDisposition, String mimeType, int webpageIndex) {
		if (context == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(mimeType))
			return;
		
		String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
		String movieTitle = TextUtils.isEmpty(fileName)
				? "unknown" + DateUtils.getCurrDate(17)
						: IntentUtils.getTitleFromFileName(fileName);
		// Unlike downloadFile, no MIME filter is applied here, so whether the URL counts as a
		// downloadable image is left to NetworkUtils.guessDownloadableImage.
		NetworkUtils.guessDownloadableImage(context, url, movieTitle, webpageIndex);
	}
	
	/**
	 * 支持的类型
	 */
	public static boolean isAllowedMimeType(String mimeType) {
		// Matching uses substrings rather than exact types, so "video/mp4", "image/png" and
		// "application/vnd.ms-excel" all pass, and a null or empty type is rejected.
		if(TextUtils.isEmpty(mimeType))
			return false;
		else 
			return 
				mimeType.contains("video")
	         	  || mimeType.contains("image")
       	      	  || mimeType.contains("pdf")
       	      	  || mimeType.contains("audio")
    		      || mimeType.contains("msword")
    		      || mimeType.contains("wordprocessingml.document")
        		  || mimeType.contains("excel")
                  || mimeType.contains("spreadsheetml.sheet")
                  || mimeType.contains("ms-powerpoint")
                  || mimeType.contains("presentationml.presentation")
                  || mimeType.contains("application/rtf")
                  || mimeType.contains("application/x-rar-compressed");
	}
	
	public static String getDomainName(String url) throws URISyntaxException {
		URI uri = new URI(url);
		String domain = uri.getHost();
		if(domain == null) {
			return url;
		} else {
			return domain.startsWith("www.") ? domain.substring(4) : domain;
		}
	}
	
	public static String getM3u8UrlPrefix(String url) throws URISyntaxException {
		URI uri = new URI(url);
		String scheme = uri.getScheme();
		String host = uri.getHost();
		String path =  uri.getPath();
		return scheme == null || host == null || path == null ? url :
			scheme + "://" + host + path.substring(0, path.lastIndexOf("/"));
	}
	
	public static boolean checkM3U8MimeType(String mimeType) {
		if(TextUtils.isEmpty(mimeType))
			return false;
		// Lowercasing first makes the match case-insensitive, and contains lets a type carrying
		// parameters, such as "; charset=utf-8", still match.
		mimeType = mimeType.toLowerCase();
		String[] mimeTypeStrs = "application/vnd.apple.mpegurl,audio/x-mpegurl,application/x-mpegurl".split(",");
		boolean isMimeTypeM3u8 = false;
		for(String type : mimeTypeStrs) {
			if(mimeType.contains(type)) {
				isMimeTypeM3u8 = true;
				break;
			}
		}
		return isMimeTypeM3u8;
	}

	public static boolean checkM3u8Extension(String url) {
		if(TextUtils.isEmpty(url)) {
			return false;
		}
		// Only the text from the last dot onward is checked, so "a/index.m3u8?t=1" matches, while
		// a URL with no dot, or with its only dot at index 0, gives false.
		return (url.lastIndexOf(".") > 0 && url.substring(url.lastIndexOf(".")).contains("m3u8"));
	}

	/**
	 * 视频是否支持抓取，仅抓取部分站点
     */
	static boolean isAllowedExtract(String url) {
		if(TextUtils.isEmpty(url)) {
			return false;
		}

		// A URL is supported when the application context returns a non-empty site name for it.
		String site = MovieBoxApplication.getContext().getSupportExtractSite(url);
		return !TextUtils.isEmpty(site);
	}

	/**
	 * 在 API 17 系统中关闭无障碍
	 */
	public static void disableAccessibility(Context context) {
		// This acts only on API 17 and only while accessibility is enabled. It calls the hidden
		// AccessibilityManager.setState(0) through reflection, and any failure, such as the method
		// not existing, is swallowed so the caller continues.
		if (Build.VERSION.SDK_INT == 17 && context != null) {
			try {
				AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
				if (!accessibilityManager.isEnabled()) // 无障碍已关闭，直接返回
					return;
				Method sendingMethod = accessibilityManager.getClass().getDeclaredMethod("setState", int.class);
				sendingMethod.setAccessible(true);
				sendingMethod.invoke(accessibilityManager, 0);
			} catch (Exception e) {}
		}
	}
}
