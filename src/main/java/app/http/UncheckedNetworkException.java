/*
 * UncheckedIOException wrapping an IOException, for code paths that cannot declare checked
 * exceptions.
 */
package app.http;

import java.io.IOException;
import java.io.UncheckedIOException;

public class UncheckedNetworkException extends UncheckedIOException {
    public UncheckedNetworkException(IOException e) {
        super(e);
    }
}
