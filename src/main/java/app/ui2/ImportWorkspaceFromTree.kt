/*
 * Copies a document tree chosen through the storage access framework into a folder under the
 * importer's root directory and returns that folder, doing all of the work on the IO dispatcher.
 * The tree URI is first turned into a document URI, the folder name comes from that document's
 * display name, any folder with the same name is removed, and then the contents are copied in.
 */
package app.ui2

import android.content.Context
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import app.runtime.DocumentNode
import app.runtime.WorkspaceImporter
import app.settings2.queryString
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importWorkspaceFromTree(
    context: Context,
    treeUri: android.net.Uri,
): File = withContext(Dispatchers.IO) {
    val importer = WorkspaceImporter(context)
    val treeDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
    // A URI that already names a document keeps its own id; a bare tree URI falls back to the
    // tree's root document id.
    val documentUri = DocumentsContract.isDocumentUri(importer.context, treeUri)
        .let { isDocumentUri ->
            DocumentsContract.buildDocumentUriUsingTree(
                treeUri,
                if (isDocumentUri) DocumentsContract.getDocumentId(treeUri) else treeDocumentId,
            )
        }
    val source = DocumentNode(importer.context, documentUri)
    // Characters outside the safe set become underscores in the folder name.
    val displayName = queryString(importer.context, documentUri, OpenableColumns.DISPLAY_NAME)
        ?.replace("[^A-Za-z0-9._-]".toRegex(), "_")
        ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
        ?: "imported-${System.currentTimeMillis()}"
    val importDirectory = File(importer.rootDirectory, "workspace/$displayName")

    // Importing again replaces the old copy instead of merging; for example, "my app" is sanitised
    // to "my_app", so a second import wipes workspace/my_app before copying.
    if (importDirectory.exists()) {
        importDirectory.deleteRecursively()
    }

    importDirectory.mkdirs()
    importer.copyDocument(source, importDirectory)
    importDirectory
}
