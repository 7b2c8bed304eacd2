/*
 * Immutable value for one recent session entry. It holds identity, title, time text, directory,
 * flags, file status (null when not known), runtime, agent and pull request state. Only
 * hasAttention has a default, so callers must pass every other field.
 */
package app.ui2

import app.files.FileStatus
import app.runtime.ProviderKind
import com.dalvaro.andcode.core.api.PullRequestStatus

data class DrawerRecentSession(
    val id: String,
    val title: String,
    val relativeTime: String,
    val directory: String?,
    val isActive: Boolean,
    val hasUnread: Boolean,
    val status: FileStatus?,
    val hasAttention: Boolean = false,
    val runtimeId: String?,
    val agent: ProviderKind?,
    val pullRequest: PullRequestStatus?,
    val isPinned: Boolean,
)
