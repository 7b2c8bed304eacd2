/*
 * A list poll result that holds the answered models and prints itself as Answered(models=...).
 */
package app.runtime

data class AnsweredResult(val models: List<String>) : ListPollResult {
    override fun toString(): String = "Answered(models=$models)"
}
