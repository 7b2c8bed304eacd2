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

import app.schedule.ScheduleAlarms;
import app.schedule.ScheduleListScreenKt;
import app.schedule.ScheduleRepository;

import com.dalvaro.andcode.AndCodeApplication;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.reflect.KFunction;
import kotlinx.coroutines.CoroutineScope;

public final class ScheduleScreenContent implements Function4 {

    public final AndCodeApplication application;
    public final E0.h1 saver;
    public final CoroutineScope scope;
    public final P.Y1_2 hostState;
    public final F1.I_2 navigator;
    public final ScheduleRepository repository;
    public final Context context;
    public final S.V0_2 schedulesState;
    public final S.V0_2 recentRunsState;
    public final S.V0_2 workspacesState;

    public ScheduleScreenContent(AndCodeApplication application, E0.h1 saver, CoroutineScope scope,
            P.Y1_2 hostState, F1.I_2 navigator, ScheduleRepository repository, Context context,
            S.Y_2 schedulesState, S.Y_2 recentRunsState, S.Y_2 workspacesState) {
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
        r.i_2 animatedScope = (r.i_2) obj;
        F1.l_2 entry = (F1.l_2) obj2;
        S.q_2 composer = (S.q_2) obj3;
        // r.c_2.m is handed the flags, the animated scope and the entry, each with a parameter
        // label. Nothing else is read from those two arguments.
        r.c_2.m((Number) obj4, animatedScope, "$this$composable", entry, "it");
        H.v_2 connectionDefaults = RemoteScreenKeys.DEFAULTS;
        // The three lists are read once per invocation and cast without a null check.
        List schedules = (List) this.schedulesState.getValue();
        List recentRuns = (List) this.recentRunsState.getValue();
        List workspaces = (List) this.workspacesState.getValue();
        AndCodeApplication application = this.application;
        // scheduleAlarms() is called three times, once each for nextFireAt, exactAlarmsAllowed and
        // rescheduleAll. Each remembered reference is keyed on the instance its own call returned,
        // so a new instance rebuilds only that reference.
        ScheduleAlarms alarms = application.scheduleAlarms();
        // Each a0(key) to q(false) span holds remembered values built the same way. The captured
        // objects are checked with h or f and the results ORed together. If anything changed, or
        // P() returned S.m_2.a, a new object is built and stored with k0.
        composer.a0(-2029980020);
        boolean alarmsChanged = composer.h(alarms);
        Object nextFireAtRef = composer.P();
        S.S_2 empty = S.m_2.a;
        if (alarmsChanged || nextFireAtRef == empty) {
            // alarms.nextFireAt is wrapped as a one-argument function. The descriptor string gives
            // its signature, and the trailing 0 and 7 are passed as given.
            nextFireAtRef = new UnaryMemberReference(1, alarms, ScheduleAlarms.class, "nextFireAt",
                    "nextFireAt(Lcom/example/andcode/data/schedule/Schedule;)Ljava/time/Instant;", 0, 7);
            composer.k0(nextFireAtRef);
        }
        KFunction nextFireAtFunction = (KFunction) nextFireAtRef;
        composer.q(false);
        Function1 nextFireAt = (Function1) nextFireAtFunction;
        composer.a0(-2029977475);
        E0.h1 saver = this.saver;
        boolean saverChanged = composer.f(saver);
        CoroutineScope scope = this.scope;
        // The save action is rebuilt when saver, scope or hostState changes. saver and hostState
        // are checked with f, and scope with h.
        boolean scopeChanged = saverChanged | composer.h(scope);
        P.Y1_2 hostState = this.hostState;
        boolean hostChanged = scopeChanged | composer.f(hostState);
        Object saveAction = composer.P();
        if (hostChanged || saveAction == empty) {
            // Variant 1 of ActionRunner does the same as variant 0: it calls
            // RemoteScreenKeys.save.
            saveAction = new ActionRunner(saver, scope, hostState, 1);
            composer.k0(saveAction);
        }
        Function0 onSave = (Function0) saveAction;
        composer.q(false);
        composer.a0(-2029975305);
        F1.I_2 navigator = this.navigator;
        boolean navigatorChanged = composer.h(navigator);
        Object createAction = composer.P();
        if (navigatorChanged || createAction == empty) {
            // Event 7 navigates to schedule-edit with a HandleEventContinuation callback.
            createAction = new NavigationActions(navigator, 7);
            composer.k0(createAction);
        }
        Function0 onCreate = (Function0) createAction;
        // The edit and open callbacks each take their change flag from r.c_2.n, called with the
        // composer, false, a group key and navigator. They differ only in NavigationCallback
        // variant, 2 (schedule-edit) for edit and 1 (schedule-detail) for open.
        boolean editChanged = r.c_2.n(composer, false, -2029971211, navigator);
        Object editAction = composer.P();
        if (editChanged || editAction == empty) {
            editAction = new NavigationCallback(navigator, 2);
            composer.k0(editAction);
        }
        Function1 onEdit = (Function1) editAction;
        boolean openChanged = r.c_2.n(composer, false, -2029964461, navigator);
        Object openAction = composer.P();
        if (openChanged || openAction == empty) {
            openAction = new NavigationCallback(navigator, 1);
            composer.k0(openAction);
        }
        Function1 onOpen = (Function1) openAction;
        // This single q(false) comes after the create, edit and open values.
        composer.q(false);
        composer.a0(-2029957442);
        ScheduleRepository repository = this.repository;
        boolean repositoryChanged = composer.h(repository);
        Context context = this.context;
        boolean contextChanged = repositoryChanged | composer.h(context);
        Object runAction = composer.P();
        if (contextChanged || runAction == empty) {
            // The run action is keyed on both repository and context, so a new Context instance
            // also rebuilds it.
            runAction = new ScheduleRunAction(repository, context, 0);
            composer.k0(runAction);
        }
        Function1 onRun = (Function1) runAction;
        composer.q(false);
        composer.a0(-2029942554);
        // Delete and setEnabled read this.repository again, each in its own group keyed only on
        // the repository.
        ScheduleRepository deleteRepository = this.repository;
        boolean deleteChanged = composer.h(deleteRepository);
        Object deleteRef = composer.P();
        if (deleteChanged || deleteRef == empty) {
            deleteRef = new UnaryMemberReference(1, deleteRepository, ScheduleRepository.class, "delete",
                    "delete(Ljava/lang/String;)V", 0, 8);
            composer.k0(deleteRef);
        }
        KFunction deleteFunction = (KFunction) deleteRef;
        composer.q(false);
        Function1 onDelete = (Function1) deleteFunction;
        composer.a0(-2029940086);
        ScheduleRepository enabledRepository = this.repository;
        boolean enabledChanged = composer.h(enabledRepository);
        Object setEnabledRef = composer.P();
        if (enabledChanged || setEnabledRef == empty) {
            // setEnabled takes an id string and a boolean. It therefore becomes a two-argument
            // function built with E0.t_2 rather than UnaryMemberReference.
            setEnabledRef = new E0.t_2(2, enabledRepository, ScheduleRepository.class, "setEnabled",
                    "setEnabled(Ljava/lang/String;Z)V", 0, 12);
            composer.k0(setEnabledRef);
        }
        KFunction setEnabledFunction = (KFunction) setEnabledRef;
        composer.q(false);
        Function2 onSetEnabled = (Function2) setEnabledFunction;
        ScheduleAlarms exactAlarms = application.scheduleAlarms();
        composer.a0(-2029937388);
        boolean exactChanged = composer.h(exactAlarms);
        Object exactRef = composer.P();
        if (exactChanged || exactRef == empty) {
            // exactAlarmsAllowed and rescheduleAll take no arguments, so both are wrapped as
            // zero-argument functions.
            exactRef = new NullaryMemberReference(0, exactAlarms, ScheduleAlarms.class, "exactAlarmsAllowed",
                    "exactAlarmsAllowed()Z", 0, 17);
            composer.k0(exactRef);
        }
        KFunction exactFunction = (KFunction) exactRef;
        composer.q(false);
        Function0 exactAlarmsAllowed = (Function0) exactFunction;
        ScheduleAlarms rescheduleAlarms = application.scheduleAlarms();
        composer.a0(-2029928465);
        boolean rescheduleChanged = composer.h(rescheduleAlarms);
        Object rescheduleRef = composer.P();
        if (rescheduleChanged || rescheduleRef == empty) {
            rescheduleRef = new NullaryMemberReference(0, rescheduleAlarms, ScheduleAlarms.class, "rescheduleAll",
                    "rescheduleAll()V", 0, 16);
            composer.k0(rescheduleRef);
        }
        KFunction rescheduleFunction = (KFunction) rescheduleRef;
        composer.q(false);
        // Arguments go in this order: the three lists, nextFireAt, save, create, edit, open, run,
        // delete, setEnabled, exactAlarmsAllowed and rescheduleAll, then the composer and two zero
        // flags.
        ScheduleListScreenKt.ScheduleListScreen(schedules, recentRuns, workspaces, nextFireAt, onSave, onCreate,
                onEdit, onOpen, onRun, onDelete, onSetEnabled, exactAlarmsAllowed, (Function0) rescheduleFunction,
                composer, 0, 0);
        return Unit.INSTANCE;
    }
}
