/*
 * Holds a file-private property reference to ActionDto's endedAt property.
 */
package com.evbetra.m4kiosk.managers

private val StartActionEndedAtRef9 = ActionDto::endedAt
