package net.telvelin.forcelink.mobile.service.impl;

// The server rejected the user's credentials or token; errorCode is the server's code for the reason.
public class UserAuthenticationException extends ForcelinkException {

    private int errorCode;

    public UserAuthenticationException() {
        super();
    }

    public UserAuthenticationException(String message) {
        super(message);
    }

    public UserAuthenticationException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
