/*
 * Stores SDK state in one private SharedPreferences file. It holds plain string preferences, the
 * event queue as a JSON array under a single key, the cache of push ids, and in-app messages
 * stored per user or device id through Gson. Each event operation reads the whole array, changes a
 * list and writes it back; the event methods are synchronized on the instance so these
 * read-modify-write steps do not interleave. The push cache methods are static and take a Context,
 * opening the same preferences file directly.
 */
package sdk.main.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * The SDK's local storage: its preferences, the event queue and the cache of received push ids.
 */
public class SharedPref {
    static final String PREFERENCES = "ir.[Intrack].android.api.SharedPref";
    static final String EVENTS_KEY = "ir.[Intrack].android.api.events";
    static final String PUSH_CACHE_KEY = "ir.[Intrack].android.api.push_cache";
    static final String ADVERTISING_ID_KEY = "ir.[Intrack].android.api.advertising_id";
    /**
     * One megabyte; toBytes turns it into 1048576 bytes for maxStorageBytes.
     */
    static final double DEFAULT_MAX_STORAGE_MB = 1;

    private final SharedPreferences preferences;
    private final ModuleLog L;
    /**
     * The event queue is kept within this many bytes, dropping the oldest events first.
     */
    long maxStorageBytes = toBytes(DEFAULT_MAX_STORAGE_MB);

