package com.dalvetra.commonlibrary.network;

import android.util.Base64;

import com.dalvetra.commonlibrary.utils.CUtils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 보상형 광고 확인 요청의 gCustom 값 ("adNum^nick^gTime") 을 만드는 인코딩.
 *
 * 방식: AES-128/CBC/PKCS5Padding, 키 = KEY 의 UTF-8 바이트(16바이트), IV = IV 의 UTF-8 바이트(16바이트),
 * 평문은 UTF-8, 결과는 Base64 (NO_WRAP, 표준 알파벳, '=' 패딩 포함).
 * 서버는 Base64 디코딩 후 같은 키/IV 로 복호화하여 '^' 로 나눈다.
 */
public class AESCipher {
    private static final String TAG = "[WebSolterio] " + AESCipher.class.getSimpleName();

    public static final String KEY = "SolterioRewardK1";
    public static final String IV = "SolterioRewardIV";
    public static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    /**
     * 실패하면 "" 를 돌려준다.
     */
    public static String Encode(String plain) {
        try {
            // KEY and IV must each stay 16 UTF-8 bytes. Any other length makes init throw, and
            // Encode returns "". The server decrypts with the same transformation, key and IV, so
            // they must change together.
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE,
                    new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            // A null plain throws here and is caught, so the result is "".
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the output on one line with no trailing newline.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            CUtils.LOGE(TAG, "Encode : " + e);
            return "";
        }
    }
}
