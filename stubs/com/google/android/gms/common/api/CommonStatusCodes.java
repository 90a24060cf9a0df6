/*
 * Stand-in for Google Play services' CommonStatusCodes: the status codes shared by the APIs,
 * with their published values. They are compile-time constants because callers switch on them.
 */
package com.google.android.gms.common.api;

public final class CommonStatusCodes {

    public static final int SUCCESS = 0;
    public static final int ERROR = 13;
    public static final int TIMEOUT = 15;

    private CommonStatusCodes() {
    }
}
