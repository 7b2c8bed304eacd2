/*
 * The remote-connection page's Save (kind 2): the connection is saved and selected.
 */
package viewmodels

import app.adb.discovery.ChatMessageState
import app.adb.discovery.WorkspaceViewModel

class ViewModelAction(private val viewModel: WorkspaceViewModel, private val kind: Int) : (ChatMessageState) -> Unit {
    override fun invoke(form: ChatMessageState) {
        viewModel.saveConnection(form, true)
    }
}
