/*
 * Performs one navigation step on the captured F1.I_2, chosen by the event number. Many events
 * just call n(). Others call the static F1.I_2.m with a route string and the fixed arguments null
 * and 6. Events 5, 7, 10 and 11 instead call l with a route and a callback object built on the
 * spot. Every branch returns Unit.
 */
package app.ui2;

import app.runtime.SwitchFunction;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NavigationActions implements Function0 {

    public final int event;
    public final F1.I_2 navigator;

    public NavigationActions(F1.I_2 navHostController, int r2) {
        this.event = r2;
        this.navigator = navHostController;
    }

    @Override
    public final Object invoke() {
        // Events 0, 2, 3, 4, 6, 8, 9 and 25 through 28 all call n(). Any number outside 0 to 28
        // falls to the default, which calls n() too, so an unknown event never throws.
        switch (this.event) {
            case 0:
                this.navigator.n();
                return Unit.INSTANCE;
            case 1:
                // Events 1 and 10 both target android-setup: event 1 through m, event 10 through l
                // with a HandleEventContinuation(9) callback.
                F1.I_2.m(navigator, "android-setup", null, 6);
                return Unit.INSTANCE;
            case 2:
                this.navigator.n();
                return Unit.INSTANCE;
            case 3:
                this.navigator.n();
                return Unit.INSTANCE;
            case 4:
                this.navigator.n();
                return Unit.INSTANCE;
            case 5:
                {
                    // In the l branches, the route string is what picks the destination; the local
                    // variable names do not match the routes they are paired with. Here event 5
                    // sends settings with SwitchFunction(29).
                    SwitchFunction scheduleEdit = new SwitchFunction(29);
                    this.navigator.l("settings", scheduleEdit);
                    return Unit.INSTANCE;
                }
            case 6:
                this.navigator.n();
                return Unit.INSTANCE;
            case 7:
                {
                    HandleEventContinuation remoteConnection = new HandleEventContinuation(2);
                    // Event 7 is the create action that ScheduleScreenContent wires up; it sends
                    // schedule-edit with HandleEventContinuation(2).
                    this.navigator.l("schedule-edit", remoteConnection);
                    return Unit.INSTANCE;
                }
            case 8:
                this.navigator.n();
                return Unit.INSTANCE;
            case 9:
                this.navigator.n();
                return Unit.INSTANCE;
            case 10:
                {
                    HandleEventContinuation workspaces = new HandleEventContinuation(9);
                    this.navigator.l("android-setup", workspaces);
                    return Unit.INSTANCE;
                }
            case 11:
                {
                    HandleEventContinuation settingsMcp = new HandleEventContinuation(8);
                    // Events 11 and 21 both reach remote-connection: event 11 through l with a
                    // callback, event 21 through m.
                    this.navigator.l("remote-connection", settingsMcp);
                    return Unit.INSTANCE;
                }
            case 12:
                // Events 12 through 24 form a block that opens one fixed route each through m,
                // always with null and 6.
                F1.I_2.m(navigator, "settings-voice", null, 6);
                return Unit.INSTANCE;
            case 13:
                F1.I_2.m(navigator, "settings-agent-opencode", null, 6);
                return Unit.INSTANCE;
            case 14:
                F1.I_2.m(navigator, "settings-agent-instructions", null, 6);
                return Unit.INSTANCE;
            case 15:
                F1.I_2.m(navigator, "settings-project-actions", null, 6);
                return Unit.INSTANCE;
            case 16:
                F1.I_2.m(navigator, "settings-account", null, 6);
                return Unit.INSTANCE;
            case 17:
                F1.I_2.m(navigator, "settings-github", null, 6);
                return Unit.INSTANCE;
            case 18:
                F1.I_2.m(navigator, "local-runtime-management", null, 6);
                return Unit.INSTANCE;
            case 19:
                F1.I_2.m(navigator, "guest-browser", null, 6);
                return Unit.INSTANCE;
            case 20:
                F1.I_2.m(navigator, "settings-mcp", null, 6);
                return Unit.INSTANCE;
            case 21:
                F1.I_2.m(navigator, "remote-connection", null, 6);
                return Unit.INSTANCE;
            case 22:
                F1.I_2.m(navigator, "workspaces", null, 6);
                return Unit.INSTANCE;
            case 23:
                F1.I_2.m(navigator, "settings-server-info", null, 6);
                return Unit.INSTANCE;
            case 24:
                F1.I_2.m(navigator, "settings-legal", null, 6);
                return Unit.INSTANCE;
            case 25:
                this.navigator.n();
                return Unit.INSTANCE;
            case 26:
                this.navigator.n();
                return Unit.INSTANCE;
            case 27:
                this.navigator.n();
                return Unit.INSTANCE;
            case 28:
                this.navigator.n();
                return Unit.INSTANCE;
            default:
                this.navigator.n();
                return Unit.INSTANCE;
        }
    }

}
