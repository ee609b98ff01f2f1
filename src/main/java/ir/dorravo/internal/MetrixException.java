package ir.dorravo.internal;

/**
 * Error raised by the library's own parts, e.g. when a component they need is not available.
 */
public class MetrixException extends Exception {
    public MetrixException(String message) {
        super(message);
    }
}
