/*
 * Reacts to authentication status updates by logging each one and asking RemoteManager to refresh
 * for every status except Initializing.
 */
package com.evbetra.m4kiosk.managers

import io.github.jan.supabase.auth.status.SessionStatus

import kotlinx.coroutines.flow.FlowCollector

class SessionStatusCollector(private val manager: RemoteManager) : FlowCollector<SessionStatus> {
    override suspend fun emit(value: SessionStatus) {
        if (value is SessionStatus.Authenticated) {
            manager.logger.debug("auth authenticated source=" + value.source)
            manager.refresh()
        } else if (value is SessionStatus.Initializing) manager.logger.debug("auth initializing")
        else {
            // Any other status, including a lost session, still triggers a refresh.
            manager.logger.warn("auth not authenticated $value")
            manager.refresh()
        }
    }
}
