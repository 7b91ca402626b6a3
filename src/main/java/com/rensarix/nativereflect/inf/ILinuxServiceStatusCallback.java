package com.rensarix.nativereflect.inf;

public interface ILinuxServiceStatusCallback {
    /**
     * 当修改驱动激活状态时调用
     * @param active 驱动激活状态  isActive=true 为激活
     */
    void onLinuxActive(boolean active);

    /**
     * 当创建虚拟设备时调用
     * @param creat isCreat=true 创建虚拟设备
     */
    void onLinuxDevCreate(boolean creat);

    /**
     * 当设备蓝牙连接状态改变时调用
     * @param connect 设备连接状态  isConnect=true设备处于连接状态
     */
    void onBleConnect(boolean connect);

    /**
     * Carries no state; LinuxServiceManager fires it once a status request ends, whether it
     * succeeded or gave up.
     */
    void onNotifyUi();

}
