package app.callback;

/**
 * Result of a server request: the reply, a failure without a reply, or a reply the server refused
 * with a status code.
 */
public interface ApiCallback 
{
	void onSuccess(String contentUrl, String response);
	void onFailure(String contentUrl);
	void onError(String contentUrl, int statusCode);
}
