/*
 * Username and device id, sent by field name as the device-bind body.
 */
package com.example.cute10.model;

public class DeviceBindModel {
    private final String username;
    private final String deviceId;

    public DeviceBindModel(String username, String deviceId) {
        this.username = username;
        this.deviceId = deviceId;
    }
}
