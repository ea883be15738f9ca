/*
 * Null checks that return their argument, for use inside assignments.
 */
package com.britenia.libs.proxy.utils;

public final class Preconditions {

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
