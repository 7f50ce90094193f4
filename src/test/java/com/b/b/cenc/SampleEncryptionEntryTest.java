/*
 * Checks SampleEncryptionEntry's size rules, that the pairs it creates keep clear and encrypted
 * counts of any width, and that entries and pairs compare by value.
 */
package com.b.b.cenc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class SampleEncryptionEntryTest {

    @Test
    public void sizeCountsTheIvAndThePairsOnlyWhenThereAreSome() {
        SampleEncryptionEntry entry = new SampleEncryptionEntry();
        // An entry with neither an IV nor pairs takes no bytes.
        assertEquals(0, entry.getSize());
        entry.iv = new byte[8];
        entry.pairs = new SampleEncryptionEntry.SamplePair[0];
        // An empty pairs array adds nothing, not even a count, so only the 8 IV bytes remain.
        assertEquals(8, entry.getSize());
        entry.pairs = new SampleEncryptionEntry.SamplePair[]{
                entry.createPair(1, 2), entry.createPair(3, 4), entry.createPair(5, 6)};
        // 8 IV bytes, a 2-byte pair count and three pairs of 6 bytes each, for 28.
        assertEquals(8 + 2 + 18, entry.getSize());
    }

    @Test
    public void createdPairsKeepTheirCountsAtEveryWidth() {
        SampleEncryptionEntry entry = new SampleEncryptionEntry();
        // Clear counts of 70000 need more than 16 bits; encrypted counts of 3000000000 exceed the
        // signed 32-bit range, and 5000000000 exceeds 32 bits entirely.
        long[][] cases = {{100, 100}, {100, 40000}, {100, 3000000000L},
                {1000, 100}, {1000, 2000000}, {70000, 30000}, {70000, 5000000000L}};
        for (long[] c : cases) {
            SampleEncryptionEntry.SamplePair pair = entry.createPair((int) c[0], c[1]);
            assertEquals(c[0], pair.getClearBytes());
            assertEquals(c[1], pair.getEncryptedBytes());
            // A pair prints as P(clear|encrypted).
            assertEquals("P(" + c[0] + "|" + c[1] + ")", pair.toString());
        }
        assertEquals(entry.createPair(100, 40000), entry.createPair(100, 40000));
        assertNotEquals(entry.createPair(100, 40000), entry.createPair(100, 40001));
    }

    @Test
    public void entriesAreEqualByIvAndPairs() {
        SampleEncryptionEntry a = new SampleEncryptionEntry();
        SampleEncryptionEntry b = new SampleEncryptionEntry();
        a.iv = new byte[]{1, 2};
        b.iv = new byte[]{1, 2};
        // Same IV contents with no pairs on either side compare equal.
        assertEquals(a, b);
        a.pairs = new SampleEncryptionEntry.SamplePair[]{a.createPair(1, 1)};
        assertNotEquals(a, b);
        b.pairs = new SampleEncryptionEntry.SamplePair[]{b.createPair(1, 1)};
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
    }
}
