/*
 * Runs ListScrollState.scrollTo with stage and timeoutMillis as a suspend step, passing this
 * object as continuation, and completes with UnitValue when the call returns or resumes it. invoke
 * creates a new instance through create for each start, so each run begins at label 0.
 */
package app.adb.discovery

import common.ResultChecks
import core.UnitValue
import fn.Callable2
import scrolling.ListScrollState
import suspendimpl.SuspendBlock
import suspension.ContinuationHandle
import suspendstate.SuspendMarker

class SuspendWaitCoroutine(
    @JvmField val stage: ListScrollState,
    @JvmField val timeoutMillis: Int,
    completion: ContinuationHandle<*>?,
) : SuspendBlock(2, completion), Callable2<Any?, Any?, Any?> {
    @JvmField
    var label: Int = 0

    override fun create(value: Any?, completion: ContinuationHandle<*>): ContinuationHandle<*> = SuspendWaitCoroutine(
        stage,
        timeoutMillis,
        completion,
    )

    override fun invoke(scope: Any?, completion: Any?): Any? =
        (create(scope, completion as ContinuationHandle<*>) as SuspendWaitCoroutine)
            .invokeSuspend(UnitValue.INSTANCE)

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        when (label) {
            0 -> {
                ResultChecks.throwIfFailure(result)
                // The label is set before the call. A resume therefore only needs to rethrow a
                // failed result, while a call that does not suspend falls through to the return.
                label = 1
                if (ListScrollState.scrollTo(
                        stage,
                        timeoutMillis,
                        this,
                    ) === suspended
                ) {
                    return suspended
                }
            }
            1 -> {
                ResultChecks.throwIfFailure(result)
            }
            else -> {
                throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
            }
        }
        return UnitValue.INSTANCE
    }
}
