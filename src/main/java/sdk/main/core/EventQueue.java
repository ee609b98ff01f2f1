/*
 * Keeps analytics events in SharedPref storage and turns them into an upload payload. The
 * recordEvent overloads append one event each; events() drains the store: it reads the stored
 * list, serialises each event with toJSON into a JSON array, removes exactly those events, then
 * URL-encodes the array as UTF-8.
 */
package sdk.main.core;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue {
    private final SharedPref sharedPref;

    void recordEvent(
        final String key,
        final Map<String, String> segmentation,
        final Map<String, Integer> segmentationInt,
        final Map<String, Double> segmentationDouble,
        final Map<String, Long> segmentationLong,
        final Map<String, Boolean> segmentationBoolean,
        final Map<String, JSONObject> segmentationJSONObject,
        final Map<String, JSONArray> segmentationJSONArray,
        final UserDetails uploadUserDetails,
        final UtilsTime.Instant currentInstant
    ) {
        // A null instant stamps the event with the current time.
        final UtilsTime.Instant instantNotNull = currentInstant == null ? UtilsTime.getCurrentInstant() : currentInstant;

        this.sharedPref.addEvent(
            key, segmentation,
            segmentationInt, segmentationDouble, segmentationLong, segmentationBoolean,
            segmentationJSONObject, segmentationJSONArray,
            uploadUserDetails, instantNotNull.timestampMs
        );
    }

    void recordEvent(Event event) {
        this.sharedPref.addEvent(event);
    }

    EventQueue(SharedPref sharedPref) {
        this.sharedPref = sharedPref;
    }

    String events() {
        final List<Event> eventList = this.sharedPref.eventsList();
        final JSONArray eventArray = new JSONArray();

        for (Event event : eventList) {
            eventArray.put(event.toJSON());
        }

        final String json = eventArray.toString();
        // Removal happens before the string is returned, so these events are gone from storage
        // even if the payload is never sent.
        this.sharedPref.removeEvents(eventList);

        String result = json;

        try {
            // UTF-8 is always supported, so this catch is not expected to run; if it did, the raw
            // JSON would be returned.
            result = URLEncoder.encode(json, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
        }

        return result;
    }

    SharedPref getSharedPref() {
        return sharedPref;
    }

    int size() {
        return this.sharedPref.events().length;
    }
}
