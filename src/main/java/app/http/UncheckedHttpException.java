/*
 * RuntimeException wrapping a cause so it propagates without checked declarations.
 */
package app.http;

public final class UncheckedHttpException extends RuntimeException {
    public UncheckedHttpException(Throwable cause) {
        super(cause);
    }
}
