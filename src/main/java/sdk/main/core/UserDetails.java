package sdk.main.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's id and profile values, as login and profile updates send them. T is the concrete type
 * the setters return.
 */
public class UserDetails<T extends UserDetails<T>> {
    public static final String USER_ID = "userId";
    public static final String PHONE = "phone";
    private static final Pattern INTERNATIONAL_PHONE = Pattern.compile("\\+[0-9]+");

    protected String userId;
    protected final Map<String, Object> profile = new LinkedHashMap<>();

    public String getUserId() {
        return userId;
    }

    /**
     * Unless non-standard phone validation is on, a phone number not in international form (+ and
     * digits) is dropped.
     */
    @SuppressWarnings("unchecked")
    protected T setProfileValue(String key, Object value) {
        if (PHONE.equals(key) && !isValidPhone(String.valueOf(value))) {
            CoreInternal.sharedInstance().L.e("[UserDetails] the phone number is not in international form, it is dropped: " + value);
        } else {
            profile.put(key, value);
        }
        return (T) this;
    }

    private static boolean isValidPhone(String phone) {
        Config config = CoreInternal.sharedInstance().config_;
        return (config != null && config.noneStandardPhoneValidation) || INTERNATIONAL_PHONE.matcher(phone).matches();
    }

    JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put(USER_ID, userId);
            for (Map.Entry<String, Object> entry : profile.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
