/*
 * Part of the server stand-in (see StubServer): stands in for the shop's servers that libbilling3 calls.
 * Data: shop/items.properties (what each Play product gives and its price in won; the avatars) and
 * shop/accounts.properties (per user id: pw, nick, org_id, enc_nick, level, gem, cyberMoney, monthOrderLimitVat,
 * monthOrderTotalVat, avatars), whose working copy this server rewrites as purchases are applied; applied purchase
 * tokens are kept in shop/orders.txt ("<token>\t<id>\t<productId>\t<orderId>" a line).
 * - `/client/mobile/api/cash/getMonthOrderLimit.php` (gnick, gpwd): {result, ecode, orderflag, monthorderlimitvat,
 *   monthordertotalvat}; ecode 0001 missing, 0100 unknown nick, 0101 wrong password.
 * - `/client/mobile/api/shop/getBuyMembershipInfo.php` (gnick, glevel): {result, ecode}; 0001 missing, 0010 unknown
 *   nick, 0101 the account's level is already glevel or above.
 * - `/client/mobile/pay/createAndroid.php` (packageName, productId, purchaseToken, snick = the user's enc_nick):
 *   checks the token with "the store": only tokens that the Play Billing stand-in issued as paid count, read from
 *   the file that -Dsolterio.billing.tokens names ("<token>\t<productId>\t<orderId>\t<packageName>" a line).
 *   Applies the product (gems added, or the membership level) and adds its price to the month's total:
 *   {result:true, ecode:"0000", gem: the new balance}. Else result false: 0001 missing, 0003 unknown product,
 *   0011 a token the store did not issue for this product and package, 1001 already applied, 1101 unknown snick.
 * - `/inapp/getGem.php` (form user_id): {Result:0, gem, cyberMoney}, or {Result:1} for an unknown id.
 * - `/client/mobile/android/shop/avata_json.php`: {list:[{seq, name, sell_price, bonus_text, imgname}]} from the
 *   avatars of items.properties (imgname is the image's URL; the images are files of the data folder).
 * - `/client/mobile/android/shop/avata_buy.php` (form uid = org_id, pwd, order_item = seq): pays the avatar's price
 *   in gems: {result:true, order_id, gem}; else {result:false, ecode}: 0100 unknown user or wrong password, 0003
 *   unknown avatar, 1013 not enough gems.
 */
package stubserver;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

final class ShopEndpoints {
    static final String ACCOUNTS = "shop/accounts.properties";
    static final String ITEMS = "shop/items.properties";
    static final String ORDERS = "shop/orders.txt";
    static final String TOKENS_PROPERTY = "solterio.billing.tokens";
    static final SecureRandom RANDOM = new SecureRandom();

