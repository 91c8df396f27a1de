/*
 * Wraps one shared AsyncHttpClient for binary GET and form POST requests and turns the library's
 * typed response callbacks into the three-way ApiCallback contract. A JSON object response is read
 * as an envelope: its "code" field, 200 when absent, chooses between onDataError and onSuccess,
 * and its "data" value is what onSuccess receives. String and array bodies bypass the envelope and
 * arrive with the HTTP status and an empty message. cancelRequests tears the shared instance down,
 * so the next getInstance call builds a fresh client.
 */
package cn.bribetec.mby.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/** Shared HTTP client wrapper for JSON and binary requests. */
public class ApiClient {

	private static ApiClient instance;
	/**
	 * Ports 80 and 443 are the plain and TLS ports the library registers; cancelRequests sets this
	 * to null, so this object cannot send again afterwards.
	 */
	private AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	protected ApiClient() {
		// The timeout is in milliseconds, so 15 seconds.
		client.setTimeout(15000);
		client.setEnableRedirects(true);
	}

	/**
	 * Creates the instance on first use, and again after cancelRequests has cleared it.
	 */
	public static ApiClient getInstance() {
		if (instance == null) {
			instance = new ApiClient();
		}
		return instance;
	}

	/** Fetches the binary response of a GET request. */
	public void getBinary(String url, BinaryHttpResponseHandler handler) {
		client.get(url, handler);
	}

	/** Posts the params and forwards the parsed response data to the supplied callback. */
	public void postJson(String url, RequestParams params, final ApiCallback callback) {
		// The handler has one override per body shape the library may parse: plain text, JSON
		// array or JSON object, for both failure and success.
		JsonHttpResponseHandler jsonHandler = new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int code, Header[] headers,
								  String failResponse, Throwable throwable) {
				// A null callback makes the request fire-and-forget; every override checks it
				// before calling.
				if (callback != null) {
					callback.onFailure(code);
				}
			}

			@Override
			public void onFailure(int code, Header[] headers,
								  Throwable throwable, JSONArray errorResponse) {
				if (callback != null) {
					callback.onFailure(code);
				}
			}

			@Override
			public void onFailure(int code, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				if (callback != null) {
					callback.onFailure(code);
				}
			}

			@Override
			public void onSuccess(int code, Header[] headers,
								  String resultResponse) {
				if (callback != null) {
					// Here the code is the HTTP status, not an envelope code.
					callback.onSuccess(code, "", resultResponse);
				}
			}

			@Override
			public void onSuccess(int code, Header[] headers,
								  JSONArray resultResponse) {
				if (callback != null) {
					callback.onSuccess(code, "", resultResponse);
				}
			}

			@Override
			public void onSuccess(int code, Header[] headers,
								  JSONObject resultResponse) {
				if (callback != null) {


					try {
						// For example {"code":401,"message":"x"} becomes onDataError(401, "x"),
						// while {"data":[...]} with no code counts as 200 and passes the array on.
						// opt yields null when "data" is absent.
						int code2 = resultResponse.optInt("code", 200);
						String msg = resultResponse.optString("message", "");
						if (code2 != 200) {
							callback.onDataError(code2, msg);
						} else {
							Object objb = resultResponse.opt("data");
							callback.onSuccess(code2, msg, objb);

						}
					}catch (Exception e)
					{
						// An exception thrown by the callback itself is printed here and goes no
						// further.
						e.printStackTrace();
					}

				}
			}

		};

		client.post(url, params, jsonHandler);
	}

	/**
	 * Cancels in-flight requests with interruption allowed, then drops both the client and the
	 * singleton; callers must fetch a new instance through getInstance.
	 */
	public void cancelRequests() {
		if (client != null) {
			client.cancelAllRequests(true);
		}
		client = null;
		instance = null;
	}

	/** Callback for typed API success, transport failure, and server-side data errors. */
	public interface ApiCallback {
		void onFailure(int code);
		void onDataError(int code, String msg);
		/**
		 * The code is the envelope code for JSON object bodies but the HTTP status for string and
		 * array bodies.
		 */
		void onSuccess(int code, String msg, Object object);
	}

	/** Variant that is also told when re-authentication fails. */
	public interface SimpleApiCallback extends ApiCallback {
		/**
		 * DataRequester calls this when the user is not logged in or automatic login fails, just
		 * before it starts the login flow.
		 */
		void onAuthFailed();
	}
}
