package ir.beltetra.android.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

import sdk.main.core.pushmessaging.PushMessage;

/**
 * Push types the app and its bridges receive.
 */
public class InTrackPush {
    /**
     * The message PushHandler decodes from a payload and puts in the intents it starts.
     */
    public static class Message extends PushMessage {
        public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
            @Override
            public Message createFromParcel(Parcel in) {
                return new Message(in);
            }

            @Override
            public Message[] newArray(int size) {
                return new Message[size];
            }
        };

        public Message(Map<String, String> data) {
            super(data);
        }

        protected Message(Parcel in) {
            super(in);
        }
    }
}
