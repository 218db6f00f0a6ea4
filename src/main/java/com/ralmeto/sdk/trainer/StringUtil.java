package com.ralmeto.sdk.trainer;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StringUtil {

    /**
     * Null-safe ordering: null sorts before any string, two nulls are equal.
     */
    public static int compare(String lhs, String rhs) {
        if (lhs == null) {
            return rhs == null ? 0 : -1;
        }
        if (rhs == null) {
            return 1;
        }
        return lhs.compareTo(rhs);
    }

    /**
     * Undoes URL (percent) encoding and returns the raw bytes, so "Golden%20Cross" gives the bytes
     * of "Golden Cross"; the caller decides their character set.
     */
    public static byte[] decode(String encoded) throws UnsupportedEncodingException {
        return URLDecoder.decode(encoded, "ISO-8859-1").getBytes("ISO-8859-1");
    }
}
