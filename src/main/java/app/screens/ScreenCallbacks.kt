/* The navigation options of the steps that name them ScreenCallbacks: launched single top (HandleEventContinuation). */
package app.screens

typealias ScreenCallbacks = app.ui2.HandleEventContinuation
