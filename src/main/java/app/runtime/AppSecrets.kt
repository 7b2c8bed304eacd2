/*
 * The app's stored secrets (the provider API keys among the preferences), as the dependency graph
 * hands them to the request handler and the provider settings.
 */
package app.runtime

import app.preferences.PreferenceStore

class AppSecrets(val store: PreferenceStore)
