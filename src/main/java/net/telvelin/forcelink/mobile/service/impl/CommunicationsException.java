package net.telvelin.forcelink.mobile.service.impl;

// The server could not be reached or answered with an unexpected status.
public class CommunicationsException extends ForcelinkException {

    public CommunicationsException() {
        super();
    }

    public CommunicationsException(String message) {
        super(message);
    }
}
