/*
 * Fetches DeviceInfo through getIoc().resolve rather than calling its constructor directly.
 */
package com.evbetra.m4kiosk.helpers

fun getDeviceInfo (): DeviceInfo {
    return getIoc().resolve<DeviceInfo>()
}
