/*
 * Recursively converts React Native bridge arrays and maps into plain Java lists and maps. toList
 * and toMap call each other for nested values, so a structure of any depth becomes ArrayList and
 * HashMap instances whose leaves are Boolean, Double, String or null.
 */
package ir.dorravo.reactnative;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Simple class to convert a ReadableMap to Map.
 */

public class ReadableMapUtils {

    /**
     * Walks indices in order, so the returned list keeps the array's element order, and an empty
     * array yields an empty list.
     */
    public static List<Object> toList(ReadableArray array) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < array.size(); i++) {
            Object value = null;
            ReadableType type = array.getType(i);
            switch (type) {
                case Null:
                    value = null;
                    break;

                case Boolean:
                    value = array.getBoolean(i);
                    break;

                case Number:
                    // Every number is read as a double, so an integer 3 from JavaScript arrives as
                    // 3.0.
                    value = array.getDouble(i);
                    break;

                case String:
                    value = array.getString(i);
                    break;

                case Map:
                    // Nested maps and arrays recurse, so a deep nesting level means a deep Java
                    // call stack.
                    value = toMap(array.getMap(i));
                    break;

                case Array:
                    value = toList(array.getArray(i));
                    break;

                default:
                    // An unlisted type skips the add, so the element is dropped and later elements
                    // shift down one index.
                    continue;
            }
            list.add(value);
        }

        return list;
    }

    /**
     * Builds a HashMap, so the iteration order of the bridge map is not kept.
     */
    public static Map<String, Object> toMap(ReadableMap readableMap) {
        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        Map<String, Object> map = new HashMap<>();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();

            Object value = null;
            ReadableType type = readableMap.getType(key);
            switch (type) {
                case Null:
                    // A Null entry still gets its key stored with a null value, unlike the default
                    // case below.
                    value = null;
                    break;

                case Boolean:
                    value = readableMap.getBoolean(key);
                    break;

                case Number:
                    value = readableMap.getDouble(key);
                    break;

                case String:
                    value = readableMap.getString(key);
                    break;

                case Map:
                    value = toMap(readableMap.getMap(key));
                    break;

                case Array:
                    value = toList(readableMap.getArray(key));
                    break;

                default:
                    // Unlisted types leave the key out of the result entirely.
                    continue;
            }
            map.put(key, value);
        }

        return map;
    }
}
