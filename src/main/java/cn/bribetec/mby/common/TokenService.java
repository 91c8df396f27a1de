/*
 * Requests a shop token for the current session's access key and stores it in UserSession before
 * telling the caller. The access-key JSON is converted by Gson into a map and sent by
 * HttpRequestSender to "index/getToken". Transport failures and envelope errors both reach
 * TokenCallback.onFailure, with an empty message for transport failures.
 */
package cn.bribetec.mby.common;

import android.content.Context;

import cn.bribetec.mby.data.UserSession;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Fetches a shop API token using the current session access key. */
public class TokenService {
    public static void requestToken(Context context, final TokenCallback callback, boolean showLoading) {
        UserSession session = UserSession.getInstance();
        String json = ShopJsonBuilder.buildAccessKeyJson(session.getAccessKey(true));

        Gson gson = new Gson();
        Map<String, String> map = new HashMap<String, String>();
        // Gson parses into a HashMap through its runtime class; the String value type is erased,
        // so it is not checked at runtime.
        map = gson.fromJson (json.toString(), map.getClass());
        HttpRequestSender sender = new HttpRequestSender(map, "index/getToken","post",
                false, new JsonApiClient.JsonCallback()
        {
            @Override
            public void onFailure(int code)
            {

                if (callback != null)
                {
                    callback.onFailure(code,"");

                }
            }

            @Override
            public void onDataError(int code,String msg)
            {
                if(callback!= null)
                {
                    callback.onFailure(code,msg);
                }

            }
            @Override
            public void onSuccess(int code,String msg, Object object)
            {

                // Assumes the envelope's data is a JSON object. A missing "token" is printed, and
                // the caller still gets onSuccess.
                JSONObject json = (JSONObject) object;
                try {

                    UserSession.getInstance().setShopToken(json.getString("token"));
                }catch (Exception e)
                {
                    e.printStackTrace();

                }
                // The token is stored before onSuccess, so the callback can read it from
                // UserSession.
                if (callback != null)
                {
                    callback.onSuccess();

                }


            }

        });
        sender.sendRequest("index/getToken","post");
    }

    public interface TokenCallback {
        void onSuccess();
        void onFailure(int code,String msg);
    }
}
