/*
 * Static wrapper around FingerprintManagerCompat, plus per-user lock switches. authenticate()
 * starts a scan, stores its CancellationSignal in a shared static field and relays each platform
 * callback to an AuthCallback; cancelAuthentication() uses that field to stop the scan. The
 * hardware and enrollment queries return false if the manager or the query throws. The remaining
 * methods read and write ScreenLockPrefs entries keyed by UserConfigManager's getUserId4(), read
 * fresh on each call.
 */
package com.neusoft.snap.security.screenlock.fingerprint;

import android.util.Log;

import com.neusoft.nmaf.im.UserConfigManager;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.security.screenlock.storage.ScreenLockPrefs;

/**
 * 验证相关
 */
public final class FingerPrintUtil {
    /**
     * Shared by authenticate(), which replaces it on every call, and cancelAuthentication(), which
     * nulls it after cancelling. Only the latest scan can be cancelled through it.
     */
    public static android.support.v4.os.CancellationSignal cancellationSignal;

    /**
     * Any Throwable from obtaining the manager or from the query is logged and yields false, so
     * callers see a failure as "no fingerprints".
     */
    public static boolean hasEnrolledFingerprints() {
        boolean result = false;
        try {
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(SnapApplication.appContext);
            result = fingerprintManager.hasEnrolledFingerprints();
        } catch (Throwable ex) {
            Log.d("FingerPrintUtil", "get fingerprintmanager error or exception occured!");
        }
        return result;
    }

    /**
     * Same pattern as hasEnrolledFingerprints(): any Throwable gives false.
     */
    public static boolean isHardwareDetected() {
        boolean result = false;
        try {
            android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(SnapApplication.appContext);
            result = fingerprintManager.isHardwareDetected();
        } catch (Throwable ex) {
            Log.d("FingerPrintUtil", "get fingerprintmanager error or exception occured!");
        }
        return result;
    }

    public static void authenticate(final AuthCallback callback) {
        android.support.v4.hardware.fingerprint.FingerprintManagerCompat fingerprintManager = null;
        try {
            fingerprintManager = android.support.v4.hardware.fingerprint.FingerprintManagerCompat.from(SnapApplication.appContext);
        } catch (Throwable ex) {
            // A failure to get the manager is reported to the callback as one rejected finger.
            if (callback != null) {
                callback.onAuthenticationFailed();
            }
        }

        // If the helper cannot be built or cannot produce an object, cryptoObject stays null and
        // the scan is requested without one.
        android.support.v4.hardware.fingerprint.FingerprintManagerCompat.CryptoObject cryptoObject = null;
        CryptoObjectHelper cryptoHelper = null;
        try {
            cryptoHelper = new CryptoObjectHelper();
        } catch (Throwable ex){
        }

        try {
            if (cryptoHelper != null) {
                cryptoObject = cryptoHelper.createCryptoObject();
            }
        } catch (Throwable e) {
        }

        // Each scan gets a fresh signal, and the previous one is replaced without being cancelled.
        cancellationSignal = new android.support.v4.os.CancellationSignal();
        try {
            // The scan is requested with flags 0 and a null handler. Each platform callback is
            // forwarded unchanged, but only when callback is non-null.
            fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, new android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errMsgId, CharSequence errString) {
                    if (callback != null) {
                        callback.onAuthenticationError(errMsgId, errString);
                    }
                }

                @Override
                public void onAuthenticationFailed() {
                    if (callback != null) {
                        callback.onAuthenticationFailed();
                    }
                }

                @Override
                public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                    if (callback != null) {
                        callback.onAuthenticationHelp(helpMsgId, helpString);
                    }
                }

                @Override
                public void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result) {
                    if (callback != null) {
                        callback.onAuthenticationSucceeded(result);
                    }
                }
            }, null);
        } catch (Throwable e) {
        }
    }


    public static boolean isFingerPrintLockEnabled() {
        final String userId = UserConfigManager.getInstance().getUserId4();
        return ScreenLockPrefs.hasStartFingerPrint(userId);
    }

    public static void setFingerPrintLockEnabled(boolean isStartedFingerPrintLock) {
        final String userId = UserConfigManager.getInstance().getUserId4();
        ScreenLockPrefs.setStartFingerPrint(userId, isStartedFingerPrintLock);
    }

    public static void setScreenLockEnabled(boolean hasSetScreenLock) {
        final String userId = UserConfigManager.getInstance().getUserId4();
        ScreenLockPrefs.setHasSetScreenLock(userId, hasSetScreenLock);
    }


    public static boolean isScreenLockEnabled() {
        final String userId = UserConfigManager.getInstance().getUserId4();
        return ScreenLockPrefs.hasSetScreenLock(userId);
    }

    /**
     * Stores the value through ScreenLockPrefs.setFirstSetScreenLock for the current user.
     */
    public static void setPatternLockEnabled(boolean isFirstSetScreenGesture) {
        final String userId = UserConfigManager.getInstance().getUserId4();
        ScreenLockPrefs.setFirstSetScreenLock(userId, isFirstSetScreenGesture);
    }

    /**
     * Only a signal that is not yet cancelled is cancelled and then released. Calling again, or
     * before any scan, does nothing.
     */
    public static void cancelAuthentication() {
        if (cancellationSignal != null && !cancellationSignal.isCanceled()) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * Package-private mirror of FingerprintManagerCompat.AuthenticationCallback; authenticate()
     * forwards each of its four calls here with the same arguments.
     */
    interface AuthCallback {
        void onAuthenticationFailed();

        void onAuthenticationError(int errMsgId, CharSequence errString);

        void onAuthenticationSucceeded(android.support.v4.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result);

        void onAuthenticationHelp(int helpMsgId, CharSequence helpString);
    }
}
