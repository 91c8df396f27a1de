/*
 * Sends one signed JSON POST body to the API and routes the outcome to the caller's ApiCallback,
 * adding recovery around it. Each send wraps requestBody through buildSignedParams with a fresh
 * timestamp and MD5 sign. fetchWithFallback and requestWhenOnline handle a transport failure by
 * probing a connectivity-check URL; if the probe fails they ask a built-in address for a
 * replacement base URL and resend. An envelope 401 triggers automatic login, then
 * refreshSignedBody and a resend. Every resend goes through fetchAndLog, which only forwards, so
 * recovery is tried once per call.
 */
package cn.bribetec.mby.common;

import android.content.Context;

import cn.bribetec.mby.R;
import android.widget.Toast;

import cn.bribetec.mby.data.AppConfig;
import cn.bribetec.mby.data.UserSession;

import com.loopj.android.http.RequestParams;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Wraps JSON POST requests with timestamp/sign parameters and optional backup host fallback.
 *
 * 请求数据类
 */
public class DataRequester {
	/**
	 * Called without null checks throughout, so it must be non-null.
	 */
	private ApiClient.ApiCallback callback;
	private String requestBody;
	private String baseUrl = AppConfig.getApiUrl(true);
	
	/**
	 * The body is raw JSON text; refreshSignedBody later parses and rebuilds it.
	 */
	public DataRequester(String body, ApiClient.ApiCallback cb) {
		this.requestBody = body;
		this.callback = cb;
	}

