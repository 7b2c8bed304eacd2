/* The stored agent choice is the app settings' agent id. */
package agentstore

typealias AgentPreferences = app.settings.AppSettingsRepository
