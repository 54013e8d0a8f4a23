/*
 * Callback receiving a download's content URL, HTTP status code and local save path.
 */
package com.lornelio.moviebox.listener;

public interface OnTaskStateListener 
{
	void downloadTaskCompleted(String contentUrl, int httpStatusCode, String localSavePath);
}
