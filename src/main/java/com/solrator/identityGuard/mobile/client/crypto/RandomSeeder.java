package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.sdk.GeneralUtils;

import java.security.SecureRandom;
import java.util.Random;
import java.util.TimeZone;

/**
 * Seeds a random generator using an internal algorithm.
 * 
 * This class owns a seed entropy generator that is used to create new seeds
 * and initialize the entropy with timestamps and the first builtin seed. In
 * order to reduce the work involved in building sufficient entropy, the
 * entropy generator is shared by all threads. Access to it is controlled
 * by synchronizing on entropyDigest.
 * 
 * The seed entropy generator is by definition a SeededRandomGenerator which
 * needs a seed itself.
 */
final class RandomSeeder {

    /**
     * Fixed 20 item salt used in every seed generation.
     */
    private static final byte[] fixedSalt = new byte[] {
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, 
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
        (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    /**
     * The seeder used to create self-seeds.
     */
    private static SeededRandomGenerator sharedGenerator;

    /**
     * Entropy gathering digest. Access is synchronized on the instance to
     * prevent two threads from manipulating the digest concurrently.
     */
    private static final Digest entropyDigest = new MixDigest();


    /**
     * Mixes a random set of 512 bits in the given digest
     * @param digest the digest to add entropy to
     */
    private static void mixRandomBytes(Digest digest) {
        // Takes 64 bytes from the shared generator; they are wiped after mixing.
        byte[] data = new byte[64];
        sharedGenerator.nextBytes(data);
        mixBytesAndWipe(digest, data);
    }

    /**
     * Mixes 512 bits from the platform's SecureRandom in the given digest
     * @param digest the digest to add entropy to
     */
    private static void mixSecureRandomBytes(Digest digest) {
        byte[] data = new byte[64];
        // A new SecureRandom is created on every call.
        new SecureRandom().nextBytes(data);
        mixBytesAndWipe(digest, data);
    }

    /**
     * Mixes a long into the given digest state.
     * @param digest the digest algorithm
     * @param n the number to mix in
     */
    private static void mixLong(Digest digest, long n) {
        // Writes the long as 8 bytes, most significant first.
        digest.update((byte)(n >>> 56));
        digest.update((byte)(n >>> 48));
        digest.update((byte)(n >>> 40));
        digest.update((byte)(n >>> 32));
        digest.update((byte)(n >>> 24));
        digest.update((byte)(n >>> 16));
        digest.update((byte)(n >>> 8));
        digest.update((byte) n);
    }


    /**
     * Mixes an object into the given digest state.
     * @param digest the digest algorithm
     * @param o the object to mix in
     */
    private static void mixObject(Digest digest, Object o) {
        if (o == null) {
            // A null object is mixed as the text "null", with no identity hash.
            mixString(digest, "null");
        }
        else {
            mixString(digest, o.toString());
            mixLong(digest, System.identityHashCode(o));
        }
    }

    /**
     * Mixes a string into the given digest state.
     * @param digest the digest algorithm
     * @param s the string to mix in
     */
    private static void mixString(Digest digest, String s) {
        if (s == null) {
            // A null string contributes a single zero byte.
            digest.update((byte) 0);
        }
        else {
            int len = s.length();
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                // Each char contributes its high byte then its low byte. The string's identity
                // hash follows.
                digest.update((byte) (c >>> 8));
                digest.update((byte) c);
            }
            mixLong(digest, System.identityHashCode(s));
        }
    }

    /**
     * Mixes bytes into a digest algorithm and wipes them.
     * @param digest the digest algorithm
     * @param data the data to mix and wipe
     */
    private static void mixBytesAndWipe(Digest digest, byte[] data) {
        digest.update(data);
        // The caller's array is overwritten after it is digested.
        GeneralUtils.wipe(data);
    }


    /**
     * Generates a new random seed using the system clock.
     * @return the seed
     */
    static byte[] generateSeed() {
        return generateSeedMixed(null);
    }


    /**
     * Creates a byte array of the given length using a message digest.
     * @param digest the digest algorithm to use
     * @param length the length of the byte array
     * @return the byte array
     */
    static byte[] extractBytes(Digest digest, int length) {
        Pbkdf2 prng = new Pbkdf2();
        prng.setPrf(new HmacSha256());
        byte[] data = digest.doFinal();
        byte[] salt = new byte[16];
        for (int i = 0; i < salt.length; i++) {
            // The salt is always 0, 1, ..., 15, so the output depends only on the digest result.
            salt[i] = (byte) i;
        }
        return prng.kdf(data, salt, 2, length);
    }


    /**
     * Generates a new random seed using the system clock, and some bytes
     * the caller has.
     * @param cryptoMaterial some crypto material to mix in, wiped afterwards
     * @return the seed
     */
    static byte[] generateSeedMixed(byte[] cryptoMaterial) {

        // the instance of the random generator is created as soon as needed.
        // At any given time, only one instance of the random generator for self
        // seeding will ever exist, thanks to the synchronization lock.
        synchronized(entropyDigest) {
            // The shared generator is created once, under the entropyDigest lock that
            // buildEntropySeed requires.
            if (sharedGenerator == null) {
                sharedGenerator = new SeededRandomGenerator(buildEntropySeed(),
                                                            true);
            }
        }
        
        // gather entropy from time and memory
        MixDigest digest = new MixDigest();
        // Each call uses its own digest. The only shared object touched is sharedGenerator, whose
        // nextBytes synchronizes on itself.
        mixTimeAndMemory(digest);

        // add entropy from the generator
        mixRandomBytes(digest);
        mixTimeAndMemory(digest);

        // add entropy from the platform
        mixSecureRandomBytes(digest);

        // if we have crypto material, add it and wipe it
        if (cryptoMaterial != null) {
            // The caller's crypto material is wiped once it is mixed in.
            mixBytesAndWipe(digest, cryptoMaterial);
            mixTimeAndMemory(digest);
        }

        // extract 64 bytes to create a new seed
        return extractBytes(digest, 64);
    }
    

    /**
     * Mixes the memory and time into the current entropy.
     * @param digest the digest algorithm.
     */
    private static void mixTimeAndMemory(Digest digest) {
        // Yields so that successive time and memory samples are more likely to differ.
        Thread.yield();
        mixLong(digest, System.currentTimeMillis());
        mixLong(digest, Runtime.getRuntime().freeMemory());
    }


    /**
     * Builds a 512-bit seed for the entropy generator. An instance of
     * this generator is shared by all seeders in order to pool entropy
     * resources.
     * <p/>This method also runs a speed test to build some extra entropy.
     * @return a byte array
     * @precondition entropyDigest is locked before this is called.  
     */
    private static byte[] buildEntropySeed() {

        // Take some measures to make the initial state vary from run to run.
        
        // first get the current time
        mixTimeAndMemory(entropyDigest);

        // fill with some loosely random JME parameters
        mixSystemProperties();

        // mix the time again
        mixTimeAndMemory(entropyDigest);

        // mix in a fixed salt
        entropyDigest.update(fixedSalt);

        // mix in entropy from the platform
        mixSecureRandomBytes(entropyDigest);

        // fill in the temp results from the speed test.
        for (int i = 0; i < 5; i++) {
            // Speed test: counts clock reads until the millisecond value changes, which varies
            // with load. It repeats 5 times, mixing each count with its start time.
            long startTime = System.currentTimeMillis();
            int clockReads = 0;
            long currentTime;
            do {
                clockReads++;
                currentTime = System.currentTimeMillis();
            } while (startTime == currentTime);
            mixLong(entropyDigest, clockReads);
            mixLong(entropyDigest, startTime);
        }

        // return 512 bits of self entropy seed
        return extractBytes(entropyDigest, 64);
    }


    /**
     * Mixes the system properties into the current entropy.
     */
    private static void mixSystemProperties() {

        // add JME properties
        try {
            // Each property read may return null, which mixString handles with a single zero byte.
            mixString(entropyDigest, 
                    System.getProperty("microedition.encoding"));
            mixString(entropyDigest,
                    System.getProperty("microedition.configuration"));
            mixString(entropyDigest,
                    System.getProperty("microedition.profiles"));
            mixString(entropyDigest,
                    System.getProperty("microedition.platform"));
            mixString(entropyDigest,
                    System.getProperty("microedition.locale"));
            mixString(entropyDigest,
                    System.getProperty("microedition.jtwi.version"));
            mixString(entropyDigest,
                    System.getProperty("microedition.media.version"));
            mixString(entropyDigest,
                    System.getProperty("microedition.pim.version"));
            mixString(entropyDigest,
                    System.getProperty("microedition.smartcardslots"));
            mixString(entropyDigest, 
                    System.getProperty("microedition.global.version"));
            mixString(entropyDigest,
                    System.getProperty("browser.useragent"));
        }
        catch (Throwable t) {
            // property access may be denied; mix in the failure instead
            mixObject(entropyDigest, t);
        }

        // add memory information
        mixLong(entropyDigest, Runtime.getRuntime().totalMemory());

        // add a random number
        Random r = new Random();
        mixLong(entropyDigest, r.nextInt());

        // add the object identity hashes.
        mixObject(entropyDigest, r);

        // mixObject adds both the time zone's text and its identity hash.
        mixObject(entropyDigest, TimeZone.getDefault());

        // add this thread context information
        Thread thr = Thread.currentThread();
        mixString(entropyDigest, thr.getName());
        mixLong(entropyDigest, thr.getPriority());
    }
}
