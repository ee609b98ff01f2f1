package ir.beltetra.android.sdk.react;

/**
 * The push service a token comes from: Firebase (FCM) or Huawei (HMS).
 */
public enum InTrackMessagingProvider {
    FCM, HMS
}
