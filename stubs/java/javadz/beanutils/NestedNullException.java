// Stand-in for javadz.beanutils.NestedNullException (no artifact holds it): thrown when a nested path meets a null value.
package javadz.beanutils;

public class NestedNullException extends IllegalArgumentException {
    public NestedNullException(String message, Throwable cause) {
        super(message, cause);
    }
}
