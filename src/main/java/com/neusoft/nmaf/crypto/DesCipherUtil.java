/*
 * DES-CBC helpers turn strings into uppercase hex text and back, and build a key from the device
 * id. encrypt and decrypt both derive the secret key from the key string's bytes and reuse its
 * first eight characters as the IV, so a key must have at least eight characters. getDeviceKey
 * pads the device id to meet this. On any failure both methods print the stack trace and return
 * the input unchanged.
 */
package com.neusoft.nmaf.crypto;

import android.content.Context;

import com.neusoft.snap.utils.ClickUtils;

import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesCipherUtil {

    // Returns the data unchanged if encryption fails
    public static String encrypt(String key, String data) {
        if (data == null) return null;
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            // substring(0, 8) throws for keys shorter than eight characters, and the catch block
            // then returns the plain data.
            IvParameterSpec iv = new IvParameterSpec(key.substring(0, 8).getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, secretKey,iv);

            return toHexString(cipher.doFinal(data.getBytes()));
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }
    // Device id padded with 'K' to at least 8 characters, used as the DES key
    public static String getDeviceKey(Context context) {
        String imei = ClickUtils.getDeviceId(context);
        if (imei == null) {
            imei = "";
        }
        // For example, a device id of 1234 becomes 1234KKKK. Ids of eight or more characters are
        // returned as they are.
        if (imei.length() < 8) {
            for (int i = imei.length(); i < 8; i++) {
                imei += "K";
            }
        }
        return imei;
    }

    /**
     * Each thread gets its own lazily created cipher, which decrypt re-initialises with the key
     * and IV on every call.
     */
    private static final ThreadLocal<Cipher> cipherThreadLocal = new ThreadLocal<Cipher>() {
        @Override
        protected Cipher initialValue() {
            return createCipher();
        }

        protected Cipher createCipher() {
            try {
                return Cipher.getInstance("DES/CBC/PKCS5Padding");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    };

    // Returns the data unchanged if decryption fails
    public static synchronized String decrypt(String key, String data) {
        if (data == null) return null;
        try {
            DESKeySpec dks = new DESKeySpec(key.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey secretKey = keyFactory.generateSecret(dks);

            final Cipher cipher = cipherThreadLocal.get();
            IvParameterSpec iv = new IvParameterSpec(key.substring(0, 8).getBytes());
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // Odd-length or non-hex input throws here, so the catch path hands back the data
            // unchanged.
            return new String(cipher.doFinal(fromHexString(data.getBytes())));
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    private static String toHexString(byte[] bts) {
        StringBuilder sb = new StringBuilder();
        String tmp = null;
        for (int i = 0; bts != null && i < bts.length; i++) {
            // Masking with 0xFF keeps negative bytes positive: byte -1 gives ff, and byte 10 gives
            // a, which is then padded to 0a.
            tmp = Integer.toHexString(bts[i] & 0xFF);
            if (tmp.length() == 1) {
                sb.append('0');
            }
            sb.append(tmp);
        }
        return sb.toString().toUpperCase(Locale.CHINA);
    }

    private static byte[] fromHexString(byte[] src) {
        if (src.length % 2 != 0) {
            throw new IllegalArgumentException();
        }
        byte[] d = new byte[src.length / 2];
        for (int i = 0; i < src.length; i += 2) {
            // Each pair of characters, such as 3F, is parsed in base 16 into one byte.
            String item = new String(src, i, 2);
            d[i / 2] = (byte) (Integer.parseInt(item, 16));
        }
        return d;
    }
}
