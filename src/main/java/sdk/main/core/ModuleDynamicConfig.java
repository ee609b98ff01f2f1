package sdk.main.core;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config values the server pushes (over MQTT), kept in memory and stored.
 */
public class ModuleDynamicConfig extends ModuleBase {
    static final String VALUES_KEY = "ir.[Intrack].android.api.dynamic_config";
    JSONObject values;

    ModuleDynamicConfig(CoreInternal coreInternal, Config config) {
        super(coreInternal);
        try {
            String stored = config.sharedPref.getPreference(VALUES_KEY);
            values = stored == null ? new JSONObject() : new JSONObject(stored);
        } catch (JSONException e) {
            values = new JSONObject();
        }
    }

    /**
     * With replace, the new values take the place of all the old ones; else they are merged in.
     */
    public synchronized void updateDynamicConfigValues(JSONObject newValues, boolean replace) {
        JSONObject updated = replace ? new JSONObject() : values;
        for (Iterator<String> keys = newValues.keys(); keys.hasNext(); ) {
            String key = keys.next();
            try {
                updated.put(key, newValues.get(key));
            } catch (JSONException ignored) {
            }
        }
        values = updated;
        _int.config_.sharedPref.setPreference(VALUES_KEY, values.toString());
        _int.L.d("[ModuleDynamicConfig] values updated: " + values);
    }
}
