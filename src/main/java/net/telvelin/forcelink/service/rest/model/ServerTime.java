package net.telvelin.forcelink.service.rest.model;

// The server's clock: epoch ms (0 when unknown) and its formatted text.
public class ServerTime {

    public long serverTime;
    public String serverTimeString;

    public long getServerTime() {
        return serverTime;
    }

    public String getServerTimeString() {
        return serverTimeString;
    }
}
