/*
 * Holds one posted notification's key, source package, title, text, post time and reply ability.
 */
package app.bridge

data class ActiveNotificationInfo(
    val key: String,
    val packageName: String,
    val title: String,
    val text: String,
    val postTime: Long,
    val canReply: Boolean,
)
