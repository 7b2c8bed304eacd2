/*
 * Packs many unrelated two-argument operations into one function object: the selector fixed at
 * construction picks which branch invoke runs, and each branch casts its two untyped arguments to
 * the types it needs. Branches combine coroutine contexts, count or pick A0 values, record rates,
 * extract and move files, and launch processes, while many just return Unit or the first argument.
 * A selector paired with arguments of the wrong type fails with ClassCastException, so callers
 * must match each selector to its argument types.
 */
package app.context

import X3.A0
import app.adb.discovery.ChatMessageState
import app.archive.ArchiveExtractor
import app.runtime.RateTracker
import app.runtime.RuntimePatterns
import com.dalvaro.andcode.core.api.OpenCodeFileNode
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import kotlin.coroutines.CoroutineContext

class ActionDispatcher : Function2<Any?, Any?, Any?> {
    @JvmField
    val selector: Int

    constructor(value: Int) {
        selector = value
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (selector) {
        0 -> p1
        // Standard CoroutineContext.plus: an element whose key is already present replaces the old
        // one.
        1 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        2 -> (p1 as CoroutineContext).plus(p2 as CoroutineContext.Element)
        3 -> p1 == p2
        4 -> (p1 as Int) + 1
        // Counts A0 elements; a zero count is replaced by the element itself.
        5 -> if (p2 is A0) {
            // A non-Int accumulator counts as 1, so a null p1 with an A0 p2 yields 2.
            val count = (p1 as? Int) ?: 1
            if (count == 0) p2 else count + 1
        } else {
            p1
        }
        // Keeps p1 when it is non-null; p2 is used only when p1 is null, and a p2 that is not an
        // A0 gives null.
        6 -> (p1 as A0?) ?: (p2 as? A0)
        7 -> p1
        8 -> Unit
        9 -> Unit
        10 -> {
            (p1 as x0.p_2).a()
            Unit
        }
        11 -> Unit
        12 -> Unit
        13 -> Unit
        14 -> Unit
        15 -> Unit
        16 -> {
            val state = p2 as ChatMessageState
            listOf(state.key, state.label, state.value, state.detail, state.selected)
        }
        17 -> (p2 as OpenCodeFileNode).absolute
        18 -> {
            // Selectors 18 to 21 all forward the Long and the nullable Long to the shared
            // RateTracker instance.
            RateTracker.record(RateTracker.instance, p1 as Long, p2 as Long?)
            Unit
        }
        19 -> {
            RateTracker.record(RateTracker.instance, p1 as Long, p2 as Long?)
            Unit
        }
        20 -> {
            RateTracker.record(RateTracker.instance, p1 as Long, p2 as Long?)
            Unit
        }
        21 -> {
            RateTracker.record(RateTracker.instance, p1 as Long, p2 as Long?)
            Unit
        }
        22 -> {
            val archive = p1 as File
            val destination = p2 as File
            // Both streams are closed by use even when extraction throws; the 8192-byte buffer
            // wraps the raw file stream before z4.a_2 receives it.
            FileInputStream(archive).use { stream ->
                z4.a_2(BufferedInputStream(stream, 8192)).use { input ->
                    ArchiveExtractor.extract(input, destination)
                }
            }
            Unit
        }
        23 -> {
            val source = p1 as File
            val destination = p2 as File
            // Missing parent directories are created first, because renameTo returns false when
            // the target directory does not exist, and require then throws
            // IllegalArgumentException.
            destination.parentFile?.mkdirs()
            require(source.renameTo(destination)) { "Unable to move ${source.name} to ${destination.name}" }
            Unit
        }
        24 -> {
            val command = p1 as List<String>
            val environment = p2 as Map<String, String>
            val builder = ProcessBuilder(command).redirectErrorStream(true)
            // Clearing first drops every inherited variable, so the child sees only the given map;
            // stderr is merged into stdout and the started Process is returned.
            builder.environment().clear()
            builder.environment().putAll(environment)
            builder.start()
        }
        25 -> {
            // Reading the field initializes its holder class.
            RuntimePatterns.pattern
            Unit
        }
        // Copies the set into a new list in the set's iteration order.
        26 -> ArrayList(p2 as Set<*>)
        else -> {
            val target = p1 as x0.p_2
            // Only a strictly positive Float calls a(); zero and negative values do nothing.
            if ((p2 as Float) > 0.0f) {
                target.a()
            }
            Unit
        }
    }
}
