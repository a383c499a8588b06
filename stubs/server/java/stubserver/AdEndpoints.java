/*
 * Part of the server stand-in (see StubServer): stands in for the app's reward server, the check the rewarded ads
 * post to after a reward (ConstantsAd.GetSSVUrl() `/client/mobile/api/ad/adReward.php` for the Katago slot,
 * GetSSVUrlForStepReward() `/client/mobile/api/ad/adStepReward.php` for step rewards).
 * Form: N (nick), P, T (ad type), A (amount), S (step), gTime, gCustom. gCustom is the URL-encoded Base64 of
 * AES-128/CBC/PKCS5 (key "SolterioRewardK1", iv "SolterioRewardIV", as AESCipher) over "adNum^nick^gTime".
 * Answer {"result":true,"code":"0000"} when the reward is granted, else {"result":false,"code":...}:
 * 1001 the token can't be read, 1002 the token is not for this ad, nick and time, 1003 the nick has had the day's
 * number of rewards of this ad (rewards/limits.properties: ad number = rewards a day).
 * Granted rewards are kept in rewards/granted.txt of the data folder, a line "day^adNum^nick^step" each.
 */
package stubserver;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class AdEndpoints {
    static final String AD_NUM_KATAGO = "2009";
    static final String AD_NUM_STEP = "2001";
    static final String GRANTED = "rewards/granted.txt";

    private AdEndpoints() {
    }

    static void register(Map<String, StubServer.Endpoint> map) {
        map.put("/client/mobile/api/ad/adReward.php", req -> reward(req, AD_NUM_KATAGO));
        map.put("/client/mobile/api/ad/adStepReward.php", req -> reward(req, AD_NUM_STEP));
    }

    static synchronized void reward(StubServer.Request req, String adNum) throws IOException {
        String nick = req.param("N");
        String step = req.param("S");
        String[] token = decode(URLDecoder.decode(req.param("gCustom"), StandardCharsets.UTF_8));
        String code;
        if (token == null) {
            code = "1001";
        } else if (token.length != 3 || !token[0].equals(adNum) || !token[1].equals(nick)
                || !token[2].equals(req.param("gTime"))) {
            code = "1002";
        } else {
            String day = LocalDate.now(ZoneId.of("Asia/Seoul")).toString();
            String granted = req.data(GRANTED) == null ? "" : req.data(GRANTED);
            if (count(granted, day + "^" + adNum + "^" + nick + "^") >= dailyLimit(req, adNum)) {
                code = "1003";
            } else {
                req.writeData(GRANTED, granted + day + "^" + adNum + "^" + nick + "^" + step + "\n");
                code = "0000";
            }
        }
        req.json("{\"result\":" + code.equals("0000") + ",\"code\":\"" + code + "\"}");
    }

    /** "adNum^nick^gTime" split at '^', or null when the token does not decrypt. */
    static String[] decode(String gCustom) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new SecretKeySpec("SolterioRewardK1".getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec("SolterioRewardIV".getBytes(StandardCharsets.UTF_8)));
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(gCustom));
            return new String(plain, StandardCharsets.UTF_8).split("\\^", -1);
        } catch (Exception e) {
            return null;
        }
    }

    static int count(String granted, String prefix) {
        int n = 0;
        for (String l : granted.split("\n")) {
            if (l.startsWith(prefix)) n++;
        }
        return n;
    }

    static int dailyLimit(StubServer.Request req, String adNum) throws IOException {
        Properties p = new Properties();
        String text = req.data("rewards/limits.properties");
        if (text != null) p.load(new StringReader(text));
        return Integer.parseInt(p.getProperty(adNum, "0").trim());
    }
}
