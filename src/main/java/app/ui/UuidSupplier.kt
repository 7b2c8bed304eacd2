/*
 * Zero-argument suppliers picked by a kind code: RandomUuid yields a new random UUID string on
 * each call, while NullFirst, NullSecond and any unknown kind yield null.
 */
package app.ui

import java.util.UUID

internal class UuidSupplier private constructor(
    private val kind: Int,
) : () -> Any? {
    override fun invoke() = when (kind) {
        NULL_STRING -> null
        RANDOM_UUID -> UUID.randomUUID().toString()
        else -> null
    }

    companion object {
        private const val RANDOM_UUID = 0
        private const val NULL_STRING = 1

        val NullFirst = UuidSupplier(NULL_STRING)
        val RandomUuid = UuidSupplier(RANDOM_UUID)
        val NullSecond = UuidSupplier(NULL_STRING)
    }
}
