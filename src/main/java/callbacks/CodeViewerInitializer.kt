/*
 * Builds the code viewer's view model (kind 10) for the route's (runtime id, workspace path, file
 * path): the file is read through the runtime, and edited on this device where its file is here
 * (the on-device runtime's workspace folder, or a server marked local).
 */
package callbacks

import com.dalvaro.andcode.AndCodeApplication
import model.RuntimeConnection
import viewmodels.CodeViewerProvider
import workspace.CodeViewerViewModel
import workspace.WorkspaceFiles
import java.io.File

class CodeViewerInitializer(
    private val runtime: RuntimeConnection,
    private val route: Triple<String, String, String>,
    private val codeViewerProvider: CodeViewerProvider,
    private val application: AndCodeApplication,
    private val kind: Int,
) : () -> CodeViewerViewModel {
    override fun invoke(): CodeViewerViewModel {
        val (_, workspacePath, filePath) = route
        val hostDir = File(application.localRuntime.installer.baseDir, "workspace")
        return CodeViewerViewModel(runtime, workspacePath, filePath, WorkspaceFiles.hostFile(runtime, WorkspaceFiles.absolute(workspacePath, filePath), hostDir))
    }
}
