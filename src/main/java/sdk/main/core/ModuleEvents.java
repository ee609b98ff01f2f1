/*
 * Validates the event key, sorts the loose segmentation map into typed maps for the EventQueue,
 * and then notifies every module that implements InTrackEventListener. App events and SDK events
 * share one path and differ only in the isSystemEvent flag passed to listeners. Recording is
 * synchronous: the queue write happens before any listener runs, and all listeners receive the
 * same timestamp.
 */
package sdk.main.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Queues events through the EventQueue and raises each one to every module that listens.
 */
public class ModuleEvents extends ModuleBase {
    /**
     * Implemented by the modules that react to recorded events.
     */
    public interface InTrackEventListener {
        void onEventRaised(String key, Map<String, Object> data, UserDetails userDetails, UtilsTime.Instant timestamp, boolean isHistory, boolean isAutoLogEvent);
    }

    final EventQueue eventQueue;

    ModuleEvents(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        eventQueue = new EventQueue(config.sharedPref);
    }

    /**
     * Records an event of the app.
     */
    public void recordEvent(String key, Map<String, Object> segmentation) {
        recordEvent(key, segmentation, null, false);
    }

    /**
     * Records an event of the SDK itself.
     */
    public void recordSystemEvent(String key, Map<String, Object> segmentation) {
        recordEvent(key, segmentation, null, true);
    }

    /**
     * The key check comes first, so a null or empty key produces neither a queued event nor a
     * listener call.
     */
    void recordEvent(String key, Map<String, Object> segmentation, UserDetails userDetails, boolean isSystemEvent) {
        if (key == null || key.isEmpty()) {
            _int.L.e("[ModuleEvents] an event needs a key, it is not recorded");
            return;
        }
        Map<String, String> strings = new HashMap<>();
        Map<String, Integer> integers = new HashMap<>();
        Map<String, Double> doubles = new HashMap<>();
        Map<String, Long> longs = new HashMap<>();
        Map<String, Boolean> booleans = new HashMap<>();
        Map<String, JSONObject> objects = new HashMap<>();
        Map<String, JSONArray> arrays = new HashMap<>();
        if (segmentation != null) {
            for (Map.Entry<String, Object> entry : segmentation.entrySet()) {
                Object value = entry.getValue();
                // The order of checks matters: Integer and Long are caught before the general
                // Number branch, so only other numeric types, such as Float, Double or BigDecimal,
                // are widened to double; for example, 1.5f is stored as 1.5.
                if (value instanceof Integer) {
                    integers.put(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    longs.put(entry.getKey(), (Long) value);
                } else if (value instanceof Number) {
                    doubles.put(entry.getKey(), ((Number) value).doubleValue());
                } else if (value instanceof Boolean) {
                    booleans.put(entry.getKey(), (Boolean) value);
                } else if (value instanceof JSONObject || value instanceof Map) {
                    // A Map or Collection is wrapped in a new JSONObject or JSONArray; values that
                    // are already JSON types pass through unchanged.
                    objects.put(entry.getKey(), value instanceof Map ? new JSONObject((Map<?, ?>) value) : (JSONObject) value);
                } else if (value instanceof JSONArray || value instanceof Collection) {
                    arrays.put(entry.getKey(), value instanceof Collection ? new JSONArray((Collection<?>) value) : (JSONArray) value);
                } else if (value != null) {
                    strings.put(entry.getKey(), value.toString());
                }
            }
        }
        UtilsTime.Instant instant = UtilsTime.getCurrentInstant();
        eventQueue.recordEvent(key, strings, integers, doubles, longs, booleans, objects, arrays, userDetails, instant);
        // Listeners receive the original segmentation map, including any null values dropped
        // above, and isHistory is always false on this path.
        for (ModuleBase module : _int.modules) {
            if (module instanceof InTrackEventListener) {
                ((InTrackEventListener) module).onEventRaised(key, segmentation, userDetails, instant, false, isSystemEvent);
            }
        }
    }
}
