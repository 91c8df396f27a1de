// Replacement backend (stand-in) for the app's server: placeholder images, QR/poster PNGs, plain web pages and the update APK.
package stubserver;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static stubserver.Store.*;

public class Media {
    static final Map<String, Integer> KIND = new LinkedHashMap<>();
    static {
        String[] k = {"shop_qrcode", "banner", "category", "product", "shop", "news", "recommend", "member", "hongbao", "tags", "library"};
        int[] c = {0x37474F, 0xE53935, 0xFB8C00, 0x1E88E5, 0x43A047, 0x8E24AA, 0xD81B60, 0xFDD835, 0xC62828, 0x00ACC1, 0x6D4C41};
        for (int i = 0; i < k.length; i++) KIND.put(k[i], c[i]);
    }
    private static final Map<String, byte[]> cache = new HashMap<>();

    /** Placeholder: one solid rounded square in the colour of the image kind named in the path. */
    static synchronized byte[] placeholder(String path) {
        String kind = "other";
        for (String seg : path.split("/")) if (KIND.containsKey(seg)) { kind = seg; break; }
        return cache.computeIfAbsent(kind, k -> {
            boolean wide = k.equals("banner");
            BufferedImage im = new BufferedImage(wide ? 480 : 240, wide ? 200 : 240, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = im.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(KIND.getOrDefault(k, 0x9E9E9E)));
            g.fillRoundRect(8, 8, im.getWidth() - 16, im.getHeight() - 16, 40, 40);
            g.dispose();
            return png(im);
        });
    }

    static byte[] png(BufferedImage im) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(im, "png", out);
            return out.toByteArray();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static BufferedImage qr(String text, int size) {
        try {
            BitMatrix bm = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, Map.of(EncodeHintType.MARGIN, 1, EncodeHintType.CHARACTER_SET, "UTF-8"));
            BufferedImage im = new BufferedImage(bm.getWidth(), bm.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < bm.getHeight(); y++) for (int x = 0; x < bm.getWidth(); x++) im.setRGB(x, y, bm.get(x, y) ? 0 : 0xFFFFFF);
            return im;
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** The product URL a QR code carries: ScanFragment reads its shopid and id (definedid). */
    static String productUrl(Store st, Map<String, String> q) {
        Map<String, Object> p = st.product(q.getOrDefault("proid", ""));
        return st.base + "/webapp/product?shopid=" + q.getOrDefault("shopid", "") + "&id=" + (p == null ? q.getOrDefault("proid", "") : s(p.get("definedid")))
                + "&proid=" + q.getOrDefault("proid", "") + "&referee_id=" + q.getOrDefault("referee_id", "");
    }

    static byte[] code(Store st, String kind, Map<String, String> q) {
        BufferedImage code = qr(productUrl(st, q), 300);
        if (!kind.equals("poster")) return png(code);
        BufferedImage im = new BufferedImage(400, 560, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 560);
        g.setColor(new Color(0xE64A19));
        g.fillRect(0, 0, 400, 180);
        g.drawImage(code, 50, 220, null);
        g.dispose();
        return png(im);
    }

    static byte[] apk() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(out)) {
                z.putNextEntry(new ZipEntry("README.txt"));
                z.write("Update package served by the replacement backend (stand-in); it holds no app.".getBytes(StandardCharsets.UTF_8));
            }
            return out.toByteArray();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String esc(Object o) { return s(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
    }

    @SuppressWarnings("unchecked")
    static String web(Store st, String path, Map<String, String> q) {
        if (path.startsWith("/webshop")) {
            Map<String, Object> a = st.accounts.get(q.getOrDefault("username", ""));
            if (a == null || !s(a.get("access_key")).equals(q.get("access_key")))
                return page("我的店铺", "<p>登录信息无效</p><button id=\"close\" onclick=\"dismissView.dismiss('')\">关闭</button>");
            Map<String, Object> sh = st.shop(l(a.get("_shopid")));
            String arg = "JSON.stringify({shopid:'" + (sh == null ? "" : s(sh.get("shopid"))) + "'})";
            String tel = s(m(st.seed.get("global")).get("PublicTelphone"));
            return page("我的店铺", "<p id=\"shopname\">" + esc(sh == null ? "尚未开通店铺" : sh.get("shopname")) + "</p>"
                    + "<p><button id=\"renew\" onclick=\"Renewal.renewalPay(" + arg + ")\">店铺续费</button></p>"
                    + "<p><button id=\"home\" onclick=\"ShopHome.shopHomePage(" + arg + ")\">店铺首页</button></p>"
                    + "<p><a id=\"tel\" href=\"tel:" + esc(tel) + "\">联系客服 " + esc(tel) + "</a></p>"
                    + "<p><button id=\"close\" onclick=\"dismissView.dismiss('')\">返回</button></p>");
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (name) {
            case "temp_integral_details": {
                Map<String, Object> a = st.accounts.values().stream().filter(x -> s(x.get("cusid")).equals(q.get("cusid"))).findFirst().orElse(null);
                if (a == null) return page("积分明细", "<p>没有找到该会员</p>");
                StringBuilder b = new StringBuilder("<p>可用积分：" + esc(m(a.get("_score")).getOrDefault("total_available_score", "0")) + "</p><ul>");
                for (Map<String, Object> o : st.orders)
                    if (o.get("_owner").equals(a.get("_user")) && l(o.get("type")) == 11)
                        b.append("<li>").append(esc(o.get("orderdate"))).append(" 订单").append(esc(o.get("orderid"))).append(" +").append((long) d(o.get("totalMoney"))).append("</li>");
                return page("积分明细", b + "</ul>");
            }
            case "temp_integral_rules": return page("积分规则", "<p>每消费1元积1分；订单完成后积分到账。</p>");
            case "temp_rating_rules": return page("会员等级规则", "<p>普通会员 0分；银牌会员 500分；金牌会员 2000分。</p>");
            case "bl_login": return page("白条", "<p>会员 " + esc(q.get("cusid")) + (q.containsKey("orderid") ? "，订单 " + esc(q.get("orderid")) : "") + "</p><p>白条额度：50000元</p>");
            default: {
                StringBuilder b = new StringBuilder("<ul>");
                q.forEach((k, v) -> b.append("<li>").append(esc(k)).append(": ").append(esc(v)).append("</li>"));
                return page(name.isEmpty() ? "首页" : name, b + "</ul>");
            }
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
            try {
                m.put(java.net.URLDecoder.decode(k, "UTF-8"), java.net.URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) { m.put(k, v); }
        }
        return m;
    }
}
