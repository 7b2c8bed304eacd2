/*
 * Sends a permission reply for key, with the chosen option and force flag, through the store's
 * server.
 */
package app.runtime

class ProfileSaveCoroutine(
    val store: ProjectContext,
    val key: String,
    val request: PermissionChoice,
    val force: Boolean,
) {
    suspend fun save(): Any? = store.server.replyToPermission(key, request, force)
}
