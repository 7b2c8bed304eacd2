/* The agent notifications under the name the notification callbacks use (PermissionNotifier). */
package app.permission

typealias NotificationHelper = PermissionNotifier
