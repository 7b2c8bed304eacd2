/*
 * Packs many small no-argument actions into one class. Kind picks the branch, and target is cast
 * to the type that branch needs, so a wrong pairing fails with ClassCastException when the action
 * is called. Branches clear state, read the clipboard, build serial descriptors, compute ratios
 * and clamps, and start background work.
 */
package app.actions

import android.content.ClipboardManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.lifecycle.viewModelScope
import app.audio.SpeakingState
import app.bridge.ClipboardAccess
import app.chat.ChatSession
import app.content.ChatPayload
import app.progress.CounterState
import app.runtime.ControllerTask
import app.runtime.LocalRuntime
import app.runtime.MathClamp
import app.runtime.SessionRepository
import app.runtime.StatusReporter
import app.sync.ClickAction
import app.ui.WorkspaceState
import app.ui.chat.FloatSetting
import app.ui.chat.FloatSettingHolder
import app.ui.chat.ProviderSettings
import app.settings2.GitHubTokenSaver
import app.viewmodel.GitHubTokenViewModel
import app.settings2.ScreenViewModel
import com.dalvaro.andcode.MainActivity
import java.io.BufferedReader
import java.security.MessageDigest
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.withContext
import kotlinx.serialization.internal.hashCodeImpl

class ClosureAction(private val kind: Int, private val target: Any?) : () -> Any? {
    /**
     * The session repository is not kept; this constructor always builds kind 12 over the reader.
     */
    constructor(sessionRepository: SessionRepository, reader: BufferedReader) : this(12, reader)

    @OptIn(InternalSerializationApi::class)
    override fun invoke(): Any? = when (kind) {
        0 -> { (target as MainActivity).error.value = null; Unit }
        // Each digest byte becomes two lowercase hex digits, so the 32-byte result gives a
        // 64-character string.
        1 -> MessageDigest.getInstance("SHA-256").digest((target as ChatPayload).bytes).joinToString("") { "%02x".format(it) }
        2 -> {
            val access = target as ClipboardAccess
            val manager = access.context.getSystemService("clipboard") as? ClipboardManager
            val primaryClip = manager?.primaryClip
            // The result is null when there is no clipboard service, no clip, or an empty clip;
            // otherwise it is the first item coerced to text.
            if (primaryClip != null && primaryClip.itemCount != 0) {
                primaryClip.getItemAt(0).coerceToText(access.context)?.toString()
            } else {
                null
            }
        }
        3 -> { (target as SendChannel<SpeakingState>).trySend(SpeakingState); Unit }
        4 -> { (target as ChatSession).run { onDismiss(); controller.reset() }; Unit }
        // A null progress reads as 0; any other value is clamped into 0..1.
        5 -> (target as FloatSettingHolder).progress?.let { MathClamp.clamp(it, 0.0f, 1.0f) } ?: 0.0f
        // ClickAction kind 7, given this serializer, builds the descriptor's elements, and the
        // result is tied to the serializer's base class.
        6 -> { val serializer = target as PolymorphicSerializer<*>; buildSerialDescriptor("kotlinx.serialization.Polymorphic", PolymorphicKind.OPEN, builder = ClickAction(7, serializer)).withContext(serializer.baseClass) }
        7 -> (target as SerialDescriptorImpl).let { it.hashCodeImpl(it.typeParametersDescriptors) }
        8 -> ScreenViewModel(target as ProviderSettings)
        // Example: 3 of 4 completed gives 0.75; a total of 0 gives 0 instead of dividing by zero.
        9 -> (target as CounterState).let { if (it.total != 0) it.completed.toFloat() / it.total else 0.0f }
        10 -> mutableStateOf((target as WorkspaceState).initialValue, structuralEqualityPolicy())
        11 -> { val controller = (target as StatusReporter).controller; controller.queue.post(ControllerTask(controller, 1)); Unit }
        // The result is null at end of stream or when reading throws.
        12 -> (target as BufferedReader).let { reader -> runCatching { reader.readLine() }.getOrNull() }
        // True only for a non-null runtime whose process exists and is alive.
        13 -> (target as LocalRuntime?)?.process?.isAlive == true
        // Waits at most 2000 ms for the thread and returns Unit whether or not the thread has
        // finished.
        14 -> (target as Thread).join(2000L)
        15 -> (target as GitHubTokenViewModel).let { it.viewModelScope.launch(block = GitHubTokenSaver(it)); Unit }
        else -> MathClamp.clamp((target as FloatSetting).progress, 0.0f, 1.0f)
    }
}
