// Replacement backend (stand-in) for the app's server: the in-memory store, seeded from stubs/server/seed.json.
package stubserver;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.stream.Collectors;

import static stubserver.Json.obj;

@SuppressWarnings("unchecked")
public class Store {
    public static final int PAGE = 10;
    final Map<String, Object> seed;
    final String base;
    final Map<String, Map<String, Object>> accounts = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>(), shopTokens = new HashMap<>();
    final Map<Long, Map<String, Object>> products = new LinkedHashMap<>(), shops = new LinkedHashMap<>();
    final List<Map<String, Object>> tags, orders = new ArrayList<>(), sampleOrders = new ArrayList<>(),
            bookings = new ArrayList<>(), purchases, trades, members, log = new ArrayList<>();
    final Map<Long, Map<String, Object>> applications = new HashMap<>();
    final Map<Long, List<Long>> merges = new HashMap<>();
    private long nextId = 5000;

    Store(Map<String, Object> seed, String base) {
        this.seed = seed;
        this.base = base;
        for (Object o : list(seed.get("shops"))) shops.put(l(m(o).get("shopid")), m(o));
        for (Object o : list(seed.get("products"))) products.put(l(m(o).get("proid")), m(o));
        tags = (List<Map<String, Object>>) (List<?>) list(seed.get("tags"));
        purchases = (List<Map<String, Object>>) (List<?>) list(seed.get("purchases"));
        trades = (List<Map<String, Object>>) (List<?>) list(seed.get("trades"));
        members = (List<Map<String, Object>>) (List<?>) list(seed.get("members"));
        for (Object o : list(seed.get("accounts"))) {
            Map<String, Object> a = m(o);
            Map<String, Object> acct = register(s(a.get("username")), md5(s(a.get("password"))), a);
            for (Object ad : list(a.get("addresses"))) addAddress(acct, m(ad));
            for (Object od : list(a.get("orders"))) {
                Map<String, Object> so = m(od);
                List<Map<String, Object>> lines = new ArrayList<>();
                for (Object ln : list(so.get("lines"))) lines.add(obj("protype", 0L, "proid", m(ln).get("proid"), "number", m(ln).get("number")));
                Map<String, Object> order = createOrder(acct, l(so.get("shopid")), lines, obj("deliver_type", 0L, "addressid", 0L), 1);
                setStatus(order, (int) l(so.get("type")));
                order.put("isShenhe", l(so.get("isShenhe")));
            }
        }
    }

