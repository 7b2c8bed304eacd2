/*
 * The names AppNavGraph gives route contents and callbacks that are classes of other names: the
 * schedule list route is ScheduleScreenContent, the menu button's callback that opens
 * the drawer is ActionRunner, the fixed-flag callback is ModeValueFactory, the callback that reads
 * (or writes) one state is StateUpdater.
 */
package app.ui2

typealias SchedulesRouteContent = ScheduleScreenContent
typealias ScopeLaunchCallback = ActionRunner
typealias FlagCallback = ModeValueFactory
typealias StateCallback = StateUpdater
