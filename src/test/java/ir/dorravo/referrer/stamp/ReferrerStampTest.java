/*
 * Checks the stamp that reports stored referrer records. One test writes two referrer records as
 * JSON into the referrer preferences, starts the init content provider and expects the stamp to
 * list both as maps. The other registers a null referrer component and expects collection to fail
 * with a fixed message.
 */
package ir.dorravo.referrer.stamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.Gson;

import ir.dorravo.internal.MetrixException;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.referrer.ReferrerData;
import ir.dorravo.referrer.ReferrerStore;
import ir.dorravo.referrer.di.ReferrerComponent;
import ir.dorravo.referrer.di.ReferrerInitProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReferrerStampTest {
    @Test
    public void listsEveryStoredReferrer() {
        Context app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // commit() writes synchronously, so both entries are stored before the content provider
        // below is set up.
        app.getSharedPreferences(ReferrerStore.PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("google", gson.toJson(new ReferrerData(true, "google", 10L, 20L, "utm_source=a")))
                .putString("bazaar", gson.toJson(new ReferrerData(false, "bazaar", null, null, null)))
                .commit();
        Robolectric.setupContentProvider(ReferrerInitProvider.class);

        List<Map<String, Object>> stamp = ReferrerStamp.INSTANCE.collectStampData();

        assertEquals("referrers", ReferrerStamp.INSTANCE.getName());
        // Order is not checked: the maps are compared as a set of their toString forms, which
        // fixes the key order available, store, ibt, referralTime, referrer and keeps null fields
        // as explicit null entries.
        assertEquals(2, stamp.size());
        Set<String> seen = new HashSet<>();
        for (Map<String, Object> referrer : stamp) {
            seen.add(referrer.toString());
        }
        assertEquals(new HashSet<>(List.of(
                "{available=true, store=google, ibt=10, referralTime=20, referrer=utm_source=a}",
                "{available=false, store=bazaar, ibt=null, referralTime=null, referrer=null}")), seen);
    }

    @Test
    public void rethrowsMissingComponentUnchanged() {
        // With null registered for the component, collection cannot obtain one and must surface a
        // MetrixException carrying exactly the message asserted below.
        MetrixInternals.INSTANCE.registerComponent(ReferrerComponent.class, null);

        MetrixException error = assertThrows(MetrixException.class, ReferrerStamp.INSTANCE::collectStampData);
        assertEquals("Error trying to retrieve referrer component in stamp data provider", error.getMessage());
    }
}