    private ShopEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        map.put("/client/mobile/api/cash/getMonthOrderLimit.php", ShopEndpoints::monthOrderLimit);
        map.put("/client/mobile/api/shop/getBuyMembershipInfo.php", ShopEndpoints::membershipInfo);
        map.put("/client/mobile/pay/createAndroid.php", ShopEndpoints::createAndroid);
        map.put("/inapp/getGem.php", ShopEndpoints::gem);
        map.put("/client/mobile/android/shop/avata_json.php", ShopEndpoints::avatarList);
        map.put("/client/mobile/android/shop/avata_buy.php", ShopEndpoints::avatarBuy);
    }

    static synchronized void monthOrderLimit(StubServer.Request req) throws IOException {
        String nick = req.param("gnick");
        String pwd = req.param("gpwd");
        if (nick.isEmpty() || pwd.isEmpty()) {
            req.json(fail("0001"));
            return;
        }
        Properties accounts = load(req, ACCOUNTS);
        String id = find(accounts, "nick", nick);
        if (id == null) {
            req.json(fail("0100"));
        } else if (!pwd.equals(accounts.getProperty(id + ".pw"))) {
            req.json(fail("0101"));
        } else {
            long limit = num(accounts, id + ".monthOrderLimitVat");
            long total = num(accounts, id + ".monthOrderTotalVat");
            req.json("{\"result\":true,\"ecode\":\"0000\",\"orderflag\":" + (total < limit)
                    + ",\"monthorderlimitvat\":" + limit + ",\"monthordertotalvat\":" + total + "}");
        }
    }

    static synchronized void membershipInfo(StubServer.Request req) throws IOException {
        String nick = req.param("gnick");
        if (nick.isEmpty() || req.param("glevel").isEmpty()) {
            req.json(fail("0001"));
            return;
        }
        Properties accounts = load(req, ACCOUNTS);
        String id = find(accounts, "nick", nick);
        if (id == null) {
            req.json(fail("0010"));
        } else if (num(accounts, id + ".level") >= Long.parseLong(req.param("glevel"))) {
            req.json(fail("0101"));
        } else {
            req.json("{\"result\":true,\"ecode\":\"0000\"}");
        }
    }

    static synchronized void createAndroid(StubServer.Request req) throws IOException {
        String packageName = req.param("packageName");
        String productId = req.param("productId");
        String token = req.param("purchaseToken");
        String snick = req.param("snick");
        if (packageName.isEmpty() || productId.isEmpty() || token.isEmpty() || snick.isEmpty()) {
            req.json(fail("0001"));
            return;
        }
        String product = load(req, ITEMS).getProperty("product." + productId);
        if (product == null) {
            req.json(fail("0003"));
            return;
        }
        String[] issued = issued(token);
        if (issued == null || !issued[1].equals(productId) || !issued[3].equals(packageName)) {
            req.json(fail("0011"));
            return;
        }
        Properties accounts = load(req, ACCOUNTS);
        String id = find(accounts, "enc_nick", snick);
        String orders = req.data(ORDERS) == null ? "" : req.data(ORDERS);
        if (orders.startsWith(token + "\t") || orders.contains("\n" + token + "\t")) {
            req.json("{\"result\":false,\"ecode\":\"1001\",\"gem\":" + (id == null ? 0 : num(accounts, id + ".gem")) + "}");
            return;
        }
        if (id == null) {
            req.json(fail("1101"));
            return;
        }
        // kind,amount,price: "gem,30,3300" adds 30 gems, "level,26,9900" sets the membership level
        String[] p = product.split(",");
        if (p[0].equals("gem")) {
            accounts.setProperty(id + ".gem", String.valueOf(num(accounts, id + ".gem") + Long.parseLong(p[1])));
        } else {
            accounts.setProperty(id + ".level", p[1]);
        }
        accounts.setProperty(id + ".monthOrderTotalVat",
                String.valueOf(num(accounts, id + ".monthOrderTotalVat") + Long.parseLong(p[2])));
        save(req, accounts);
        req.writeData(ORDERS, orders + token + "\t" + id + "\t" + productId + "\t" + issued[2] + "\n");
        req.json("{\"result\":true,\"ecode\":\"0000\",\"gem\":" + num(accounts, id + ".gem") + "}");
    }

    static synchronized void gem(StubServer.Request req) throws IOException {
        Properties accounts = load(req, ACCOUNTS);
        String id = req.param("user_id");
        if (id.isEmpty() || accounts.getProperty(id + ".pw") == null) {
            req.json("{\"Result\":1}");
            return;
        }
        req.json("{\"Result\":0,\"gem\":" + num(accounts, id + ".gem") + ",\"cyberMoney\":"
                + num(accounts, id + ".cyberMoney") + "}");
    }

    static synchronized void avatarList(StubServer.Request req) throws IOException {
        StringBuilder sb = new StringBuilder("{\"list\":[");
        for (Map.Entry<Integer, String[]> a : avatars(req).entrySet()) {
            String[] f = a.getValue();
            if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
            sb.append("{\"seq\":\"").append(a.getKey()).append("\",\"name\":").append(StubServer.q(f[2]))
                    .append(",\"sell_price\":\"").append(f[0]).append("\",\"bonus_text\":")
                    .append(StubServer.q(f[3]))
                    .append(",\"imgname\":").append(StubServer.q(f[1])).append('}');
        }
        req.json(sb.append("]}").toString());
    }

    static synchronized void avatarBuy(StubServer.Request req) throws IOException {
        Properties accounts = load(req, ACCOUNTS);
        String id = find(accounts, "org_id", req.param("uid"));
        if (id == null || !req.param("pwd").equals(accounts.getProperty(id + ".pw"))) {
            req.json(fail("0100"));
            return;
        }
        String[] avatar;
        try {
            avatar = avatars(req).get(Integer.parseInt(req.param("order_item")));
        } catch (NumberFormatException e) {
            avatar = null;
        }
        if (avatar == null) {
            req.json(fail("0003"));
            return;
        }
        long gem = num(accounts, id + ".gem");
        long price = Long.parseLong(avatar[0]);
        if (gem < price) {
            req.json(fail("1013"));
            return;
        }
        accounts.setProperty(id + ".gem", String.valueOf(gem - price));
        String owned = accounts.getProperty(id + ".avatars", "");
        accounts.setProperty(id + ".avatars", (owned.isEmpty() ? "" : owned + ",") + req.param("order_item"));
        save(req, accounts);
        String orderId = "AV" + System.currentTimeMillis() + String.format("%04d", RANDOM.nextInt(10000));
        req.json("{\"result\":true,\"order_id\":\"" + orderId + "\",\"gem\":" + (gem - price) + "}");
    }

    /** The avatars by seq: {sell_price, imgname, name, bonus_text} from "avatar.<seq>=price|img|name|bonus". */
    static TreeMap<Integer, String[]> avatars(StubServer.Request req) throws IOException {
        TreeMap<Integer, String[]> map = new TreeMap<>();
        Properties items = load(req, ITEMS);
        for (String k : items.stringPropertyNames()) {
            if (k.startsWith("avatar.")) {
                map.put(Integer.parseInt(k.substring(7)), items.getProperty(k).split("\\|", 4));
            }
        }
        return map;
    }

    /** The tokens file's line for the token, split at tabs, or null. */
    static String[] issued(String token) throws IOException {
        String path = System.getProperty(TOKENS_PROPERTY);
        if (path == null || !Files.isRegularFile(Path.of(path))) {
            return null;
        }
        for (String line : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 4 && f[0].equals(token)) {
                return f;
            }
        }
        return null;
    }

    static String find(Properties accounts, String field, String value) {
        for (String k : accounts.stringPropertyNames()) {
            if (k.endsWith("." + field) && accounts.getProperty(k).equals(value)) {
                return k.substring(0, k.length() - field.length() - 1);
            }
        }
        return null;
    }

    static long num(Properties p, String key) {
        return Long.parseLong(p.getProperty(key, "0").trim());
    }

    static Properties load(StubServer.Request req, String relPath) throws IOException {
        Properties p = new Properties();
        String text = req.data(relPath);
        if (text != null) {
            p.load(new StringReader(text));
        }
        return p;
    }

    static void save(StubServer.Request req, Properties accounts) throws IOException {
        List<String> keys = new ArrayList<>(accounts.stringPropertyNames());
        keys.sort(null);
        StringWriter out = new StringWriter();
        out.write("# Shop accounts of the shop stand-in (ShopEndpoints), rewritten as purchases are applied\n");
        for (String k : keys) {
            out.write(k + "=" + accounts.getProperty(k) + "\n");
        }
        req.writeData(ACCOUNTS, out.toString());
    }

    static String fail(String ecode) {
        return "{\"result\":false,\"ecode\":\"" + ecode + "\"}";
    }
}
