/*
 * Adapts the application's agent event notifier to a three-argument function, with [caseIndex]
 * choosing permission requests (0), session events (1) or, for any other index, questions. The
 * arguments are cast in order to the request or event id, a nullable second string and a non-null
 * third string, and a wrong type throws ClassCastException. The result is always Unit, whatever
 * the notifier returns.
 */
package app.actions

import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.QuestionRequest

/** Forwards agent requests and session events to the application's notifier, [caseIndex] selecting which. */
class RequestForwarder(val application: AndCodeApplication, val caseIndex: Int) :
    (Any?, Any?, Any?) -> Any? {
    override fun invoke(firstValue: Any?, secondValue: Any?, thirdValue: Any?): Any? {
        val application = application
        when (caseIndex) {
            0 ->
                application.agentEventNotifier.onPermissionRequested(
                    firstValue as PermissionRequest,
                    secondValue as String?,
                    thirdValue as String,
                )

            1 ->
                application.agentEventNotifier.onSessionEvent(
                    firstValue as String,
                    secondValue as String?,
                    thirdValue as String,
                )

            else ->
                application.agentEventNotifier.onQuestionAsked(
                    firstValue as QuestionRequest,
                    secondValue as String?,
                    thirdValue as String,
                )
        }
        return Unit
    }
}
