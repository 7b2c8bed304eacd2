/*
 * Copies a folder picked through the storage access framework into the runtime's folder
 * (filesDir/runtime: its workspace/ is the guest's /workspace), one document at a time: folders are
 * made and walked, files copied byte for byte. Names are taken as the provider gives them, with a
 * slash turned into an underscore and "." or ".." skipped so that none leaves its folder.
 */
package app.runtime

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

class WorkspaceImporter(val context: Context) {
    val rootDirectory = File(context.filesDir, "runtime")

    fun copyDocument(node: DocumentNode, directory: File) {
        for ((name, child) in node.children()) {
            if (name == "." || name == "..") continue
            val target = File(directory, name.replace('/', '_'))
            if (child.isDirectory()) {
                target.mkdirs()
                copyDocument(child, target)
            } else {
                context.contentResolver.openInputStream(child.uri)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }
}

/** A document of a picked tree, addressed by its tree-based document URI. */
class DocumentNode(val context: Context, val uri: Uri) {
    fun isDirectory(): Boolean =
        context.contentResolver.query(uri, arrayOf(Document.COLUMN_MIME_TYPE), null, null)?.use { cursor ->
            cursor.moveToFirst() && cursor.getString(cursor.getColumnIndexOrThrow(Document.COLUMN_MIME_TYPE)) == Document.MIME_TYPE_DIR
        } == true

    /** The documents in this folder with their display names. */
    fun children(): List<Pair<String, DocumentNode>> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri))
        val columns = arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)
        return context.contentResolver.query(childrenUri, columns, null, null)?.use { cursor ->
            val id = cursor.getColumnIndexOrThrow(Document.COLUMN_DOCUMENT_ID)
            val name = cursor.getColumnIndexOrThrow(Document.COLUMN_DISPLAY_NAME)
            buildList {
                while (cursor.moveToNext()) {
                    add(cursor.getString(name) to DocumentNode(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(id))))
                }
            }
        }.orEmpty()
    }
}
