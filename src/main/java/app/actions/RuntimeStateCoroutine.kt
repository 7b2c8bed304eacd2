/*
 * Resolves the application's runtime environment and returns the result.
 */
package app.actions

import com.dalvaro.andcode.AndCodeApplication

internal suspend fun runtimeStateCoroutine(app: AndCodeApplication) =
    app.runtimeEnvironment().resolve()
