/*
 * Performs one navigation step on the captured NavHostController, chosen by the event number. Many
 * events just pop the back stack. Others navigate to a route with no options. Events 5, 7, 10 and
 * 11 instead navigate with a route and an options callback built on the spot. Every branch returns
 * Unit.
 */
package app.ui2;

import androidx.navigation.NavHostController;


import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NavigationActions implements Function0 {

    public final int event;
    public final NavHostController navigator;

    public NavigationActions(NavHostController navHostController, int r2) {
        this.event = r2;
        this.navigator = navHostController;
    }

    @Override
    public final Object invoke() {
        // Events 0, 2, 3, 4, 6, 8, 9 and 25 through 28 all pop the back stack. Any number outside 0
        // to 28 falls to the default, which pops too, so an unknown event never throws.
        switch (this.event) {
            case 0:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 1:
                // Events 1 and 10 both target android-setup: event 1 with no options, event 10 with a
                // HandleEventContinuation(9) callback.
                navigator.navigate("android-setup", null, null);
                return Unit.INSTANCE;
            case 2:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 3:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 4:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 5:
                {
                    // In the branches with options, the route string is what picks the destination; the local
                    // variable names do not match the routes they are paired with. Here event 5
                    // sends settings with the single-top options (SwitchFunction's, kind 29).
                    HandleEventContinuation scheduleEdit = new HandleEventContinuation(29);
                    this.navigator.navigate("settings", scheduleEdit);
                    return Unit.INSTANCE;
                }
            case 6:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 7:
                {
                    HandleEventContinuation remoteConnection = new HandleEventContinuation(2);
                    // Event 7 is the create action that ScheduleScreenContent wires up; it sends
                    // schedule-edit with HandleEventContinuation(2).
                    this.navigator.navigate("schedule-edit", remoteConnection);
                    return Unit.INSTANCE;
                }
            case 8:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 9:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 10:
                {
                    HandleEventContinuation workspaces = new HandleEventContinuation(9);
                    this.navigator.navigate("android-setup", workspaces);
                    return Unit.INSTANCE;
                }
            case 11:
                {
                    HandleEventContinuation settingsMcp = new HandleEventContinuation(8);
                    // Events 11 and 21 both reach remote-connection: event 11 with a callback,
                    // event 21 without.
                    this.navigator.navigate("remote-connection", settingsMcp);
                    return Unit.INSTANCE;
                }
            case 12:
                // Events 12 through 24 form a block that opens one fixed route each, with no options.
                navigator.navigate("settings-voice", null, null);
                return Unit.INSTANCE;
            case 13:
                navigator.navigate("settings-agent-opencode", null, null);
                return Unit.INSTANCE;
            case 14:
                navigator.navigate("settings-agent-instructions", null, null);
                return Unit.INSTANCE;
            case 15:
                navigator.navigate("settings-project-actions", null, null);
                return Unit.INSTANCE;
            case 16:
                navigator.navigate("settings-account", null, null);
                return Unit.INSTANCE;
            case 17:
                navigator.navigate("settings-github", null, null);
                return Unit.INSTANCE;
            case 18:
                navigator.navigate("local-runtime-management", null, null);
                return Unit.INSTANCE;
            case 19:
                navigator.navigate("guest-browser", null, null);
                return Unit.INSTANCE;
            case 20:
                navigator.navigate("settings-mcp", null, null);
                return Unit.INSTANCE;
            case 21:
                navigator.navigate("remote-connection", null, null);
                return Unit.INSTANCE;
            case 22:
                navigator.navigate("workspaces", null, null);
                return Unit.INSTANCE;
            case 23:
                navigator.navigate("settings-server-info", null, null);
                return Unit.INSTANCE;
            case 24:
                navigator.navigate("settings-legal", null, null);
                return Unit.INSTANCE;
            case 25:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 26:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 27:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            case 28:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
            default:
                this.navigator.popBackStack();
                return Unit.INSTANCE;
        }
    }

}
