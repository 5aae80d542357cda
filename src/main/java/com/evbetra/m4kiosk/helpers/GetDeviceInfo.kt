package com.evbetra.m4kiosk.helpers

/**
 * Returns whatever instance the container holds for DeviceInfo.
 */
fun getDeviceInfo (): DeviceInfo {
    val ioc = getIoc()
    return ioc.resolve(DeviceInfo::class) as DeviceInfo
}
