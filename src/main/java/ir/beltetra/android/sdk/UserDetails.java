package ir.beltetra.android.sdk;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * User details read from a JSON object: its userId and every other key as a profile value.
 */
public class UserDetails extends sdk.main.core.UserDetails<UserDetails> {
    public UserDetails(JSONObject json) {
        userId = json.optString(USER_ID, null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!USER_ID.equals(key)) {
                setProfileValue(key, json.opt(key));
            }
        }
    }
}
