/*
 * Maps lowercase file extensions to vector icons and draws one with FileIcon. Folders always get
 * one fixed icon, names with a listed extension get its icon, and every other name falls back to
 * InsertDriveFile.
 */
package app.files

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource

/**
 * Keys are lowercase and have no leading dot. Because this is a top-level val, each icon call runs
 * once when the map is first used, not on each recomposition.
 */
private val fileIconsByExtension: Map<String, ImageVector> = mapOf(
    "kt" to v0.c_2.q(),
    "kts" to v0.c_2.q(),
    "java" to v0.c_2.q(),
    "py" to v0.c_2.q(),
    "js" to v0.c_2.q(),
    "ts" to v0.c_2.q(),
    "tsx" to v0.c_2.q(),
    "jsx" to v0.c_2.q(),
    "c" to v0.c_2.q(),
    "cpp" to v0.c_2.q(),
    "h" to v0.c_2.q(),
    "rs" to v0.c_2.q(),
    "go" to v0.c_2.q(),
    "rb" to v0.c_2.q(),
    "swift" to v0.c_2.q(),
    "md" to r3.nc.F(),
    "txt" to r3.nc.F(),
    "rst" to r3.nc.F(),
    "json" to a.a_2.s(),
    "yaml" to a.a_2.s(),
    "yml" to a.a_2.s(),
    "toml" to a.a_2.s(),
    "xml" to a.a_2.s(),
    "html" to a.a_2.s(),
    "css" to a.a_2.s(),
    "gradle" to P4.c_2.y(),
    "png" to r3.p4.Q(),
    "jpg" to r3.p4.Q(),
    "jpeg" to r3.p4.Q(),
    "gif" to r3.p4.Q(),
    "svg" to r3.p4.Q(),
    "webp" to r3.p4.Q(),
    "mp3" to r3.nc.I(),
    "wav" to r3.nc.I(),
    "mp4" to O3.a_2.p(),
    "mov" to O3.a_2.p(),
    "sh" to r3.w8.N(),
    "bash" to r3.w8.N(),
    "zsh" to r3.w8.N(),
    "bat" to r3.w8.N(),
    "cfg" to r3.nc.J(),
    "ini" to r3.nc.J(),
    "properties" to r3.nc.J(),
    "env" to r3.nc.J(),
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
        isFolder -> r3.nc.G()
        else -> {
            // The extension is the text after the last dot, or empty if there is no dot. For
            // example, "Report.JSON" becomes "json", "Makefile" becomes "" and gets the fallback,
            // "a.tar.gz" becomes "gz" and gets the fallback, and ".env" becomes "env".
            val ext = fileName.substringAfterLast('.', "").lowercase()
            fileIconsByExtension[ext] ?: Icons.Filled.InsertDriveFile
        }
    }
    val contentDescription = stringResource(R.string.cd_folder)
    // The tint is the primary color for folders and onSurfaceVariant for files, so folders stand
    // out from files.
    Icon(
        imageVector = icon,
        contentDescription = contentDescription,
        modifier = modifier,
        tint = if (isFolder) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    )
}
