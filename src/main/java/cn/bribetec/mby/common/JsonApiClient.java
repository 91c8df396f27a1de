/*
 * A second shared AsyncHttpClient wrapper, for GET and POST, applying the same response envelope
 * as ApiClient but reporting more cases as failures. A JSON object's "code" (200 when absent)
 * chooses between onDataError and onSuccess. "data" is read with get, so a missing key throws and
 * becomes onFailure with the HTTP status, as does an exception thrown by the callback.
 * addAuthHeaders sets headers on the shared client, so they stay on every later request from this
 * instance.
 */
package cn.bribetec.mby.common;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/** JSON-focused HTTP client wrapper with the standard server response envelope handling. */
public class JsonApiClient {

	private static JsonApiClient instance;
	/**
	 * Uses the same ports and, through the constructor, the same 15-second timeout and redirect
	 * setting as ApiClient.
	 */
	private AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

	protected JsonApiClient() {
		client.setTimeout(15000);
		client.setEnableRedirects(true);
	}

	/**
	 * Created on first use; no method here clears it.
	 */
	public static JsonApiClient getInstance() {
		if (instance == null) {
			instance = new JsonApiClient();
		}
		return instance;
	}

	/** Sends a GET request and forwards the parsed response data to the callback. */
	public void getJson(String url, RequestParams params, final JsonCallback callback) {
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, String failResponse, Throwable throwable) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onSuccess(int code, Header[] headers, String resultResponse) {
				if (callback != null) callback.onSuccess(code, "", resultResponse);
			}
			@Override
			public void onSuccess(int code, Header[] headers, JSONArray resultResponse) {
				if (callback != null) callback.onSuccess(code, "", resultResponse);
			}
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject resultResponse) {
				if (callback != null) {
					try {

						// {"code":200,"message":"ok","data":{...}} gives onSuccess(200, "ok",
						// data), and {"code":500,"message":"e"} gives onDataError(500, "e").
						// {"code":200} with no data key makes get throw, so the caller gets
						// onFailure with the HTTP status.
						int code2 = resultResponse.optInt("code", 200);
						String msg = resultResponse.optString("message", "");
						if (code2 != 200) {
							callback.onDataError(code2, msg);
						} else {
							Object objb = resultResponse.get("data");
							callback.onSuccess(code2, msg, objb);

						}
					}catch (Exception e)
					{
						e.printStackTrace();
						// This also runs if the callback's own onSuccess throws, so a caller can
						// see onSuccess followed by onFailure.
						callback.onFailure(code);
					}
				}
			}
		};
		client.get(url, params, handler);
	}

	// 	 添加token 等请求头
	public void addAuthHeaders(boolean auth, boolean canSend, String access_token, String sign, String time, String method) {
		if (auth) {
			client.addHeader("token", access_token);
			client.addHeader("sign", sign);
			client.addHeader("noncestr", time);
			if (canSend) {
				client.addHeader("method", "delete");
			} else {
				client.addHeader("method", method);
			}
		}
	}

	/**
	 * Matches getJson exactly except that it sends a POST.
	 */
	public void postJson(String url, RequestParams params, final JsonCallback callback) {
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onFailure(int code, Header[] headers, String failResponse, Throwable throwable) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onFailure(int code, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (callback != null) callback.onFailure(code);
			}
			@Override
			public void onSuccess(int code, Header[] headers, String resultResponse) {
				if (callback != null) callback.onSuccess(code, "", resultResponse);
			}
			@Override
			public void onSuccess(int code, Header[] headers, JSONArray resultResponse) {
				if (callback != null) callback.onSuccess(code, "", resultResponse);
			}
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject resultResponse) {
				if (callback != null) {
					try {

						int code2 = resultResponse.optInt("code", 200);
						String msg = resultResponse.optString("message", "");
						if (code2 != 200) {
							callback.onDataError(code2, msg);
						} else {
							Object objb = resultResponse.get("data");
							callback.onSuccess(code2, msg, objb);

						}
					}catch (Exception e)
					{
						e.printStackTrace();
						callback.onFailure(code);
					}
				}
			}
		};
		client.post(url, params, handler);
	}

	/** Callback for transport failures, non-200 data errors and successful responses. */
	public interface JsonCallback {
		void onFailure(int code);
		void onDataError(int code, String msg);
		void onSuccess(int code, String msg, Object object);
	}

	/**
	 * Adds no methods; anything that accepts a JsonCallback also accepts this.
	 */
	public interface LegacyJsonCallback extends JsonCallback {
		// Same envelope contract as JsonCallback.
	}
}
