/*
 * The schedules route: a top bar with the drawer button and "new schedule", then the list
 * (ScheduleScreenContent) with each schedule's next fire time, its runtime and the state of its
 * newest run. Whether exact alarms are allowed is asked again each time the screen resumes, so the
 * hint leaves once the user has allowed them (and the alarms are set again then). "Run now"
 * reports the start in a snackbar.
 */
package app.schedule

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import app.runtime.AgentRuntime
import com.dalvaro.andcode.R
import com.dalvaro.andcode.data.schedule.Schedule
import com.dalvaro.andcode.data.schedule.ScheduleExecution
import java.time.Instant

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduleListScreen(
    schedules: List<Schedule>,
    recentRuns: List<ScheduleExecution>,
    workspaces: List<AgentRuntime>,
    nextFireAt: (Schedule) -> Instant?,
    onOpenDrawer: () -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
    onOpen: (String) -> Unit,
    onRun: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSetEnabled: (String, Boolean) -> Unit,
    exactAlarmsAllowed: () -> Boolean,
    onRequestExactAlarms: () -> Unit,
) {
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    val message: MutableState<String?> = remember { mutableStateOf(null) }
    val exactAllowed = remember { mutableStateOf(exactAlarmsAllowed()) }
    val openMenu: MutableState<String?> = remember { mutableStateOf(null) }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { exactAllowed.value = exactAlarmsAllowed() }
    LaunchedEffect(message.value) { ClearQueryAction(snackbar, message).invokeSuspend() }
    val jobs = schedules.map { ScheduleJob(it.id, it, nextFireAt(it)) }
    val started = stringResource(R.string.schedule_run_started)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.schedule_title)) },
                navigationIcon = {
                    IconButton(onClick = onOpenDrawer) { Icon(Icons.Filled.Menu, stringResource(R.string.schedule_open_drawer)) }
                },
                actions = {
                    IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, stringResource(R.string.schedule_new)) }
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        ScheduleScreenContent(
            context,
            onRequestExactAlarms,
            jobs,
            workspaces,
            { onOpen(it.jobId) },
            recentRuns,
            { onRun(it.jobId); message.value = started.format(it.schedule.title) },
            { onEdit(it.jobId) },
            { onDelete(it.jobId) },
            { job, enabled -> onSetEnabled(job.jobId, enabled) },
            exactAllowed,
            openMenu,
        )(padding)
    }
}
