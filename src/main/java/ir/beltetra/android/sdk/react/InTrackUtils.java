package ir.beltetra.android.sdk.react;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import ir.dorravo.reactnative.ReadableMapUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.main.core.inappmessaging.model.message.IAMMessage;

/**
 * Conversions between React Native's maps and arrays, JSON and the SDK's types, and the names of
 * the events sent to JavaScript.
 */
public class InTrackUtils {
    /**
     * Manifest meta-data key whose value is the drawable id of the push notification icon.
     */
    public static final String PUSH_DEFAULT_ICON = "ir.beltetra.android.sdk.react.push_default_icon";
    public static final String PUSH_MESSAGE_CLICKED_EVENT = "InTrackPushMessageClicked";
    public static final String INAPP_MESSAGE_CLICKED_EVENT = "InTrackInAppMessageClicked";
    public static final String INAPP_MESSAGE_DISSMISED_EVENT = "InTrackInAppMessageDismissed";
    public static final String INAPP_MESSAGE_TRIGGERED_EVENT = "InTrackInAppMessageTriggered";

    /**
     * Nested maps and arrays become JSON objects and arrays; numbers are doubles.
     */
    static JSONObject readableMapToJsonObject(ReadableMap map) {
        return new JSONObject(ReadableMapUtils.toMap(map));
    }

    /**
     * Element 0 (the event name) is skipped; the rest are key, value pairs. A last key with no
     * value is dropped.
     */
    static Map<String, Object> mapifyEventReadableArray(ReadableArray array) {
        List<Object> items = ReadableMapUtils.toList(array);
        Map<String, Object> segmentation = new HashMap<>();
        for (int i = 1; i + 1 < items.size(); i += 2) {
            segmentation.put(String.valueOf(items.get(i)), items.get(i + 1));
        }
        return segmentation;
    }

    /**
     * The message's fields as its JSON gives them; a message whose JSON can't be read gives only
     * an "error" field.
     */
    static WritableMap convertInAppMessage(IAMMessage message) {
        try {
            return convertJsonToMap(new JSONObject(message.toString()));
        } catch (JSONException e) {
            WritableMap error = Arguments.createMap();
            error.putString("error", e.getMessage());
            return error;
        }
    }

    /**
     * Numbers become doubles, JSON null a null value, and nested objects and arrays are converted
     * too.
     */
    static WritableMap convertJsonToMap(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    static WritableArray convertJsonToArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(convertJsonToMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(convertJsonToArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
