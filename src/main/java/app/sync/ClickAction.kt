/*
 * Builder steps handed to library and state calls: kind 11 gives an object's descriptor the
 * annotations of its serializer's descriptor (MultiAction kind 20).
 */
package app.sync

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder

class ClickAction(val kind: Int, val target: Any?) : (ClassSerialDescriptorBuilder) -> Unit {
    override fun invoke(builder: ClassSerialDescriptorBuilder) {
        when (kind) {
            else -> builder.annotations = (target as KSerializer<*>).descriptor.annotations
        }
    }
}
