// Replacement backend (stand-in) for the app's server: the main JSON API (<base>/admin/api.php), one handler per action.
package stubserver;

import java.util.*;
import java.util.stream.Collectors;

import static stubserver.Json.obj;
import static stubserver.Store.*;

@SuppressWarnings("unchecked")
public class Api {
    interface H { Object run(Req r); }
    static final int NONE = 0, OPT = 1, REQ = 2;

    static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }
    static Fail fail(int code, String msg) { return new Fail(code, msg); }

    static class Req {
        Map<String, Object> data, post, acct;
        String s(String k) { return Store.s(data.get(k)); }
        long l(String k) { return Store.l(data.get(k)); }
        List<Object> list(String k) { return Store.list(data.get(k)); }
        Map<String, Object> m(String k) { return Store.m(data.get(k)); }
        List<Map<String, Object>> acctList(String k) { return Store.L(acct, k); }
    }

    final Store st;
    final Map<String, H> handlers = new LinkedHashMap<>();
    final Map<String, Integer> auth = new HashMap<>();

    void on(String names, int a, H h) { for (String n : names.split(",")) { handlers.put(n, h); auth.put(n, a); } }

    /** Runs one action; returns the data or throws Fail. */
    Object call(Map<String, Object> post) {
        String action = s(post.get("action"));
        H h = handlers.get(action);
        if (h == null) throw fail(404, "未知接口: " + action);
        Req r = new Req();
        r.post = post;
        r.data = m(post.get("data"));
        String tok = r.s("token");
        r.acct = tok.isEmpty() ? null : st.accounts.get(st.tokens.get(tok));
        if (auth.get(action) == REQ && r.acct == null) throw fail(401, "登录已失效，请重新登录");
        return h.run(r);
    }

    Map<String, Object> prod(Object id) {
        Map<String, Object> p = st.product(id);
        if (p == null) throw fail(201, "商品不存在");
        return p;
    }
    Map<String, Object> order(Req r, String key) {
        Map<String, Object> o = st.order(r.acct, r.l(key));
        if (o == null) throw fail(201, "订单不存在");
        return o;
    }
    List<Long> orderIds(Object v) {
        List<Long> ids = new ArrayList<>();
        for (Object o : v instanceof List ? (List<Object>) v : List.of(v == null ? 0L : v)) ids.addAll(st.merges.getOrDefault(l(o), List.of(l(o))));
        return ids;
    }
    List<Map<String, Object>> unpaid(Req r, Object v) {
        List<Map<String, Object>> os = new ArrayList<>();
        for (long id : orderIds(v)) {
            Map<String, Object> o = st.order(r.acct, id);
            if (o == null) throw fail(201, "订单不存在");
            if (l(o.get("type")) != 6) throw fail(201, "订单当前状态不能支付");
            os.add(o);
        }
        return os;
    }
    static double sum(List<Map<String, Object>> os) { return os.stream().mapToDouble(o -> d(o.get("needPay"))).sum(); }
    /**
     * These WeChat Pay parameters are fixed values, and the prepay id is only built from the order
     * id, where real ones come from WeChat Pay's order API. The WXAPIFactory stub answers every
     * pay request as cancelled.
     */
    static Map<String, Object> wx(String prepay) {
        return obj("appId", "wx0000000000000000", "partnerId", "1900000000", "prepayId", prepay, "package", "Sign=WXPay", "key", "stubsignkey");
    }
    /**
     * The app id is fixed and the signature is the plain text "stub", not the RSA2 signature over
     * the fields that Alipay requires. The PayTask stub never reads this string and answers 6001
     * unless a test set another status.
     */
    static String alipay(String tradeNo, double money, String subject) {
        return "app_id=2000000000000000&out_trade_no=" + tradeNo + "&total_amount=" + Json.write(money) + "&subject=" + subject + "&sign_type=RSA2&sign=stub";
    }
    Map<String, Object> seedMap(String k) { return m(st.seed.get(k)); }
    List<Map<String, Object>> seedList(String k) { return (List<Map<String, Object>>) (List<?>) list(st.seed.get(k)); }
    Map<String, Object> byId(String k, long id) {
        return seedList(k).stream().filter(x -> l(x.get("id")) == id).findFirst().orElseThrow(() -> fail(201, "内容不存在"));
    }
    static Map<String, Object> pick(Map<String, Object> src, String... keys) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : keys) o.put(k, src.containsKey(k) ? src.get(k) : "");
        return o;
    }
    List<Map<String, Object>> filtered(java.util.function.Predicate<Map<String, Object>> f, String sort) {
        List<Map<String, Object>> rows = st.rows(st.products.values().stream().filter(f).collect(Collectors.toList()));
        Store.sort(rows, sort);
        return rows;
    }
    Map<String, Object> cartRow(Map<String, Object> ln) {
        Map<String, Object> r = st.detailLine(ln);
        r.put("protype", l(ln.get("protype")));
        return r;
    }
    static boolean sameLine(Map<String, Object> a, Map<String, Object> b) {
        if (l(b.get("protype")) == 1) return l(b.get("sysid")) > 0 && l(a.get("sysid")) == l(b.get("sysid"));
        return l(a.get("protype")) == 0 && l(a.get("proid")) == l(b.get("proid"));
    }
    Map<String, Object> tagOut(Map<String, Object> t, boolean image) {
        Map<String, Object> o = obj("id", t.get("id"), "mobile_name", t.get("mobile_name"));
        if (image) o.put("image", "tag" + s(t.get("id")) + ".png");
        return o;
    }
    List<Map<String, Object>> tagLevel(int level, long under) {
        return st.tags.stream().filter(t -> st.tagPath(l(t.get("id"))).split(",").length == level && (under == 0 || st.tagUnder(l(t.get("id")), under)))
                .collect(Collectors.toList());
    }
    Map<String, Object> tagRecommend(long under) {
        List<Object> hot = list(st.seed.get("hot_tags"));
        return obj("chengfen", st.children(l(st.tags.get(0).get("id"))).stream().map(t -> tagOut(t, false)).collect(Collectors.toList()),
                "hot_tags", hot.stream().map(h -> st.tag(l(h))).filter(t -> t != null && (under == 0 || st.tagUnder(l(t.get("id")), under)))
                        .map(t -> tagOut(t, true)).collect(Collectors.toList()),
                "popurlar_others", list(st.seed.get("popular_others")),
                "child_recommend", tagLevel(3, under).stream().map(t -> tagOut(t, true)).collect(Collectors.toList()),
                "other_child_recommend", tagLevel(2, under).stream().map(t -> tagOut(t, false)).collect(Collectors.toList()));
    }
    Map<String, Object> library() { return seedMap("library"); }
    List<Map<String, Object>> libItems() { return (List<Map<String, Object>>) (List<?>) list(library().get("items")); }
    List<Map<String, Object>> libBooks(String itemId) {
        Set<String> ids = new HashSet<>(List.of(itemId));
        for (Map<String, Object> it : libItems()) if (ids.contains(s(it.get("parent")))) ids.add(s(it.get("item_id")));
        return ((List<Map<String, Object>>) (List<?>) list(library().get("books"))).stream().filter(b -> ids.contains(s(b.get("item_id"))))
                .map(b -> pick(b, "book_id", "book_name", "img", "price", "item_id")).collect(Collectors.toList());
    }
    List<Map<String, Object>> itemBooks(String parent) {
        List<Map<String, Object>> kids = libItems().stream().filter(i -> s(i.get("parent")).equals(parent)).collect(Collectors.toList());
        if (kids.isEmpty()) kids = libItems().stream().filter(i -> s(i.get("item_id")).equals(parent)).collect(Collectors.toList());
        return kids.stream().map(i -> {
            List<Map<String, Object>> books = libBooks(s(i.get("item_id")));
            Map<String, Object> o = pick(i, "item_id", "item_name", "level");
            o.put("has_more", books.size() > 4 ? "1" : "0");
            o.put("books", books.subList(0, Math.min(4, books.size())));
            return o;
        }).collect(Collectors.toList());
    }
    Map<String, Object> bookingActivity(long id) {
        return seedList("booking_activities").stream().filter(a -> l(a.get("id")) == id).findFirst().orElseThrow(() -> fail(201, "预订活动不存在"));
    }
    Map<String, Object> sampleOrder(Req r) {
        return st.sampleOrders.stream().filter(o -> l(o.get("sampleid")) == r.l("sampleid") && o.get("_owner").equals(r.acct.get("_user")))
                .findFirst().orElseThrow(() -> fail(201, "样品订单不存在"));
    }
    Map<String, Object> shopOr(long id) {
        Map<String, Object> sh = st.shop(id);
        if (sh == null) throw fail(201, "店铺不存在");
        return sh;
    }
    Map<String, Object> html(String k) { return obj("content", s(seedMap("html").get(k))); }
    void log(String what, Req r) { st.log.add(obj("what", what, "user", r.acct == null ? "" : r.acct.get("_user"), "data", r.data, "time", now())); }

    Api(Store st) {
        this.st = st;
        // ---- config / misc ----
        on("global", NONE, r -> {
            Map<String, Object> g = new LinkedHashMap<>(seedMap("global"));
            if (s(g.get("alipay")).startsWith("/")) g.put("alipay", st.base + g.get("alipay"));
            return g;
        });
        on("version", NONE, r -> obj("versionname", System.getProperty("stub.versionName", s(seedMap("version").get("versionname"))),
                "link", st.base + "/download/" + s(seedMap("version").get("file"))));
        on("product_key_recommend", NONE, r -> list(st.seed.get("key_recommend")).stream().map(k -> obj("name", k)).collect(Collectors.toList()));
        on("share,click_event,customer_complain", OPT, r -> { log(s(r.post.get("action")), r); return obj(); });
        auth.put("share", REQ); auth.put("customer_complain", REQ);
        on("home", OPT, r -> list(st.seed.get("home")));
        // ---- account ----
        on("login", NONE, r -> {
            Map<String, Object> a = st.accounts.get(r.s("username"));
            if (a == null || !a.get("_pwd").equals(r.s("password").toLowerCase()))
                throw fail(r.l("loginType") == 1 ? 402 : 201, a == null ? "该账号未注册" : "用户名或密码错误");
            if (r.l("new_shopid") > 0 && st.shop(r.l("new_shopid")) != null) a.put("_bind", r.l("new_shopid"));
            String tok = st.token();
            st.tokens.put(tok, r.s("username"));
            return obj("token", tok, "checkInfo", r.s("checkInfo").isEmpty() ? "0" : r.s("checkInfo"), "is_no_score_customer", "0",
                    "bailing", obj("isOpen", a.get("_bl"), "bl_introduction", 1L), "is_shop_member", a.get("is_shop_member"), "inner_customer", 0L,
                    "last_shopid", a.get("_bind"), "delivercity", seedList("delivercity"),
                    "last_deliverAddress", seedList("stores").stream().filter(x -> l(x.get("cityid")) == l(a.get("_city"))).map(x -> pick(x, "id", "address")).collect(Collectors.toList()),
                    "last_cityid", a.get("_city"), "last_addressid", a.get("_store"));
        });
        on("register", NONE, r -> {
            if (r.s("username").isEmpty() || r.s("password").isEmpty()) throw fail(201, "请填写手机号和密码");
            if (st.accounts.containsKey(r.s("username"))) throw fail(201, "该手机号已注册");
            st.register(r.s("username"), r.s("password").toLowerCase(), obj("cusname", r.s("realname"), "company", r.s("company"),
                    "addr", r.s("addr"), "product_category", r.list("product_category"), "is_shop_member", 0L, "bl_open", 0L));
            return obj();
        });
        on("message_valiadate", NONE, r -> {
            boolean known = st.accounts.containsKey(r.s("phone"));
            if (r.l("type") == 1 && known) throw fail(201, "该手机号已注册");
            if (r.l("type") == 2 && !known) throw fail(201, "该手机号未注册");
            log("sms", r);
            // No text message is sent. The code the app supplied is only logged and printed on the
            // server console.
            System.out.println("[stub] SMS to " + r.s("phone") + ": " + r.s("smsCode"));
            return obj();
        });
        on("customer_alterpassword", NONE, r -> {
            Map<String, Object> a = st.accounts.get(r.s("tel"));
            if (a == null) throw fail(201, "该手机号未注册");
            if (r.s("newpassword").isEmpty()) throw fail(201, "密码不能为空");
            a.put("_pwd", r.s("newpassword").toLowerCase());
            return obj();
        });
        on("customer_categry", NONE, r -> seedMap("customer_categry"));
        on("personal_information", REQ, r -> {
            if (r.l("operate") == 0) return pick(r.acct, "cusname", "tel", "company", "addr", "email", "fax", "wx", "qq");
            Map<String, Object> d = r.m("detail");
            for (String k : new String[]{"email", "fax", "wx", "qq"}) if (d.containsKey(k)) r.acct.put(k, s(d.get(k)));
            if (d.containsKey("product_category")) r.acct.put("_categories", d.get("product_category"));
            return obj();
        });
        on("customer_address", REQ, r -> {
            List<Map<String, Object>> all = r.acctList("_addresses");
            Map<String, Object> in = r.m("addressdetail");
            long op = r.l("operate"), id = l(in.get("addressid"));
            if ((op == 1 || op == 2) && (s(in.get("cusname")).isBlank() || s(in.get("tel")).isBlank() || s(in.get("address")).isBlank()))
                throw fail(201, "请填写完整的收货信息");
            Map<String, Object> cur = all.stream().filter(x -> l(x.get("addressid")) == id).findFirst().orElse(null);
            if ((op == 2 || op == 3) && cur == null) throw fail(201, "地址不存在");
            if (op == 1) st.addAddress(r.acct, in);
            if (op == 2) {
                for (String k : new String[]{"cusname", "tel", "email", "address"}) cur.put(k, s(in.get(k)));
                if (l(in.get("isDefault")) == 1) { all.forEach(x -> x.put("isDefault", 0L)); cur.put("isDefault", 1L); }
            }
            if (op == 3) {
                all.remove(cur);
                if (l(cur.get("isDefault")) == 1 && !all.isEmpty()) all.get(0).put("isDefault", 1L);
            }
            return all;
        });
        on("access_key", REQ, r -> obj("access_key", r.acct.get("access_key")));
        on("bl_loginUrl", REQ, r -> obj("loginUrl", st.base + "/webapp/bl_login?cusid=" + r.acct.get("cusid") + (r.data.containsKey("orderid") ? "&orderid=" + r.s("orderid") : "")));
        on("privacy,user_agreement,member_agreement,bl_introduction", NONE, r -> html(s(r.post.get("action"))));
        // ---- catalogue ----
        on("tag_cat_recommend", NONE, r -> tagRecommend(0));
        on("recommend_tags", NONE, r -> tagRecommend(st.tag(r.l("id")) == null ? 0 : r.l("id")));
        on("tag_cat_index", NONE, r -> obj("tags", st.tags.stream().map(t -> obj("id", t.get("id"), "mobile_name", t.get("mobile_name"),
                "parent_id", t.get("parent_id"), "parent_id_path", st.tagPath(l(t.get("id"))) + "," + s(t.get("id")), "image", "tag" + s(t.get("id")) + ".png")).collect(Collectors.toList())));
        on("products_tags_search", NONE, r -> {
            String key = r.s("key"), sort = r.s("sort");
            // ClassifySearchResultFragment sends its sort under "key" and the search box's text under "sort".
            if (isSort(key) && (sort.isEmpty() || !isSort(sort))) { String t = key; key = sort; sort = t; }
            List<Object> groups = r.list("tags");
            long tagId = r.l("tag_id");
            String k = key;
            return page(filtered(p -> matches(p, k) && (tagId == 0 || st.hasTag(p, tagId))
                    && groups.stream().allMatch(g -> list(g).isEmpty() || list(g).stream().anyMatch(t -> st.hasTag(p, l(s(t).replaceAll(".*,", ""))))), sort), r.l("page_index"), "products");
        });
        on("product_search", NONE, r -> {
            String key = r.s("key"), sort = r.s("sort");
            if (!isSort(sort) && isSort(key)) { String t = key; key = sort; sort = t; }
            Map<String, Object> adv = r.m("search");
            String[] cat = key.split(",");
            boolean byCat = r.l("type") == 1;
            String k = key;
            return page(filtered(p -> (byCat ? (l(cat[0]) == 0 || l(p.get("categoryid")) == l(cat[0])) && (cat.length < 2 || l(cat[1]) == 0 || l(p.get("subcategoryid")) == l(cat[1]))
                    : matches(p, k))
                    && s(p.get("definedid")).toLowerCase().contains(s(adv.get("definedid")).toLowerCase())
                    && s(p.get("proname")).contains(s(adv.get("proname"))) && s(p.get("component")).contains(s(adv.get("component")))
                    && s(p.get("colorname")).contains(s(adv.get("colorname")))
                    && (s(adv.get("s_weight")).isBlank() || d(p.get("weight")) >= d(adv.get("s_weight")))
                    && (s(adv.get("b_weight")).isBlank() || d(p.get("weight")) <= d(adv.get("b_weight")))
                    && (s(adv.get("s_price")).isBlank() || price(p) >= d(adv.get("s_price")))
                    && (s(adv.get("b_price")).isBlank() || price(p) <= d(adv.get("b_price"))), sort), r.l("page_index"), "products");
        });
        on("home_recommend", NONE, r -> {
            Map<String, Object> rec = byId("recommends", r.l("typeid"));
            String key = r.s("key");
            List<Map<String, Object>> rows = st.rowsOf(list(rec.get("proids")));
            if (isSort(key)) Store.sort(rows, key);
            else rows.removeIf(x -> !matches(st.product(x.get("proid")), key));
            Map<String, Object> o = page(rows, r.l("page_index"), "list");
            o.put("typename", rec.get("typename"));
            o.put("key", list(rec.get("key")));
            return o;
        });
        on("home_recommend_altas", NONE, r -> {
            Map<String, Object> a = byId("altas", r.l("altas_type_id"));
            Map<String, Object> o = page(list(a.get("items")), r.l("page_index"), "altas");
            o.put("altas_type_name", a.get("name"));
            return o;
        });
        on("supplier_products", NONE, r -> {
            String key = r.s("key");
            return page(filtered(p -> s(p.get("supplierid")).equals(r.s("id")) && (isSort(key) || matches(p, key)), key), r.l("page_index"), "products");
        });
        on("product_supply_recommend", NONE, r -> {
            Map<String, Object> p0 = prod(r.data.get("proid"));
            return page(filtered(p -> p != p0 && Objects.equals(p.get("supplierid"), p0.get("supplierid")), ""), r.l("page_index"), "products");
        });
        on("product_recommend", NONE, r -> {
            Map<String, Object> p0 = prod(r.data.get("proid"));
            return page(filtered(p -> p != p0 && l(p.get("categoryid")) == l(p0.get("categoryid")), "sellDown"), r.l("page_index"), "products");
        });
        on("product_connection", NONE, r -> {
            Map<String, Object> p0 = prod(r.data.get("proid"));
            return filtered(p -> p != p0 && l(p.get("subcategoryid")) == l(p0.get("subcategoryid")), "");
        });
        on("product_serias", NONE, r -> {
            Map<String, Object> p0 = prod(r.data.get("proid"));
            Map<String, Object> o = page(filtered(p -> Objects.equals(p.get("series"), p0.get("series")), ""), r.l("page_index"), "products");
            o.put("referee_id", r.l("refereeid"));
            return o;
        });
        on("product_choice", OPT, r -> obj("products", r.list("proids").stream().map(id -> {
            Map<String, Object> p = prod(id instanceof Map ? m(id).get("proid") : id), row = st.row(p);
            row.put("price_range", ranges(price(p)));
            row.put("referee_id", l(r.post.get("referee_id")));
            return row;
        }).collect(Collectors.toList())));
        on("varietie_products", OPT, r -> page(filtered(p -> l(p.get("variety")) == r.l("id"), ""), r.l("page_index"), "products"));
        on("product_detail", OPT, r -> productDetail(r));
        on("product_scan", NONE, r -> {
            Map<String, Object> p = st.product(r.s("definedid"));
            if (p == null) throw fail(201, "未找到该商品");
            Map<String, Object> sh = st.shop(r.l("shopid")) != null ? st.shop(r.l("shopid")) : st.shop(st.shopOf(p));
            return obj("definedid", p.get("definedid"), "proname", p.get("proname"), "component", s(p.get("component")), "weight", s(p.get("weight")),
                    "specificationname", s(p.get("specificationname")), "price", s(p.get("price")), "pname", "米", "supplystatus", "现货",
                    "shopid", sh == null ? 0L : sh.get("shopid"), "shopname", sh == null ? "" : sh.get("shopname"), "tel", sh == null ? "" : sh.get("tel"));
        });
        on("product_getpricesystem", OPT, r -> obj("price_range", ranges(price(prod(r.data.get("proid"))))));
        on("product_footprint", REQ, r -> st.rowsOf(new ArrayList<>(r.acctList("_footprint"))));
        on("customer_collectlist", REQ, r -> {
            long cat = r.l("categoryid");
            List<Map<String, Object>> rows = st.rowsOf(new ArrayList<>(r.acctList("_favs")));
            rows.removeIf(x -> cat > 0 && l(st.product(x.get("proid")).get("categoryid")) != cat && l(st.product(x.get("proid")).get("subcategoryid")) != cat);
            return page(rows, r.l("page_index"), "products");
        });
        on("customer_collect", REQ, r -> {
            List<Object> favs = (List<Object>) (List<?>) r.acctList("_favs");
            for (Object o : r.list("proids")) {
                long id = l(o instanceof Map ? m(o).get("proid") : o);
                prod(id);
                favs.remove(Long.valueOf(id));
                if (r.l("operate") != 0) favs.add(0, id);
            }
            return obj();
        });
        on("product_supply_info", REQ, r -> {
            Map<String, Object> p = prod(r.data.get("proid"));
            String sup = list(st.seed.get("suppliers")).stream().map(Store::m).filter(x -> s(x.get("supplierid")).equals(s(p.get("supplierid"))))
                    .map(x -> s(x.get("suppliername"))).findFirst().orElse("");
            return obj("suppliername", sup, "facprice", s(price(p) * 0.8), "price_unit_name", "米", "zz_facprice", s(price(p) * 1.2),
                    "zz_price_unit_name", "米", "nickname", "业务员", "phone", "13900000009", "price_remark", "含税价", "supplier_price_discount", "0.95",
                    "supplier_number_discount", "100", "mby_price_discount", "0.98");
        });
        on("seller_product_sell", REQ, r -> {
            List<Object> shops = list(prod(r.data.get("proid")).get("shops"));
            long sid = l(shopOr(r.l("shopid")).get("shopid"));
            if (shops.stream().noneMatch(x -> l(x) == sid)) shops.add(sid);
            return obj();
        });
        on("getCurrentShopInfo", OPT, r -> st.shopBrief(r.l("shopid") > 0 ? r.l("shopid") : r.acct == null ? 0 : l(r.acct.get("_bind"))));
        // ---- cart ----
        on("customer_shoppinglist", REQ, r -> {
            Map<String, Object> o = page(r.acctList("_cart").stream().map(this::cartRow).collect(Collectors.toList()), r.l("page_index"), "products");
            o.put("shop", st.shopBrief(l(r.acct.get("_bind"))));
            return o;
        });
        on("customer_shoppingoperate", REQ, r -> {
            List<Map<String, Object>> cart = r.acctList("_cart");
            long op = r.l("operate");
            for (Object o : r.list("proids")) {
                Map<String, Object> in = m(o);
                if (l(in.get("protype")) == 0) prod(in.get("proid"));
                Map<String, Object> cur = cart.stream().filter(x -> sameLine(x, in)).findFirst().orElse(null);
                if (op == 0 || op == 4) {
                    cart.removeIf(x -> sameLine(x, in));
                    List<Object> favs = (List<Object>) (List<?>) r.acctList("_favs");
                    if (op == 4 && l(in.get("protype")) == 0 && !favs.contains(l(in.get("proid")))) favs.add(0, l(in.get("proid")));
                } else if (op == 2) {
                    if (cur == null) throw fail(201, "购物车中没有该商品");
                    in.remove("sysid");
                    cur.putAll(in);
                } else if (op == 1 || op == 3) {
                    if (cur != null && op == 3) continue;
                    if (cur != null) { in.remove("sysid"); cur.putAll(in); continue; }
                    Map<String, Object> ln = new LinkedHashMap<>(in);
                    ln.put("sysid", st.id());
                    cart.add(0, ln);
                } else throw fail(201, "未知操作");
            }
            return obj();
        });
        // ---- orders ----
        on("order_shop", REQ, r -> {
            if (r.data.containsKey("products")) {
                Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
                for (Object o : r.list("products")) {
                    long sid = l(m(o).get("shopid")) > 0 ? l(m(o).get("shopid")) : st.shopOf(prod(m(o).get("proid")));
                    Map<String, Object> sh = shopOr(sid);
                    ((List<Object>) groups.computeIfAbsent(sid, k -> obj("shopid", sid, "belong_shopid", l(r.data.get("belong_shopid")),
                            "shopname", sh.get("shopname"), "shop_address", sh.get("shop_address"), "proids", new ArrayList<>(), "sysids", new ArrayList<>()))
                            .get("proids")).add(l(m(o).get("proid")));
                }
                if (!r.list("sysids").isEmpty()) {
                    long sid = l(r.acct.get("_bind"));
                    Map<String, Object> sh = shopOr(sid);
                    ((List<Object>) groups.computeIfAbsent(sid, k -> obj("shopid", sid, "belong_shopid", l(r.data.get("belong_shopid")),
                            "shopname", sh.get("shopname"), "shop_address", sh.get("shop_address"), "proids", new ArrayList<>(), "sysids", new ArrayList<>()))
                            .get("sysids")).addAll(r.list("sysids"));
                }
                return obj("shopids", new ArrayList<>(groups.values()), "is_repeat", 0L, "rights_id", 0L);
            }
            Set<Long> ids = r.list("proids").stream().map(o -> l(o instanceof Map ? m(o).get("proid") : o)).collect(Collectors.toSet());
            List<Map<String, Object>> shops = st.shops.values().stream().filter(sh -> ids.stream().allMatch(id ->
                    list(prod(id).get("shops")).stream().anyMatch(x -> l(x) == l(sh.get("shopid"))))).collect(Collectors.toList());
            if (shops.isEmpty()) shops = new ArrayList<>(st.shops.values());
            long bind = l(r.acct.get("_bind"));
            shops.sort(Comparator.comparing(sh -> l(sh.get("shopid")) != bind));
            long repeat = st.orders.stream().filter(o -> o.get("_owner").equals(r.acct.get("_user")) && l(o.get("type")) == 6 && !ids.isEmpty()
                    && list(o.get("orderdetail")).stream().map(x -> l(m(x).get("proid"))).collect(Collectors.toSet()).equals(ids))
                    .map(o -> l(o.get("orderid"))).findFirst().orElse(0L);
            // One shop takes the whole order: the app puts every line under each shop it is given.
            return obj("shop", shops.stream().limit(1).map(sh -> pick(sh, "shopid", "shopname", "shop_address")).collect(Collectors.toList()),
                    "is_repeat", repeat, "rights_id", 0L);
        });
        on("order_create", REQ, r -> {
            List<Object> made = new ArrayList<>();
            boolean legacy = false;
            for (Object o : r.list("orders")) {
                Map<String, Object> in = m(o);
                legacy |= in.containsKey("order_shopid");
                List<Map<String, Object>> lines = (List<Map<String, Object>>) (List<?>) list(in.get("proids"));
                if (lines.isEmpty()) throw fail(201, "请选择要下单的商品");
                Map<String, Object> dl = m(in.get("deliver"));
                if (l(dl.get("deliver_type")) != 1 && st.address(r.acct, l(dl.get("addressid"))) == null) throw fail(201, "请选择收货地址");
                long sid = l(in.containsKey("shopid") ? in.get("shopid") : in.get("order_shopid"));
                made.add(st.createOrder(r.acct, st.shop(sid) == null ? l(r.acct.get("_bind")) : sid, lines, dl, in.containsKey("paytype") ? l(in.get("paytype")) : 1).get("orderid"));
                r.acctList("_cart").removeIf(c -> lines.stream().anyMatch(ln -> sameLine(c, ln)));
            }
            if (made.isEmpty()) throw fail(201, "请选择要下单的商品");
            return legacy ? made : obj("orders", made, "isCanPay", 1L);
        });
        on("order_merge", REQ, r -> {
            List<Map<String, Object>> os = unpaid(r, r.data.get("orderid"));
            long id = os.size() == 1 ? l(os.get(0).get("orderid")) : st.id();
            if (os.size() > 1) st.merges.put(id, os.stream().map(o -> l(o.get("orderid"))).collect(Collectors.toList()));
            return obj("orderid", id, "needpay", sum(os));
        });
        on("order_alipay", REQ, r -> obj("orderstring", alipay(r.s("orderid"), sum(unpaid(r, r.data.get("orderid"))), "面料订单")));
        on("order_payment_wx_information", REQ, r -> { unpaid(r, r.data.get("orderid")); return wx("wx" + r.s("orderid")); });
        on("order_payment_confirm", REQ, r -> {
            for (long id : orderIds(r.data.get("orderid"))) {
                Map<String, Object> o = st.order(r.acct, id);
                if (o == null) throw fail(201, "订单不存在");
                if (!Boolean.TRUE.equals(o.get("_paid"))) throw fail(201, "订单尚未支付");
            }
            return obj();
        });
        on("order_paytype_check", REQ, r -> {
            Map<String, Object> o = unpaid(r, r.data.get("orderid")).get(0);
            return obj("orderid", o.get("orderid"), "needpay", o.get("needPay"), "paytype", o.get("paytype"));
        });
        on("orders", REQ, r -> {
            int tab = (int) r.l("ordertype");
            // The app's tabs (arr_order_status): 1 待审核 (not yet checked), 2 待付款, 3 进行中 (to ship or to receive), 4 已完成, 5 已取消.
            java.util.function.Predicate<Map<String, Object>> inTab = o -> {
                long t = l(o.get("type"));
                switch (tab) {
                    case 1: return l(o.get("isShenhe")) == 0 && t != 12;
                    case 2: return t == 6;
                    case 3: return t == 8 || t == 10;
                    case 4: return t == 11;
                    case 5: return t == 12;
                    default: return true;
                }
            };
            return page(st.orders.stream().filter(o -> o.get("_owner").equals(r.acct.get("_user")) && inTab.test(o))
                    .collect(Collectors.toList()), r.l("page_index"), "orders");
        });
        on("order_detail", REQ, r -> order(r, "orderid"));
        on("order_cancel", REQ, r -> {
            Map<String, Object> o = st.order(r.acct, r.l("orderid"));
            if (o == null || l(o.get("type")) == 12) throw fail(210, "订单已不存在或已取消");
            if (l(o.get("type")) != 6) throw fail(201, "当前订单状态不能取消");
            if (!r.s("reason_id").isEmpty() && list(seedMap("global").get("cancel_reason")).stream().noneMatch(x -> s(m(x).get("id")).equals(r.s("reason_id"))))
                throw fail(201, "取消原因无效");
            st.setStatus(o, 12);
            o.put("_reason", r.s("reason_id"));
            return obj("_message", "订单已取消");
        });
        on("order_delete", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (l(o.get("type")) != 11 && l(o.get("type")) != 12) throw fail(201, "当前订单状态不能删除");
            st.orders.remove(o);
            return obj();
        });
        on("order_receive", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (l(o.get("type")) != 10) throw fail(201, "当前订单状态不能确认收货");
            st.setStatus(o, 11);
            return obj();
        });
        on("order_alter_detail", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (o.containsKey("_alter")) return o.get("_alter");
            return list(o.get("orderdetail")).stream().map(x -> pick(m(x), "proid", "price", "number", "deliverydate", "processrequirements",
                    "qualityrequirements", "packingrequirements", "definedid", "protype", "proname", "sysid")).collect(Collectors.toList());
        });
        on("order_alter", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (l(o.get("btnAlter")) == 0) throw fail(201, "当前订单状态不能修改");
            if (r.list("orders").isEmpty()) throw fail(201, "请填写修改内容");
            o.put("_alter", r.list("orders"));
            o.put("shenheType", 1L);
            return obj();
        });
        on("order_alter_cancel", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (o.remove("_alter") == null) throw fail(201, "没有待审核的修改");
            o.put("shenheType", 0L);
            return obj();
        });
        on("order_comment_list", REQ, r -> obj("products", list(order(r, "orderid").get("orderdetail")).stream().map(Store::m)
                .filter(x -> l(x.get("commentType")) == 0).map(x -> pick(x, "proid", "sysid")).collect(Collectors.toList())));
        on("order_comment,product_comment", REQ, r -> {
            Map<String, Object> o = order(r, "orderid");
            if (l(o.get("type")) != 11) throw fail(201, "订单完成后才能评价");
            for (Object in : r.list("products"))
                for (Object x : list(o.get("orderdetail")))
                    if (l(m(in).get("sysid")) > 0 ? l(m(x).get("sysid")) == l(m(in).get("sysid")) : l(m(x).get("proid")) == l(m(in).get("proid"))) {
                        m(x).put("commentType", 1L);
                        m(x).put("_remark", m(in).get("remark"));
                        m(x).put("_score", m(in).get("describeScore"));
                    }
            o.put("commentType", 1L);
            if (r.data.containsKey("deliveryScore")) o.put("_scores", obj("delivery", r.data.get("deliveryScore"), "service", r.data.get("serviceScore")));
            return obj();
        });
        on("bank_information", NONE, r -> {
            if (st.orders.stream().noneMatch(o -> l(o.get("orderid")) == l(r.post.get("orderid")))) throw fail(201, "订单不存在");
            return obj("bank", seedMap("bank"));
        });
        on("customer_order_shop", REQ, r -> obj("history_shops", st.orders.stream().filter(o -> o.get("_owner").equals(r.acct.get("_user")))
                        .map(o -> l(o.get("belong_shopid"))).distinct().map(st::shopBrief).filter(x -> !x.isEmpty()).collect(Collectors.toList()),
                "all_shops", st.shops.keySet().stream().map(st::shopBrief).collect(Collectors.toList())));
        on("order_deliveraddress", NONE, r -> seedList("stores").stream().filter(x -> l(x.get("cityid")) == r.l("cityid")).map(x -> pick(x, "id", "address")).collect(Collectors.toList()));
        // ---- shops ----
        on("shop_information", OPT, r -> r.l("shopid") == 0 // shop 0: the platform's own customer service
                ? obj("shop_info", List.of(obj("name", "客服热线", "value", seedMap("global").get("PublicTelphone"), "tel", seedMap("global").get("PublicTelphone"))), "shop_qrcode", "")
                : obj("shop_info", st.contacts(l(shopOr(r.l("shopid")).get("shopid"))), "shop_qrcode", shopOr(r.l("shopid")).get("qrcode")));
        on("shop_bind", REQ, r -> {
            long bind = l(r.acct.get("_bind"));
            List<Map<String, Object>> choice = st.shops.keySet().stream().map(st::shopBrief).collect(Collectors.toList());
            choice.sort(Comparator.comparing(x -> l(x.get("shopid")) != bind));
            return obj("choice_shops", choice, "shop_info", st.contacts(bind), "shop_qrcode", st.shop(bind) == null ? "" : st.shop(bind).get("qrcode"));
        });
        on("change_bind_shopid", REQ, r -> { r.acct.put("_bind", r.l("shopid") == 0 ? 0L : l(shopOr(r.l("shopid")).get("shopid"))); return obj(); }); // 0: customer service picks
        on("seller_index", OPT, r -> {
            Map<String, Object> sh = shopOr(r.l("shopid"));
            Set<String> sup = st.products.values().stream().filter(p -> list(p.get("shops")).contains(sh.get("shopid"))).map(p -> s(p.get("supplierid"))).collect(Collectors.toSet());
            return obj("banner", list(sh.get("banner")), "shopname", sh.get("shopname"),
                    "suppliers", seedList("suppliers").stream().filter(x -> sup.contains(s(x.get("supplierid")))).collect(Collectors.toList()));
        });
        on("seller_product_list", OPT, r -> {
            Object sid = shopOr(r.l("shopid")).get("shopid");
            return page(filtered(p -> list(p.get("shops")).contains(sid) && (r.l("search_type") != 2 || s(p.get("supplierid")).equals(r.s("search_value"))), r.s("sort")),
                    r.l("page_index"), "list");
        });
        on("seller_search_list", OPT, r -> page(filtered(p -> matches(p, r.s("key")), ""), r.l("page_index"), "list"));
        on("shop_display", NONE, r -> page(st.shops.values().stream().filter(sh -> l(sh.get("display")) == 1)
                .map(sh -> obj("shopid", sh.get("shopid"), "img", sh.get("img"), "name", sh.get("shopname"))).collect(Collectors.toList()), r.l("page_index"), "shop"));
        on("shop_display_detail", NONE, r -> {
            Map<String, Object> sh = shopOr(r.l("shopid"));
            return obj("content", sh.get("content"), "name", sh.get("shopname"), "img", sh.get("img"));
        });
        on("partner_shop", NONE, r -> page(seedList("partner_shops").stream().map(x -> pick(x, "id", "img", "title")).collect(Collectors.toList()), r.l("page_index"), "partner_shop"));
        on("shop_apply", NONE, r -> {
            for (String k : new String[]{"name", "phone", "id_card", "shopname", "addr", "img_front", "img_back", "img_qrcode", "img_business_license"})
                if (r.s(k).isBlank()) throw fail(201, "请填写完整的申请信息");
            long id = st.id();
            Map<String, Object> app = new LinkedHashMap<>(r.data);
            app.put("id", id); app.put("money", s(st.seed.get("shop_fee")));
            st.applications.put(id, app);
            return obj("id", id, "money", app.get("money"));
        });
        on("shop_alipay", NONE, r -> {
            Map<String, Object> app = st.applications.get(r.l("id"));
            if (app == null) throw fail(201, "申请不存在");
            return obj("orderstring", alipay("shop" + r.l("id"), d(app.get("money")), "合作店铺年费"));
        });
        on("shop_wxpay", NONE, r -> {
            if (!st.applications.containsKey(r.l("id"))) throw fail(201, "申请不存在");
            return wx("wxshop" + r.l("id"));
        });
        on("shop_renew_info", NONE, r -> obj("money", s(st.seed.get("shop_fee"))));
        on("shop_alipay_renew", REQ, r -> obj("orderstring", alipay("renew" + shopOr(r.l("shopid")).get("shopid"), d(st.seed.get("shop_fee")), "店铺续费")));
        on("shop_wxpay_renew", REQ, r -> wx("wxrenew" + shopOr(r.l("shopid")).get("shopid")));
        // ---- library / news / activities ----
        on("library_item", NONE, r -> {
            Map<String, Object> lib = library();
            if (l(lib.get("library_id")) != r.l("library_id")) throw fail(201, "面料库不存在");
            List<Map<String, Object>> first = libItems().stream().filter(i -> s(i.get("parent")).equals("0")).map(i -> pick(i, "item_id", "item_name")).collect(Collectors.toList());
            return obj("shopid", lib.get("shopid"), "title", lib.get("title"), "firstItems", first,
                    "currentItemBooks", first.isEmpty() ? List.of() : itemBooks(s(first.get(0).get("item_id"))));
        });
        on("library_item_children", NONE, r -> obj("currentItemBooks", itemBooks(r.s("item_id"))));
        on("library_item_books", NONE, r -> {
            Deque<Map<String, Object>> path = new ArrayDeque<>();
            for (String id = r.s("item_id"); !id.equals("0"); ) {
                String cur = id;
                Map<String, Object> it = libItems().stream().filter(i -> s(i.get("item_id")).equals(cur)).findFirst().orElseThrow(() -> fail(201, "分类不存在"));
                path.push(pick(it, "item_id", "item_name", "level"));
                id = s(it.get("parent"));
            }
            Map<String, Object> o = page(libBooks(r.s("item_id")), r.l("page_index"), "books");
            o.put("item", new ArrayList<>(path));
            o.put("shopid", library().get("shopid"));
            return o;
        });
        on("library_item_book_products", NONE, r -> {
            Map<String, Object> b = ((List<Map<String, Object>>) (List<?>) list(library().get("books"))).stream()
                    .filter(x -> s(x.get("book_id")).equals(r.s("book_id"))).findFirst().orElseThrow(() -> fail(201, "色卡不存在"));
            Map<String, Object> o = page(st.rowsOf(list(b.get("proids"))), r.l("page_index"), "products");
            o.put("book_name", b.get("book_name"));
            return o;
        });
        on("news", NONE, r -> page(seedList("news").stream().map(x -> pick(x, "id", "img", "title", "describe", "add_time")).collect(Collectors.toList()), r.l("page_index"), "news"));
        on("activity", NONE, r -> page(seedList("activities").stream().map(x -> pick(x, "id", "img", "title", "describe", "add_time")).collect(Collectors.toList()), r.l("page_index"), "activity"));
        on("news_detail", NONE, r -> pick(byId("news", r.l("id")), "content", "title", "describe", "img"));
        on("activity_detail", NONE, r -> pick(byId("activities", r.l("id")), "content"));
        // ---- wallet / score ----
        on("score", REQ, r -> {
            Map<String, Object> sc = new LinkedHashMap<>(obj("cus_score_type", 0L, "level_name", "普通会员", "next_level_name", "银牌会员", "level_iden", "level_normal.png",
                    "total_score", "0", "total_available_score", "0", "total_cat_one", "0", "total_cat_two", "0", "rights_name", "", "img", "rights.png", "next_score", "500"));
            sc.putAll(m(r.acct.get("_score")));
            sc.put("cusid", r.acct.get("cusid"));
            return sc;
        });
        on("red_packet_detail", REQ, r -> {
            Map<String, Object> x = seedList("coupons").stream().filter(c -> l(c.get("id")) == r.l("id")).findFirst().orElse(null);
            return pick(x != null ? x : byId("issues", r.l("id")), "name", "start_time", "end_time", "content");
        });
        on("activity_list", REQ, r -> seedList("coupons").stream().map(x -> pick(x, "id", "name", "max_money", "start_time", "end_time")).collect(Collectors.toList()));
        on("issue_list", REQ, r -> page(seedList("issues").stream().map(x -> pick(x, "id", "name", "time", "money", "status", "description")).collect(Collectors.toList()),
                r.l("page_index"), "orders"));
        // ---- booking ----
        on("booking_activity_list", REQ, r -> seedList("booking_activities").stream().map(a -> {
            Map<String, Object> o = pick(a, "id", "name", "time", "activity_type_name", "booking_type_name");
            o.put("booking_id", 0L);
            return o;
        }).collect(Collectors.toList()));
        on("booking_list", REQ, r -> st.bookings.stream().filter(b -> b.get("_owner").equals(r.acct.get("_user")))
                .map(b -> pick(b, "id", "booking_id", "name", "time", "activity_type_name", "booking_type_name")).collect(Collectors.toList()));
        on("booking_activity_detail", REQ, r -> pick(bookingActivity(r.l("id")), "id", "prepay_percent", "name", "time", "activity_type_name", "booking_type_name", "content", "Varieties"));
        on("booking_order", REQ, r -> {
            Map<String, Object> a = bookingActivity(r.l("activity_id")), order = r.m("Order"), dl = m(order.get("Deliver"));
            List<Object> lines = list(order.get("Proids"));
            if (lines.stream().noneMatch(x -> d(m(x).get("number")) > 0 || l(m(x).get("tiao_number")) > 0)) throw fail(201, "请选择预订的颜色和数量");
            if (l(dl.get("deliver_type")) != 1 && st.address(r.acct, l(dl.get("addressid"))) == null) throw fail(201, "请选择收货地址");
            Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
            double money = 0;
            for (Object x : lines) {
                Map<String, Object> ln = m(x), p = prod(ln.get("proid"));
                double num = d(ln.get("number")) > 0 ? d(ln.get("number")) : l(ln.get("tiao_number")) * d(m(st.seed.get("global")).get("kg_change_to_tiao"));
                Map<String, Object> v = list(a.get("Varieties")).stream().map(Store::m).filter(y -> l(y.get("id")) == l(p.get("variety"))).findFirst().orElse(obj("id", 0L, "definedid", "", "proname", "", "price", price(p)));
                Map<String, Object> g = groups.computeIfAbsent(l(v.get("id")), k -> obj("varietie_definedid", v.get("definedid"), "varietie_proname", v.get("proname"),
                        "money", 0.0, "price", d(v.get("price")), "Colors", new ArrayList<>()));
                double sub = num * d(v.get("price"));
                g.put("money", d(g.get("money")) + sub);
                money += sub;
                ((List<Object>) g.get("Colors")).add(obj("tiao_number", l(ln.get("tiao_number")), "number", num, "price", d(v.get("price")),
                        "color_no", s(p.get("color_no")), "unit_name", s(ln.get("unit_name"))));
            }
            Map<String, Object> b = pick(a, "id", "name", "time", "activity_type_name", "booking_type_name", "content");
            b.put("booking_id", st.id()); b.put("money", money); b.put("prepay_money", money * d(a.get("prepay_percent")) / 100);
            b.put("Detail", new ArrayList<>(groups.values())); b.put("_owner", r.acct.get("_user")); b.put("_deliver", dl);
            st.bookings.add(0, b);
            return obj();
        });
        on("booking_detail", REQ, r -> st.bookings.stream().filter(b -> l(b.get("booking_id")) == r.l("booking_id") && b.get("_owner").equals(r.acct.get("_user")))
                .findFirst().orElseThrow(() -> fail(201, "预订记录不存在")));
        // ---- samples ----
        on("sample_shoppinglist", REQ, r -> page(r.acctList("_samples").stream().map(x -> {
            Map<String, Object> row = st.row(prod(x.get("proid")));
            row.put("number", d(x.get("number"))); row.put("remark", s(x.get("remark")));
            if (l(x.get("shopid")) > 0) row.put("shopid", l(x.get("shopid")));
            return row;
        }).collect(Collectors.toList()), r.l("page_index"), "products"));
        on("sample_shoppingoperate", REQ, r -> {
            List<Map<String, Object>> basket = r.acctList("_samples");
            for (Object o : r.list("proids")) {
                long id = l(o instanceof Map ? m(o).get("proid") : o);
                prod(id);
                Map<String, Object> cur = basket.stream().filter(x -> l(x.get("proid")) == id).findFirst().orElse(null);
                if (r.l("operate") == 0) { basket.remove(cur); continue; }
                if (r.l("operate") == 2 && cur == null) throw fail(201, "样品篮中没有该商品");
                if (cur == null) basket.add(0, cur = obj("proid", id));
                for (String k : new String[]{"number", "remark", "shopid"}) if (m(o).containsKey(k)) cur.put(k, m(o).get(k));
            }
            return obj();
        });
        on("sample_order_shop", NONE, r -> {
            Map<Long, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Object o : r.list("products")) {
                Map<String, Object> p = prod(m(o).get("proid"));
                long sid = st.shop(l(m(o).get("self_shopid"))) != null ? l(m(o).get("self_shopid")) : st.shopOf(p);
                ((List<Object>) groups.computeIfAbsent(sid, k -> obj("order_shopid", sid, "shopname", shopOr(sid).get("shopname"), "proids", new ArrayList<>()))
                        .get("proids")).add(p.get("proid"));
            }
            return obj("shopids", new ArrayList<>(groups.values()));
        });
        on("sample_order_create", REQ, r -> {
            Map<String, Object> ad = st.address(r.acct, r.l("addressid"));
            if (ad == null) throw fail(201, "请选择收货地址");
            if (r.list("orders").isEmpty()) throw fail(201, "请选择样品");
            for (Object o : r.list("orders")) {
                List<Object> detail = new ArrayList<>();
                for (Object x : list(m(o).get("proids"))) {
                    Map<String, Object> row = st.row(prod(m(x).get("proid")));
                    row.put("number", d(m(x).get("number"))); row.put("remark", s(m(x).get("remark")));
                    detail.add(row);
                    r.acctList("_samples").removeIf(b -> l(b.get("proid")) == l(m(x).get("proid")));
                }
                Map<String, Object> sh = shopOr(l(m(o).get("order_shopid")));
                st.sampleOrders.add(0, obj("sampleid", st.id(), "orderdate", now(), "type", 0L, "orderTypeName", "待处理", "cusname", ad.get("cusname"),
                        "tel", ad.get("tel"), "address", ad.get("address"), "shopname", sh.get("shopname"), "orderdetail", detail, "_owner", r.acct.get("_user")));
            }
            return obj();
        });
        on("samples", REQ, r -> page(st.sampleOrders.stream().filter(o -> o.get("_owner").equals(r.acct.get("_user"))).collect(Collectors.toList()), r.l("page_index"), "orders"));
        on("sample_order_detail", REQ, this::sampleOrder);
        on("sample_order_cancel", REQ, r -> {
            Map<String, Object> o = sampleOrder(r);
            if (l(o.get("type")) != 0) throw fail(201, "当前样品订单不能取消");
            o.put("type", 2L); o.put("orderTypeName", "已取消");
            return obj();
        });
    }

    Map<String, Object> productDetail(Req r) {
        Map<String, Object> p = prod(r.data.get("searchid"));
        long want = r.l("shopid");
        List<Object> shops = list(p.get("shops"));
        long bind = r.acct == null ? 0 : l(r.acct.get("_bind"));
        long sid = shops.stream().anyMatch(x -> l(x) == want) ? want : shops.stream().anyMatch(x -> l(x) == bind) ? bind : st.shopOf(p);
        Map<String, Object> sh = st.shop(sid) == null ? obj() : st.shop(sid);
        Map<String, Object> o = st.row(p);
        if (r.acct != null) {
            List<Object> fp = (List<Object>) (List<?>) r.acctList("_footprint");
            fp.remove(p.get("proid"));
            fp.add(0, p.get("proid"));
        }
        double pr = price(p);
        o.putAll(obj("shopid", sid, "isCollect", r.acct != null && ((List<Object>) (List<?>) r.acctList("_favs")).contains(p.get("proid")) ? 1L : 0L,
                "is_connection", 1L, "is_serias", st.products.values().stream().filter(x -> Objects.equals(x.get("series"), p.get("series"))).count() > 1 ? 1L : 0L,
                "is_shop_manager", r.acct != null && l(r.acct.get("_shopid")) == sid ? 1L : 0L, "is_display_shopinfo", 1L, "is_login", r.acct != null ? 1L : 0L,
                "tolerance", "±3%", "kg_to_meter", 3.2, "is_shopid_changed", want > 0 && want != sid ? 1L : 0L,
                "filename", List.of(img(p), "p" + p.get("proid") + "_2.png"), "shop_info", st.contacts(sid),
                "choice_shops", shops.stream().map(x -> st.shopBrief(l(x))).collect(Collectors.toList()), "seller_shop_info", st.shopBrief(sid),
                "recommend", filtered(x -> x != p && l(x.get("categoryid")) == l(p.get("categoryid")), "sellDown"),
                "product_supply_recommend", filtered(x -> x != p && Objects.equals(x.get("supplierid"), p.get("supplierid")), ""),
                "seller_shops", st.shops.values().stream().map(x -> obj("shopid", x.get("shopid"), "shopname", x.get("shopname"),
                        "is_sell", shops.contains(x.get("shopid")) ? 1L : 0L)).collect(Collectors.toList()),
                "shop_qrcode", s(sh.get("qrcode")), "content", "<p>" + p.get("proname") + "，成分" + s(p.get("component")) + "，克重" + s(p.get("weight")) + "g/㎡。</p>",
                "supplystatus", "现货", "deliver_addr", s(sh.get("shop_address")), "referee_id", r.l("referee_id"),
                "pricesystem", priceSystem(pr), "price_range", ranges(pr)));
        return o;
    }
}
