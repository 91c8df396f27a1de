package com.quabevik.libmarsview.event;

/** Posted sticky by the host when the user changes; an open Mars page reloads for the new user. */
public class UserIdEvent {
    private final String userId;
    private final String token;
    private final String deviceId;
    private final String serverUrl;

    public UserIdEvent(String userId, String token, String deviceId, String serverUrl) {
        this.userId = userId;
        this.token = token;
        this.deviceId = deviceId;
        this.serverUrl = serverUrl;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
