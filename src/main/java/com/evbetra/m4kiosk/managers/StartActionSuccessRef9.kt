/*
 * Holds a file-private property reference to ActionDto's success property.
 */
package com.evbetra.m4kiosk.managers

private val StartActionSuccessRef9 = ActionDto::success
