/*
 * The terminal page: the session's lines in a monospaced list that follows the end, what happened
 * to the session (exited with its code, or could not start), a row of keys, and the line being
 * typed, sent with the keyboard's Send. The bar closes the page, opens a document into the
 * terminal's folder, pastes the clipboard, clears, and restarts an ended session.
 */
package app.adb.discovery

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FileOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dalvaro.andcode.R
import terminal.TerminalKey

/**
 * Holds no session state of its own, only the list scroll position and the document picker
 * registration. Every change goes out through a callback, so nothing appears on screen until the
 * caller passes back a new TerminalUiState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TerminalScreen(
    state: TerminalUiState,
    onOpen: (Uri) -> Unit,
    onInputChange: (String) -> Unit,
    onSubmit: () -> Unit,
    onKey: (TerminalKey) -> Unit,
    onPaste: (String) -> Unit,
    onRestart: () -> Unit,
    onClear: () -> Unit,
    onClose: () -> Unit,
) {
    // The clipboard is read only when the paste button is tapped, so it pastes whatever is on the
    // clipboard at that moment.
    val clipboard = LocalClipboardManager.current
    // OpenDocument gives null when the picker is dismissed, and uri?.let drops that case, so
    // onOpen only ever receives a chosen document.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> uri?.let(onOpen) }
    val list = rememberLazyListState()
    // Keyed on the line count, so it runs again only when lines are added or removed, not when an
    // existing line's text changes in place. With 5 lines it scrolls to index 4. With no lines, -1
    // is raised to 0 so the index is never negative.
    LaunchedEffect(state.lines.size) { list.scrollToItem((state.lines.size - 1).coerceAtLeast(0)) }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(stringResource(R.string.terminal_title)) },
            navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.workspace_back)) } },
            actions = {
                IconButton(onClick = { picker.launch(arrayOf("*/*")) }) { Icon(Icons.Filled.FileOpen, stringResource(R.string.terminal_import)) }
                IconButton(onClick = { clipboard.getText()?.text?.let(onPaste) }) { Icon(Icons.Filled.ContentPaste, stringResource(R.string.terminal_paste)) }
                IconButton(onClick = onClear) { Icon(Icons.Filled.Delete, stringResource(R.string.terminal_clear)) }
                if (state.status == TerminalStatus.EXITED || state.status == TerminalStatus.FAILED) {
                    // Restart appears only once the session has exited or failed to start. A
                    // running or starting session has no restart button.
                    IconButton(onClick = onRestart) { Icon(Icons.Filled.Refresh, stringResource(R.string.terminal_restart)) }
                }
            },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // weight(1f) gives the list whatever height is left after the status text, the key row
            // and the input field, so those three stay pinned below it.
            LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 8.dp), state = list) {
                // Lines are never wrapped. The list has no horizontal scroll, so text wider than
                // the screen is cut off at the edge. The index from itemsIndexed is not used.
                itemsIndexed(state.lines) { _, line -> Text(line.text, fontFamily = FontFamily.Monospace, softWrap = false) }
            }
            when (state.status) {
                // A missing exit code is shown as 0.
                TerminalStatus.EXITED -> Text(stringResource(R.string.terminal_exited, state.exitCode ?: 0), Modifier.padding(8.dp))
                // A missing runtime gets its own message. Any other failure shows the start-failed
                // text with the detail, or with an empty string when there is none.
                TerminalStatus.FAILED -> Text(
                    if (state.failure == TerminalFailure.RUNTIME_MISSING) stringResource(R.string.terminal_runtime_missing)
                    else stringResource(R.string.terminal_start_failed, state.failureDetail.orEmpty()),
                    Modifier.padding(8.dp),
                )
                else -> Unit
            }
            // Scrolls sideways so every key stays reachable when the row is wider than the screen.
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // One button per TerminalKey entry, in declaration order. A tap passes the key
                // itself to onKey.
                TerminalKey.entries.forEach { key -> TextButton(onClick = { onKey(key) }) { Text(key.label) } }
            }
            // The field only shows state.currentInput, so typed text appears only if onInputChange
            // feeds it back. The submitted line leaves the field only when the caller clears that
            // value. singleLine stops Enter from adding a newline, and the keyboard's Send action
            // calls onSubmit instead.
            OutlinedTextField(
                value = state.currentInput, onValueChange = onInputChange, singleLine = true,
                textStyle = androidx.compose.ui.text.TextStyle(fontFamily = FontFamily.Monospace),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { onSubmit() }),
                modifier = Modifier.fillMaxWidth().padding(8.dp),
            )
        }
    }
}
