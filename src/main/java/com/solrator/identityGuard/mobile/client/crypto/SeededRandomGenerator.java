package com.solrator.identityGuard.mobile.client.crypto;

import com.solrator.identityGuard.mobile.client.Base64Codec;

/**
 * A random generator from a seed.
 */
public final class SeededRandomGenerator
    implements RandomGeneratorIntf {

    /**
     * 512 bits of state, organized as 16 32-bit ints.
     */
    private int[] state;

    /**
     * A boolean indicating whether to mix state with time and memory statistics
     * when updating state bits.
     */
    private boolean useClockMixing;

    /**
     * The state to use when processing blocks of 512 bits at a time.
     */
    private int[] sha1State;

    /**
     * The working block for processing 512 bits at a time (16 ints).
     */
    private int[] workingBlock;

    /**
     * The entropy pool.
     */
    private byte[] entropyPool;

    /**
     * The current position in the entropy pool.
     */
    private int poolPos;

    /**
     * The block from the RNG, ready for use.
     */
    private byte[] keystreamBlock;

    /**
     * The offset of the next byte to use from the keystream block.
     */
    private int keystreamPos;

    /**
     * Self-seeds from RandomSeeder and always enables clock mixing.
     */
    public SeededRandomGenerator() {

        // create 512 bits of self seed
        initState(RandomSeeder.generateSeed());

        // we will add clock data 
        useClockMixing = true;
    }

    /**
     * Creates a new random generator from the given seed. The first 64
     * bytes are used to build the generator. The rest is discarded.
     * @param seed the seed value
     * @param useClockMixing True if time and memory information should
     *   be added to the RNG state as it updates.
     * @exception IllegalArgumentException if the seed is null or not
     *   at least 64 octets long
     */
    SeededRandomGenerator(byte[] seed, boolean useClockMixing)
            throws IllegalArgumentException {
        
        // init state
        initState(seed);

        // keep clock mixing parameter
        this.useClockMixing = useClockMixing;
    }


    /**
     * Initializes state.
     * @param seed the seed value to initialize state from
     * @exception IllegalArgumentException if the seed is null or not
     *   at least 64 octets long
     */
    private void initState(byte[] seed)
            throws IllegalArgumentException {
        // check seed length
        if ((seed == null) || (seed.length < 64)) {
            // Only the first 64 bytes are read; any further bytes are ignored.
            throw new IllegalArgumentException ("'seed' must contain at " +
                "least 64 bytes of data");
        }

        // build 512 bits of initial state.
        state = new int[16];
        // The 64 seed bytes fill the 16 state words.
        Base64Codec.bytesToInts(seed, 0, state, 0, 16);
        
        // create sha1 state and working block
        sha1State = new int[5];
        workingBlock = new int [16];

        // create entropy pool
        entropyPool = new byte[64];
        // The pool starts empty. Its bytes reach the state only when it fills or when nextBytes
        // runs.
        poolPos = 0;        
    }

    /**
     * Adds entropy to the pool by adding the current system time. If the
     * pool contains 64 bytes, it is added to the internal state and reset
     */
    public void addTimeEntropy() {

        // synchronize access
        synchronized (this) {

            // get the current system time.
            long time = System.currentTimeMillis();
    
            // add time to the entropy pool
            for (int i = 0; i < 8; i++) {
                // Writes the time low byte first, 8 bytes per call. poolPos moves in steps of 8
                // and resets at 64, so index poolPos+i never passes 63. The pool is mixed after 8
                // calls.
                entropyPool[poolPos + i] = (byte)(0xFF & time);
                time >>>= 8;
            }
            poolPos += 8;
            if (poolPos >= entropyPool.length) {
                // mix current pool in state and reset pool position
                mixSeed(entropyPool);
                poolPos = 0;
            }
        }
    }


    /**
     * Mixes the given bytes into the current state. The bytes are digested
     * first.
     * @param newBytes the new bytes to mix in.
     */
    public synchronized void mixSeed(byte[] newBytes) {
        // Null or empty input leaves the state unchanged.
        if ((newBytes != null) && (newBytes.length != 0)) {
            MixDigest sha512 = new MixDigest();
            sha512.update(newBytes);
            // The 64 extracted bytes are xored into the 16 state words, four bytes per word, most
            // significant first.
            byte[] sha512Bytes = RandomSeeder.extractBytes(sha512, 64);
            int shaIndex = 0;
            for (int k = 0; k < 16; k++) {
                // The first byte is unmasked, but shifting it by 24 pushes its sign extension out
                // of the int.
                state[k] ^= (sha512Bytes[shaIndex++] << 24) | 
                    ((sha512Bytes[shaIndex++] & 0xFF) << 16) | 
                    ((sha512Bytes[shaIndex++] & 0xFF) << 8) | 
                    (sha512Bytes[shaIndex++] & 0xFF);
            }
        }
    }

    /**
     * Generates a random block of 20 bytes.
     * @return the next block.
     */
    byte[] generateBlock() {

        // synchronize access
        synchronized (this) {

            // copy old state into working block
            System.arraycopy(state, 0, workingBlock, 0, 16);
            
            // if the clock mixing option is on, mix the timestamp,
            // memory and state statistics into the working block.
            long tempState = 0;
            // Adds the clock to word 15 and free memory to word 13, with carries running toward
            // word 0. Only workingBlock changes here; state is not modified.
            if (useClockMixing) {
                
                // merge in working block
                tempState += (((long)state[15]) & 0xFFFFFFFFL) +
                        System.currentTimeMillis();
                workingBlock[15] = (int) tempState;
                tempState >>>= 32;
                tempState += (((long)state[14]) & 0xFFFFFFFFL);
                workingBlock[14] = (int) tempState;
                tempState >>>= 32;
                tempState += (((long)state[13]) & 0xFFFFFFFFL) + 
                    Runtime.getRuntime().freeMemory();
                workingBlock[13] = (int) tempState;
                tempState >>>= 32;
                tempState += (((long)state[12]) & 0xFFFFFFFFL);
                workingBlock[12] = (int) tempState;
                tempState >>>= 32;
                int word = 11;
                while ((word >= 0) && (tempState != 0)) {
                    tempState += (((long)state[word]) & 0xFFFFFFFFL);
                    workingBlock[word] = (int) tempState;
                    tempState >>>= 32;
                    --word;
                }
            }

            // initialize the 5 sha1 core state words.
            sha1State[0] = 0x67452301;
            // The SHA-1 initial values are reset for every block, so each output is one
            // compression of the 64-byte working block.
            sha1State[1] = 0xEFCDAB89;
            sha1State[2] = 0x98BADCFE;
            sha1State[3] = 0x10325476;
            sha1State[4] = 0xC3D2E1F0;

            // hash the working state with sha1
            Sha1Core.transform(sha1State, workingBlock, null, 0);

            // copy the block hash to a separate array
            if (keystreamBlock == null) {
                // This array is reused and overwritten by each call, so callers must copy bytes
                // out before the next generateBlock.
                keystreamBlock = new byte[20];
            }
            Base64Codec.intsToBytes(sha1State, keystreamBlock, 0);

            // add the block hash plus one to each of the last five state
            // words; only the carry of the last addition is kept
            for (int i = 0; i < 5; i++) {
                // Each of the last five state words gets its hash word plus one, with the carry
                // passed between words.
                tempState = (((long) sha1State[4 - i]) & 0xFFFFFFFFL) + 1L
                        + (((long) state[15 - i]) & 0xFFFFFFFFL);
                state[15 - i] = (int) tempState;
                tempState >>>= 32;
            }
            // A carry out of word 11 ripples toward word 0. It stops at the first word that does
            // not wrap to zero.
            if (tempState != 0) {
                for (int i = 10; i >= 0; i--) {
                    state[i]++;
                    if (state[i] != 0) {
                        break;
                    }
                }
            }

            return keystreamBlock;
        }
    }

    @Override
    public final void nextBytes(byte[] dest)
            throws SecurityException {

        // synchronize access
        synchronized (this) {

            // argument can be of size 0, but it cannot be null
            if (dest == null) {
                // A null destination is ignored silently.
                return;
            }

            // If the pool contains more than 0 bytes of data, use it to mix
            // the state of the PRNG.
            if (poolPos > 0) {
                // Pending time entropy is mixed in before any output. The whole 64-byte pool is
                // mixed, including stale bytes past poolPos.
                mixSeed(entropyPool);
                poolPos = 0;
            }

            // check if the current block is initialized
            if (keystreamBlock == null) {
                generateBlock();
                // Marking the new block as fully used makes the loop generate a fresh block before
                // copying, so this first block is never output.
                keystreamPos = 20;
            }

            // copy from the delivery block to dest and fill dest with
            // generated blocks
            int pos = 0;
            int remainingLength = dest.length;
            int blockRemainingBytes = 20 - keystreamPos;

            while (remainingLength != 0) {
                if (blockRemainingBytes > 0) {

                    // copy whatever is left in the current 20-byte generated
                    // block
                    if (remainingLength <= blockRemainingBytes) {
                        // When the request ends exactly at the block end, keystreamPos becomes 20
                        // and the next call starts a new block.
                        System.arraycopy(keystreamBlock, keystreamPos, dest,
                                pos, remainingLength);
                        keystreamPos += remainingLength;
                        return;
                    } else {
                        System.arraycopy(keystreamBlock, keystreamPos, dest,
                                pos, blockRemainingBytes);
                        pos += blockRemainingBytes;
                        remainingLength -= blockRemainingBytes;
                        keystreamPos += blockRemainingBytes;
                    }
                }

                // generate a new 20-byte block
                generateBlock();
                // A new block has all 20 bytes available from position 0.
                blockRemainingBytes = 20;
                keystreamPos = 0;
            }
        }
    }
}
