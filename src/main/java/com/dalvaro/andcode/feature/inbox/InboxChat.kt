/*
 * One chat of the inbox: a session of the selected runtime that needs the user, because it waits
 * on a permission request, is running, or changed since the user last read it (unread).
 */
package com.dalvaro.andcode.feature.inbox

import com.dalvaro.andcode.core.api.PermissionRequest

data class InboxChat(
    val runtimeId: String,
    val sessionId: String,
    val title: String,
    val directory: String?,
    val updatedAt: Long,
    val permissions: List<PermissionRequest>,
    val busy: Boolean,
    val unread: Boolean,
)
