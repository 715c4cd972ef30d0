/*
 * Builds and sends the app's calls to its JSON HTTP API. Each public method fills a request object
 * or URL, serializes it with the shared ObjectMapper, picks simple or HMAC-signed headers, and
 * hands off to doGET or doPOST. Those prefix the host, then either submit an asynchronous task
 * reporting to an ApiListener or, with no listener, run the request and return its HttpResult.
 * initialize is expected to run first, because it creates the NetManagers and the ObjectMapper
 * that the other methods use. A LOGIN_REQUIRED error triggers autoLogin and then resubmits the
 * failed task, while serverCommunicationObserver is told when each request starts and ends.
 */
package com.syvozo.android.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;

import com.syvozo.android.TbxApplication;
import com.syvozo.android.TbxMessage;
import com.syvozo.android.db.DbAgent;
import com.syvozo.android.model.DeviceUuidFactory;
import com.syvozo.android.model.Model;
import com.syvozo.android.model.UserAgent;
import com.syvozo.android.network.HttpTask;
import com.syvozo.android.network.NetManager;
import com.syvozo.android.network.impl.HttpGetTask;
import com.syvozo.android.network.impl.HttpPostTask;
import com.syvozo.android.stats.Stats;
import com.syvozo.android.utils.Logger;
import com.syvozo.api.BookAdditionalData;
import com.syvozo.api.ConsumptionRequest;
import com.syvozo.api.DeviceRequest;
import com.syvozo.api.ErrRec;
import com.syvozo.api.LibraryUpdate;
import com.syvozo.api.OneTimeLoginResponse;
import com.syvozo.api.User;
import com.syvozo.api.UserRequest;
import com.syvozo.common.DigestUtils;
import com.syvozo.common.SC_CODES;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicHeader;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class ApiAgent {
	
	/**
	 * Kinds of library request: value is the number sent as the full query parameter, and
	 * sendToServer decides whether that parameter is added at all; GetLibraryNewSession yields
	 * "?full=3", GetLibraryActiveSession adds nothing.
	 */
	public enum GetLibraryRequestType {
		
		GetLibraryActiveSession(0, false),
		GetLibraryNewDevice(1, true),
		GetLibraryNewSession(3, true);

		GetLibraryRequestType(int value, boolean sendToServer) {
			this.value = value;
			this.sendToServer = sendToServer;
		}
		private int value;
		private boolean sendToServer;

		public int getValue() {
			return value;
		}
		public boolean getSendToServer() { return sendToServer; }

		/**
		 * Linear search over values(); returns null when no constant has the value, e.g. 2. Being
		 * an instance method, it is called through some existing constant.
		 */
		public GetLibraryRequestType getByValue(int value) {
			for (GetLibraryRequestType requestType : GetLibraryRequestType.values()) {
				if (requestType.getValue() == value)
					return requestType;				
			}
			return null;
		}
	}

	/**
	 * Base callback for every API call; doGET and doPOST translate the raw task callbacks into
	 * these methods, passing the time the request was started so durations can be logged.
	 */
	public static class ApiListener {
		
		/**
		 * Copied from ApiAgent.json when the listener is constructed, so a listener created before
		 * initialize holds null here.
		 */
		protected final ObjectMapper json = ApiAgent.json;
		
		/**Holds the response as {@link String} passed by the
		 *  {@link #onSuccess(HttpTask, byte[], long)}. 
		 *  This should be used by static classes
		 *   implementing this one, so they don't have to read its parameter,
		 *   but rather reads from this member.
		 **/
		protected String responseAsText = null;
		
		/**
		 * Any parse failure is logged and null is returned, so callers must check the result
		 * before using it.
		 */
		protected final <T> T fromJson(byte[] content, Class<T> valueType) {
			
			T ret = null;
			try {
				ret = json.readValue(content, valueType);
			} catch (Exception e) {
				Logger.e(TAG, "error reading json", e);
			}
			return ret;
		}		
		/**
		 * Codes of 600 and above mean the server sent an ErrRec as JSON in errorMsg; lower codes
		 * are wrapped in a new ErrRec carrying the raw message. If that JSON cannot be parsed,
		 * fromJson yields null and overrides receive a null ErrRec.
		 */
		final void onError(HttpTask task, int errorCode, String errorMsg, long startTime) {
			ErrRec rec = null;
			if (errorCode >= 600){ //errorMsg will be parsed as ErrRec
				rec = fromJson(errorMsg.getBytes(), ErrRec.class);
			}else{ //ErrRec.errMsg will be the error
				rec = new ErrRec();
				rec.errCode = errorCode;
				rec.errMsg = errorMsg;
			}
			
			onError(task, rec, startTime);
		}
		
		/**Logs the failed request with its duration and the {@link ErrRec} built from the server response.
		 **/
		public void onError(HttpTask task, ErrRec error, long startTime){
			
			// Duration since the request started, e.g. started at 1000 and failing at 1250 logs
			// "ERROR (250ms)".
			long diffTime = System.currentTimeMillis() - startTime;
			
			Logger.e(TAG, "ERROR (" + 
							String.format("%d", diffTime) +
							"ms)" + 
							": " + task.url + ": " + 
							"ERROR-" + error.errCode + " - " + error.errMsg);
		}
		/**
		 * Overrides should call super first so responseAsText is filled before they read it; a
		 * null response leaves responseAsText as it was from any earlier call on the same
		 * listener.
		 */
		public void onSuccess(HttpTask task, byte[] response, long startTime){
			//Stores and logs the response; calling classes should
			//use this as the body of the onSuccess
			if (response != null){
				responseAsText = new String(response);
				long diffTime = System.currentTimeMillis() - startTime;
				apiNetManager.logI("RECV (" + String.format("%d", diffTime) + "ms): " + responseAsText);
			}
		}
	}
	
	private static final String TAG = "->API";
	/**
	 * Fixed headers shared by every request; CLIENT_VERSION is built lazily on the first header
	 * request because it needs the package manager.
	 */
	protected static final BasicHeader ACCEPT_JSON = new BasicHeader("Accept", "application/json");
	protected static BasicHeader CLIENT_VERSION;
	protected static final BasicHeader CONTENT_JSON = new BasicHeader("Content-type", "application/json");
	protected static final BasicHeader COMPRESS = new BasicHeader("Accept-Encoding", "gzip, deflate");
	
	//thread pool size 2
	protected static NetManager apiNetManager;
	//thread pool size 2
	protected static NetManager booksNetManager;
	protected static ObjectMapper json;
	
	/**
	 * Read once when the class loads; requests with overSsl true use HOST_ADDR_SSL, the others
	 * HOST_ADDR.
	 */
	public static final String HOST_ADDR	        = TbxApplication.getSettings().getHostAddr();
	public static final String WEB_SITE_ADDR        = TbxApplication.getSettings().getWebSiteAddr();
	public static final String HOST_ADDR_SSL        = TbxApplication.getSettings().getHostAddrSsl();
	public static final String HOST_VERSION_SUFFIX	= TbxApplication.getSettings().getHostVersionSuffix();
	private static final int CONCURRENT_API_THREADS = 2;

	/**
	 * When true, getAdvancedHeaders returns the simple headers, with no Content-Md5 or HMAC.
	 */
	private static boolean AVOID_HMAC = false;	
	/**
	 * Counts in-flight requests by address; doGET and doPOST mark a request busy before submitting
	 * it and idle in its callbacks.
	 */
	static ServerCommunicationObserver serverCommunicationObserver = new ServerCommunicationObserver();
	
	/**
	 * This method extracts errMsg from the {@link ErrRec } contained in the json received upon an error. 
	 * @param extraErrorCode The error code; codes from 600 up carry an {@link ErrRec} json.
	 * @param errorResponse The Json error response, to be parsed as {@link ErrRec} and then
	 *  the {@link ErrRec }'s errMsg is to be returned in a human readable form.
	 * @return The human readable error message
	 */
	private static String getHumanReadableErrorMessage(int extraErrorCode, String errorResponse) {

		String humanReadableErrorMessage = null;

		// Parse failures are swallowed and leave the message null, so a code of 600 or more with a
		// body that is not an ErrRec gives null.
		if (extraErrorCode >= 600){
			try {
				ErrRec rec = json.readValue(errorResponse.getBytes(), ErrRec.class);
				humanReadableErrorMessage =  rec.errMsg;

			} catch (Exception e) {

			}
		} else {
			humanReadableErrorMessage = errorResponse;
		}

		return humanReadableErrorMessage;
	}
	
	/**
	 * Creates two NetManagers of two threads each and forwards NetManager log lines to Logger by
	 * severity.
	 */
	public static void initialize(){
		apiNetManager = new NetManager(CONCURRENT_API_THREADS);		
		booksNetManager = new NetManager(CONCURRENT_API_THREADS);
		
		apiNetManager.setLogErrors(false);
		apiNetManager.setLogListener(new NetManager.OnLogListener() {
			@Override
			public void onLog(NetManager.LogSeverity severity, String msg) {
				switch (severity) {
				case Debug:
					Logger.d(TAG, msg);
					break;
				case Error:
					Logger.e(TAG, msg);
					break;
				case Info:
					Logger.i(TAG, msg);
					break;
				case Warning:
					Logger.w(TAG, msg);
					break;
				}
				
			}
		});
		
		// Writing omits null fields, which is how request fields left or set to null are dropped
		// from bodies; reading ignores unknown fields and accepts a single value where an array is
		// expected.
		json = new ObjectMapper();
		json.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		json.disable(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);
		json.enable(DeserializationConfig.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
		apiNetManager.logI("*************** API AGENT INITIALIZED");
	}

	/**
	 * With a listener the request runs asynchronously and null is returned; without one
	 * performHttpGet's result is returned directly. Null is also returned when initialize has not
	 * run.
	 */
	protected static NetManager.HttpResult doGET(String url, Header[] headers, boolean overSsl, final ApiListener listener){
		NetManager.HttpResult ret = null;
		final String addr = (overSsl ? HOST_ADDR_SSL : HOST_ADDR) + url;
		if (apiNetManager != null) {
            apiNetManager.logI("GET (" + addr + ")");
			// The id is the full address, so two requests in flight to the same address share one
			// id in the observer.
			final String reqId = addr;
			final long startTime = System.currentTimeMillis();
			if (listener != null) {
				HttpGetTask task = new HttpGetTask(addr, new HttpGetTask.HttpGetListener() {
					@Override
					public void onError(final HttpTask task, final int errorCode, final String errorMsg) {
						// The request is marked idle before error handling, so it counts as not in
						// progress while autoLogin runs, until the retry marks it busy again.
						serverCommunicationObserver.setCommunicatingWithServer(false, reqId);

						// The session needs renewing: autoLogin uses the stored user id, device
						// UUID and user key, and on success the same task object is resubmitted so
						// its original callbacks handle the retry. If login fails, the caller gets
						// the original error code and message, not the login error; startTime
						// there is the login request's own start, because the parameter shadows
						// the outer one.
						if (errorCode == SC_CODES.LOGIN_REQUIRED) {

							autoLogin(UserAgent.user.user_id, DeviceUuidFactory.getDeviceUuid(), UserAgent.user.user_key, new ApiListener() {
								@Override
								public void onSuccess(HttpTask innerTask, byte[] response, long startTime) {
									super.onSuccess(innerTask, response, startTime);
									//Resubmit the task
									serverCommunicationObserver.setCommunicatingWithServer(true, reqId);
									apiNetManager.submitTask(task);
								}

								@Override
								public void onError(HttpTask innerTask, ErrRec error, long startTime) {
									if (listener != null) {
										listener.onError(task, errorCode, errorMsg, startTime);
									}
								}
							});

						} else {
							// Account-state codes may post app-wide messages such as block or
							// logout before the caller's own error handling runs.
							handleCommonErrors(errorCode, errorMsg);
							listener.onError(task, errorCode, errorMsg, startTime);
						}
					}

					@Override
					public void onSuccess(HttpTask task, byte[] content) {
						// The caller sees the result before the request is marked idle.
						listener.onSuccess(task, content, startTime);
						serverCommunicationObserver.setCommunicatingWithServer(false, reqId);

					}
				});
				task.headers = headers;
				// Marked busy before submission so a fast callback cannot mark it idle before it
				// was marked busy.
				serverCommunicationObserver.setCommunicatingWithServer(true, reqId);
				apiNetManager.submitTask(task);
			} else {
				// Synchronous path: no observer tracking and no auto-login retry.
				ret = apiNetManager.performHttpGet(addr, headers);
			}
		}else{
			Logger.e(TAG, "Null network manager");
		}
		return ret;
	}
	
	/**
	 * Same flow as doGET, with body sent as the POST entity; the retried task keeps its body and
	 * the headers it was built with.
	 */
	protected static NetManager.HttpResult doPOST(String url, String body, Header[] headers, boolean overSsl, final ApiListener listener){
		NetManager.HttpResult ret = null;
		final String addr = (overSsl ? HOST_ADDR_SSL : HOST_ADDR) + url;
		if (apiNetManager != null){
            apiNetManager.logI("POST (" + addr + ")");
			final String reqId = addr;
			final long startTime = System.currentTimeMillis();
			if (listener != null) {
				final HttpPostTask task = new HttpPostTask(addr, body, new HttpPostTask.HttpPostListener() {
					@Override
					public void onError(final HttpTask task, final int errorCode, final String errorMsg) {
						serverCommunicationObserver.setCommunicatingWithServer(false, reqId);

						if (errorCode == SC_CODES.LOGIN_REQUIRED) {

							autoLogin(UserAgent.user.user_id, DeviceUuidFactory.getDeviceUuid(), UserAgent.user.user_key, new ApiListener() {
								@Override
								public void onSuccess(HttpTask innerTask, byte[] response, long startTime) {
									super.onSuccess(innerTask, response, startTime);
									//Resubmit the task
									serverCommunicationObserver.setCommunicatingWithServer(true, reqId);
									apiNetManager.submitTask(task);
								}

								@Override
								public void onError(HttpTask innerTask, ErrRec error, long startTime) {
									// Unlike doGET this does not recheck listener, which was
									// already non-null when the task was built.
									listener.onError(task, errorCode, errorMsg, startTime);
								}
							});

						} else {
							handleCommonErrors(errorCode, errorMsg);
							listener.onError(task, errorCode, errorMsg, startTime);
						}
					}

					@Override
					public void onSuccess(HttpTask task, byte[] content) {
						listener.onSuccess(task, content, startTime);
						serverCommunicationObserver.setCommunicatingWithServer(false, reqId);
					}
				});

				task.headers = headers;
				serverCommunicationObserver.setCommunicatingWithServer(true, reqId);
				apiNetManager.submitTask(task);
			} else {
				// Synchronous POST; the caller parses HttpResult itself, as getOneTimeToken does.
				ret = apiNetManager.performHttpPost(addr, body, headers);
			}
		}else{
			Logger.e(TAG, "Null network manager");
		}
		return ret;
	}
	/**
	 * Maps account-state codes to app messages: blocked posts BlockedUser and suspended posts
	 * ForceLogout, each with the readable server message, while the four auto-login rejection
	 * codes post Logout with no payload. Any other code is ignored here.
	 */
	protected static void handleCommonErrors(int errorCode, String errorMsg) {
		if (errorCode == SC_CODES.LOGIN_BLOCKED_USER) {
			Logger.i(TAG, "Recieved blocked code from server. blocking user ");
			TbxApplication.postMessage(TbxMessage.BlockedUser, getHumanReadableErrorMessage(errorCode, errorMsg));
		} else if (errorCode == SC_CODES.LOGIN_SUSPENDED_USER) {
			Logger.i(TAG, "Recieved suspended code from server. Logging user out");
			TbxApplication.postMessage(TbxMessage.ForceLogout, getHumanReadableErrorMessage(errorCode, errorMsg));
		} else if (errorCode == SC_CODES.LOGIN_AUTO_LOGIN_FORBIDDEN || errorCode == SC_CODES.UNKNOWN_USER_ID ||
											  errorCode == SC_CODES.LOGIN_SSO_TOKEN_INVALID || errorCode == SC_CODES.LOGIN_SSO_UNSUPPORTED_AUTH_TYPE) {
			Logger.i(TAG, "Recieved auto login related rejecion  code from server. Logging user out");
			TbxApplication.postMessage(TbxMessage.Logout, null);
		}
	}

	/**
	 * Defaults overSsl to true and drops the return value, so it only suits calls with a listener.
	 */
	protected static void doGET(String url, Header[] headers, final ApiListener listener){
		doGET(url, headers, true, listener);
	}
	
	protected static void doPOST(String url, String body, Header[] headers, final ApiListener listener){
		doPOST(url, body, headers, true, listener);
	}
	
	/**
	 * Returns a Cookie header carrying only the first JSESSIONID cookie from the API cookie store,
	 * or null when there is none, so a server session set by a login response travels with later
	 * requests.
	 */
	private static Header getCookieHeader() {
		
		Header returnedHeader = null;
		
		if ((apiNetManager != null) && 
			(apiNetManager.getCookieStore() != null) && 
			(apiNetManager.getCookieStore().getCookies() != null)) {
		
			List<Cookie> cookies = apiNetManager.getCookieStore().getCookies();			
			if (cookies != null) {				
				for (Cookie cookie : cookies) {					
					String name = cookie.getName();					
					if (name.equals("JSESSIONID")){					    
							returnedHeader = new BasicHeader("Cookie",	name + "=" + cookie.getValue());						
							break;
					}
				}
			}
		}
		
		return returnedHeader;
	}
	
	/**
	 * Yields "android-" plus the package versionName, e.g. "android-2.1" for versionName 2.1; if
	 * the package lookup fails it is just "android-".
	 */
	private static String getVersion() {
		
		String response = "android-";
				
		try {
			response += TbxApplication.getContext().getPackageManager().getPackageInfo(TbxApplication.getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "error getting version", e);				
		}
			
		return response;
	}
	

	/**Get the simple header for non-authenticated 
	 * or non-hmac-based requests.
	 * */
	private static Header[] getSimpleHeaders(){
		
		Header[] headers;
		
		// CLIENT_VERSION is created lazily on first use and then reused.
		if (CLIENT_VERSION == null) {
			CLIENT_VERSION = new BasicHeader("client_version", getVersion());
		}		
		Header cookieHeader = getCookieHeader();
		// The cookie header is appended only when a session cookie exists.
		if (cookieHeader == null){
			headers = new Header[]{ACCEPT_JSON, CONTENT_JSON, COMPRESS, CLIENT_VERSION };
		}else{
			headers = new Header[]{ACCEPT_JSON, CONTENT_JSON, COMPRESS, CLIENT_VERSION, cookieHeader };
		}
		
		return headers;
	}
	
	/**Get the full fledged header for hmac-authenticated requests*/
	private static Header[] getAdvancedHeaders(String userKey, String body){
		
		Header[] headers;
		
		if (AVOID_HMAC) {
			
			headers = getSimpleHeaders();
			
		} else {
			
			if (CLIENT_VERSION == null) {
				CLIENT_VERSION = new BasicHeader("client_version", getVersion());
			}
			// body must be non-null; GET callers pass "" so the digest is taken over zero bytes.
			// The MD5 is sent Base64 without line wraps in Content-Md5.
			byte[] md5 = DigestUtils.calculateMd5(body.getBytes());
			String md5Base64 = new String(Base64.encode(md5, Base64.NO_WRAP));
			BasicHeader md5Header = new BasicHeader("Content-Md5", md5Base64);

			// With a null userKey the HMAC header is still sent, with an empty value.
			BasicHeader hmacBasicHeader = new BasicHeader("HMAC", "");
			if (userKey != null) {
                
				// The HMAC is keyed by userKey over the millisecond timestamp and the Base64 MD5,
				// and the header value is "timestamp,signature", so the signature depends on both
				// the time and the exact body.
				String timeStamp = String.valueOf(System.currentTimeMillis());
				
				String hmac64 = new String(Base64.encode(DigestUtils.calculateHMAC(userKey, timeStamp.getBytes(),
																				   md5Base64.getBytes()), Base64.NO_WRAP));
	            String hmacUserName = timeStamp + "," + hmac64;
	            hmacBasicHeader = new BasicHeader("HMAC", hmacUserName);
			}
			
			Header cookieHeader = getCookieHeader();
			if (cookieHeader == null) {
				headers = new Header[] { ACCEPT_JSON, CONTENT_JSON, COMPRESS, CLIENT_VERSION, md5Header, hmacBasicHeader};
			} else {
				headers = new Header[] { ACCEPT_JSON, CONTENT_JSON, COMPRESS, CLIENT_VERSION, md5Header, hmacBasicHeader, cookieHeader};
			}
		}
		
		return headers;
	}

	/**Convenience method to call {@link ObjectMapper#writeValueAsString(Object)} 
	 * on the passed <code>objRequest</code>, without having to declare a try{} block at the caller.
	 *  Upon an error an exception is logged and <b>null</b> is returned.
	 **/
	private static String toJson(Object objRequest){
		
		// Used for every request body; a null result flows into getAdvancedHeaders and the POST
		// unchanged.
		String jsonBody = null;
				
		try {
			jsonBody = json.writeValueAsString(objRequest);
		} catch (Exception e) {
			Logger.e(TAG, "Failed to parse string to json", e);
		}
		
		return jsonBody;
	}
	/**
	 * Uses the full URL from settings with no host prefix, no headers, no observer tracking and no
	 * auto-login retry; with a null listener nothing is sent.
	 */
	public static void getClientSettings(final ApiListener listener){
		
		final long startTime = System.currentTimeMillis();
		
		String requestUrl = TbxApplication.getSettings().getClientSettingsUrl();
		
		if (listener != null){
			HttpGetTask task = new HttpGetTask(requestUrl, new HttpGetTask.HttpGetListener() {
				@Override
				public void onError(HttpTask task, int errorCode, String errorMsg) {
					
					listener.onError(task, errorCode, errorMsg, startTime);
				}
				
				@Override
				public void onSuccess(HttpTask task, byte[] content) {
					
					listener.onSuccess(task, content, startTime);					
				}
			});
			apiNetManager.submitTask(task);
		}

	}
	/**
	 * Unauthenticated POST carrying only the email.
	 */
	public static void forgotPassword(String email, ApiListener listener){
		
		UserRequest theUserRequest = new UserRequest();
		theUserRequest.email = email;
		
		String body = toJson(theUserRequest);
		String url = "/api/auth/forgotPassword";
		//No auth
		doPOST(url, body, getSimpleHeaders(), true, listener);	
        
	}
	
	public static void signup(String email, String password, String nick_name, final ApiListener listener){
	
		UserRequest theUserRequest = new UserRequest();
		theUserRequest.email = email;
		theUserRequest.password = password;
		// An empty nickname becomes null so the NON_NULL mapper leaves it out of the body.
		theUserRequest.nick_name = (nick_name == null || nick_name.equals("") ? null : nick_name); //Don't send an empty nick name
		// A referrer stored in the "UserPreferences" shared preferences is forwarded with the
		// signup.
		String theReferrer = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("referrer", null);
		if (theReferrer != null) {
			theUserRequest.referer = theReferrer;
		}
		String body = toJson(theUserRequest);
		String url = "/api/auth/signup";

		//No auth
		doPOST(url, body, getSimpleHeaders(), true, listener);	
        
	}

	/**
	 * getOneTimeToken is called with no listener, so the token is fetched synchronously before the
	 * URL is built; on any failure the v parameter is empty.
	 */
	public static String getTopupUrlWithToken(Long userId, String userKey) {
		return WEB_SITE_ADDR + "/account/topup/?v=" + getOneTimeToken(userId, userKey, null) +
			"&u=" + userId + "&m=" + DeviceUuidFactory.getDeviceUuid();
	}

	/**
	 * The u parameter comes from UserAgent.user, not from userId; the redirect r is the
	 * URL-encoded "/", i.e. "%2F".
	 */
	public static String getSyncWithToken(String oneTimeToken, Long userId, String userKey) {
		String invAFrndLoc = "";
		try {
		invAFrndLoc = WEB_SITE_ADDR + "/account/sync?u="+UserAgent.user.user_id+"&v="+oneTimeToken+
									"&m="+DeviceUuidFactory.getDeviceUuid()+"&r="+ URLEncoder.encode("/", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//nop
		}
		return invAFrndLoc;
	}

	public static String getInviteAFriendUrlWithToken(Long userId, String userKey) {
		
		String invAFrndLoc = "";
		try {
		// Same sync URL as getSyncWithToken, but it fetches its own token synchronously and
		// redirects to the URL-encoded invite page.
		invAFrndLoc = WEB_SITE_ADDR + "/account/sync?u="+UserAgent.user.user_id+"&v="+ getOneTimeToken(userId, userKey, null)+
									"&m="+DeviceUuidFactory.getDeviceUuid()+"&r="+ URLEncoder.encode("/invite/friends_by_mail", "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//nop
		}

		return invAFrndLoc;
	}

	/**
	 * Only a null listener yields a token: with a listener the POST runs asynchronously and "" is
	 * returned at once. Parse failures are logged and reported to Stats, and also return "".
	 */
	public static String getOneTimeToken(Long userId, String userKey, final ApiListener listener) {

		String url = "/api/auth/generateOTP?user_id=" + userId;
		String body = "{}";
		Header[] headers = getAdvancedHeaders(userKey, body);

		NetManager.HttpResult httpResult = doPOST(url, body, headers, true, listener);

		if (httpResult != null && httpResult.response != null) {
			try {
				OneTimeLoginResponse otl = json.readValue(httpResult.response, OneTimeLoginResponse.class);
				return otl.token;
			} catch (Exception e) {
				Logger.e(TAG, "error reading json from server while parsing OTP response", e);
				Stats.reportEvent("Reader", "Open book not opened " + e.getMessage(), UserAgent.user.email, 1L);
			}
		}
		return "";
	}

	public static void firstTimeLogin(String email, String password, String auth_token, String muid, String device_description, int authenticationType, final ApiListener listener) {

		DeviceRequest device = new DeviceRequest();
		device.muid = muid;
		device.device_description = device_description;
		
		UserRequest user = new UserRequest();
		user.email = email;
		user.device = device;
		user.authentication_type = authenticationType;

		// Facebook logins send the token, any stored referrer, and the password chosen on the
		// enter-password panel once one was typed. Library logins send the login name as
		// authentication_token, and the email is nulled so that it is omitted. Every other type
		// sends the password.
		if (authenticationType == Model.AuthenticationTypes.AuthTypeFacebook) {
			user.authentication_token = auth_token;
			if (password != null && !password.isEmpty())
				user.password = password;
			String theReferrer = DbAgent.getContext().getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("referrer", null);
			if (theReferrer != null) {
				user.referer = theReferrer;
			}
		} else if (Model.AuthenticationTypes.isLibrary(authenticationType)) {
			
			//Library logins send the login name as the authentication token
			user.email = null;
			user.authentication_token = email;
			user.password = password;
			
		} else {
			user.password = password;
		}
		String body = toJson(user);
		
		// Simple headers, because a first login has no user key to sign with yet.
		Header[] headers = getSimpleHeaders();
		String url = "/api/auth/login";
		
		doPOST(url, body, headers, true, listener);
	}

	
	/**
	 * Signed with the user key; the body names the user and the device being logged out.
	 */
	public static void logout(Long userId, String muid, String userKey, ApiListener listener){
		
		DeviceRequest device = new DeviceRequest();
		device.muid = muid;
		UserRequest user = new UserRequest();
		user.user_id = userId;
		user.device = device;
				

		String body = toJson(user);
		String url = "/api/auth/logout";
		Header[] headers = getAdvancedHeaders(userKey, body);
		
		doPOST(url, body, headers, listener);
        
		
	}
	
	/**
	 * Signed with the stored key; Facebook logins send the token plus a password only when one was
	 * given, all other types send the password.
	 */
	public static void recurringLogin(User user, String password, String auth_token, String muid, String userKey, int authenticationType, final ApiListener listener){
		
		DeviceRequest device = new DeviceRequest();
		device.muid = muid;
		
		UserRequest userRequest = new UserRequest();
		userRequest.user_id = user.user_id;
		userRequest.device = device;
		userRequest.authentication_type = authenticationType;

		if (authenticationType == Model.AuthenticationTypes.AuthTypeFacebook) {
			userRequest.authentication_token = auth_token;
			if (password != null && !password.isEmpty())
				userRequest.password = password;
		} else {
			userRequest.password = password;
		}
		String jsonRequest = toJson(userRequest);
        
		Header[] headers = getAdvancedHeaders(userKey, jsonRequest);
		String url = "/api/auth/login";
		
		doPOST(url, jsonRequest, headers, true, listener);
	}
	
	/**
	 * Sends only user id and device, relying on the HMAC signature from userKey for
	 * authentication; doGET and doPOST call this to renew the session on LOGIN_REQUIRED.
	 */
	public static void autoLogin(Long userId, String muid, String userKey, final ApiListener listener){
		
		DeviceRequest device = new DeviceRequest();
		device.muid = muid;
		
		UserRequest user = new UserRequest();
		user.user_id = userId;
		user.device = device;
	
		String body = toJson(user);
		Header[] headers = getAdvancedHeaders(userKey, body);
		String url = "/api/auth/login";
		
		doPOST(url, body, headers, listener);
        
	}
	
	/** get Library information.
	 * @param userKey user's key
	 * @param full Indicates whether to send the flag (full = its value) to the server. 
	 * @param listener to pass onto the generic GET handler
	 */
	public static void getLibraryUpdate(String userKey, GetLibraryRequestType full, ApiListener listener){
		String fullParameter = "";
		// Only types with sendToServer add the parameter, e.g. GetLibraryNewDevice gives
		// "/api/user/library?full=1".
		if (full.getSendToServer()){
			fullParameter = "?full=" + full.getValue();
		}
		String url = "/api/user/library"+fullParameter;
		String body = "";
		// GETs sign an empty body, so the MD5 and HMAC depend only on the key and timestamp.
		Header[] headers = getAdvancedHeaders(userKey,body);
		
		doGET(url, headers, listener);

	}
	
	public static void postLibraryUpdate(String userKey, LibraryUpdate libraryRequest, ApiListener listener){
		
		// Signed POST of the serialized LibraryUpdate to the same path the GET reads.
		String body = toJson(libraryRequest);
		Header[] headers = getAdvancedHeaders(userKey, body);
		String url = "/api/user/library";
		
		doPOST(url, body, headers, listener);
        
	}
	
	public static void postBookAdditionalData(String userKey, BookAdditionalData bookAdditonDataRequest, ApiListener listener){
		
		// Signed POST of one BookAdditionalData object.
		String body = toJson(bookAdditonDataRequest);
		Header[] headers = getAdvancedHeaders(userKey, body);
		String url = "/api/interact/bookUpdate";
		
		doPOST(url, body, headers, listener);
        
	}
	
	public static void getBooksAdditionalData(String userKey, ApiListener listener){
				
		String url = "/api/interact/bookUpdates";
		// Signed GET over an empty body, like the other user-specific reads.
		Header[] headers = ApiAgent.getAdvancedHeaders(userKey,"");
		doGET(url, headers, listener);
	}
	
	public static void consume(Long userId, String userKey, ConsumptionRequest consumptionRequest, ApiListener listener){
		
		String body = toJson(consumptionRequest);
		
		// The user id goes in the path; the ConsumptionRequest is the signed body.
		String requestUrl = "/api/consume/" + userId;
		
		Header[] headers = getAdvancedHeaders(userKey, body);
		
		doPOST(requestUrl, body, headers, listener);
	}

	public static void getLibraryBookIds(String userKey, ApiListener listener){
		
		String url = "/api/user/libraryBookIds";
		// Signed GET of the user's library book ids.
		Header[] headers = getAdvancedHeaders(userKey, "");
		doGET(url, headers, listener);

	}

	public static void getLibraryShelfIds(String userKey, ApiListener listener){
		
		String url = "/api/user/libraryShelfIds";
		// Signed GET of the user's library shelf ids.
		Header[] headers = getAdvancedHeaders(userKey, "");
		doGET(url, headers, listener);
	}

	public static void getWarehouseGenres(ApiListener listener){
		
		String url = "/api/warehouse/genres";
		// Warehouse catalog calls are unauthenticated and use simple headers.
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);
	}

	public static void getGenreBooks(Long genreId, int from, int howMany, ApiListener listener){

		// to is inclusive: from 20 and howMany 10 give "from=20&to=29". Locale.US keeps the digits
		// ASCII.
		String url = String.format(Locale.US, "/api/warehouse/genres/%d?from=%d&to=%d", genreId, from, from + howMany-1);
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);
	}

	public static void searchWarehouse(String searchStr, ApiListener listener){

		String url = "/api/warehouse/search?q=";
		try {
			// The query is UTF-8 URL-encoded, so spaces become "+"; if encoding throws, the query
			// is left empty.
			url += URLEncoder.encode(searchStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			//nop
		}
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);
	}

	public static void purchaseBook(Long bookId, String userKey, ApiListener listener){
		
		// The body is "{}" so there is something to hash; the book id travels in the path.
		String body = "{}";
		String url = "/api/user/purchase/" + bookId;
		Header[] headers = getAdvancedHeaders(userKey, body);
		doPOST(url, body, headers, listener);
	}

	public static void getBook(String bookId, ApiListener listener){
		
		// bookId is appended as given, without URL encoding.
		String url = "/api/warehouse/books/" + bookId;
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);
	}

	public static void getWarehouseShelves(int from, int howMany, ApiListener listener){
		
		// Inclusive range again: from 0 and howMany 25 request "from=0&to=24".
		String url = String.format(Locale.US, "/api/warehouse/shelves?from=%d&to=%d", from, from + howMany -1);
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);

	}

	public static void getWarehouseShelfIds(ApiListener listener){
		
		String url = "/api/warehouse/shelfIds";
		Header[] headers = getSimpleHeaders();
		doGET(url, headers, listener);

	}

	public static void followShelf(Long shelfId, String userKey, ApiListener listener){
		
		String body = "{}";
		// Signed POST with an empty JSON object body; the shelf id is in the path.
		String url = "/api/user/follow/" + shelfId;
		Header[] headers = getAdvancedHeaders(userKey, body);
		doPOST(url, body, headers, listener);

	}
	
	public static void getProfile(String userKey, ApiListener listener)  {
		// Signed GET of the current user's profile.
		String requestUrl = "/api/user/profile";
		Header[] headers = getAdvancedHeaders(userKey, "");
        doGET(requestUrl, headers, listener);
	}
	
	public static NetManager.HttpResult setProfile(String email, String password, String nickName, String userKey, final ApiListener listener)  {
		
		UserRequest theUserRequest = new UserRequest();
		if (theUserRequest != null) {
			// email is always assigned, so a null email is simply omitted by the mapper.
			theUserRequest.email = email;
		}
		// Null password or nickname stays null and is left out of the body, so only supplied
		// fields are sent.
		if (password != null) {
			theUserRequest.password = password;
		}
		if (nickName != null) {
			theUserRequest.nick_name = nickName;
		}

		String body = toJson(theUserRequest);
		Header[] headers = ApiAgent.getAdvancedHeaders(userKey, body);
        String requestUrl = "/api/user/profile";
		// Returns the HttpResult only when listener is null; otherwise the request is asynchronous
		// and null is returned.
		return ApiAgent.doPOST(requestUrl, body, headers, true, listener);
	}
	
	
	/**Gets the current host version suffix.
	 **/
	public static String getVersionSuffix(){
		
		return HOST_VERSION_SUFFIX;
	}
	
	/**Indicates whether the ApiAgent is communicating with a server or not. If any API is in progress
	 * this would return true, otherwise false*/
	public static boolean isCommunicatingWithServer(){
		
		// Delegates to the observer, which doGET and doPOST update as requests start and finish.
		return serverCommunicationObserver.isCommunicatingWithServer();		
	}
	
	/**Sets a {@link com.syvozo.android.net.ServerCommunicationObserver.CommunicationListener}
	 * to listen for whether we are communicating or not.
	 * */
	public static void setCommunicatingWithServerListener(ServerCommunicationObserver.CommunicationListener listener){
		
		// The listener is held by the shared observer, so setting a new one replaces the previous
		// one.
		serverCommunicationObserver.setCommunicationListener(listener);
	}
}
