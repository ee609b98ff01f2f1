package sdk.main.core;

/**
 * Holds the identity the queued data goes out under.
 */
class ConnectionQueue {
    private final DeviceId deviceId;

    ConnectionQueue(DeviceId deviceId) {
        this.deviceId = deviceId;
    }

    DeviceId getDeviceId() {
        return deviceId;
    }
}
