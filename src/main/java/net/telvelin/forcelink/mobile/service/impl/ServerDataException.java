package net.telvelin.forcelink.mobile.service.impl;

// The server failed, is unavailable or sent data that could not be read.
public class ServerDataException extends ForcelinkException {

    public ServerDataException() {
        super();
    }

    public ServerDataException(String message) {
        super(message);
    }

    public ServerDataException(Throwable cause) {
        super(cause);
    }
}
