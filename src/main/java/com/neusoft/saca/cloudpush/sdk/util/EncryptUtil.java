/*
 * Turns an X.509 certificate into a Base64 public key string and uses it to encrypt or decrypt
 * short keys, and it also decrypts password-based data. A single shared instance caches keys in
 * certsMap. Certificates read from a file path are cached per user name, and the certificate
 * bundled in the app assets is cached under one fixed entry. encryptKey and decryptKey each call
 * getPublicKey first and hand the cached key text to RSACoderCert. decryptData is static and needs
 * no instance or certificate.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;

public class EncryptUtil {

    private static final String TAG = EncryptUtil.class.getSimpleName();
    public static final String ENCRYPT_SPE = ":";
    //默认证书名
    private static final String DEF_CERTIFICATION_FILE = "certification/cloudpush.cert";
    private static final String DEF_PRIV_KEY = "DEFAULT_PRIVATE_KEY";
    /**
     * Opened on first use from assets and then kept; getPublicKey reads it but does not close it.
     */
    private InputStream defaultCerts = null;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully built instance to other
     * threads.
     */
    private static volatile EncryptUtil encryptUtil = null;
    /**
     * Maps a user name, or DEF_PRIV_KEY for the bundled certificate, to the Base64 public key
     * text.
     */
    private HashMap<String, String> certsMap = new HashMap<String, String>();

    public static EncryptUtil getInstance() {
        if (encryptUtil == null) {
            synchronized (EncryptUtil.class) {
                if (encryptUtil == null) {
                    encryptUtil = new EncryptUtil();
                }
            }
        }
        return encryptUtil;
    }


    /**
     * Once opened, the same stream object is returned on every call; on an IOException it stays
     * null, the error is logged, and the next call tries again.
     */
    public InputStream getDefaultCert(Context context) {
        if (defaultCerts == null) {
            try {
                defaultCerts = context.getAssets().open(DEF_CERTIFICATION_FILE);
            } catch (IOException e) {
                CPLog.e(TAG, "getDefaultKeystore", e);
            }
        }
        return defaultCerts;
    }

    /**
     * Reads the certificate at certrealPath (or the bundled default certificate when the
     * file does not exist) and returns its Base64 encoded public key, caching the result.
     */
    public String getPublicKey(String userName, Context context, String certrealPath) {
        // A cached entry for userName wins even if certrealPath now names a different file.
        String privateKey = certsMap.get(userName);
        if (privateKey == null) {
            try {
                boolean fromFile = false;
                InputStream is = null;
                File filePem = new File(certrealPath);
                if (filePem.exists()) {
                    is = new FileInputStream(filePem);
                    fromFile = true;
                } else {
                    // With no file present, a key already read from the bundled certificate is
                    // reused from the fixed DEF_PRIV_KEY entry.
                    privateKey = certsMap.get(DEF_PRIV_KEY);
                    if (privateKey != null) {
                        return privateKey;
                    }
                    is = getDefaultCert(context);
                }
                if (is != null) {
                    try {
                        CertificateFactory cf = CertificateFactory.getInstance("x509");
                        // Parses the stream as X.509, takes the public key's encoded bytes and
                        // Base64-encodes them.
                        privateKey = EncryptCoder.encryptBASE64(cf.generateCertificate(is).getPublicKey().getEncoded());
                    } finally {
                        // Only the file stream is closed here; the asset stream is held by
                        // defaultCerts.
                        if (fromFile) {
                            is.close();
                        }
                    }
                    if (fromFile) {
                        certsMap.put(userName, privateKey);
                    } else {
                        certsMap.put(DEF_PRIV_KEY, privateKey);
                    }
                }
            } catch (NullPointerException nullPoint) {
                // Any failure, including a null context reaching getDefaultCert, is printed and
                // yields null with nothing cached, so the next call tries again.
                nullPoint.printStackTrace();
                privateKey = null;
            } catch (FileNotFoundException fil) {
                fil.printStackTrace();
                privateKey = null;
            } catch (CertificateException e) {
                e.printStackTrace();
                privateKey = null;
            } catch (Exception e1) {
                e1.printStackTrace();
                privateKey = null;
            }
        }
        return privateKey;
    }

    public String encryptKey(String userName, String subKey, Context ctx, String strPath) {
        String sessionKey = getPublicKey(userName, ctx, strPath);
        // Without a key, subKey is returned exactly as passed in. If encryption fails, null.
        if (sessionKey != null) {
            try {
                // subKey's bytes use the platform default charset; the RSA output becomes Base64
                // text with flag 0.
                subKey = SacaBase64.encodeToString(RSACoderCert.encryptByPrivateKey(subKey.getBytes(), sessionKey), 0);
            } catch (Exception e) {
                CPLog.e(TAG, "encryptKey error", e);
                return null;
            }
        }
        return subKey;
    }

    public String decryptKey(String userName, String subKey, Context ctx, String strPath) {
        String sessionKey = getPublicKey(userName, ctx, strPath);
        if (sessionKey != null) {
            try {
                // subKey must be Base64 text; null comes back both when no key is found and when
                // decryption fails.
                byte[] bytes = RSACoderCert.decryptByPublicKey(SacaBase64.decode(subKey, 0), sessionKey);
                return new String(bytes);
            } catch (Exception e) {
                CPLog.e(TAG, "decryptKey error");
            }
        }

        return null;
    }

    public static String decryptData(String strContent, String sessionKey, String salt) {
        // If any argument is null, strContent comes back unchanged, and it may itself be null.
        if (strContent == null || sessionKey == null || salt == null) {
            return strContent;
        }

        try {
            byte[] data = PBECoder.decryptBASE64(strContent);
            // Both content and salt arrive Base64 encoded; the decrypted bytes become text in the
            // default charset.
            data = PBECoder.decrypt(data, sessionKey, PBECoder.decryptBASE64(salt));
            strContent = new String(data);
        } catch (Exception e) {
            CPLog.e(TAG, "decryptData error", e);
            strContent = null;
        }
        return strContent;
    }
}
