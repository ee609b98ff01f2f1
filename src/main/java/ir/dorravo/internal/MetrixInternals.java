package ir.dorravo.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * Single shared registry of the library's components, each kept under its class.
 */
public final class MetrixInternals {
    public static final MetrixInternals INSTANCE = new MetrixInternals();

    private final Map<Class<?>, Object> components = new HashMap<>();

    private MetrixInternals() {
    }

    public synchronized <T> void registerComponent(Class<T> type, T component) {
        components.put(type, component);
    }

    /**
     * Returns null when no component was registered under the class.
     */
    public synchronized <T> T getComponent(Class<T> type) {
        return type.cast(components.get(type));
    }
}
