package com.b.b.cenc;

import com.coremedia.iso.Hex;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Represents one sample's entry aux encryption data.
 */
public class SampleEncryptionEntry {
    public byte[] iv;
    public SamplePair[] pairs;

    {
        // By default an entry has an empty IV and no pairs, so getSize() is 0.
        iv = new byte[0];
        pairs = null;
    }

    /**
     * Returns the entry's size.
     *
     * @return size
     */
    public int getSize() {
        // The size is the IV bytes alone when pairs is null or empty. Otherwise it adds a 2-byte
        // count and 6 bytes per pair. For example, an 8-byte IV with 3 pairs gives 8 + 2 + 18 =
        // 28.
        int size = iv.length;
        if (pairs != null && pairs.length > 0) {
            size += 2;
            size += pairs.length * 6;
        }
        return size;
    }

    /**
     * Creates pairs based on the information supplied by the parameters.
     *
     * @param clearBytes number of clear bytes
     * @param encBytes   number of encrypted bytes
     * @return pair
     */
    public SamplePair createPair(int clearBytes, long encBytes) {
        // Picks the narrowest storage for each count by upper bound alone. For example, clearBytes
        // 100 with encBytes 40000 yields PairByteInt, since 40000 exceeds Short.MAX_VALUE.
        if (clearBytes <= Byte.MAX_VALUE) {
            if (encBytes <= Byte.MAX_VALUE) {
                return new PairByteByte(clearBytes, encBytes);
            } else if (encBytes <= Short.MAX_VALUE) {
                return new PairByteShort(clearBytes, encBytes);
            } else if (encBytes <= Integer.MAX_VALUE) {
                return new PairByteInt(clearBytes, encBytes);
            } else {
                // Only encrypted counts above Integer.MAX_VALUE keep a full long field.
                return new PairByteLong(clearBytes, encBytes);
            }
        } else if (clearBytes <= Short.MAX_VALUE) {
            if (encBytes <= Byte.MAX_VALUE) {
                return new PairShortByte(clearBytes, encBytes);
            } else if (encBytes <= Short.MAX_VALUE) {
                return new PairShortShort(clearBytes, encBytes);
            } else if (encBytes <= Integer.MAX_VALUE) {
                return new PairShortInt(clearBytes, encBytes);
            } else {
                return new PairShortLong(clearBytes, encBytes);
            }
        } else {
            // clearBytes is an int parameter, so this branch stores it uncast.
            if (encBytes <= Byte.MAX_VALUE) {
                return new PairIntByte(clearBytes, encBytes);
            } else if (encBytes <= Short.MAX_VALUE) {
                return new PairIntShort(clearBytes, encBytes);
            } else if (encBytes <= Integer.MAX_VALUE) {
                return new PairIntInt(clearBytes, encBytes);
            } else {
                return new PairIntLong(clearBytes, encBytes);
            }
        }
    }

    /**
     * Defines the encrypted and clear bytes in an encrypted sample.
     */
    public interface SamplePair {
        /**
         * Returns the number of encrypted bytes.
         *
         * @return encrypted bytes
         */
        long getEncryptedBytes();

        /**
         * Returns the number of clear bytes.
         *
         * @return clear bytes
         */
        int getClearBytes();
    }

    /**
     * Abstract representation of a <code>SamplePair</code>. Its <code>equals</code>
     * and <code>toString</code> methods are overridden.
     */
    private abstract class AbstractPair implements SamplePair {
        /**
         * Equality requires the same concrete pair class, so equal counts held in different
         * storage classes do not match. Pairs built by createPair from equal values always get the
         * same class.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            SamplePair pair = (SamplePair) o;

            return getClearBytes() == pair.getClearBytes() && getEncryptedBytes() == pair.getEncryptedBytes();
        }

        @Override
        public int hashCode() {
            return 31 * getClearBytes() + (int) (getEncryptedBytes() ^ (getEncryptedBytes() >>> 32));
        }

        @Override
        public String toString() {
            return "P(" + getClearBytes() + "|" + getEncryptedBytes() + ")";
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes and encrypted bytes in a byte.
     */
    private class PairByteByte extends AbstractPair {
        private byte clearBytes;
        private byte encryptedBytes;

        public PairByteByte(int clearBytes, long encryptedBytes) {
            // These narrowing casts keep the value only because createPair chose this class for
            // the value's range. Constructing it directly with larger numbers would wrap them.
            this.clearBytes = (byte) clearBytes;
            this.encryptedBytes = (byte) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }


