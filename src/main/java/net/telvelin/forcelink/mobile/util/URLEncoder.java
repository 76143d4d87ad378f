package net.telvelin.forcelink.mobile.util;

import java.io.UnsupportedEncodingException;

// application/x-www-form-urlencoded encoding of a query value in the given charset.
public class URLEncoder {

    public static String encode(String s, String enc) throws UnsupportedEncodingException {
        return java.net.URLEncoder.encode(s, enc);
    }
}
