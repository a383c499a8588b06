/*
 * Part of the server stand-in (see StubServer): stands in for the portal's sign-in endpoints.
 * - SNS auth `/client/mobile/loginsns/auth.php` (form a = the provider's token, URL-encoded by the app, w = 1 Google,
 *   3 Kakao, 4 Naver, 5 WeChat, c, r, p). It does not ask the providers: the provider key is the ID token's `email`
 *   claim for Google (the token is not verified) and the token itself for the others. A key listed in the account
 *   file (accounts.properties in the data folder, `<w>.<key>=<solterioID>,<solterioPW>`) answers
 *   {"errCode":0,"solterioID","solterioPW"}; an unknown one {"errCode":1,"u":key,"w"} (join needed); no token
 *   {"errCode":2,"errDesc"}.
 * - Terms page `/client/mobile/member/clause.php` (WeChat: `join_register.php`): POST uid, provider shows the terms
 *   with an agree form; POST with agree=1 adds the member to the account file and sends the page to
 *   `solterio://SolterioInterlockCompleted`.
 * - WeChat SDK ticket `/sns/mobile/WeChatSDKTicket.php?appid=`: {"errcode":0,"ticket"} (a fresh random ticket,
 *   which the QR login stand-in, WeChatEndpoints, then accepts in a signature), or errcode 40013 for an empty appid.
 * The event popup page is a plain file (www.baduk-portal.example/event/popup.php).
 */
package stubserver;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AuthEndpoints {
    static final String ACCOUNTS = "accounts.properties";
    static final SecureRandom RANDOM = new SecureRandom();
    static final Set<String> TICKETS = ConcurrentHashMap.newKeySet();

    private AuthEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        map.put("/client/mobile/loginsns/auth.php", AuthEndpoints::auth);
        map.put("/client/mobile/member/clause.php", req -> terms(req, "clause.php"));
        map.put("/client/mobile/member/join_register.php", req -> terms(req, "join_register.php"));
        map.put("/sns/mobile/WeChatSDKTicket.php", AuthEndpoints::weChatTicket);
    }

    static synchronized void auth(StubServer.Request req) throws IOException {
        String w = req.param("w");
        String token = URLDecoder.decode(req.param("a"), StandardCharsets.UTF_8);
        String key = "1".equals(w) ? email(token) : token;
        if (key == null || key.isEmpty()) {
            req.json("{\"errCode\":2,\"errDesc\":\"no token\"}");
            return;
        }
        String account = accounts(req).getProperty(w + "." + key);
        if (account == null) {
            req.json("{\"errCode\":1,\"u\":" + StubServer.q(key) + ",\"w\":" + StubServer.q(w) + "}");
            return;
        }
        String[] idPw = account.split(",", 2);
        req.json("{\"errCode\":0,\"solterioID\":" + StubServer.q(idPw[0].trim()) + ",\"solterioPW\":"
                + StubServer.q(idPw[1].trim()) + "}");
    }

    /** The `email` claim of an ID token (header.claims.signature, base64url), or null. */
    static String email(String idToken) {
        String[] parts = idToken.split("\\.");
        if (parts.length < 2) return null;
        try {
            String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"email\"\\s*:\\s*\"([^\"]*)\"").matcher(claims);
            return m.find() ? m.group(1) : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static synchronized void terms(StubServer.Request req, String self) throws IOException {
        String uid = req.param("uid");
        String provider = req.param("provider");
        if (uid.isEmpty() || provider.isEmpty()) {
            page(req, "<p>uid and provider are required.</p><a href=\"solterio://popClose\">Close</a>");
            return;
        }
        if (!"1".equals(req.param("agree"))) {
            page(req, "<h3>Solterio terms of service</h3>"
                    + "<p>By signing up you agree to the terms of service and the privacy policy.</p>"
                    + "<form method=\"post\" action=\"" + self + "\">"
                    + "<input type=\"hidden\" name=\"uid\" value=\"" + h(uid) + "\">"
                    + "<input type=\"hidden\" name=\"provider\" value=\"" + h(provider) + "\">"
                    + "<input type=\"hidden\" name=\"agree\" value=\"1\">"
                    + "<button type=\"submit\">Agree and sign up</button></form>"
                    + "<a href=\"solterio://popClose\">Cancel</a>");
            return;
        }
        Properties accounts = accounts(req);
        if (accounts.getProperty(provider + "." + uid) == null) {
            String text = req.data(ACCOUNTS) == null ? "" : req.data(ACCOUNTS);
            String key = (provider + "." + uid).replace("\\", "\\\\").replace("=", "\\=").replace(":", "\\:")
                    .replace(" ", "\\ ");
            String pw = Long.toHexString(RANDOM.nextLong());
            req.writeData(ACCOUNTS, text + key + "=member" + (accounts.size() + 1) + "," + pw + "\n");
        }
        page(req, "<p>Welcome to Solterio.</p>"
                + "<script>location.href='solterio://SolterioInterlockCompleted';</script>"
                + "<a href=\"solterio://SolterioInterlockCompleted\">Continue</a>");
    }

    static void weChatTicket(StubServer.Request req) throws IOException {
        if (req.param("appid").isEmpty()) {
            req.json("{\"errcode\":40013,\"errmsg\":\"invalid appid\"}");
            return;
        }
        String ticket = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        TICKETS.add(ticket);
        req.json("{\"errcode\":0,\"errmsg\":\"ok\",\"ticket\":\"" + ticket + "\",\"expires_in\":7200}");
    }

    static Properties accounts(StubServer.Request req) throws IOException {
        Properties p = new Properties();
        String text = req.data(ACCOUNTS);
        if (text != null) p.load(new StringReader(text));
        return p;
    }

    static void page(StubServer.Request req, String body) throws IOException {
        req.reply("text/html; charset=utf-8", "<!doctype html><html><head><meta charset=\"utf-8\">"
                + "<title>Solterio</title></head><body>" + body + "</body></html>");
    }

    static String h(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
