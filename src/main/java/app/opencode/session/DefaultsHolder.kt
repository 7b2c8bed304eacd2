/*
 * What the session helpers read besides the runtime: the session monitor, which keeps the
 * permission requests still waiting and the sessions' parents.
 */
package app.opencode.session

import app.sync.SyncService

class DefaultsHolder(val repository: SyncService)
