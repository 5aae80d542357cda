/*
 * Holds a file-private property reference to ActionDto's result property.
 */
package com.evbetra.m4kiosk.managers

private val StartActionResultRef9 = ActionDto::result
