/*
 * Holds one queued event and converts it to and from the JSON object that SharedPref keeps in its
 * event list. toJSON writes the key, segmentation and timestamp, and adds userDetails only when it
 * is present. fromJSON reads them back with opt lookups, so missing fields become an empty key,
 * null objects and a zero timestamp. Equality and hashing both work on the JSON text, and that is
 * how SharedPref.removeEvents matches parsed events against stored ones.
 */
package sdk.main.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One queued event: its key, segmentation, timestamp and, for user events, the user's details.
 */
class Event {
    static final String KEY = "key";
    static final String SEGMENTATION = "segmentation";
    static final String TIMESTAMP = "timestamp";
    static final String USER_DETAILS = "userDetails";

    final String key;
    final JSONObject segmentation;
    final long timestamp;
    final JSONObject userDetails;

    Event(String key, JSONObject segmentation, long timestamp, JSONObject userDetails) {
        this.key = key;
        this.segmentation = segmentation;
        this.timestamp = timestamp;
        this.userDetails = userDetails;
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY, key);
            json.put(SEGMENTATION, segmentation);
            json.put(TIMESTAMP, timestamp);
            if (userDetails != null) {
                json.put(USER_DETAILS, userDetails);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    static Event fromJSON(JSONObject json) {
        return new Event(json.optString(KEY), json.optJSONObject(SEGMENTATION), json.optLong(TIMESTAMP),
            json.optJSONObject(USER_DETAILS));
    }

    @Override
    public boolean equals(Object other) {
        // Two events are equal only when their JSON texts match, and hashCode hashes the same
        // text, so the two stay consistent.
        return other instanceof Event && toJSON().toString().equals(((Event) other).toJSON().toString());
    }

    @Override
    public int hashCode() {
        return toJSON().toString().hashCode();
    }
}
