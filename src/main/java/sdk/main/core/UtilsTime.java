package sdk.main.core;

/**
 * Time helpers; every timestamp the SDK records is taken here.
 */
public class UtilsTime {
    public static class Instant {
        public final long timestampMs;

        Instant(long timestampMs) {
            this.timestampMs = timestampMs;
        }
    }

    public static Instant getCurrentInstant() {
        return new Instant(currentTimestampMs());
    }

    public static long currentTimestampMs() {
        return System.currentTimeMillis();
    }
}
