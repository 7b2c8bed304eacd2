/*
 * The local runtime's install progress as the home screen shows it; ActionCallback publishes each
 * step of an install into it.
 */
package home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import data.InstallProgress

class LocalRuntimeViewModel {
    val installProgress: MutableState<InstallProgress?> = mutableStateOf(null)
}
