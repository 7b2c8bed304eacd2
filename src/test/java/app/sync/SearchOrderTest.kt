/*
 * Checks how bucketize orders message search hits.
 */
package app.sync

import com.dalvaro.andcode.core.api.OpenCodeSession
import org.junit.Assert.assertEquals
import org.junit.Test

class SearchOrderTest {
    private fun ref(runtime: String, id: String) = SessionItem(runtime, null, OpenCodeSession(id))
    private fun hit(ref: SessionItem, title: Boolean, matches: Int) = MessageSearchHit(ref, title, matches, "", 0)

    @Test fun titleMatchesComeFirstThenMoreMatchesThenTheSessionsOrder() {
        // The same session id under two runtimes keeps each one's own place in the list.
        val sessions = listOf(ref("b", "s1"), ref("a", "s1"), ref("a", "s2"))
        val hits = listOf(hit(sessions[1], false, 1), hit(sessions[0], false, 1), hit(sessions[2], false, 3), hit(sessions[1], true, 0))
        // Trace: hits[3] matches the title and hits[2] has 3 matches. hits[1] and hits[0] tie at
        // 1, and hits[1]'s session (b, s1) comes before (a, s1) in the list.
        assertEquals(listOf(hits[3], hits[2], hits[1], hits[0]), bucketize(hits, sessions))
    }
}
