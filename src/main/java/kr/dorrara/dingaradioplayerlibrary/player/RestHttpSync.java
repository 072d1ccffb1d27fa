package kr.dorrara.dingaradioplayerlibrary.player;

import java.util.HashMap;

/**
 * One call to the radio server on the caller's thread. The server's address is set once with
 * setServerUrl; the session key goes with every request.
 */
public class RestHttpSync {
	public static final String SESSION_KEY_HEADER = "x-session-key";

	private static String serverUrl = null;

	private String method;
	private String path;
	private byte[] postData;
	private String sessionKey = null;
	private boolean useSwTimeout = true;

	public RestHttpSync(String method, String path, byte[] postData) {
		this.method = method;
		this.path = path;
		this.postData = postData;
	}

	/** The radio server's base address, such as http://localhost:8080. */
	public static void setServerUrl(String url) {
		serverUrl = url;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setUseSwTimeout(boolean useSwTimeout) {
		this.useSwTimeout = useSwTimeout;
	}

	/**
	 * Gives httpStatus, xStatusCode, xStatusReason, resHeader and httpBody, or exception when no
	 * response arrived.
	 */
	public HashMap<String, Object> execute() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		try {
			HttpRequestorAndroidSDK requestor = new HttpRequestorAndroidSDK(method, serverUrl + path, useSwTimeout);
			if (sessionKey != null)
				requestor.addHeader(SESSION_KEY_HEADER, sessionKey);
			if (postData != null) {
				requestor.addHeader("Content-Type", "application/json; charset=UTF-8");
				requestor.setPostData(postData);
			}
			res.put("httpStatus", requestor.request());
			res.put("xStatusCode", requestor.getxStatusCode());
			res.put("xStatusReason", requestor.getxStatusReason());
			res.put("resHeader", requestor.getResHeader());
			res.put("httpBody", requestor.getResponseByte());
		} catch (Exception e) {
			res.put("exception", e);
		}
		return res;
	}
}
