package cn.lormerel.ares.framework.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

/**
 * A SecureRandom whose output depends only on the seed given to {@link #setSeed(byte[])}: the same
 * seed always gives the same bytes. AESUtil uses it to derive the same AES key from the same
 * password on every run (the platform no longer offers a seedable SHA1PRNG).
 */
public class SecureRandomImpl extends SecureRandom {

    public SecureRandomImpl() {
        super(new DerivingSpi(), null);
    }

    /**
     * Output block i is SHA-256(seed || i); seeds given before the first output are concatenated.
     */
    private static final class DerivingSpi extends SecureRandomSpi {
        private byte[] seed = new byte[0];
        private byte[] block;
        private int blockPos;
        private long counter;

        @Override
        protected synchronized void engineSetSeed(byte[] newSeed) {
            byte[] joined = new byte[seed.length + newSeed.length];
            System.arraycopy(seed, 0, joined, 0, seed.length);
            System.arraycopy(newSeed, 0, joined, seed.length, newSeed.length);
            seed = joined;
            block = null;
            counter = 0;
        }

        @Override
        protected synchronized void engineNextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                if (block == null || blockPos == block.length) {
                    block = nextBlock();
                    blockPos = 0;
                }
                bytes[i] = block[blockPos++];
            }
        }

        private byte[] nextBlock() {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(seed);
                long c = counter++;
                for (int i = 0; i < 8; i++) {
                    digest.update((byte) (c >>> (8 * i)));
                }
                return digest.digest();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            byte[] bytes = new byte[numBytes];
            new SecureRandom().nextBytes(bytes);
            return bytes;
        }
    }
}