    /**
     * Represents a <code>SamplePair</code> with clear bytes in a byte and encrypted bytes in a short.
     */
    private class PairByteShort extends AbstractPair {
        private byte clearBytes;
        private short encryptedBytes;

        public PairByteShort(int clearBytes, long encryptedBytes) {
            this.clearBytes = (byte) clearBytes;
            this.encryptedBytes = (short) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in a byte and encrypted bytes in an int.
     */
    private class PairByteInt extends AbstractPair {
        private byte clearBytes;
        private int encryptedBytes;

        public PairByteInt(int clearBytes, long encryptedBytes) {
            this.clearBytes = (byte) clearBytes;
            this.encryptedBytes = (int) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in a byte and encrypted bytes in a long.
     */
    private class PairByteLong extends AbstractPair {
        private byte clearBytes;
        private long encryptedBytes;

        public PairByteLong(int clearBytes, long encryptedBytes) {
            this.clearBytes = (byte) clearBytes;
            this.encryptedBytes = encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in a short and encrypted bytes in a byte.
     */
    private class PairShortByte extends AbstractPair {
        private short clearBytes;
        private byte encryptedBytes;

        public PairShortByte(int clearBytes, long encryptedBytes) {
            this.clearBytes = (short) clearBytes;
            this.encryptedBytes = (byte) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes and encrypted bytes in a short.
     */
    private class PairShortShort extends AbstractPair {
        private short clearBytes;
        private short encryptedBytes;

        public PairShortShort(int clearBytes, long encryptedBytes) {
            this.clearBytes = (short) clearBytes;
            this.encryptedBytes = (short) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in a short and encrypted bytes in an int.
     */
    private class PairShortInt extends AbstractPair {
        private short clearBytes;
        private int encryptedBytes;

        public PairShortInt(int clearBytes, long encryptedBytes) {
            this.clearBytes = (short) clearBytes;
            this.encryptedBytes = (int) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in a short and encrypted bytes in a long.
     */
    private class PairShortLong extends AbstractPair {
        private short clearBytes;
        private long encryptedBytes;

        public PairShortLong(int clearBytes, long encryptedBytes) {
            this.clearBytes = (short) clearBytes;
            this.encryptedBytes = encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in an int and encrypted bytes in a byte.
     */
    private class PairIntByte extends AbstractPair {
        private int clearBytes;
        private byte encryptedBytes;

        public PairIntByte(int clearBytes, long encryptedBytes) {
            this.clearBytes = clearBytes;
            this.encryptedBytes = (byte) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in an int and encrypted bytes in a short.
     */
    private class PairIntShort extends AbstractPair {
        private int clearBytes;
        private short encryptedBytes;

        public PairIntShort(int clearBytes, long encryptedBytes) {
            this.clearBytes = clearBytes;
            this.encryptedBytes = (short) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes and encrypted bytes in an int.
     */
    private class PairIntInt extends AbstractPair {
        private int clearBytes;
        private int encryptedBytes;

        public PairIntInt(int clearBytes, long encryptedBytes) {
            this.clearBytes = clearBytes;
            this.encryptedBytes = (int) encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Represents a <code>SamplePair</code> with clear bytes in an int and encrypted bytes in a long.
     */
    private class PairIntLong extends AbstractPair {
        private int clearBytes;
        private long encryptedBytes;

        public PairIntLong(int clearBytes, long encryptedBytes) {
            this.clearBytes = clearBytes;
            this.encryptedBytes = encryptedBytes;
        }

        @Override
        public int getClearBytes() {
            return clearBytes;
        }

        @Override
        public long getEncryptedBytes() {
            return encryptedBytes;
        }
    }

    /**
     * Compares the <code>o</code> with this instance based on its iv and pairs.
     *
     * @param o the reference object with which to compare.
     * @return <code>true</code> if this object is the same as the obj
     * argument; <code>false</code> otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SampleEncryptionEntry entry = (SampleEncryptionEntry) o;

        // Pairs match when both are null or when they are element-wise equal. An empty array does
        // not match null.
        return Arrays.equals(iv, entry.iv) &&
                !(pairs != null ? !Arrays.equals(pairs, entry.pairs) : entry.pairs != null);

    }

    /**
     * Returns a hash code value for the object.
     *
     * @return a hash code value for this object.
     */
    @Override
    public int hashCode() {
        int result = iv != null ? Arrays.hashCode(iv) : 0;
        result = 31 * result + (pairs != null ? Arrays.hashCode(pairs) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Entry{" +
                "iv=" + Hex.encodeHex(iv) +
                ", pairs=" + Arrays.toString(pairs) +
                '}';
    }
}
