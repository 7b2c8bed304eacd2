/*
 * Builds the content transform for switching between back-stack entries and gives each route a
 * stored layering score. When the initial entry is still in the current items, the target route's
 * score becomes the initial score plus a step of 0, 1 or -1. That score is passed to
 * ContentTransform as the target's z-index, next to the enter, exit and size transforms from the
 * three injected mappers. The scores map is changed on every call, so scores carry over between
 * transitions.
 */
package app.state

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.ComposeNavigator

class ChoiceScoreMapper(
    private val scores: MutableMap<String, Float>,
    private val config: ComposeNavigator,
    private val entryMapper: (Any?) -> Any?,
    private val stateMapper: (Any?) -> Any?,
    private val scoreMapper: (Any?) -> Any?,
    private val itemsState: State<*>,
    private val isEnabled: MutableState<Boolean>,
) : (Any?) -> Any? {
    override fun invoke(p0: Any?): Any? {
        val scope = p0 as AnimatedContentTransitionScope<*>
        val currentItems = itemsState.value as List<*>
        
        if (scope.initialState in currentItems) {
            val id = (scope.initialState as NavBackStackEntry).id
            // A route seen for the first time is stored at 0 before it is used, so later lookups
            // find it.
            val currentScore = scores[id] ?: 0.0f.also { scores[(scope.initialState as NavBackStackEntry).id] = it }
            
            // A new target is layered one step above the initial entry, or one below when reversed
            var delta = 0.0f
            // When both sides have the same route, delta stays 0 and the target keeps the initial
            // score.
            if ((scope.targetState as NavBackStackEntry).id != (scope.initialState as NavBackStackEntry).id) {
                // A pop: the navigator's back stack no longer holds the initial entry.
                val isPop = scope.initialState !in config.backStack.value
                delta = if (isPop || isEnabled.value) -1f else 1f
            }
            
            // Example: an initial score of 2 and a different target gives 3, or 1 when either flag
            // is set. This overwrites any earlier score for the target route.
            val newScore = currentScore + delta
            scores[(scope.targetState as NavBackStackEntry).id] = newScore
            
            val entry = entryMapper.invoke(scope) as EnterTransition
            val state = stateMapper.invoke(scope) as ExitTransition
            val score = scoreMapper.invoke(scope) as SizeTransform?
            
            return ContentTransform(entry, state, newScore, score)
        }
        
        // An initial entry that is no longer in the list gets no animation.
        return EnterTransition.None togetherWith ExitTransition.None
    }
}