	/**
	 * Puts the session's current token into data.token only when that key already exists, then
	 * rebuilds the body through HttpModule.buildRequestJson. If parsing fails, requestBody stays
	 * unchanged. Called after automatic login so the resend carries the new token.
	 */
	public void refreshSignedBody() {
		try {
			JSONObject body = new JSONObject(requestBody);
			JSONObject data = body.optJSONObject("data");
			if (data != null && data.has("token")) {
				data.put("token", UserSession.getInstance().getToken(false));
			}
			requestBody = HttpModule.buildRequestJson(body);
		} catch (Exception e) {
			System.out.println(e);
			e.printStackTrace();
		}
	}
	/**
	 * Unlike requestWhenOnline, this sends without first checking that the user is logged in.
	 */
	public void fetchWithFallback(final Context ctx) {

		// The URL is read at each send, so after AppConfig.setBaseUrls a resend goes to the new
		// host.
		ApiClient.getInstance().postJson(AppConfig.getApiUrl(true), buildSignedParams(), new ApiClient.ApiCallback()
		{
			@Override
			public void onFailure(int code)
			{
				System.out.println("onFailure" + "code:" + code);

				// Runs synchronously, blocking up to 3 seconds to connect plus 3 seconds to read.
				boolean ret=isUrlReachable(ctx.getString(R.string.connectivity_check_url));
				// The probe failing means the main host is unreachable from here, so a backup
				// address is asked for a new base URL.
				if(!ret)
				{
					// 内置了地址（设置 check_web_url）
					String checkWebUrl = ctx.getString(R.string.check_web_url);

					// Builds new params, so this request has its own timestamp and sign.
					ApiClient.getInstance().postJson(checkWebUrl, buildSignedParams(), new ApiClient.ApiCallback()
					{
						@Override
						public void onFailure(int code)
						{
							callback.onFailure(code);


						}
						@Override
						public void onDataError(int code,String msg)
						{
							// A 401 from the backup address gets the same automatic login and
							// resend as one from the main host.
							if(code == 401)
							{
								LoginManager.autoLogin(ctx, new LoginManager.StartupCallback(){
									@Override
									public void onSuccess()
									{
										refreshSignedBody();
										fetchAndLog();
									}

									@Override
									public void onFailure (int code, String msg) {
										// Code 402 clears the message, so no toast is shown, but
										// onAuthFailed and the login flow still run.
										if(code ==402)
										{
											msg="";
										}
										// The caller hears onAuthFailed before the login screen is
										// started.
										if (callback instanceof ApiClient.SimpleApiCallback) {
											((ApiClient.SimpleApiCallback) callback).onAuthFailed();
										}
										LoginManager.startLoginFlow(ctx, true);
										if(!msg.equals(""))
										{
											Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
										}
									}
								},true);
							}
							else
							{
								callback.onDataError(code,msg);
							}

						}
						@Override
						public void onSuccess(int code,String msg, Object object)
						{
							try {
								// The backup's data value, as a string, becomes the new base URLs,
								// and fetchAndLog then resends to AppConfig.getApiUrl(true).
								String mUrl= object.toString();

								AppConfig.setBaseUrls(mUrl);
								System.out.println("备用后的mUrl:"+mUrl);
								fetchAndLog();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}


						}
					});


				}
				else
				{
					// The probe succeeded, so the network is up and the original failure is passed
					// on unchanged.
					callback.onFailure(code);

				}



			}
			@Override
			public void onDataError(int code,String msg)
			{
				System.out.println("onDataError"+"code:"+code+"---msg:"+msg);
				// Only a successful automatic login leads to re-signing and resending; any other
				// envelope code goes straight to the caller.
				if(code ==401)
				{

					LoginManager.autoLogin(ctx, new LoginManager.StartupCallback(){
						@Override
						public void onSuccess()
						{
							refreshSignedBody();
							fetchAndLog();
						}

						@Override
						public void onFailure (int code, String msg) {
							if(code ==402)
							{
								msg="";
							}
							if (callback instanceof ApiClient.SimpleApiCallback) {
								((ApiClient.SimpleApiCallback) callback).onAuthFailed();
							}
							LoginManager.startLoginFlow(ctx, true);
							if(!msg.equals(""))
							{
								Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
							}
						}
					},true);
				}
				else
				{
					callback.onDataError(code,msg);
				}
			}
			@Override
			public void onSuccess(int code,String msg, Object object)
			{
				// The caller is told first, and logging comes after.
				callback.onSuccess(code,msg,object);


				System.out.println("onSuccess"+"code:"+code+"---msg:"+msg+"--object:"+object.toString());
			}
		});
	}
	/**
	 * Returns true only when the response status is 100 to 399 after any redirects. A failed
	 * connect, a 4xx or 5xx status, or any exception gives false; for example 404 returns false.
	 * The connection is always disconnected in finally.
	 */
	public boolean isUrlReachable(String url) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) (new URL(url)).openConnection();
			// 配置连接
			con.setUseCaches(false);
			con.setInstanceFollowRedirects(true);
			con.setConnectTimeout(3000);
			con.setReadTimeout(3000);
			try {
				con.connect();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			int resCode = con.getResponseCode();
			if (resCode >= 100 && resCode < 400) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return false;
	}

	// 构造请求参数（带时间戳和签名）
	public RequestParams buildSignedParams() {
		// The sign is the MD5 hex of "postData=<body>&timestamp=<ms>&key=<api key>". For a body
		// {"a":1} at time 1000 the hashed text is postData={"a":1}&timestamp=1000&key= followed by
		// the key. The hashed body and time are the same values put into the params.
		RequestParams params = new RequestParams();
		long time = System.currentTimeMillis();
		params.put("postData", requestBody);
		params.put("timestamp", time);
		String sign = CodecUtils.md5Hex("postData=" + requestBody +
				"&timestamp=" + time +
				"&key=" + AppConfig.getInstance().getApiKey());
		params.put("sign", sign);
		return params;
	}

	/**
	 * Same flow as fetchWithFallback, but a logged-out user gets onAuthFailed and the login flow
	 * (with false) instead of a request.
	 */
	public void requestWhenOnline(final Context ctx) {
		if (!LoginManager.isLoggedIn(ctx)) {
			if (callback instanceof ApiClient.SimpleApiCallback) {
				((ApiClient.SimpleApiCallback) callback).onAuthFailed();
			}
			LoginManager.startLoginFlow(ctx, false);
			return;
		}
		// From here on the handling repeats fetchWithFallback: probe and backup on transport
		// failure, automatic login on 401.
		ApiClient.getInstance().postJson(AppConfig.getApiUrl(true), buildSignedParams(), new ApiClient.ApiCallback()
		{
			@Override
			public void onFailure(int code)
			{
				System.out.println("onFailure" + "code:" + code);

				boolean ret=isUrlReachable(ctx.getString(R.string.connectivity_check_url));
				if(!ret)
				{
					// 内置了地址（设置 check_web_url）
					String checkWebUrl = ctx.getString(R.string.check_web_url);

					ApiClient.getInstance().postJson(checkWebUrl, buildSignedParams(), new ApiClient.ApiCallback()
					{
						@Override
						public void onFailure(int code)
						{
							callback.onFailure(code);


						}
						@Override
						public void onDataError(int code,String msg)
						{
							if(code == 401)
							{
								LoginManager.autoLogin(ctx, new LoginManager.StartupCallback(){
									@Override
									public void onSuccess()
									{
										refreshSignedBody();
										fetchAndLog();
									}

									@Override
									public void onFailure (int code, String msg) {
										if(code ==402)
										{
											msg="";
										}
										if (callback instanceof ApiClient.SimpleApiCallback) {
											((ApiClient.SimpleApiCallback) callback).onAuthFailed();
										}
										LoginManager.startLoginFlow(ctx, true);
										if(!msg.equals(""))
										{
											Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
										}
									}
								},true);
							}
							else
							{
								callback.onDataError(code,msg);
							}

						}
						@Override
						public void onSuccess(int code,String msg, Object object)
						{
							try {
								String mUrl= object.toString();

								AppConfig.setBaseUrls(mUrl);
								System.out.println("备用后的mUrl:"+mUrl);
								fetchAndLog();
							}
							catch (Exception e)
							{
								e.printStackTrace();
							}


						}
					});


				}
				else
				{
					callback.onFailure(code);

				}



			}
			@Override
			public void onDataError(int code,String msg)
			{
				System.out.println("onDataError"+"code:"+code+"---msg:"+msg);
				if(code ==401)
				{

					LoginManager.autoLogin(ctx, new LoginManager.StartupCallback(){
									  @Override
									  public void onSuccess()
									  {
										  refreshSignedBody();
										  fetchAndLog();
									  }

									  @Override
									  public void onFailure (int code, String msg) {
										  if(code ==402)
										  {
											  msg="";
										  }
										  if (callback instanceof ApiClient.SimpleApiCallback) {
											  ((ApiClient.SimpleApiCallback) callback).onAuthFailed();
										  }
										  LoginManager.startLoginFlow(ctx, true);
										  if(!msg.equals(""))
										  {
											  Toast.makeText(ctx,msg,Toast.LENGTH_SHORT).show();
										  }
									  }
								  },true);
				}
				else
				{
					callback.onDataError(code,msg);
				}
			}
			@Override
			public void onSuccess(int code,String msg, Object object)
			{
				callback.onSuccess(code,msg,object);


				System.out.println("onSuccess"+"code:"+code+"---msg:"+msg+"--object:"+object.toString());
			}
		});
	}
	/**
	 * Sends once with no logging or recovery, passing ApiClient's outcomes straight to the caller.
	 */
	public void fetchWithCallback() {

		ApiClient.getInstance().postJson(AppConfig.getApiUrl(true), buildSignedParams(), callback);
	}
	// 请求并打印日志
	public void fetchAndLog() {
		// Used for resends after recovery. It logs and forwards each outcome, so a second 401
		// reaches the caller as onDataError.
		ApiClient.getInstance().postJson(AppConfig.getApiUrl(true), buildSignedParams(), new ApiClient.ApiCallback()
		{
			@Override
			public void onFailure(int code)
			{
				System.out.println("onFailure" + "code:" + code);
				callback.onFailure(code);
			}
			@Override
			public void onDataError(int code,String msg)
			{
				System.out.println("onDataError"+"code:"+code+"---msg:"+msg);
				callback.onDataError(code,msg);
			}
			@Override
			public void onSuccess(int code,String msg, Object object)
			{
				callback.onSuccess(code, msg, object);


				System.out.println("onSuccess"+"code:"+code+"---msg:"+msg+"--object:"+object.toString());
			}
		});
	}


}
