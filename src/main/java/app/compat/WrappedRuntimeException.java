/*
 * An unchecked exception that carries another Throwable as its cause.
 */
package app.compat;

public class WrappedRuntimeException extends RuntimeException {
    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }
}
