/*
 * Renders the schedule screen as a column inside the scaffold padding. It shows an optional hint
 * banner, then either an empty-state message or a lazy list of events. The list body comes from
 * SessionListContent, built from the events, labels and every callback, and is cached with
 * remember so it is rebuilt only when one of those inputs changes. The visible and selectedKey
 * states belong to the caller: visible decides whether the banner shows, and selectedKey is handed
 * through to the list content without being read here.
 */
package app.schedule

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.runtime.AgentRuntime
import com.dalvaro.andcode.R
import com.dalvaro.andcode.data.schedule.ScheduleExecution

internal class ScheduleScreenContent(
    private val context: Context,
    private val host: () -> Unit,
    private val items: List<ScheduleJob>,
    private val labels: List<AgentRuntime>,
    private val onItemClick: (ScheduleJob) -> Unit,
    private val options: List<ScheduleExecution>,
    private val onDismiss: (ScheduleJob) -> Unit,
    private val onChange: (ScheduleJob) -> Unit,
    private val onRefresh: (ScheduleJob) -> Unit,
    private val onAction: (ScheduleJob, Boolean) -> Unit,
    private val visible: MutableState<Boolean>,
    private val selectedKey: MutableState<String?>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The banner appears only while visible is false, and tapping it calls host.
            if (!visible.value) {
                // Remembered per context and host, so the banner gets the same lambda across
                // recompositions unless one of those two changes.
                val onClick = remember(context, host) { { host() } }
                TtsScreenContent.HintBanner(onClick)
            }
            // An empty event list shows a centred icon and message in place of the list, so the
            // lazy column is never built with no items.
            if (items.isEmpty()) {
                Column(
                    modifier = Modifier.fillMaxWidth(1.0f).weight(1.0f)
                        .padding(horizontal = 24.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Icon(
                        imageVector = Icons.Filled.DateRange,
                        contentDescription = null,
                        modifier = Modifier.size(40.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(R.string.schedule_library_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else {
                // selectedKey is left out of the keys and the same MutableState instance is passed
                // along, so a change to its value alone does not rebuild this content.
                val content: LazyListScope.() -> Unit = remember(items, labels, onItemClick, options, onDismiss, onChange, onRefresh, onAction) {
                    { sessionListContent(
                        items,
                        labels,
                        onItemClick,
                        options,
                        onDismiss,
                        onChange,
                        onRefresh,
                        onAction,
                        selectedKey
                    ) }
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(1.0f).weight(1.0f),
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = content,
                )
            }
        }
    }
}
