/*
 * Exercises the workspace view model from app.newWorkspaceViewModel against the class's OpenCode
 * server and against folders made under the app's files directory. Connection tests check health,
 * then save, select and remove connections, and read the results back from agentController and the
 * stored settings. Folder and file tests call the view model and then poll its state flows with
 * idleUntil for up to 30 s, because that work finishes asynchronously. The scanned-connection test
 * feeds text through StateSetter into a plain mutable state.
 */
package app.adb.discovery

import com.dalvaro.andcode.testing.idleUntil
import androidx.test.core.app.ApplicationProvider
import app.scanner.FileNodeHolder
import com.dalvaro.andcode.AndCodeApplication
import com.dalvaro.andcode.R
import com.dalvaro.andcode.testing.OpenCodeServer
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Connections saved, tested, selected and removed through the workspace view model, against the OpenCode server. */
@RunWith(RobolectricTestRunner::class)
class WorkspaceConnectionsTest {
    companion object {
        /**
         * One server rule is shared by every test in the class, and its baseUrl is the reachable
         * address in the first test.
         */
        @get:ClassRule @JvmStatic val server = OpenCodeServer()
    }

    private val app = ApplicationProvider.getApplicationContext<AndCodeApplication>()

    @Test
    fun connectionIsAddedTestedSelectedAndRemoved() = runBlocking {
        val vm = app.newWorkspaceViewModel()
        val form = ChatMessageState(name = "dev", url = server.baseUrl)
        // checkHealth returns a Result, so getOrThrow makes a failed check fail the test with its
        // own exception.
        assertTrue(vm.checkHealth(form).getOrThrow().healthy)
        // Saved while nothing is selected, it becomes the selection, and the screen sees its server answer.
        vm.saveConnection(form, false)
        assertEquals(form.id, app.agentController.activeRuntime.value?.id)
        // The Connected status arrives asynchronously, so the test idles until it appears or fails
        // after 30 s.
        idleUntil(30_000) { vm.uiState.value.connectionStatus is ConnectionStatus.Connected }
        assertEquals(form.id, vm.uiState.value.selectedId)
        assertTrue(vm.uiState.value.connectionStatus is ConnectionStatus.Connected)
        // This is a bare address with no scheme on loopback port 1, and saving it with true makes
        // it the selection even though another connection is already selected.
        val other = ChatMessageState(name = "other", url = "127.0.0.1:1")
        vm.saveConnection(other, true)
        assertEquals(other.id, app.agentController.activeRuntime.value?.id)
        assertEquals("http://127.0.0.1:1/", app.agentController.settings.profiles().last().baseUrl)
        // Removing the selected connection selects the first one left.
        vm.removeConnection(other.id)
        assertEquals(listOf(form.id), app.agentController.settings.profiles().map { it.id })
        assertEquals(form.id, app.agentController.activeRuntime.value?.id)
    }

    @Test
    fun emptyOrUnreachableAddressGivesItsError() = runBlocking {
        val vm = app.newWorkspaceViewModel()
        // A blank address fails with the app's missing-address string as its message, while an
        // address where nothing listens fails with ConnectException.
        assertEquals(app.getString(R.string.connection_missing_address), vm.checkHealth(ChatMessageState(url = " ")).exceptionOrNull()?.message)
        assertTrue(vm.checkHealth(ChatMessageState(url = "127.0.0.1:1")).exceptionOrNull() is ConnectException)
    }

    @Test
    fun folderPickerBrowsesTheWorkspaceAndAddsTheChosenFolder() {
        // The usr folder under rootfs is expected in the first listing, and proj/src is the tree
        // the picker browses into.
        File(app.filesDir, "runtime/environment/rootfs/usr").mkdirs()
        File(app.filesDir, "runtime/workspace/proj/src").mkdirs()
        val vm = app.newWorkspaceViewModel()
        fun listed() = idleUntil(30_000) { !vm.folderPickerState.value.isLoading }
        vm.refresh()
        listed()
        assertTrue(vm.folderPickerState.value.visible)
        assertTrue("usr" in vm.folderPickerState.value.directories)
        // The path with ./ and a trailing slash is expected to be normalised, because the chosen
        // folder is stored as /workspace/proj.
        vm.browseTo("/workspace/./proj/")
        listed()
        assertEquals(listOf("src"), vm.folderPickerState.value.directories)
        vm.confirmFolder()
        assertEquals(listOf("/workspace/proj"), app.settings.selectedServers)
        assertTrue(!vm.folderPickerState.value.visible)
    }

    @Test
    fun scannedConnectionFillsTheFormWithTheDefaultUser() {
        val form = androidx.compose.runtime.mutableStateOf<Any?>(null)
        StateSetter(form, 0)(FileNodeHolder("https://:s%3Dcret@example.org:4096/srv/app#dev"))
        assertEquals(RemoteSettings("dev", "https://example.org:4096", "opencode", "s=cret", "/srv/app"), form.value)
        // Index 2 writes the host of the RemoteSettings already in the state.
        StateSetter(form, 2)("http://10.0.0.2:4096")
        assertEquals("http://10.0.0.2:4096", (form.value as RemoteSettings).host)
    }


    @Test
    fun workspaceFilesAreListedFoldersFirstAndAFileIsDeleted() {
        // The expected order puts the folder src first, then A.md and b.txt, so the last node
        // deleted below is b.txt.
        val folder = File(app.filesDir, "runtime/workspace/files")
        File(folder, "src").mkdirs()
        File(folder, "b.txt").writeText("b")
        File(folder, "A.md").writeText("a")
        val vm = app.newWorkspaceViewModel()
        vm.loadFiles("/workspace/files")
        idleUntil(30_000) { !vm.state.value.isLoading }
        assertEquals(listOf("src", "A.md", "b.txt"), vm.state.value.nodes.map { it.name })
        vm.deleteFile("/workspace/files", vm.state.value.nodes.last())
        idleUntil(30_000) { vm.state.value.label == null && vm.state.value.nodes.size == 2 && !vm.state.value.isLoading }
        assertTrue(!File(folder, "b.txt").exists())
        assertEquals(null, vm.state.value.error)
    }

    @Test
    fun deletingAWorkspaceFolderRemovesItsFilesAndTakesItOffTheSelection() {
        // parentFile is runtime/workspace/gone, the folder whose whole tree must vanish.
        val folder = File(app.filesDir, "runtime/workspace/gone/src").apply { mkdirs() }.parentFile!!
        val vm = app.newWorkspaceViewModel()
        // Adding it first puts it in the selection, so the test can see the deletion take it off.
        vm.addServer("/workspace/gone")
        vm.deleteServer("/workspace/gone")
        idleUntil(30_000) { vm.serverSelection.value.deleting.isEmpty() }
        assertTrue(!folder.exists())
        assertTrue("/workspace/gone" !in app.settings.selectedServers)
        assertTrue(vm.serverSelection.value.failed.isEmpty())
        // The workspace folder itself is no workspace to delete.
        vm.deleteServer("/workspace")
        idleUntil(30_000) { vm.serverSelection.value.deleting.isEmpty() }
        // The refused path is recorded in failed instead of being deleted.
        assertEquals(setOf("/workspace"), vm.serverSelection.value.failed)
    }
}
