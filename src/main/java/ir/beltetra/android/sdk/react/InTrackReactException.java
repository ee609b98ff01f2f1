package ir.beltetra.android.sdk.react;

/**
 * A JavaScript error passed on from React Native; its message is the error text JavaScript gave.
 */
public class InTrackReactException extends Exception {
    public InTrackReactException(String err, String nonfatal, String segments) {
        super(err);
    }
}
