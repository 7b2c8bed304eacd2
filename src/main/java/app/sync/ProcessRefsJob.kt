/*
 * Processes items sequentially with one shared key, awaiting each before the next.
 */
package app.sync

internal suspend fun processRefs(items: List<SessionItem>, processor: RefProcessor, key: String) {
    for (item in items) {
        processor.process(item, key)
    }
}
