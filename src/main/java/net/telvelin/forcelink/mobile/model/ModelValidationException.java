/*
 * Unchecked exception that carries only a message, so callers need not declare it.
 */
package net.telvelin.forcelink.mobile.model;

public class ModelValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ModelValidationException(String message) {
        super(message);
    }
}
