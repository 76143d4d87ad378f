package net.telvelin.forcelink.mobile.util;

// The login field holds "subscriber@host" or "subscriber#host".
public class HostUtils {

    // The part after the last '@' or '#', "" when there is none.
    public static String getHost(String subscriberAndHost) {
        if (subscriberAndHost == null) return "";
        int at = Math.max(subscriberAndHost.lastIndexOf('@'), subscriberAndHost.lastIndexOf('#'));
        return at < 0 ? "" : subscriberAndHost.substring(at + 1);
    }
}
