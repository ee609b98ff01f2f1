package sdk.main.core;

import android.content.Context;

import java.util.Locale;

/**
 * Records clicks and deliveries of messages the app receives through its own channels.
 */
public class CustomChannelHandler {
    public enum EventType {
        CLICK,
        DELIVERY
    }

    public static void recordEvent(Context context, String customChannelId, EventType eventType) {
        PushHandler.recordPushEvent("custom_channel_" + eventType.name().toLowerCase(Locale.ROOT), customChannelId, null);
    }
}
