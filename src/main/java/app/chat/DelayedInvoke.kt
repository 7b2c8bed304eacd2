/*
 * A null query returns at once; cancelling the coroutine during the 400 ms delay skips the
 * callback.
 */
package app.chat

import kotlinx.coroutines.delay

// Waits briefly before passing a non-null query on.
internal suspend fun delayedInvoke(mentionQuery: String?, onMentionSelect: (String, String) -> Unit, id: String) {
  if (mentionQuery != null) {
    delay(400)
    onMentionSelect(mentionQuery, id)
  }
}
