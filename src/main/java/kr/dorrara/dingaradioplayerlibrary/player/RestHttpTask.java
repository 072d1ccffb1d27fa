package kr.dorrara.dingaradioplayerlibrary.player;

import java.util.HashMap;
import java.util.List;

/**
 * A RestHttpSync call run on its own thread, so that the caller (the main thread too) never waits;
 * the result comes back through OnPostExecute on that thread.
 */
public class RestHttpTask {
	/** errorType of onHttpException: no HTTP response arrived. */
	public static final int ERROR_NO_RESPONSE = -1;

	public interface OnPostExecute {
		void onPostExecute(int httpStatus, String xStatusCode, String xStatusReason, List<Header> resHeader, byte[] httpBody);
		void onHttpException(int errorType, Exception e);
	}

	private RestHttpSync rest;
	private OnPostExecute onPostExecute;

	public RestHttpTask(String method, String path, byte[] postData, OnPostExecute onPostExecute) {
		this.rest = new RestHttpSync(method, path, postData);
		this.onPostExecute = onPostExecute;
	}

	public void setSessionKey(String sessionKey) {
		rest.setSessionKey(sessionKey);
	}

	public void setUseSwTimeout(boolean useSwTimeout) {
		rest.setUseSwTimeout(useSwTimeout);
	}

	public void execute() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> res = rest.execute();
				Exception e = (Exception) res.get("exception");
				if (e != null) {
					onPostExecute.onHttpException(ERROR_NO_RESPONSE, e);
				} else {
					onPostExecute.onPostExecute((Integer) res.get("httpStatus"), (String) res.get("xStatusCode"),
							(String) res.get("xStatusReason"), (List<Header>) res.get("resHeader"), (byte[]) res.get("httpBody"));
				}
			}
		}).start();
	}
}
