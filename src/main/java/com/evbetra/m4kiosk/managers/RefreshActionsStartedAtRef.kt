/*
 * Holds a file-private property reference to ActionDto's startedAt property.
 */
package com.evbetra.m4kiosk.managers

private val RefreshActionsStartedAtRef = ActionDto::startedAt
