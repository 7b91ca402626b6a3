package com.rensarix.nativereflect.bean;

/**
 * What is known of the connected pad: battery level (0 means not read yet), firmware version and
 * name ("" while unknown). DeviceConnectReceiveImpl fills it from the pad's characteristic reads.
 */
public class DeviceInfo {
    private int batteryLevel = 0;
    private String firmwareVersion = "";
    private String deviceName = "";

    public void init() {
        batteryLevel = 0;
        firmwareVersion = "";
        deviceName = "";
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
