/*
 * Two parts DefinitionDispatcher hands the on-device runtime's assembly (kinds 1 and 3): the
 * download engine over the app's HTTP client, and the installer factory over the runtime folder.
 * LocalRuntimeInstaller does their work in this tree; they keep what they are given.
 */
package app.actions

import java.io.File
import okhttp3.OkHttpClient

class LocalAdbEngine(val client: OkHttpClient, val source: Any?, val kind: Int)

class RuntimeInstallerFactory(val runtimeDir: File, val kind: Int)
