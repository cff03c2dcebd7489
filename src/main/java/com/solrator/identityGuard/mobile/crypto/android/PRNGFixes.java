package com.solrator.identityGuard.mobile.crypto.android;

import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Provider;
import java.security.SecureRandomSpi;
import java.security.Security;

/**
 * Fixes the platform's SecureRandom where the platform needs it: on Android 4.1 to 4.3 the
 * default SecureRandom can be poorly seeded, so there a provider reading the kernel's
 * /dev/urandom is put first for SecureRandom. Later versions are left alone.
 */
public final class PRNGFixes {

    private PRNGFixes() {
    }

    /**
     * Applies the fix when the running platform needs it. Calling it again does nothing more.
     */
    public static synchronized void apply() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
                || Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        Provider[] providers = Security.getProviders("SecureRandom.SHA1PRNG");
        if (providers == null || providers.length == 0
                || !(providers[0] instanceof UrandomProvider)) {
            Security.insertProviderAt(new UrandomProvider(), 1);
        }
    }

    /**
     * A provider whose SecureRandom reads /dev/urandom.
     */
    private static final class UrandomProvider extends Provider {

        UrandomProvider() {
            super("UrandomPRNG", 1.0, "SecureRandom reading /dev/urandom");
            put("SecureRandom.SHA1PRNG", UrandomSpi.class.getName());
            put("SecureRandom.SHA1PRNG ImplementationClass", UrandomSpi.class.getName());
        }
    }

    /**
     * SecureRandom engine over /dev/urandom; seeds given to it are ignored, the kernel pool is
     * seeded by the kernel.
     */
    public static final class UrandomSpi extends SecureRandomSpi {

        private static final Object LOCK = new Object();
        private static InputStream urandom;

        @Override
        protected void engineSetSeed(byte[] seed) {
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            try {
                synchronized (LOCK) {
                    if (urandom == null) {
                        urandom = new FileInputStream("/dev/urandom");
                    }
                    int pos = 0;
                    while (pos < bytes.length) {
                        int n = urandom.read(bytes, pos, bytes.length - pos);
                        if (n < 0) {
                            throw new IOException("End of /dev/urandom");
                        }
                        pos += n;
                    }
                }
            } catch (IOException ex) {
                throw new SecurityException("Failed to read /dev/urandom", ex);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] seed = new byte[numBytes];
            engineNextBytes(seed);
            return seed;
        }
    }
}
