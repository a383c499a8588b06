/*
 * Part of the server stand-in (see StubServer): a plain stand-in for WeChat's QR login service, which the served
 * WeChat SDK (wechat-sdk-android 6.8.0, its diffdev classes) calls when the WeChat app is not installed. It is not
 * WeChat's service: nobody scans anything, the "user" is the data file wechat-code.txt.
 * - QR code `/connect/sdk/qrconnect?appid&noncestr&timestamp&scope&signature` (open.weixin.qq.com): the signature
 *   must be the SHA-1 of `appid=..&noncestr=..&sdk_ticket=..&timestamp=..` for a ticket that the ticket endpoint
 *   (AuthEndpoints) issued; answers {"errcode":0,"uuid","appname","qrcode":{"qrcodebase64"}} with a generated PNG,
 *   else a non-zero errcode.
 * - Scan-result poll `/connect/l/qrconnect?f=json&uuid[&last]` (long.open.weixin.qq.com): {"wx_errcode":404}
 *   (scanned) at the first poll, then {"wx_errcode":405,"wx_code":<code>} (confirmed) with the auth code in
 *   wechat-code.txt (the test harness writes it from -Dsolterio.wechat.code). With no code the QR code expires
 *   (402), as when nobody scans it; an unknown uuid gets 500.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class WeChatEndpoints {
    static final String CODE_FILE = "wechat-code.txt";
    static final Set<String> UUIDS = ConcurrentHashMap.newKeySet();

    private WeChatEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        map.put("/connect/sdk/qrconnect", WeChatEndpoints::qrCode);
        map.put("/connect/l/qrconnect", WeChatEndpoints::poll);
    }

    static void qrCode(StubServer.Request req) throws IOException {
        boolean signed = false;
        for (String ticket : AuthEndpoints.TICKETS) {
            String text = String.format("appid=%s&noncestr=%s&sdk_ticket=%s&timestamp=%s", req.param("appid"),
                    req.param("noncestr"), ticket, req.param("timestamp"));
            signed |= sha1(text).equalsIgnoreCase(req.param("signature"));
        }
        if (req.param("appid").isEmpty() || !signed) {
            req.json("{\"errcode\":-2,\"errmsg\":\"invalid signature\"}");
            return;
        }
        String uuid = UUID.randomUUID().toString().replace("-", "");
        UUIDS.add(uuid);
        req.json("{\"errcode\":0,\"errmsg\":\"ok\",\"uuid\":\"" + uuid + "\",\"appname\":\"Solterio\","
                + "\"qrcode\":{\"qrcodebase64\":\"" + Base64.getEncoder().encodeToString(png(uuid)) + "\"}}");
    }

    static void poll(StubServer.Request req) throws IOException {
        String code = Objects.toString(req.data(CODE_FILE), "").trim();
        if (!UUIDS.contains(req.param("uuid"))) {
            req.json("{\"wx_errcode\":500}");
        } else if (code.isEmpty()) {
            req.json("{\"wx_errcode\":402}");
        } else if (!"404".equals(req.param("last"))) {
            req.json("{\"wx_errcode\":404}");
        } else {
            UUIDS.remove(req.param("uuid"));
            req.json("{\"wx_errcode\":405,\"wx_code\":" + StubServer.q(code) + "}");
        }
    }

    /** A plain picture for the QR code: 21 x 21 black and white squares from the uuid's hash, 8 pixels each. */
    static byte[] png(String uuid) throws IOException {
        byte[] bits = (sha1(uuid) + sha1(uuid + uuid) + sha1(uuid + uuid + uuid)).getBytes(StandardCharsets.US_ASCII);
        BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                int cell = (y / 8 - 2) * 21 + (x / 8 - 2);
                boolean inside = x >= 16 && y >= 16 && x < 184 && y < 184;
                img.setRGB(x, y, inside && (bits[cell % bits.length] & (1 << (cell % 5))) != 0 ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static String sha1(String text) {
        return StubServer.sha1(text.getBytes(StandardCharsets.UTF_8));
    }
}
