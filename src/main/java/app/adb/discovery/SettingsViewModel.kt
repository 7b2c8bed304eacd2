/* The Wireless debugging pairing (UnitActionHandler kinds 0-1, StringActionHandler kind 5) is the local runtime page's. */
package app.adb.discovery

typealias SettingsViewModel = workspace.RuntimeManagementViewModel
