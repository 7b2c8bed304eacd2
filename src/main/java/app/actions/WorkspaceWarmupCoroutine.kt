/*
 * Feeds every warmup tracker update into a collector. The `Nothing` return type means the call
 * ends only through cancellation or an exception.
 */
package app.actions

import com.dalvaro.andcode.AndCodeApplication

import app.state.WarmupCollector
import app.state.WarmupStore

internal suspend fun workspaceWarmupCoroutine(
    app: AndCodeApplication,
    agent: WarmupStore,
): Nothing =
    app.warmupService().tracker.updates.collect(WarmupCollector(agent, 1, app))
