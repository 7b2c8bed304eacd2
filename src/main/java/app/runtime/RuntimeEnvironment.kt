/* The on-device runtime's installation (its folder and metadata), as UnitActionHandler kinds 5-6 name it. */
package app.runtime

typealias RuntimeEnvironment = LocalRuntimeInstaller
