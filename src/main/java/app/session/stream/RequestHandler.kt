/*
 * Forwards a permission, session or question request, chosen by kind, to the agent notifier
 * (PermissionNotifier) and returns Unit.
 */
package app.session.stream

import app.permission.PermissionNotifier
import com.dalvaro.andcode.core.api.PermissionRequest
import com.dalvaro.andcode.core.api.QuestionRequest

class RequestHandler(
	private val handler: PermissionNotifier,
	private val kind: Int,
) : (Any?, Any?, Any?) -> Any? {
	/**
	 * Arguments are cast to the types the chosen handler expects, so a mismatched or null
	 * runtimeId makes the cast throw.
	 */
	override fun invoke(first: Any?, second: Any?, runtimeId: Any?): Any = when (kind) {
		0 -> {
			handler.onPermissionRequested(first as PermissionRequest, second as String?, runtimeId as String)
			Unit
		}
		1 -> {
			handler.onSessionEvent(first as String, second as String?, runtimeId as String)
			Unit
		}
		else -> {
			handler.onQuestionAsked(first as QuestionRequest, second as String?, runtimeId as String)
			Unit
		}
	}
}
