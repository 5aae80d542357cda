/*
 * Holds a file-private property reference to DeviceDto's userId property.
 */
package com.evbetra.m4kiosk.managers

private val RefreshDeviceUserIdRef = DeviceDto::userId
