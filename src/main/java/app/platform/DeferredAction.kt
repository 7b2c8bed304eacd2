/*
 * Runs one of three actions chosen by kind. Kind 0 opens the encrypted preferences named by text,
 * and kind 1 deletes the shared-preferences file with that name. Any other kind copies text to the
 * clipboard under the label "opencode serve" and shows a short toast.
 */
package app.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dalvaro.andcode.R

class DeferredAction(val context: Context, val text: String, val kind: Int) : () -> Any? {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                val ctx = context
                val name = text
                try {
                    val builder = MasterKey.Builder(ctx)
                    builder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    EncryptedSharedPreferences.create(ctx, name, builder.build(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)
                } catch (e: Exception) {
                    Log.w("EncryptedPreferences", "Encrypted preferences '$name' failed to open", e)
                    // The exception is rethrown after the warning so the caller sees the failure
                    // and can run its own recovery steps.
                    throw e
                }
            }
            1 -> {
                context.deleteSharedPreferences(text)
                // Unit is returned so that every branch yields a value, as the () -> Any? contract
                // needs.
                Unit
            }
            else -> {
                val ctx = context
                val systemService = ctx.getSystemService("clipboard")
                (systemService as ClipboardManager).setPrimaryClip(
                    ClipData.newPlainText("opencode serve", text),
                )
                Toast.makeText(ctx, R.string.menu_copied_serve_command, Toast.LENGTH_SHORT)
                    .show()
            }
        }
}
