/*
 * Exposes twelve labels, each resolved from a string resource through the held context.
 */
package app.sync

import android.content.Context
import com.dalvaro.andcode.R

class ChatLabels(private val context: Context) {
    /**
     * Each getter calls getString on every read and caches nothing, so the values follow the
     * context's current resources and each read repeats the lookup.
     */
    val secondaryLabel: String get() = context.getString(R.string.chat_label_secondary)
    val tertiaryLabel: String get() = context.getString(R.string.chat_label_tertiary)
    val quaternaryLabel: String get() = context.getString(R.string.chat_label_quaternary)
    val quinaryLabel: String get() = context.getString(R.string.chat_label_quinary)
    val senaryLabel: String get() = context.getString(R.string.chat_label_senary)
    val septenaryLabel: String get() = context.getString(R.string.chat_label_septenary)
    val octonaryLabel: String get() = context.getString(R.string.chat_label_octonary)
    val nonaryLabel: String get() = context.getString(R.string.chat_label_nonary)
    val denaryLabel: String get() = context.getString(R.string.chat_label_denary)
    val undenaryLabel: String get() = context.getString(R.string.chat_label_undenary)
    val duodenaryLabel: String get() = context.getString(R.string.chat_label_duodenary)
    val tridenaryLabel: String get() = context.getString(R.string.chat_label_tridenary)

    /** What the session monitor shows when its event stream fails without a message. */
    fun defaultErrorMessage(): String = context.getString(R.string.sync_error_default)

    /** The log title of a session that could not be read again. */
    fun refreshErrorTitle(): String = context.getString(R.string.sync_refresh_error_title)
}
