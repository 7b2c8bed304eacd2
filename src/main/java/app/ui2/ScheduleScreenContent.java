/*
 * Draws the schedule list screen as a four-argument content lambda. It reads the current
 * schedules, recent runs and workspaces from three states, then builds the callbacks for
 * ScheduleListScreen. Each callback is remembered in the composer and rebuilt only when an object
 * it captures changes. They are member references on ScheduleAlarms and ScheduleRepository, an
 * ActionRunner for saving, NavigationActions event 7 for creating, NavigationCallback variants 2
 * and 1 for editing and opening, and a ScheduleRunAction for running. The callbacks and the three
 * lists go to ScheduleListScreen in one call.
 */
package app.ui2;

import android.content.Context;

import androidx.compose.animation.AnimatedContentScope;
import androidx.compose.material3.DrawerState;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.ui.focus.FocusManager;
import androidx.navigation.NavBackStackEntry;
import androidx.navigation.NavHostController;

import app.schedule.ScheduleAlarms;
import app.schedule.ScheduleListScreenKt;
import app.schedule.ScheduleRepository;

import com.dalvaro.andcode.AndCodeApplication;
import com.dalvaro.andcode.data.schedule.Schedule;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlinx.coroutines.CoroutineScope;

public final class ScheduleScreenContent implements Function4 {

    public final AndCodeApplication application;
    public final FocusManager saver;
    public final CoroutineScope scope;
    public final DrawerState hostState;
    public final NavHostController navigator;
    public final ScheduleRepository repository;
    public final Context context;
    public final State schedulesState;
    public final State recentRunsState;
    public final State workspacesState;

