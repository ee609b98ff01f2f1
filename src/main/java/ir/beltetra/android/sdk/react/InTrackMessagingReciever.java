package ir.beltetra.android.sdk.react;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

/**
 * Receives the SDK's notification click broadcast and passes the clicked message to JavaScript as
 * the push-clicked event.
 */
public class InTrackMessagingReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            InTrackReactNative.sendEvent(InTrackUtils.PUSH_MESSAGE_CLICKED_EVENT,
                    InTrackUtils.convertJsonToMap(InTrackMessagingService.getUserResponseData(intent)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
