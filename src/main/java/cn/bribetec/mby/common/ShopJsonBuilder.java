/*
 * Static helpers that build the JSON request bodies for shop requests. Each one fills a new
 * JSONObject, turns numeric arguments into strings with String.valueOf, and returns the object's
 * text. Any exception is printed and yields an empty string instead of JSON. Calls share no state,
 * except that buildAccessKeyJson reads the account from UserSession.
 */
package cn.bribetec.mby.common;

import cn.bribetec.mby.data.UserSession;

import org.json.JSONObject;

/**
 * 档口相关 JSON 请求体构建器
 */
public class ShopJsonBuilder extends JsonApiClient {

    /**
     * Public and not final, so other code can reassign it; no method here reads it.
     */
    public static String moduleTag = "HttpShopModule";

    public static String buildPageIndexJson(int page_index) {
        try {
            JSONObject job = new JSONObject();
            // page_index is sent as a string, so page 3 gives {"page_index":"3"}.
            job.put("page_index", String.valueOf(page_index));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Produces two string fields; for example, (1, 2) gives page_index "1" and page_type "2".
     */
    public static String buildPageTypeJson(int page_index, int page_type) {
        try {
            JSONObject job = new JSONObject();
            job.put("page_index", String.valueOf(page_index));
            job.put("page_type", String.valueOf(page_type));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * No range check is done: -1 becomes {"id":"-1"}.
     */
    public static String buildIdJson(long id) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The first argument goes under id, the order id under kid, and the company under kname.
     */
    public static String buildDeliveryJson(long id, long order_id, String company, String deliver_number, String deliver_time, String remarks) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            job.put("kid", String.valueOf(order_id));
            job.put("kname", company);
            job.put("deliver_time", deliver_time);
            job.put("deliver_number", deliver_number);
            // On Android's JSONObject, putting a null value removes the key, so a null string
            // argument leaves that field out of the body.
            job.put("remarks", remarks);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Unlike in buildDeliveryJson, the order id goes under id here.
     */
    public static String buildReceiveJson(long order_id, String receive_number, String receive_time, String remarks) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(order_id));
            job.put("receive_number", receive_number);
            job.put("receive_time", receive_time);
            job.put("remarks", remarks);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildAccessKeyJson(String access_key) {
        try {
            JSONObject job = new JSONObject();
            // Reads the account from UserSession at call time, so the body carries whichever
            // account is set when it is built.
            job.put("username", UserSession.getInstance().getAccount(true));
            job.put("access_key", access_key);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * phone_num goes under phone and phone_name under name.
     */
    public static String buildContactJson(String phone_num, String phone_name) {
        try {
            JSONObject job = new JSONObject();
            job.put("phone", phone_num);
            job.put("name", phone_name);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * An empty JSONObject prints as {}, and buildBlankJson builds the same text.
     */
    public static String buildEmptyJson() {
        try {
            JSONObject job = new JSONObject();
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The choiceType key keeps its camel case, unlike the other keys in this class.
     */
    public static String buildChoiceTypeJson(int page_index, int choiceType) {
        try {
            JSONObject job = new JSONObject();
            job.put("page_index", String.valueOf(page_index));
            job.put("choiceType", String.valueOf(choiceType));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Builds the same id body as buildIdJson, buildIdKeyJson, buildIdRecordJson and
     * buildIdItemJson.
     */
    public static String buildIdOnlyJson(long id) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Same layout as buildReceiveJson, with return_ keys in place of receive_ keys.
     */
    public static String buildReturnJson(long order_id, String return_number, String return_time, String remarks) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(order_id));
            job.put("return_number", return_number);
            job.put("return_time", return_time);
            job.put("remarks", remarks);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * shopid is passed through as given, with no conversion.
     */
    public static String buildShopIdJson(String shopid) {
        try {
            JSONObject job = new JSONObject();
            job.put("shopid", shopid);
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildBlankJson() {
        try {
            JSONObject job = new JSONObject();
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildIdKeyJson(long id) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildIdRecordJson(long id) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * The key here is orderid, not id.
     */
    public static String buildOrderIdJson(long orderid) {
        try {
            JSONObject job = new JSONObject();
            job.put("orderid", String.valueOf(orderid));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    public static String buildIdItemJson(long id) {
        try {
            JSONObject job = new JSONObject();
            job.put("id", String.valueOf(id));
            return job.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

}
