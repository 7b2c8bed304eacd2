/*
 * Maps lowercase file extensions to vector icons and draws one with FileIcon. Folders always get
 * one fixed icon, names with a listed extension get its icon, and every other name falls back to
 * InsertDriveFile.
 */
package app.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import com.dalvaro.andcode.R

/**
 * Keys are lowercase and have no leading dot. Because this is a top-level val, each icon call runs
 * once when the map is first used, not on each recomposition.
 */
private val fileIconsByExtension: Map<String, ImageVector> = mapOf(
    "kt" to Icons.Filled.Code,
    "kts" to Icons.Filled.Code,
    "java" to Icons.Filled.Code,
    "py" to Icons.Filled.Code,
    "js" to Icons.Filled.Code,
    "ts" to Icons.Filled.Code,
    "tsx" to Icons.Filled.Code,
    "jsx" to Icons.Filled.Code,
    "c" to Icons.Filled.Code,
    "cpp" to Icons.Filled.Code,
    "h" to Icons.Filled.Code,
    "rs" to Icons.Filled.Code,
    "go" to Icons.Filled.Code,
    "rb" to Icons.Filled.Code,
    "swift" to Icons.Filled.Code,
    "md" to Icons.Filled.Description,
    "txt" to Icons.Filled.Description,
    "rst" to Icons.Filled.Description,
    "json" to Icons.Filled.DataObject,
    "yaml" to Icons.Filled.DataObject,
    "yml" to Icons.Filled.DataObject,
    "toml" to Icons.Filled.DataObject,
    "xml" to Icons.Filled.DataObject,
    "html" to Icons.Filled.DataObject,
    "css" to Icons.Filled.DataObject,
    "gradle" to Icons.Filled.Build,
    "png" to Icons.Filled.Image,
    "jpg" to Icons.Filled.Image,
    "jpeg" to Icons.Filled.Image,
    "gif" to Icons.Filled.Image,
    "svg" to Icons.Filled.Image,
    "webp" to Icons.Filled.Image,
    "mp3" to Icons.Filled.AudioFile,
    "wav" to Icons.Filled.AudioFile,
    "mp4" to Icons.Filled.VideoFile,
    "mov" to Icons.Filled.VideoFile,
    "sh" to Icons.Filled.Terminal,
    "bash" to Icons.Filled.Terminal,
    "zsh" to Icons.Filled.Terminal,
    "bat" to Icons.Filled.Terminal,
    "cfg" to Icons.Filled.Settings,
    "ini" to Icons.Filled.Settings,
    "properties" to Icons.Filled.Settings,
    "env" to Icons.Filled.Settings,
)

/** Resolves an icon for a file by extension; defaults to a generic page. */
@Composable
fun FileIcon(
    fileName: String,
    isFolder: Boolean = false,
    isExpanded: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val icon = when {
        // The folder check comes first, so a folder named "src.kt" still gets the folder icon.
        isFolder -> Icons.Filled.Folder
        else -> {
            // The extension is the text after the last dot, or empty if there is no dot. For
            // example, "Report.JSON" becomes "json", "Makefile" becomes "" and gets the fallback,
            // "a.tar.gz" becomes "gz" and gets the fallback, and ".env" becomes "env".
            val ext = fileName.substringAfterLast('.', "").lowercase()
            fileIconsByExtension[ext] ?: Icons.Filled.InsertDriveFile
        }
    }
    val contentDescription = if (isFolder) stringResource(R.string.cd_folder) else fileName
    // The tint is the primary color for folders and onSurfaceVariant for files, so folders stand
    // out from files.
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = if (isFolder) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
