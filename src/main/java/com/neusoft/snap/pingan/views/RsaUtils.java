package com.neusoft.snap.pingan.views;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of passwords before they are sent to the pingan server, which holds the matching
 * private key.
 */
public class RsaUtils {

    /**
     * The server's 1024-bit public key, X.509 encoded, Base64.
     */
    private static final String PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDD5SDdwN0nuWNt9Uz6P4KNr31h/pGanVQ30mDyVoioovJ3N3f11385HYfTyvao+uYeiU9qQbHUV6Sa06jMHIjVWcP29yNXyvwqNvgCjiYe5ZY5/Tr95Xxuy1jFIF62efN9UrXW75WwI9+MgMoRkMfLWrg8TL7x/5EcS7Pf1GvzIwIDAQAB";

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * Encrypts the UTF-8 bytes of the text with the server's public key.
     *
     * @return the cipher text in Base64, or null when encryption fails
     */
    public static String encrypt(String text) {
        try {
            byte[] keyBytes = Base64.decode(PUBLIC_KEY, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encrypted = cipher.doFinal(text.getBytes(Charset.forName("UTF-8")));
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
