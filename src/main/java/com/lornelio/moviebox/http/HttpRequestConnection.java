/*
 * Builds and sends encrypted POST requests for a set of server actions and hands the decrypted
 * replies to one OnHttpResponseListener. Each public request method checks the network and the
 * stored HID, then fills the shared RequestEncrypt singleton in a fixed order: init, the ACT name,
 * the action's fields, putExtra, and finally toJsonParam2, whose output becomes the single posted
 * form field. The inner HttpResponseHandler is created per request with its action name. It
 * decrypts the reply through the same singleton, checks that the first tab-separated field matches
 * that name and that the second is 0, and then reports success or failure to the listener.
 */
package com.lornelio.moviebox.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lornelio.moviebox.application.Constant;
import com.lornelio.moviebox.application.MovieBoxApplication;
import com.lornelio.moviebox.listener.OnHttpResponseListener;
import com.lornelio.moviebox.utils.NetworkUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.movie.encryption.RequestEncrypt;

import org.apache.http.Header;

public class HttpRequestConnection {

	/**
	 * Key and value handed to putExtra before every request is serialized and again before every
	 * response is decrypted, so both directions see the same extra entry on the singleton.
	 */
	public static final String REQUEST_PARAM_EXTRA = "extra1";
	public static final String REQUEST_EXTRA_PARAM_VALUE = "YOUR_REQUEST_EXTRA_KEY";
	
	/**
	 * Every request puts its action name under this key. The handler later requires the first
	 * field of the decrypted reply to equal that same name.
	 */
	private static final String REQUEST_PARAM_ACT = "ACT";
	/**
	 * Name of the only form field posted; all other keys below are placed inside the encrypted
	 * JSON string stored under it.
	 */
	private static final String REQUEST_TOTAL_PARAM = "param";
	private static final String REQUEST_PARAM_PLATFORM = "platform";
	private static final String REQUEST_PARAM_UID = "uid";
	private static final String REQUEST_PARAM_MODEL = "model";
	private static final String REQUEST_PARAM_VERSION = "ver";
	private static final String REQUEST_PARAM_UUID = "new_uid";
	private static final String REQUEST_PARAM_BUILD_VERSION = "build_ver";
	private static final String REQUEST_PARAM_AID = "aid";
	private static final String REQUEST_PARAM_HID = "hid";
	private static final String REQUEST_PARAM_PUSHTOKEN = "push_token";
	private static final String REQUEST_PARAM_ITEM_KEY = "item_key";
	private static final String REQUEST_PARAM_RECEIPT = "receipt";
	private static final String REQUEST_PARAM_SIGNATURE = "signature";
	private static final String REQUEST_PARAM_PURCHASE_RESTORE = "restore";
	private static final String REQUEST_PARAM_BOOKMARKREV = "rev";
	private static final String REQUEST_PARAM_INFO = "info";
	private static final String REQUEST_PARAM_TYPE = "type";
	private static final String REQUEST_PARAM_USERINFO = "user_info";
	private static final String REQUEST_PARAM_TWIT_ID = "twit_id";
	
	/**
	 * The action names are public because the listener receives one of them as actionId in every
	 * callback and can use it to tell replies apart.
	 */
	public static final String REQUEST_GETPATTERN_ACT = "GET_PATTERN";
	public static final String REQUEST_NEWDEVICE_ACT = "NEW_USER";
	public static final String REQUEST_GETPROHIBITDOMAIN_ACT = "GET_PROHIBIT_DOMAIN";
	public static final String REQUEST_REGISTFCMTOKEN_ACT = "REGIST_PUSH_TOKEN";
	public static final String REQUEST_CHECKVERSION_ACT = "VERSION_CHECK";
	public static final String REQUEST_BUYKEYRESULT_ACT = "BUY_KEY_RESULT_ANDROID";
	public static final String REQUEST_SYNCBOOKMARK_ACT = "SYNC_BOOKMARK";
	public static final String REQUEST_REVIEWLOG_ACT = "REVIEW_LOG";
	public static final String REQUEST_ADDBONUSFREETIME_ACT = "ADD_BONUS_FREE_TIME";
	public static final String REQUEST_GETGUIDEAPPINFO_ACT = "GET_GUIDE_APP_INFO";
	public static final String REQUEST_GETSETTINGINFO_ACT = "GET_SETTING_INFO";
	public static final String REQUEST_SETUSERINFO_ACT = "SET_USER_INFO";
	public static final String REQUEST_SETPOINTPURCHASE_ACT = "SET_POINT_PURCHASE";
	
