/*
 * The name AppNavGraph gives SwitchFunction where it builds the schedule routes' scheduleId
 * argument (kinds 27 and 28).
 */
package app.runtime

typealias RouteArgumentSpec = SwitchFunction
