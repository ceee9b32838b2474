/*
 * Builds hash codes incrementally by multiplying the running hash by 37 and adding the next value,
 * with null adding 0 and arrays folded in element by element.
 */
package com.mivorio.dev31753.app37828;

import java.lang.reflect.Array;

public final class HashUtil {
    public static int combine(int prevHash, int newHash) {
        return prevHash * 37 + newHash;
    }

    public static int appendHash(int prevHash, Object key) {
        int hash = prevHash;
        if (key == null) {
            hash = combine(prevHash, 0);
        } else if (key.getClass().isArray()) {
            int length = Array.getLength(key);

            for (int i = 0; i < length; ++i) {
                hash = appendHash(hash, Array.get(key, i));
            }
        } else {
            hash = combine(prevHash, key.hashCode());
        }

        return hash;
    }

    public static int hashLong(long value) {
        // XOR folds the high 32 bits into the low ones; 851 equals 23 * 37, so this matches
        // combine(23, folded).
        return 851 + (int) (value ^ value >>> 32);
    }
}