	/**
	 * Field separator in decrypted replies; checkRetCode splits on it, and parseResponse uses it
	 * to prefix the handler type onto a success payload.
	 */
	public static final String RESPONSE_3_TAB_SPLITTER = "\t\t\t";
	public static final String RESPONSE_2_TAB_SPLITTER = "\t\t";
	
	/**
	 * Called from every handler callback without a null check, so the constructor must receive a
	 * non-null listener or the first reply throws.
	 */
	private OnHttpResponseListener m_listenerOnHttpResponse;
	
	/**
	 * Only used for the network availability check at the start of each request method.
	 */
	private Context m_context;
	
	public HttpRequestConnection(Context context, OnHttpResponseListener listener)
    {
    	m_context = context;
    	setOnHttpResponseListener(listener);
    }
	
	private void setOnHttpResponseListener (OnHttpResponseListener listener)
	{
		m_listenerOnHttpResponse = listener;
	}
	
	/**
	 * The only request allowed without a stored HID. Returns -1 when the network is down and 0
	 * both when the device already has an HID and when a request was posted, so 0 does not mean a
	 * reply arrived.
	 */
	public int requestRegNewDevice (String idfa)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return -1;
		
		// already registered
		String hid = MovieBoxApplication.getContext().getHID();
		// Once an HID exists the device counts as registered, so no request is sent. Every other
		// request method instead needs this HID and silently returns while it is empty.
		if (!TextUtils.isEmpty(hid))
			return 0;
				
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_NEWDEVICE_ACT));
			
		RequestParams params = new RequestParams();		
		// init runs before any put because RequestEncrypt is one shared instance used by every
		// request and by response decryption; building two requests interleaved on it would mix
		// their fields.
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_NEWDEVICE_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_PLATFORM, MovieBoxApplication.getContext().getApplicationPlatform());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_UID, idfa);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_MODEL, MovieBoxApplication.getContext().getUserAgentParams());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_BUILD_VERSION, MovieBoxApplication.getContext().getVersionCode());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_UUID, MovieBoxApplication.getContext().getUID());
	    // The aid entry is left out entirely rather than sent empty when the application has none.
	    if (!TextUtils.isEmpty(MovieBoxApplication.getContext().getAid()))
	    	RequestEncrypt.getInstance().put(REQUEST_PARAM_AID, MovieBoxApplication.getContext().getAid());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    // toJsonParam2 must come after all put and putExtra calls, since it serializes whatever
	    // the singleton holds at that moment.
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		// post is asynchronous: the method returns right away and the handler, tagged with this
		// action name, receives the reply later.
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_NEWDEVICE_ACT));
	
		return 0;
	}
	
	/**
	 * Same shape as most methods below: no network or no HID returns without sending and without
	 * any listener callback, otherwise hid and ver are sent with the action.
	 */
	public void requestGetPattern ()
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_GETPATTERN_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_GETPATTERN_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_GETPATTERN_ACT));
	}
	
	public void requestGetProhibitDomain ()
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_GETPROHIBITDOMAIN_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_GETPROHIBITDOMAIN_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_GETPROHIBITDOMAIN_ACT));
	}
	
	public void requestRegistFcmToken (String fcmToken)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		// An empty or null token is dropped before anything is sent, so the listener is never
		// called for it.
		if (TextUtils.isEmpty(fcmToken))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_REGISTFCMTOKEN_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_REGISTFCMTOKEN_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_PUSHTOKEN, fcmToken);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_REGISTFCMTOKEN_ACT));
	}
	
	public void requestCheckVersion ()
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_CHECKVERSION_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_CHECKVERSION_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_CHECKVERSION_ACT));
	}
	
	/**
	 * Sends a purchase result. The item key, receipt and signature are passed through unchecked,
	 * so empty values are still sent.
	 */
	public void requestBuyKeyResult (String itemKey, String receipt, String sign, int restore)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_BUYKEYRESULT_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_BUYKEYRESULT_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ITEM_KEY, itemKey);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_RECEIPT, receipt);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_SIGNATURE, sign);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    // restore travels as its decimal string, for example 1 becomes "1".
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_PURCHASE_RESTORE, Integer.toString(restore));
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_BUYKEYRESULT_ACT));
	}
	
	/**
	 * Unlike the token and log requests, empty bookmark data or revision is not filtered out and
	 * is sent as given.
	 */
	public void requestSyncBookmark (String changedBookmarks, String revision)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_SYNCBOOKMARK_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_SYNCBOOKMARK_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_INFO, changedBookmarks);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_BOOKMARKREV, revision);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_SYNCBOOKMARK_ACT));
	}
	
	/**
	 * Posts under the REVIEW_LOG action, so listener callbacks for this method carry
	 * REQUEST_REVIEWLOG_ACT as actionId. Empty data is not sent.
	 */
	public void requestSaveUrlConnectInfo (String urlConnectionData)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		if (TextUtils.isEmpty(urlConnectionData))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_REVIEWLOG_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_REVIEWLOG_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_INFO, urlConnectionData);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_REVIEWLOG_ACT));
	}
	
	public void requestAddBonusFreeTime (int bonusType, String twitterId)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_ADDBONUSFREETIME_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_ADDBONUSFREETIME_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_TYPE, String.valueOf(bonusType));
	    // the twitter id is only sent for bonus type 5
	    if (bonusType == 5)
	    	RequestEncrypt.getInstance().put(REQUEST_PARAM_TWIT_ID, twitterId);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		// The two-argument handler stores bonusType, so the success payload is prefixed with it.
		// Passing -1 as bonusType gives no prefix, because -1 is the handler's marker for no type.
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_ADDBONUSFREETIME_ACT, bonusType));
	}
	
	public void requestGetGuideAppInfo ()
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_GETGUIDEAPPINFO_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_GETGUIDEAPPINFO_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_GETGUIDEAPPINFO_ACT));
	}

	/**
	 * Returns true only when the request was actually posted and false when it was skipped for
	 * lack of network or HID; the reply still arrives through the listener.
	 */
	public boolean requestGetSettingInfo ()
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return false;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return false;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_GETSETTINGINFO_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_GETSETTINGINFO_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_GETSETTINGINFO_ACT));
		
		return true;
	}
	
	/**
	 * settingData goes under user_info as given, with no empty check.
	 */
	public void requestSetUserInfo (String settingData)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_SETUSERINFO_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_SETUSERINFO_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_USERINFO, settingData);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_SETUSERINFO_ACT));
	}
	
	/**
	 * pointType is sent as its decimal string under the same type key used by the bonus request.
	 */
	public void requestSetPointPurchase (int pointType)
	{
		if (NetworkUtils.isNetworkUnavailable(m_context))
			return;
				
		if (TextUtils.isEmpty(MovieBoxApplication.getContext().getHID()))
			return;
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent(MovieBoxApplication.getContext().getRequestAgentParam(REQUEST_SETPOINTPURCHASE_ACT));
			
		RequestParams params = new RequestParams();		
		RequestEncrypt.getInstance().init();
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_ACT, REQUEST_SETPOINTPURCHASE_ACT);
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_HID, MovieBoxApplication.getContext().getHID());
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_TYPE, String.valueOf(pointType));
	    RequestEncrypt.getInstance().put(REQUEST_PARAM_VERSION, MovieBoxApplication.getContext().getVersion());
	    RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
	    params.put(REQUEST_TOTAL_PARAM, RequestEncrypt.getInstance().toJsonParam2());
		client.post(Constant.getApiUrl(), params, new HttpResponseHandler(REQUEST_SETPOINTPURCHASE_ACT));
	}
	
	/**
	 * One instance per request. It remembers which action it belongs to so a reply for another
	 * action is rejected, and it is an inner class because it reports through the outer listener.
	 */
	public class HttpResponseHandler extends AsyncHttpResponseHandler
	{
		private String m_actionId;
		/**
		 * -1 when no type was given. Any other value is written in front of the success payload,
		 * for example type 3 yields "3\t\t\t" followed by the decrypted reply.
		 */
		private int m_type;
		
		HttpResponseHandler (String actionId)
		{
			m_actionId = actionId;
			m_type = -1;
		}
		
		HttpResponseHandler (String actionId, int type)
		{
			m_actionId = actionId;
			m_type = type;
		}
		
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			if (responseBody != null) {
				// Bytes are decoded with the platform default charset, which is UTF-8 on Android.
				String response = new String(responseBody);
				parseResponse(response);
			}
		}
		
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// called on an error status or when the request could not be completed
			m_listenerOnHttpResponse.onFailure(m_actionId);
		}
		
		/**
		 * Expects a decrypted body of the form "<actionId>\t\t\t<retCode>..." and returns the
		 * code, 0 meaning success. For example, "GET_PATTERN\t\t\t0\t\t\t..." returns 0 for a
		 * GET_PATTERN handler. A code field that is not an integer is rejected like an empty code.
		 */
		private int checkRetCode (String respString)
		{
			// split takes a regex, but tabs are literal here. Trailing empty fields are dropped,
			// so "GET_PATTERN\t\t\t" gives one element and takes the first early return.
			String[] strArray = respString.split(RESPONSE_3_TAB_SPLITTER);
			// response has no return code
			if (strArray.length < 2)
				return 36865;
			
			// response does not belong to this request
			String rcv_actionId = strArray[0];
			if (TextUtils.isEmpty(rcv_actionId))
				return 36866;
			// The comparison is exact and case-sensitive against the action name this handler was
			// built with.
			if (!m_actionId.equals(rcv_actionId))
				return 36866;
			
			// empty return code
			String rcv_retCode = strArray[1];
			if (TextUtils.isEmpty(rcv_retCode))
				return 36867;
			try {
				// Any integer, including a nonzero code from the server, is returned as is and
				// becomes the code passed to onFailure.
				return Integer.parseInt(rcv_retCode);
			} catch (NumberFormatException e) {
				return 36867;
			}
		}
		
		/**
		 * Sets the extra entry on the shared singleton again before toJsonParam3, mirroring what
		 * each request does before toJsonParam2, and returns the decrypted text.
		 */
		private String decryptResponse (String respJson)
		{
			RequestEncrypt.getInstance().putExtra(REQUEST_PARAM_EXTRA, REQUEST_EXTRA_PARAM_VALUE);
			return RequestEncrypt.getInstance().toJsonParam3(respJson);
		}
		
		private void parseResponse (String response)
		{
			// Empty replies and replies containing those characters return without any listener
			// callback.
			if (TextUtils.isEmpty(response))
				return;
			
			// encrypted responses never contain these characters
			if (response.contains("<") || response.contains(":"))
				return;
			
			String decryptedResponse = decryptResponse(response);
			Log.d("Http", decryptedResponse);

			// Every nonzero result, whether from the server or from checkRetCode's own rejection
			// codes, ends in onFailure with that code, and onSuccess is not called.
			int retCode = checkRetCode(decryptedResponse);
			if (retCode != 0) {
				m_listenerOnHttpResponse.onFailure(m_actionId, retCode);
				return;
			}
			
			// On success the listener gets the whole decrypted reply, including the action name
			// and return code fields, and not just the data after them.
			if (m_type == -1)
				m_listenerOnHttpResponse.onSuccess(m_actionId, decryptedResponse);
			else
				m_listenerOnHttpResponse.onSuccess(m_actionId, m_type + RESPONSE_3_TAB_SPLITTER + decryptedResponse);
		}
	}
}
