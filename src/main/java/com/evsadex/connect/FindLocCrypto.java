package com.evsadex.connect;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Location blob for loc-ping, readable only by the owner who holds locSecret.
 * Key: HMAC-SHA256(locSecret, "evsadex-find-loc|" + name + "|" + roomKey), used as an AES-256
 * key. Blob: base64 (no wrap) of a 12-byte random IV followed by the AES-GCM ciphertext with its
 * 128-bit tag, over the JSON {"lat", "lon", "acc", "ts"}.
 */
public final class FindLocCrypto {
    private static final String TAG = "EvsaDexFindLoc";
    /**
     * GCM's standard 12-byte nonce. The key is the same for every blob with the same name, roomKey
     * and locSecret, so each blob needs a fresh random IV; a repeated IV under one key breaks GCM.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private FindLocCrypto() {}

    /** Returns the encrypted blob, or null when locSecret is empty or encryption fails. */
    public static String encryptLocBlob(String name, String roomKey, String locSecret,
                                        double lat, double lon, float accuracy, long ts) {
        // Without a secret no blob is made, and the caller gets null instead of a blob.
        if (locSecret == null || locSecret.isEmpty()) return null;
        try {
            JSONObject plain = new JSONObject();
            plain.put("lat", lat);
            plain.put("lon", lon);
            plain.put("acc", accuracy);
            plain.put("ts", ts);
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(name, roomKey, locSecret),
                    new GCMParameterSpec(TAG_BITS, iv));
            // The output is the ciphertext with the 16-byte tag appended, so it is 16 bytes longer
            // than the UTF-8 JSON.
            byte[] ct = cipher.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8));
            // Layout is IV then ciphertext and tag. A 60-byte JSON gives 12 + 60 + 16 = 88 bytes,
            // which is 120 base64 characters.
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.w(TAG, "encryptLocBlob", e);
            return null;
        }
    }

    private static SecretKeySpec deriveKey(String name, String roomKey, String locSecret) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(locSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // A null name or roomKey counts as empty, so null and "" derive the same key.
        byte[] key = mac.doFinal(("evsadex-find-loc|" + (name != null ? name : "") + "|"
                + (roomKey != null ? roomKey : "")).getBytes(StandardCharsets.UTF_8));
        // HMAC-SHA256 yields 32 bytes, so this is an AES-256 key.
        return new SecretKeySpec(key, "AES");
    }
}
