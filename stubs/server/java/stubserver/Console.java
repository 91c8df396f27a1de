// Replacement backend (stand-in) for the app's server: the shop console (<base>/api/index.php/shop/<controller>/<action>).
package stubserver;

import java.util.*;
import java.util.stream.Collectors;

import static stubserver.Api.fail;
import static stubserver.Json.obj;
import static stubserver.Store.*;

@SuppressWarnings("unchecked")
public class Console {
    static final Map<Long, String> PURCHASE = Map.of(1L, "待收货", 2L, "已收货", 3L, "已配送", 4L, "已退货", 5L, "已拒收");
    final Store st;

    Console(Store st) { this.st = st; }

    Object call(String path, Map<String, String> p, Map<String, String> headers, String httpMethod) {
        if (path.equals("index/getToken")) {
            Map<String, Object> a = st.accounts.get(p.getOrDefault("username", ""));
            if (a == null || !s(a.get("access_key")).equals(p.get("access_key"))) throw fail(201, "access_key无效");
            if (l(a.get("_shopid")) == 0) throw fail(500, "当前账号没有店铺权限");
            String tok = st.token();
            st.shopTokens.put(tok, s(a.get("_user")));
            return obj("token", tok);
        }
        String user = st.shopTokens.get(headers.getOrDefault("token", ""));
        if (user == null) throw fail(401, "token无效，请重新获取");
        Map<String, Object> acct = st.accounts.get(user);
        long shopid = l(acct.get("_shopid"));
        if (shopid == 0 || st.shop(shopid) == null) throw fail(500, "当前账号没有店铺权限");
        Map<String, Object> shop = st.shop(shopid);
        long pi = l(p.get("page_index"));
        switch (path) {
            case "site/home":
                return obj("shopname", shop.get("shopname"), "img", shop.get("img"), "shopid", shopid,
                        "purchase_count", (long) purchases(shopid).size(), "order_count", (long) orders(shopid).size(),
                        "trade_count", st.trades.stream().filter(t -> l(t.get("shopid")) == shopid).count());
            case "shop/detail": {
                Map<String, Object> sh = st.shop(l(p.get("shopid"))) == null ? shop : st.shop(l(p.get("shopid")));
                return obj("content", sh.get("content"), "name", sh.get("shopname"), "img", sh.get("img"));
            }
            case "trade/online":
                return page(st.trades.stream().filter(t -> l(t.get("shopid")) == shopid).collect(Collectors.toList()), pi, "list");
            case "order/index": {
                int tab = (int) l(p.get("choiceType"));
                int want = tab > 0 && tab < TAB.length ? TAB[tab] : 0;
                return page(orders(shopid).stream().filter(o -> want == 0 || l(o.get("type")) == want).map(this::shopOrder)
                        .collect(Collectors.toList()), pi, "list");
            }
            case "order/detail":
                return shopOrder(orders(shopid).stream().filter(o -> l(o.get("orderid")) == l(p.get("orderid"))).findFirst()
                        .orElseThrow(() -> fail(201, "订单不存在")));
            case "purchase/index": {
                long type = l(p.get("page_type"));
                return page(purchases(shopid).stream().filter(x -> type == 0 || l(x.get("page_show_type")) == type).collect(Collectors.toList()), pi, "list");
            }
            case "member/index": {
                if (httpMethod.equals("GET")) return st.members.stream().filter(x -> l(x.get("shopid")) == shopid).collect(Collectors.toList());
                if ("delete".equalsIgnoreCase(headers.get("method"))) {
                    if (!st.members.removeIf(x -> l(x.get("shopid")) == shopid && l(x.get("id")) == l(p.get("id")))) throw fail(201, "授权人不存在");
                    return obj();
                }
                String phone = p.getOrDefault("phone", "").trim();
                if (phone.isEmpty()) throw fail(201, "请填写手机号");
                if (st.members.stream().anyMatch(x -> l(x.get("shopid")) == shopid && s(x.get("phone")).equals(phone))) throw fail(201, "该手机号已授权");
                st.members.add(obj("id", st.id(), "shopid", shopid, "phone", phone, "name", p.getOrDefault("name", "")));
                return obj();
            }
        }
        if (!path.startsWith("purchase/")) throw fail(404, "未知接口: " + path);
        Map<String, Object> x = purchases(shopid).stream().filter(y -> l(y.get("id")) == l(p.get("id"))).findFirst()
                .orElseThrow(() -> fail(201, "记录不存在"));
        long t = l(x.get("page_show_type"));
        String op = path.substring(9);
        long next = op.equals("productReceive") && t == 1 ? 2 : op.equals("cancelReceive") && t == 1 ? 5 : op.equals("productDeliver") && t == 2 ? 3
                : op.equals("backReceive") && t == 2 ? 1 : op.equals("productReturn") && (t == 2 || t == 3) ? 4 : op.equals("backDeliver") && t == 3 ? 2
                : op.equals("backReturn") && t == 4 ? l(x.getOrDefault("_prev", 3L)) : 0;
        if (next == 0) throw fail(201, "当前状态不能执行该操作");
        for (String k : new String[]{"receive_number", "receive_time", "deliver_number", "deliver_time", "return_number", "return_time", "remarks"})
            if (p.containsKey(k)) x.put(k, p.get(k));
        if (op.equals("productDeliver")) x.put("company", p.getOrDefault("kname", s(x.get("company"))));
        if (next == 4) x.put("_prev", t);
        setType(x, next);
        return obj();
    }

    static void setType(Map<String, Object> x, long t) {
        x.put("page_show_type", t);
        x.put("typename", PURCHASE.get(t));
    }

    List<Map<String, Object>> purchases(long shopid) {
        List<Map<String, Object>> all = st.purchases.stream().filter(x -> l(x.get("shopid")) == shopid).collect(Collectors.toList());
        for (Map<String, Object> x : all) {
            for (String k : new String[]{"receive_number", "receive_time", "deliver_number", "deliver_time", "return_number", "return_time", "remarks"}) x.putIfAbsent(k, "");
            setType(x, l(x.get("page_show_type")));
        }
        return all;
    }

    List<Map<String, Object>> orders(long shopid) {
        return st.orders.stream().filter(o -> l(o.get("belong_shopid")) == shopid).collect(Collectors.toList());
    }

    Map<String, Object> shopOrder(Map<String, Object> o) {
        Map<String, Object> a = st.accounts.getOrDefault(s(o.get("_owner")), new HashMap<>());
        return obj("orderid", o.get("orderid"), "orderdate", o.get("orderdate"), "totalOrderMoney", o.get("totalMoney"), "totalMoney", o.get("needPay"),
                "carriage", o.get("carriage"), "processcost", o.get("processcost"), "orderTypeName", o.get("orderTypeName"), "payTypeName", o.get("payTypeName"),
                "cusname", s(a.get("cusname")), "company", s(a.get("company")), "addr", s(a.get("addr")), "phone", s(a.get("tel")),
                "deliver_type", o.get("deliverType"), "deliverTime", o.get("deliverTime"), "address", o.get("address"), "person", o.get("cusname"), "tel", o.get("tel"),
                "orderdetail", list(o.get("orderdetail")).stream().map(Store::m).map(x -> Api.pick(x, "proid", "price", "number", "sample_cut_fee", "unit_name",
                        "proname", "definedid", "img", "protype", "qualityrequirements", "packingrequirements", "processrequirements")).collect(Collectors.toList()));
    }
}