    // ---- plain value helpers ----
    static Map<String, Object> m(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }
    static String s(Object o) { return o == null ? "" : o instanceof Double ? Json.write(o) : o.toString(); }
    static long l(Object o) { try { return o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble(s(o).trim()); } catch (Exception e) { return 0; } }
    static double d(Object o) { try { return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(s(o).trim()); } catch (Exception e) { return 0; } }
    static String md5(String t) { return md5(t, StandardCharsets.UTF_8); }
    static String md5(String t, Charset cs) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(t.getBytes(cs))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }
    synchronized long id() { return ++nextId; }
    String token() { return UUID.randomUUID().toString().replace("-", ""); }

    static Map<String, Object> page(List<?> all, long pageIndex, String key) {
        int pi = (int) Math.max(1, pageIndex), count = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        List<?> slice = all.subList(Math.min(all.size(), (pi - 1) * PAGE), Math.min(all.size(), pi * PAGE));
        return obj(key, new ArrayList<>(slice), "page_index", (long) pi, "page_count", (long) count);
    }

    // ---- accounts ----
    Map<String, Object> register(String user, String pwdMd5, Map<String, Object> fields) {
        Map<String, Object> a = new LinkedHashMap<>();
        for (String k : new String[]{"cusname", "company", "addr", "email", "fax", "wx", "qq", "cusid", "access_key"}) a.put(k, s(fields.get(k)));
        a.put("tel", user);
        a.put("is_shop_member", l(fields.get("is_shop_member")));
        a.put("_user", user); a.put("_pwd", pwdMd5);
        a.put("_shopid", l(fields.get("shopid"))); a.put("_bind", fields.containsKey("bind_shopid") ? l(fields.get("bind_shopid")) : 1L);
        a.put("_city", l(fields.get("last_cityid"))); a.put("_store", l(fields.get("last_addressid"))); // last pickup city and store; none for new accounts
        a.put("_score", fields.get("score")); a.put("_categories", fields.get("product_category"));
        a.put("_bl", fields.containsKey("bl_open") ? l(fields.get("bl_open")) : 1L); // 白条 credit: open to seed customers, not to new registrations
        if (s(a.get("cusid")).isEmpty()) a.put("cusid", String.valueOf(id()));
        if (s(a.get("access_key")).isEmpty()) a.put("access_key", "ak" + token().substring(0, 12));
        for (String k : new String[]{"_addresses", "_cart", "_favs", "_footprint", "_samples"}) a.put(k, new ArrayList<>());
        accounts.put(user, a);
        return a;
    }
    static List<Map<String, Object>> L(Map<String, Object> a, String k) { return (List<Map<String, Object>>) a.get(k); }

    void addAddress(Map<String, Object> acct, Map<String, Object> in) {
        Map<String, Object> ad = obj("addressid", id(), "cusname", s(in.get("cusname")), "tel", s(in.get("tel")),
                "email", s(in.get("email")), "address", s(in.get("address")), "isDefault", l(in.get("isDefault")));
        List<Map<String, Object>> all = L(acct, "_addresses");
        if (all.isEmpty()) ad.put("isDefault", 1L);
        if (l(ad.get("isDefault")) == 1) all.forEach(x -> x.put("isDefault", 0L));
        all.add(ad);
    }
    Map<String, Object> address(Map<String, Object> acct, long id) {
        List<Map<String, Object>> all = L(acct, "_addresses");
        return all.stream().filter(x -> l(x.get("addressid")) == id).findFirst()
                .orElse(all.stream().filter(x -> l(x.get("isDefault")) == 1).findFirst().orElse(null));
    }

    // ---- catalogue ----
    Map<String, Object> product(Object idOrDefined) {
        Map<String, Object> p = products.get(l(idOrDefined));
        if (p != null) return p;
        for (Map<String, Object> x : products.values()) if (s(x.get("definedid")).equalsIgnoreCase(s(idOrDefined).trim())) return x;
        return null;
    }
    static double price(Map<String, Object> p) { return d(p.get("price")); }
    long shopOf(Map<String, Object> p) { List<Object> sh = list(p.get("shops")); return sh.isEmpty() ? 0 : l(sh.get(0)); }
    static String img(Map<String, Object> p) { return "p" + s(p.get("proid")) + ".png"; }

    Map<String, Object> row(Map<String, Object> p) {
        double pr = price(p);
        long shop = shopOf(p);
        return obj("proid", p.get("proid"), "proname", p.get("proname"), "price", pr, "img", img(p), "filename", img(p),
                "definedid", p.get("definedid"), "protype", 0L, "sysid", 0L, "shopid", shop, "self_shopid", shop,
                "soldnum", l(p.get("soldnum")), "bigPrice", pr * 0.9, "smallPrice", pr, "price_systemid", p.get("proid"),
                "unit_name", "米", "price_unit_name", range(pr, 0, 1).get("price_unit_name"), "zz_price", pr * 1.5, "zz_price_unit_name", "米", "zz_type", 0L,
                "product_type", l(p.get("product_type")), "sample_cut_fee", 5.0, "is_sample_cut_fee_discount", 0L, "need_sample_cut_fee", 5.0,
                "has_sample_cut", 1L, "detail_catid", l(p.get("subcategoryid")), "colorname", s(p.get("colorname")),
                "color_no", s(p.get("color_no")), "flag", 0L, "referee_id", 0L, "tiao_number", 0L, "isTiao", 0L);
    }
    List<Map<String, Object>> rows(Collection<Map<String, Object>> ps) { return ps.stream().map(this::row).collect(Collectors.toList()); }
    List<Map<String, Object>> rowsOf(List<Object> ids) {
        return ids.stream().map(this::product).filter(Objects::nonNull).map(this::row).collect(Collectors.toList());
    }

    static List<Map<String, Object>> ranges(double p) {
        return new ArrayList<>(List.of(
                obj("range_name", "100米以下", "price_type", 0L, "price_unit_name", "米", "l_number", 1L, "l_type", "egt", "r_number", 100L, "r_type", "lt", "price", p),
                obj("range_name", "100米及以上", "price_type", 0L, "price_unit_name", "米", "l_number", 100L, "l_type", "egt", "r_number", 0L, "r_type", "", "price", p * 0.9),
                obj("range_name", "样布", "price_type", 1L, "price_unit_name", "米", "l_number", 1L, "l_type", "egt", "r_number", 0L, "r_type", "", "price", p * 1.5),
                obj("range_name", "大货", "price_type", 2L, "price_unit_name", "公斤", "l_number", 25L, "l_type", "egt", "r_number", 0L, "r_type", "", "price", p * 3)));
    }
    /** The range of ranges(p) that a line of this zz_type (price_type) and number falls in; the type's first if none does. */
    static Map<String, Object> range(double p, long type, double number) {
        List<Map<String, Object>> of = ranges(p).stream().filter(x -> l(x.get("price_type")) == type).collect(Collectors.toList());
        return of.stream().filter(x -> number >= d(x.get("l_number")) && (d(x.get("r_number")) == 0 || number < d(x.get("r_number"))))
                .findFirst().orElse(of.isEmpty() ? ranges(p).get(0) : of.get(0));
    }
    static Map<String, Object> priceSystem(double p) {
        return obj("smallName", "零剪", "smallNumber", 1L, "smallPrice", p, "normalName", "批量", "normalNumber", 100L, "normalPrice", p * 0.9,
                "bigName", "大货", "bigNumber", 1000L, "bigPrice", p * 0.85, "zz_price_unit_name", "米", "price_unit_name", "公斤");
    }

    Map<String, Object> tag(long id) { return tags.stream().filter(t -> l(t.get("id")) == id).findFirst().orElse(null); }
    List<Map<String, Object>> children(long id) { return tags.stream().filter(t -> l(t.get("parent_id")) == id).collect(Collectors.toList()); }
    boolean tagUnder(long tagId, long ancestor) {
        for (Map<String, Object> t = tag(tagId); t != null; t = tag(l(t.get("parent_id")))) if (l(t.get("id")) == ancestor) return true;
        return false;
    }
    String tagPath(long id) {
        Deque<String> path = new ArrayDeque<>();
        for (Map<String, Object> t = tag(l(tag(id) == null ? 0 : tag(id).get("parent_id"))); t != null; t = tag(l(t.get("parent_id")))) path.push(s(t.get("id")));
        path.push("0");
        return String.join(",", path);
    }
    boolean hasTag(Map<String, Object> p, long tagId) { return list(p.get("tags")).stream().anyMatch(t -> tagUnder(l(t), tagId)); }

    static void sort(List<Map<String, Object>> rows, String sort) {
        String k = sort == null ? "" : sort;
        if (k.startsWith("priceUp") || k.equals("priceAsc")) rows.sort(Comparator.comparingDouble(r -> d(r.get("price"))));
        else if (k.startsWith("priceDown") || k.equals("priceDesc")) rows.sort(Comparator.comparingDouble(r -> -d(r.get("price"))));
        else if (k.equals("sellUp")) rows.sort(Comparator.comparingLong(r -> l(r.get("soldnum"))));
        else if (k.equals("sellDown")) rows.sort(Comparator.comparingLong(r -> -l(r.get("soldnum"))));
    }
    static boolean isSort(String k) { return k.isEmpty() || k.matches("price(Up|Down|Asc|Desc)|sell(Up|Down)"); }
    static boolean matches(Map<String, Object> p, String key) {
        if (key == null || key.isBlank()) return true;
        String hay = (s(p.get("proname")) + " " + s(p.get("definedid")) + " " + s(p.get("component")) + " " + s(p.get("colorname"))).toLowerCase();
        for (String w : key.toLowerCase().trim().split("\\s+")) if (!hay.contains(w)) return false;
        return true;
    }

    Map<String, Object> shop(long id) { return shops.get(id); }
    Map<String, Object> shopBrief(long id) {
        Map<String, Object> sh = shop(id);
        return sh == null ? obj() : obj("shopid", s(sh.get("shopid")), "shopname", sh.get("shopname"));
    }
    List<Map<String, Object>> contacts(long shopid) {
        Map<String, Object> sh = shop(shopid);
        return sh == null ? new ArrayList<>() : (List<Map<String, Object>>) (List<?>) list(sh.get("contacts"));
    }

    // ---- orders ----
    static final Map<Integer, String> STATUS = Map.of(6, "待付款", 8, "待发货", 10, "待收货", 11, "已完成", 12, "已取消");
    static final int[] TAB = {0, 6, 8, 10, 11, 12};

    void setStatus(Map<String, Object> o, int type) {
        o.put("type", (long) type);
        o.put("orderTypeName", STATUS.getOrDefault(type, ""));
        o.put("btnCancel", type == 6 ? 1L : 0L);
        o.put("btnAlter", type == 6 || type == 8 ? 1L : 0L);
        o.put("cancelType", type == 12 ? 1L : 0L);
    }

    Map<String, Object> detailLine(Map<String, Object> ln) {
        Map<String, Object> p = product(ln.get("proid"));
        boolean listed = p != null && l(ln.get("protype")) == 0;
        Map<String, Object> r = listed ? row(p)
                : obj("proid", 0L, "proname", s(ln.get("proname")), "definedid", s(ln.get("definedid")), "price", d(ln.get("price")),
                "unit_name", s(ln.get("unit_name")), "img", "", "protype", 1L);
        if (listed) {
            Map<String, Object> rg = range(price(p), l(ln.get("zz_type")), d(ln.get("number")));
            r.put("price", rg.get("price")); r.put("unit_name", rg.get("price_unit_name")); r.put("price_unit_name", rg.get("price_unit_name"));
        }
        r.put("sysid", ln.containsKey("sysid") && l(ln.get("sysid")) > 0 ? l(ln.get("sysid")) : id());
        double price = d(ln.get("price")) > 0 ? d(ln.get("price")) : d(r.get("price"));
        r.put("price", price);
        r.put("number", d(ln.get("number")));
        r.put("zz_type", l(ln.get("zz_type")));
        r.put("referee_id", l(ln.get("referee_id")));
        if (!s(ln.get("unit_name")).isEmpty()) r.put("unit_name", s(ln.get("unit_name")));
        if (l(ln.get("shopid")) > 0) r.put("shopid", l(ln.get("shopid")));
        for (String k : new String[]{"qualityrequirements", "packingrequirements", "processrequirements", "deliverydate"}) r.put(k, s(ln.get(k)));
        if (ln.containsKey("tiao_number")) r.put("tiao_number", l(ln.get("tiao_number")));
        r.put("commentType", 0L); r.put("is_no_score_customer", 0L); r.put("rights_id", 0L);
        return r;
    }

    Map<String, Object> createOrder(Map<String, Object> acct, long shopid, List<Map<String, Object>> lines, Map<String, Object> deliver, long paytype) {
        List<Map<String, Object>> detail = lines.stream().map(this::detailLine).collect(Collectors.toList());
        // The sample-cut fee is charged per unit below the configured count, as the app totals it.
        double cutBelow = d(m(seed.get("global")).get("sample_cut_number"));
        double total = detail.stream().mapToDouble(x -> d(x.get("price")) * d(x.get("number"))
                + (d(x.get("number")) < cutBelow && l(x.get("is_sample_cut_fee_discount")) == 0 ? d(x.get("sample_cut_fee")) * d(x.get("number")) : 0)).sum();
        Map<String, Object> ad = address(acct, l(deliver.get("addressid")));
        Map<String, Object> sh = shop(shopid);
        long dt = l(deliver.get("deliver_type"));
        Map<String, Object> o = obj("belong_shopid", shopid, "shopname", sh == null ? "" : sh.get("shopname"), "orderid", id(), "orderdate", now(),
                "payTypeName", paytype == 1 ? "在线支付" : "线下转账", "isShenhe", 0L, "totalMoney", total, "totalDiscount", total, "needPay", total,
                "paytype", paytype, "processcost", 0.0, "deliverType", dt, "deliverTime", s(deliver.get("deliverTime")),
                "deliverAddr", s(deliver.get("deliverAddr")), "carriage", 0.0,
                "cusname", ad == null ? s(acct.get("cusname")) : ad.get("cusname"), "tel", ad == null ? s(acct.get("tel")) : ad.get("tel"),
                "address", dt == 1 ? s(deliver.get("deliverAddr")) : ad == null ? s(acct.get("addr")) : ad.get("address"),
                "shenheType", 0L, "commentType", 0L, "orderdetail", detail, "_owner", acct.get("_user"), "_paid", false);
        setStatus(o, 6);
        orders.add(0, o);
        return o;
    }

    Map<String, Object> order(Map<String, Object> acct, long id) {
        return orders.stream().filter(o -> l(o.get("orderid")) == id && o.get("_owner").equals(acct.get("_user"))).findFirst().orElse(null);
    }

    /** Test hook: what a payment provider's notification would do. Nothing in the app pays. */
    public synchronized void markPaid(long orderOrMergeId) {
        for (long id : merges.getOrDefault(orderOrMergeId, List.of(orderOrMergeId)))
            for (Map<String, Object> o : orders) if (l(o.get("orderid")) == id) { o.put("_paid", true); setStatus(o, 8); }
    }

    /** Test hook: what the shop's dispatch would do (paid orders go out; nothing in the app ships). */
    public synchronized void markShipped(long orderId) {
        for (Map<String, Object> o : orders) if (l(o.get("orderid")) == orderId && l(o.get("type")) == 8) setStatus(o, 10);
    }

    /** What the server logged (SMS sends, complaints, clicks, shares), newest last. */
    public synchronized List<Map<String, Object>> log() { return new ArrayList<>(log); }
}
