/*
 * A bound function reference: kind 19 is EncryptedPrefsProvider::deleteMasterKey.
 */
package app.refs

import app.platform.EncryptedPrefsProvider
import kotlin.jvm.internal.FunctionReferenceImpl

class DeleteMasterKeyRef(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val kind: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? = (receiver as EncryptedPrefsProvider).deleteMasterKey()
}
