/*
 * Holds no members, and its private constructor blocks any instance.
 */
package ir.dorravo.reactnative;

public final class ReactNativeConstants {
    private ReactNativeConstants() {
    }
}
