/*
 * Starts up by passing StartupFlowAction(2, null) with the application services' state to l_2.l.
 */
package app.session.stream

import a4.l_2
import com.dalvaro.andcode.AndCodeApplication

class AppStartupJob(private val application: AndCodeApplication) {
	suspend fun start() {
		l_2.l(this.application.services().state, StartupFlowAction(2, null))
	}
}