    public SharedPref(Context context, ModuleLog logger) {
        this.preferences = preferences(context);
        this.L = logger;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    static long toBytes(double megabytes) {
        // The cast drops any fraction of a byte; for example, 0.5 MB gives 524288.
        return (long) (megabytes * 1024 * 1024);
    }

    public String getPreference(String key) {
        return preferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    public void setPreference(String key, String value) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getPreference already sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    String getCachedAdvertisingId() {
        return getPreference(ADVERTISING_ID_KEY);
    }

    void addEvent(
        final String key,
        final Map<String, String> segmentation,
        final Map<String, Integer> segmentationInt,
        final Map<String, Double> segmentationDouble,
        final Map<String, Long> segmentationLong,
        final Map<String, Boolean> segmentationBoolean,
        final Map<String, JSONObject> segmentationJSONObject,
        final Map<String, JSONArray> segmentationJSONArray,
        final UserDetails userDetails,
        final long timestamp
    ) {
        JSONObject json = new JSONObject();
        // The seven typed maps are merged into one JSON object in this order, so a key present in
        // more than one map keeps the value from the later map.
        for (Map<String, ?> values : new Map[]{segmentation, segmentationInt, segmentationDouble, segmentationLong,
            segmentationBoolean, segmentationJSONObject, segmentationJSONArray}) {
            if (values != null) {
                for (Map.Entry<String, ?> entry : values.entrySet()) {
                    try {
                        // A JSONException, such as the one raised for a NaN or infinite double,
                        // drops only that entry and keeps the rest.
                        json.put(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        L.w("[SharedPref] segmentation value dropped: " + entry.getKey());
                    }
                }
            }
        }
        addEvent(new Event(key, json, timestamp, userDetails == null ? null : userDetails.toJSON()));
    }

    synchronized void addEvent(Event event) {
        // The new event is appended before the size check, so it is the last event to be dropped.
        List<String> events = new ArrayList<>(Arrays.asList(events()));
        events.add(event.toJSON().toString());
        long size = 0;
        for (String stored : events) {
            size += byteSize(stored);
        }
        // The oldest events go first until the UTF-8 total fits. With a 100-byte limit, stored
        // events of 60 and 30 bytes and a new 40-byte event, the 60-byte event is dropped and 70
        // bytes remain. An event larger than the whole limit empties the list, itself included.
        while (size > maxStorageBytes && !events.isEmpty()) {
            size -= byteSize(events.remove(0));
            L.w("[SharedPref] local storage limit reached, the oldest event is dropped");
        }
        storeEvents(events);
    }

    synchronized String[] events() {
        JSONArray array = parseArray(getPreference(EVENTS_KEY));
        String[] events = new String[array.length()];
        for (int i = 0; i < array.length(); i++) {
            // Each element is turned back into its own JSON text, the form that addEvent measures
            // and removeEvents compares.
            events[i] = array.optJSONObject(i).toString();
        }
        return events;
    }

    synchronized List<Event> eventsList() {
        List<Event> events = new ArrayList<>();
        for (String stored : events()) {
            events.add(Event.fromJSON(parseObject(stored)));
        }
        return events;
    }

    synchronized void removeEvents(Collection<Event> eventsToRemove) {
        List<String> events = new ArrayList<>();
        for (String stored : events()) {
            // Matching goes through Event.equals, so a stored event is removed when its parsed
            // form serializes to the same JSON as a given event; every duplicate of it is removed
            // as well.
            if (!eventsToRemove.contains(Event.fromJSON(parseObject(stored)))) {
                events.add(stored);
            }
        }
        storeEvents(events);
    }

    private void storeEvents(List<String> events) {
        JSONArray array = new JSONArray();
        for (String stored : events) {
            // The strings are parsed back into objects so the array holds nested JSON rather than
            // escaped strings; a string that cannot be parsed becomes an empty object.
            array.put(parseObject(stored));
        }
        setPreference(EVENTS_KEY, array.toString());
    }

    private static long byteSize(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    public static PushAmpCacheMessage getCachedPushMessage(String id, Context context) {
        for (PushAmpCacheMessage message : getCachedPushMessages(context)) {
            // The first cached entry with a matching id is returned, and null when none matches.
            if (message.getId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /**
     * A message whose id is cached already replaces the cached one when replace is true, and is
     * ignored otherwise.
     */
    public static synchronized void addCachedPushMessage(PushAmpCacheMessage message, Context context, boolean replace) {
        JSONArray cached = new JSONArray();
        // The cache is rebuilt without the matching entry and the new message is appended at the
        // end, so a replaced message moves to the end of the list.
        for (PushAmpCacheMessage stored : getCachedPushMessages(context)) {
            if (stored.getId().equals(message.getId())) {
                if (!replace) {
                    return;
                }
            } else {
                cached.put(toJSON(stored));
            }
        }
        cached.put(toJSON(message));
        // The write goes through a new preferences handle rather than setPreference, because this
        // method is static and has no instance.
        preferences(context).edit().putString(PUSH_CACHE_KEY, cached.toString()).apply();
    }

    public static List<PushAmpCacheMessage> getCachedPushMessages(Context context) {
        JSONArray array = parseArray(preferences(context).getString(PUSH_CACHE_KEY, null));
        List<PushAmpCacheMessage> messages = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            // Missing fields read as an empty id and showed as false.
            messages.add(new PushAmpCacheMessage(json.optString("id"), json.optBoolean("showed")));
        }
        return messages;
    }

    private static JSONObject toJSON(PushAmpCacheMessage message) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", message.getId());
            json.put("showed", message.getShowed());
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static JSONArray parseArray(String json) {
        try {
            // Absent and malformed text both give an empty array, so callers never have to handle
            // a parse error.
            return json == null ? new JSONArray() : new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONObject parseObject(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static final String IAM_MESSAGES_KEY = "ir.[Intrack].android.api.iam_messages.";

    /**
     * The in-app messages stored under a user or device id, in arrival order; empty when none.
     */
    public LinkedHashMap<String, IAMMessage> getIAMessages(String key) {
        String json = getPreference(IAM_MESSAGES_KEY + key);
        // Gson returns null for the text "null", which setIAMessages writes for a null map; that
        // case becomes an empty map below.
        LinkedHashMap<String, IAMMessage> messages = json == null ? null
            : new Gson().fromJson(json, new TypeToken<LinkedHashMap<String, IAMMessage>>() {
            }.getType());
        return messages == null ? new LinkedHashMap<>() : messages;
    }

    public void setIAMessages(LinkedHashMap<String, IAMMessage> messages, String key) {
        // Each user or device id gets its own entry under the prefix plus the key, and the
        // LinkedHashMap type keeps the insertion order through the round trip.
        setPreference(IAM_MESSAGES_KEY + key, new Gson().toJson(messages));
    }
}
