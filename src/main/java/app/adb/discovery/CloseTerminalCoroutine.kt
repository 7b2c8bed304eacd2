/*
 * Acquires the "terminal" lease from repository.leases, runs TerminalController.closeTerminal with
 * this object as continuation, and releases the lease when the call returns or fails. label marks
 * the resume point: 0 on the first entry, 1 after closeTerminal. lease carries the acquired lease
 * across a suspension so the resumed call can release it. invoke builds a fresh instance through
 * create for each start.
 */
package app.adb.discovery

import common.ResultChecks
import core.UnitValue
import fn.Callable2
import session.Lease
import suspendimpl.SuspendBlock
import suspension.ContinuationHandle
import suspendstate.SuspendMarker

/**
 * Holds a "terminal" lease while [TerminalController.closeTerminal] runs and releases it afterwards,
 * also when the call fails.
 */
class CloseTerminalCoroutine(
    @JvmField val repository: TerminalController,
    completion: ContinuationHandle<*>?,
) : SuspendBlock(2, completion), Callable2<Any?, Any?, Any?> {
    @JvmField
    var lease: Lease? = null

    @JvmField
    var label: Int = 0

    override fun create(value: Any?, completion: ContinuationHandle<*>): ContinuationHandle<*> {
        return CloseTerminalCoroutine(repository, completion)
    }

    override fun invoke(scope: Any?, completion: Any?): Any? {
        return (create(scope, completion as ContinuationHandle<*>) as CloseTerminalCoroutine)
            .invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = SuspendMarker.COROUTINE_SUSPENDED
        val activeLease: Lease
        when (label) {
            0 -> {
                ResultChecks.throwIfFailure(result)
                val controller = repository
                activeLease = controller.leases.acquire("terminal")
                val outcome = try {
                    // The lease and label are stored before the call, so a later resume with label
                    // 1 finds the lease it must release.
                    lease = activeLease
                    label = 1
                    TerminalController.closeTerminal(controller, this)
                } catch (e: Throwable) {
                    activeLease.release()
                    throw e
                }
                // On suspension, the lease stays held. It is released when the resumed call
                // completes or rethrows its failure.
                if (outcome === suspended) {
                    return suspended
                }
            }
            1 -> {
                activeLease = lease!!
                try {
                    ResultChecks.throwIfFailure(result)
                } catch (e: Throwable) {
                    activeLease.release()
                    throw e
                }
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        activeLease.release()
        return UnitValue.INSTANCE
    }
}
