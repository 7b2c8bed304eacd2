/*
 * One stored setting the Claude Code runtime reads when it creates or imports a session: the model
 * new sessions start on.
 */
package app.settings

import kotlinx.coroutines.flow.StateFlow

class SecretStore(val current: StateFlow<String>)