    public ScheduleScreenContent(AndCodeApplication application, FocusManager saver, CoroutineScope scope,
            DrawerState hostState, NavHostController navigator, ScheduleRepository repository, Context context,
            MutableState schedulesState, MutableState recentRunsState, MutableState workspacesState) {
        this.application = application;
        this.saver = saver;
        this.scope = scope;
        this.hostState = hostState;
        this.navigator = navigator;
        this.repository = repository;
        this.context = context;
        this.schedulesState = schedulesState;
        this.recentRunsState = recentRunsState;
        this.workspacesState = workspacesState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3, Object obj4) {
        AnimatedContentScope animatedScope = (AnimatedContentScope) obj;
        NavBackStackEntry entry = (NavBackStackEntry) obj2;
        Composer composer = (Composer) obj3;
        // Nothing else is read from the animated scope and the entry.
        // The three lists are read once per invocation and cast without a null check.
        List schedules = (List) this.schedulesState.getValue();
        List recentRuns = (List) this.recentRunsState.getValue();
        List workspaces = (List) this.workspacesState.getValue();
        AndCodeApplication application = this.application;
        // scheduleAlarms() is called three times, once each for nextFireAt, exactAlarmsAllowed and
        // rescheduleAll. Each remembered reference is keyed on the instance its own call returned,
        // so a new instance rebuilds only that reference.
        ScheduleAlarms alarms = application.scheduleAlarms();
        // Each startReplaceGroup(key) to endReplaceGroup() span holds remembered values built the
        // same way. The captured objects are checked with changedInstance or changed and the
        // results ORed together. If anything changed, or nothing is remembered yet (Empty), a new
        // object is built and stored with updateRememberedValue.
        composer.startReplaceGroup(-2029980020);
        boolean alarmsChanged = composer.changedInstance(alarms);
        Object nextFireAtRef = composer.rememberedValue();
        Object empty = Composer.Companion.getEmpty();
        if (alarmsChanged || nextFireAtRef == empty) {
            // alarms.nextFireAt is wrapped as a one-argument function. The descriptor string gives
            // its signature, and the trailing 0 and 7 are passed as given (UnaryMemberReference
            // is ActionFunctionAdapter).
            nextFireAtRef = new ActionFunctionAdapter(1, alarms, ScheduleAlarms.class, "nextFireAt",
                    "nextFireAt(Lcom/example/andcode/data/schedule/Schedule;)Ljava/time/Instant;", 0, 7);
            composer.updateRememberedValue(nextFireAtRef);
        }
        composer.endReplaceGroup();
        Function1 nextFireAt = (Function1) nextFireAtRef;
        composer.startReplaceGroup(-2029977475);
        FocusManager saver = this.saver;
        boolean saverChanged = composer.changed(saver);
        CoroutineScope scope = this.scope;
        // The save action is rebuilt when saver, scope or hostState changes. saver and hostState
        // are checked with changed, and scope with changedInstance.
        boolean scopeChanged = saverChanged | composer.changedInstance(scope);
        DrawerState hostState = this.hostState;
        boolean hostChanged = scopeChanged | composer.changed(hostState);
        Object saveAction = composer.rememberedValue();
        if (hostChanged || saveAction == empty) {
            // Variant 1 of ActionRunner does the same as variant 0: it calls
            // RemoteScreenKeys.save.
            saveAction = new ActionRunner(saver, scope, hostState, 1);
            composer.updateRememberedValue(saveAction);
        }
        Function0 onSave = (Function0) saveAction;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-2029975305);
        NavHostController navigator = this.navigator;
        boolean navigatorChanged = composer.changedInstance(navigator);
        Object createAction = composer.rememberedValue();
        if (navigatorChanged || createAction == empty) {
            // Event 7 navigates to schedule-edit with a HandleEventContinuation callback.
            createAction = new NavigationActions(navigator, 7);
            composer.updateRememberedValue(createAction);
        }
        Function0 onCreate = (Function0) createAction;
        // The edit and open callbacks each take their change flag from nextGroup, called with the
        // composer, a group key and navigator. They differ only in NavigationCallback
        // (NavigationActions2) variant, 2 (schedule-edit) for edit and 1 (schedule-detail) for open.
        boolean editChanged = nextGroup(composer, -2029971211, navigator);
        Object editAction = composer.rememberedValue();
        if (editChanged || editAction == empty) {
            editAction = new NavigationActions2(navigator, 2);
            composer.updateRememberedValue(editAction);
        }
        Function1 onEdit = (Function1) editAction;
        boolean openChanged = nextGroup(composer, -2029964461, navigator);
        Object openAction = composer.rememberedValue();
        if (openChanged || openAction == empty) {
            openAction = new NavigationActions2(navigator, 1);
            composer.updateRememberedValue(openAction);
        }
        Function1 onOpen = (Function1) openAction;
        // This single endReplaceGroup comes after the create, edit and open values.
        composer.endReplaceGroup();
        composer.startReplaceGroup(-2029957442);
        ScheduleRepository repository = this.repository;
        boolean repositoryChanged = composer.changedInstance(repository);
        Context context = this.context;
        boolean contextChanged = repositoryChanged | composer.changedInstance(context);
        Object runAction = composer.rememberedValue();
        if (contextChanged || runAction == empty) {
            // The run action is keyed on both repository and context, so a new Context instance
            // also rebuilds it.
            runAction = new ScheduleRunAction(repository, context, 0);
            composer.updateRememberedValue(runAction);
        }
        Function1 onRun = (Function1) runAction;
        composer.endReplaceGroup();
        composer.startReplaceGroup(-2029942554);
        // Delete and setEnabled read this.repository again, each in its own group keyed only on
        // the repository.
        ScheduleRepository deleteRepository = this.repository;
        boolean deleteChanged = composer.changedInstance(deleteRepository);
        Object deleteRef = composer.rememberedValue();
        if (deleteChanged || deleteRef == empty) {
            deleteRef = new ActionFunctionAdapter(1, deleteRepository, ScheduleRepository.class, "delete",
                    "delete(Ljava/lang/String;)V", 0, 8);
            composer.updateRememberedValue(deleteRef);
        }
        composer.endReplaceGroup();
        Function1 onDelete = (Function1) deleteRef;
        composer.startReplaceGroup(-2029940086);
        ScheduleRepository enabledRepository = this.repository;
        boolean enabledChanged = composer.changedInstance(enabledRepository);
        Object setEnabledRef = composer.rememberedValue();
        if (enabledChanged || setEnabledRef == empty) {
            // setEnabled takes an id string and a boolean. It therefore becomes a two-argument
            // function.
            setEnabledRef = (Function2<String, Boolean, Unit>) (id, enabled) -> {
                enabledRepository.setEnabled(id, enabled);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(setEnabledRef);
        }
        composer.endReplaceGroup();
        Function2 onSetEnabled = (Function2) setEnabledRef;
        ScheduleAlarms exactAlarms = application.scheduleAlarms();
        composer.startReplaceGroup(-2029937388);
        boolean exactChanged = composer.changedInstance(exactAlarms);
        Object exactRef = composer.rememberedValue();
        if (exactChanged || exactRef == empty) {
            // exactAlarmsAllowed and rescheduleAll take no arguments, so both are wrapped as
            // zero-argument functions.
            exactRef = (Function0<Boolean>) exactAlarms::exactAlarmsAllowed;
            composer.updateRememberedValue(exactRef);
        }
        composer.endReplaceGroup();
        Function0 exactAlarmsAllowed = (Function0) exactRef;
        ScheduleAlarms rescheduleAlarms = application.scheduleAlarms();
        composer.startReplaceGroup(-2029928465);
        boolean rescheduleChanged = composer.changedInstance(rescheduleAlarms);
        Object rescheduleRef = composer.rememberedValue();
        if (rescheduleChanged || rescheduleRef == empty) {
            rescheduleRef = (Function0<Unit>) () -> { rescheduleAlarms.rescheduleAll(); return Unit.INSTANCE; };
            composer.updateRememberedValue(rescheduleRef);
        }
        composer.endReplaceGroup();
        // Arguments go in this order: the three lists, nextFireAt, save, create, edit, open, run,
        // delete, setEnabled, exactAlarmsAllowed and rescheduleAll, then the composer and two zero
        // flags.
        ScheduleListScreenKt.ScheduleListScreen(schedules, recentRuns, workspaces, nextFireAt, onSave, onCreate,
                onEdit, onOpen, onRun, onDelete, onSetEnabled, exactAlarmsAllowed, (Function0) rescheduleRef,
                composer, 0, 0);
        return Unit.INSTANCE;
    }

    /** Ends the open replace group and starts the next one with [key]; whether [value] changed. */
    private static boolean nextGroup(Composer composer, int key, Object value) {
        composer.endReplaceGroup();
        composer.startReplaceGroup(key);
        return composer.changedInstance(value);
    }
}
