/*
 * Poll state holding a model list and an optional note. Equality and the hash both use exactly
 * these two fields.
 */
package app.runtime

class ModelList(
    val note: String?,
    val models: List<Any>,
) : PollState {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ModelList) return false
        if (models != other.models) return false
        if (note != other.note) return false
        return true
    }

    /**
     * The hash follows the 31-multiplier pattern, and a null note adds 0.
     */
    override fun hashCode(): Int = models.hashCode() * 31 + (note?.hashCode() ?: 0)

    override fun toString(): String = "Models(models=$models, note=$note)"
}
