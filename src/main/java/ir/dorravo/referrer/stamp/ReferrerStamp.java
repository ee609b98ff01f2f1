/*
 * Supplies the entries for a dynamic list stamp named "referrers". collectStampData fetches the
 * referrer component from the shared internals, reads every stored referrer record and turns each
 * into a map of five keys. Any failure, including the one raised when the component is missing, is
 * rethrown unchanged through sneakyThrow.
 */
package ir.dorravo.referrer.stamp;

import kotlin.TuplesKt;

import kotlin.collections.MapsKt;

import ir.dorravo.internal.MetrixException;
import ir.dorravo.internal.MetrixInternals;
import ir.dorravo.internal.messaging.stamp.ListStamp;
import ir.dorravo.referrer.ReferrerData;
import ir.dorravo.referrer.di.ReferrerComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ReferrerStamp extends ListStamp.Dynamic {
    public static final String NAME = "referrers";

    /**
     * Shared single instance.
     */
    public static final ReferrerStamp INSTANCE = new ReferrerStamp();

    @Override
    public List<Map<String, Object>> collectStampData() {
        try {
            ReferrerComponent component = MetrixInternals.INSTANCE.getComponent(ReferrerComponent.class);
            // With no registered component there is nothing to read, so this throws rather than
            // returning an empty list.
            if (component == null) {
                throw new MetrixException("Error trying to retrieve referrer component in stamp data provider");
            }

            List<ReferrerData> referrerData = component.referrer().getAllReferrerData();
            List<Map<String, Object>> result =
                    new ArrayList<>(referrerData.size());
            for (ReferrerData data : referrerData) {
                // Keys are fixed short names, with "ibt" holding the install begin time.
                result.add(MapsKt.mapOf(
                        TuplesKt.to("available", data.getAvailability()),
                        TuplesKt.to("store", data.getStore()),
                        TuplesKt.to("ibt", data.getInstallBeginTime()),
                        TuplesKt.to("referralTime", data.getReferralTime()),
                        TuplesKt.to("referrer", data.getReferrer())
                ));
            }
            return result;
        } catch (Throwable thrown) {
            // sneakyThrow never returns, and the throw only tells the compiler that this path
            // ends.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Rethrows the given throwable unchanged, letting checked exceptions pass
     * without being declared.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable propagates
        // as it is.
        throw (T) thrown;
    }
}
