/*
 * The session-monitor handlers under the name DefinitionDispatcher kind 9 gives them, and the
 * provider credentials kind 24 hands PortRuntime (built as RequestHandler with five arguments).
 */
package app.session.stream

import app.preferences.PreferenceStore
import app.runtime.AppSecrets
import app.runtime.CredentialScanner
import app.runtime.ProviderConfigWriter
import org.koin.core.scope.Scope

typealias StreamEventHandler = RequestHandler

class RuntimeCredentials(
    val scope: Scope,
    val secrets: AppSecrets,
    val configWriter: ProviderConfigWriter,
    val settings: PreferenceStore,
    val scanner: CredentialScanner,
)

fun RequestHandler(
    scope: Scope,
    secrets: AppSecrets,
    configWriter: ProviderConfigWriter,
    settings: PreferenceStore,
    scanner: CredentialScanner,
): RuntimeCredentials = RuntimeCredentials(scope, secrets, configWriter, settings, scanner)
