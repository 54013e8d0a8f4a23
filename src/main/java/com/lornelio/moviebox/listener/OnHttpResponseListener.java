package com.lornelio.moviebox.listener;

/**
 * Failure is reported either without or with an HTTP status code.
 */
public interface OnHttpResponseListener 
{
	void onSuccess(String contentUrl, String response);
	void onFailure(String contentUrl);
	void onFailure(String contentUrl, int statusCode);
}
