/*
 * Runs block with a flow built from progressHolder and a done flag, and check fails if block
 * leaves done unset; nothing runs when host.a is false.
 */
package app.ui

import P.P4_2
import Z3.f_2
import a4.d_2
import kotlin.jvm.internal.Ref

internal suspend fun ProgressCollectorJob(
    host: c.o_2,
    block: suspend (a4.o_2) -> Unit,
    progressHolder: D0.o_2,
) {
    if (!host.a) return

    val done = Ref.BooleanRef()
    val flow = a4.o_2(
        d_2(progressHolder.c as f_2, true),
        P4_2(done, null, 2),
    )

    block(flow)
    check(done.element) { "You must collect the progress flow" }
}
