/*
 * Reads a push data map into typed fields once, in the constructor, and keeps a copy of the raw
 * map. Writing to a parcel stores only that map; the Parcel constructor reads it back and runs the
 * same parsing again, so both sides end up with the same fields. Malformed JSON in customData,
 * buttons or timerTemplate becomes an IllegalArgumentException.
 */
package sdk.main.core.pushmessaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push payload read into its parts. The payload's keys are the names of the members below;
 * buttons, timerTemplate and customData come as JSON text. The payload itself is what is
 * parcelled, so the receiving side reads it the same way.
 */
public abstract class PushMessage implements Parcelable {
    /**
     * This copy of the raw payload is the only state that goes into a parcel, so every other field
     * must be derivable from it.
     */
    private final HashMap<String, String> data;
    private final String id;
    private final String title;
    private final String message;
    private final String link;
    private final String sound;
    private final String media;
    private final int badge;
    private final MessageType type;
    private final boolean sticky;
    private final String dismissLabel;
    private final String titleColor;
    private final String messageColor;
    /**
     * Filled only during construction; getCustomData and getButtons hand out these same instances.
     */
    private final HashMap<String, Object> customData = new HashMap<>();
    private final List<PushMessageButton> buttons = new ArrayList<>();
    private TimerTemplate timerTemplate;

    protected PushMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
        id = data.get("id");
        title = data.get("title");
        message = data.get("message");
        link = data.get("link");
        sound = data.get("sound");
        media = data.get("media");
        // A missing badge gives 0; a non-numeric one makes parseInt throw NumberFormatException,
        // which the JSON catch below does not wrap.
        badge = data.get("badge") == null ? 0 : Integer.parseInt(data.get("badge"));
        type = MessageType.Companion.fromString(data.get("type"));
        // parseBoolean is true only for "true" in any case, so a missing or other value means not
        // sticky.
        sticky = Boolean.parseBoolean(data.get("sticky"));
        dismissLabel = data.get("dismissLabel");
        titleColor = data.get("titleColor");
        messageColor = data.get("messageColor");
        try {
            // Values keep their JSON types: {"k":"v"} stores the string "v", and nested objects or
            // arrays stay as org.json objects.
            if (data.get("customData") != null) {
                JSONObject custom = new JSONObject(data.get("customData"));
                for (Iterator<String> keys = custom.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    customData.put(key, custom.get(key));
                }
            }
            if (data.get("buttons") != null) {
                JSONArray array = new JSONArray(data.get("buttons"));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject button = array.getJSONObject(i);
                    // optString and optInt fill a button with no title with "" and a button with a
                    // missing or non-numeric icon with 0.
                    buttons.add(new PushMessageButton(button.optString("title"), button.optInt("icon")));
                }
            }
            if (data.get("timerTemplate") != null) {
                JSONObject timer = new JSONObject(data.get("timerTemplate"));
                // Absent string fields in the timer JSON become null through the null fallback.
                // duration is null when absent, and getLong throws when it is present but not a
                // number; the catch below turns that into an IllegalArgumentException.
                timerTemplate = new TimerTemplate(
                        TimerType.Companion.fromString(timer.optString("type", null)),
                        CountDownType.Companion.fromString(timer.optString("countDownType", null)),
                        timer.has("duration") ? timer.getLong("duration") : null,
                        timer.optString("endTime", null),
                        timer.optString("timeColor", null),
                        timer.optString("progressBarColor", null));
            }
        } catch (JSONException e) {
            // The JSONException stays attached as the cause, so the original parse message and
            // stack remain available.
            throw new IllegalArgumentException("Malformed push payload: " + e.getMessage(), e);
        }
    }

    protected PushMessage(Parcel in) {
        // Rebuilding through the map constructor keeps the parsing logic in one place for both new
        // and unparcelled messages.
        this(readData(in));
    }

    private static Map<String, String> readData(Parcel in) {
        HashMap<String, String> data = new HashMap<>();
        // The map was written by writeToParcel from String keys and values, so String's class
        // loader is enough to read it back.
        in.readMap(data, String.class.getClassLoader());
        return data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parsed fields are not written; the reading side derives them again from this map.
        dest.writeMap(data);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public String getSound() {
        return sound;
    }

    public String getMedia() {
        return media;
    }

    public int getBadge() {
        return badge;
    }

    public HashMap<String, Object> getCustomData() {
        return customData;
    }

    public MessageType getType() {
        return type;
    }

    public List<PushMessageButton> getButtons() {
        return buttons;
    }

    public boolean getSticky() {
        return sticky;
    }

    public String getDismissLabel() {
        return dismissLabel;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getMessageColor() {
        return messageColor;
    }

    public TimerTemplate getTimerTemplate() {
        return timerTemplate;
    }
}
