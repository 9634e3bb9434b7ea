/*
 * Reply to ApiService's device check: a device certificate string and a force-logout flag.
 */
package com.example.cute10.model;

public class DeviceCertResponse {

    private String deviceIdCert;
    private boolean forceLogout;

    public String getDeviceIdCert() {
        return deviceIdCert;
    }

    public boolean isForceLogout() {
        return forceLogout;
    }
}
