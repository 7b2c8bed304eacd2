/*
 * View-model factories and callbacks of the settings screens: a factory around a function that
 * builds the view model (the app's ViewModelFactoryAdapter), and the initializers that build a
 * screen's view model from the application.
 */
package viewmodels

import androidx.lifecycle.ViewModel
import androidx.navigation.NavHostController
import com.dalvaro.andcode.AndCodeApplication
import settings.AgentServerViewModel
import workspace.RuntimeManagementViewModel

typealias LambdaViewModelFactory<VM> = app.ui2.ViewModelFactoryAdapter<VM>

/** Kind 10 the OpenCode server page's view model, 12 the local runtime page's. */
class AppViewModelInitializer(private val application: AndCodeApplication, private val kind: Int) : () -> ViewModel {
    override fun invoke(): ViewModel = if (kind == 10) AgentServerViewModel(application.localRuntimeController) else RuntimeManagementViewModel(application)
}

/** Leaves the page (code 25). */
class NavigationCallback(private val navController: NavHostController, private val code: Int) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
