package com.neusoft.snap.security.screenlock.view;

import android.content.Context;

import com.neusoft.snap.security.screenlock.storage.SecurityPaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * Keeps the screen lock pattern: only its SHA-1 hash is stored, in the security config folder,
 * and a drawn pattern is checked against that hash.
 */
public class PatternStorage {

    private static final String PATTERN_FILE = "gesture.key";

    public PatternStorage(Context context) {
    }

    private File getPatternFile() {
        return new File(SecurityPaths.getSecurityConfigPath() + PATTERN_FILE);
    }

    /**
     * Stores the pattern, replacing the one before.
     */
    public void savePattern(List<ScreenLockPatternView.PatternCell> pattern) {
        File file = getPatternFile();
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(hash(pattern));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * True when the pattern is the stored one; false too when none is stored.
     */
    public boolean verifyPattern(List<ScreenLockPatternView.PatternCell> pattern) {
        File file = getPatternFile();
        if (!file.exists()) {
            return false;
        }
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] stored = new byte[(int) file.length()];
            int read = 0;
            while (read < stored.length) {
                int n = in.read(stored, read, stored.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return Arrays.equals(stored, hash(pattern));
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Each dot is one byte, row * 3 + column, in the order drawn.
     */
    private static byte[] hash(List<ScreenLockPatternView.PatternCell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            ScreenLockPatternView.PatternCell cell = pattern.get(i);
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        try {
            return MessageDigest.getInstance("SHA-1").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            return bytes;
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do.
            }
        }
    }
}
