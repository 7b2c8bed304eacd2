/*
 * Adapts ModifiedTimeTracker.setModifiedTime to a (Long, Long?) -> Unit function, passing both
 * times through unchanged.
 */
package app.runtime

internal class ModifiedTimeSetterReference(
    private val receiver: ModifiedTimeTracker,
) : (Long, Long?) -> Unit {
    override fun invoke(newModified: Long, oldModified: Long?) {
        receiver.setModifiedTime(newModified, oldModified)
    }
}
