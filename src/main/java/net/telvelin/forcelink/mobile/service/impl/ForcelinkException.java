package net.telvelin.forcelink.mobile.service.impl;

// Base of the service's checked failures (communication, authentication, server data).
public class ForcelinkException extends Exception {

    public ForcelinkException() {
        super();
    }

    public ForcelinkException(String message) {
        super(message);
    }

    public ForcelinkException(Throwable cause) {
        super(cause);
    }
}
