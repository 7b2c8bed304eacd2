/*
 * Draws one of thirteen small UI fragments chosen by an integer index, casting the untyped data
 * argument to whatever type that fragment needs. Most branches read only currentState. Only slot 8
 * uses scope, as padding from an enclosing layout. Several branches emit siblings with no wrapping
 * layout, so the caller's Row, Column or other container decides how they are arranged.
 */
package app.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.accounts.AccountScreen
import app.audio.SpeechStatus
import app.graphics.trailingIcon
import app.icons.infoIcon
import app.adb.discovery.ChatMessageState
import app.settings2.AssistantUiState
import app.settings2.CatalogContent
import app.settings2.CatalogState
import app.settings2.LoadedState
import app.settings2.RuntimeViewModel
import app.settings2.ScreenViewModel
import app.settings2.SectionHeader
import app.setup.SetupState
import app.speech.stopIcon
import app.theme.AppFonts
import app.theme.Spacing
import app.ui.PermissionChecker
import app.ui.SelectedItem
import app.ui.openIcon
import app.ui.startIcon
import app.ui.submitIcon
import app.voice.SpeechStatusHolder

// Renders one of several content slots; `state` picks the slot, `currentState` is its data and
// `scope` is the value the slot is invoked with (padding values for slot 8).
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsContent(state: Int, currentState: Any, scope: Any) {
  // Every branch casts currentState without checking, so the caller must pair each index with its
  // matching type, or a ClassCastException is thrown during composition.
  when (state) {
    0 -> {
      val cur = currentState as WorkspaceState
      Column(Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
          Icon(imageVector = infoIcon(), contentDescription = stringResource(2131755288), modifier = Modifier.size(15.dp), tint = MaterialTheme.colorScheme.primary)
          // Horizontal padding on a Spacer applies to both sides, so 3 dp makes a 6 dp gap.
          Spacer(Modifier.padding(horizontal = 3.dp))
          // Weight 1f lets the title take all leftover width, which pushes the trailing icon to
          // the end of the row.
          Text(text = stringResource(2131755652), modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
          Icon(imageVector = trailingIcon(), contentDescription = stringResource(2131755083), modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        Spacer(Modifier.height(6.dp))
        // An empty list shows a single placeholder line instead of an empty column.
        if (cur.entries.isEmpty()) {
          Text(text = stringResource(2131755651), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        else {
          cur.entries.forEach { e ->
            Text(text = e, fontFamily = AppFonts.detail, style = MaterialTheme.typography.bodySmall)
          }
        }
      }
    }
    // Slot 1 passes only the account part of the chat state on.
    1 -> AccountScreen.AccountSummary((currentState as ChatUiState).account)
    2 -> {
      val form = currentState as FormState
      // The spinner replaces the label while loading, so only one of the two is ever shown.
      if (form.isLoading) {
        CircularProgressIndicator(modifier = Modifier.height(18.dp), strokeWidth = 2.dp)
      }
      else {
        Text(text = stringResource(2131755540))
      }
    }
    3 -> {
      // The text and the permission checker are emitted as siblings, with no layout of their own.
      Text(text = stringResource(2131755135), fontWeight = FontWeight.SemiBold)
      PermissionChecker(currentState as SetupState)
    }
    4 -> {
      val status = currentState as SpeechStatusHolder
      Text(text = status.label, textAlign = TextAlign.Center)
    }
    5 -> {
      val dateState = currentState as DatePickerState
      // With the mode toggle hidden, the user cannot switch to text input and only the calendar
      // picker is offered.
      DatePicker(state = dateState, showModeToggle = false)
    }
    6 -> {
      val assistant = currentState as AssistantUiState
      // The busy check swaps the start icon for a spinner, while the label after it stays the
      // same.
      if (assistant.isBusy()) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
      }
      else {
        Icon(imageVector = startIcon(), contentDescription = null)
      }
      // As in slot 0, padding applies to both sides, so the gap is twice Spacing.iconGap.
      Spacer(Modifier.padding(horizontal = Spacing.iconGap))
      Text(text = stringResource(2131756208))
    }
    7 -> {
      val selected = currentState as SelectedItem
      Icon(contentDescription = stringResource(2131755355), imageVector = openIcon())
      Spacer(Modifier.padding(horizontal = Spacing.iconGap))
      // The selected item's name is passed as a format argument to the string resource.
      Text(text = stringResource(2131756556, selected.item.name))
    }
    8 -> {
      // This is the only branch that reads scope.
      val padding = scope as PaddingValues
      @Suppress("UNCHECKED_CAST")
      val curneState = currentState as State<CatalogState>
      when (val value = curneState.value) {
        CatalogState.Loading -> {
          Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            CircularProgressIndicator()
          }
        }
        // The empty case adds Spacing.contentPadding on top of the padding from scope. The loading
        // case uses only the padding from scope.
        CatalogState.Empty -> {
          Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(Spacing.contentPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
          ) {
            Text(text = stringResource(2131755797))
          }
        }
        is LoadedState -> SelectionContainer {
          CatalogContent(padding, value)
        }
      }
    }
    9 -> {
      val viewModel = currentState as RuntimeViewModel
      // Slots 9 and 10 draw the same refresh button and differ only in which view model's refresh
      // the click calls.
      IconButton(onClick = viewModel::refresh) {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
      }
    }
    10 -> {
      val viewModel = currentState as ScreenViewModel
      IconButton(onClick = viewModel::refresh) {
        Icon(imageVector = Icons.Default.Refresh, contentDescription = null)
      }
    }
    11 -> {
      val status2 = currentState as SpeechStatus
      // PREPARING and SPEAKING both count as active and show the stop icon. Any other status shows
      // the start icon, and the same test picks the text below.
      val icon = if (status2 == SpeechStatus.PREPARING || status2 == SpeechStatus.SPEAKING) stopIcon() else startIcon()
      Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(18.dp))
      Spacer(Modifier.width(6.dp))
      Text(text = stringResource(if (status2 == SpeechStatus.PREPARING || status2 == SpeechStatus.SPEAKING) 2131756537 else 2131756535))
    }
    12 -> {
      val state2 = currentState as ChatMessageState
      // While sending, a spinner of the same 20 dp size replaces the submit icon, so the text does
      // not shift.
      if (state2.isSending) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
      }
      else {
        Icon(imageVector = submitIcon(), contentDescription = stringResource(2131755348), modifier = Modifier.size(20.dp))
      }
      Spacer(Modifier.width(8.dp))
      Text(text = if (state2.isUpdate) stringResource(2131756136) else stringResource(2131756144), fontWeight = FontWeight.SemiBold)
    }
    else -> {
      // Every index outside 0 to 12 lands here, including negative ones. The header receives only
      // the list's size, and the elements are never read.
      val cur = currentState as List<*>
      SectionHeader(stringResource(2131755526), cur.size)
    }
  }
}
