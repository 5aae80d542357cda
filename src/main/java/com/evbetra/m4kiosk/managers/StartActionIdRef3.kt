/*
 * Holds a file-private property reference to ActionDto's id property.
 */
package com.evbetra.m4kiosk.managers

private val StartActionIdRef3 = ActionDto::id
