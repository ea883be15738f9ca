/*
 * Converts amounts of a size unit to bytes.
 */
package com.britenia.sunday.plugin.base;

public enum DataUnit {
    MEBIBYTES(1024L * 1024L);

    private final long bytes;

    DataUnit(long bytes) {
        this.bytes = bytes;
    }

    public long toBytes(long amount) {
        // For example, 2 gives 2097152.
        return amount * bytes;
    }
}
