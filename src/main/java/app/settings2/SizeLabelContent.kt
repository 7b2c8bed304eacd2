/*
 * Shows a size readout above a slider bound to sizeState, with the range and label format chosen
 * by variant. Dragging the slider writes the new float back into the shared state, which
 * recomposes the label.
 */
package app.settings2

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.res.pluralStringResource
import com.dalvaro.andcode.R

@Composable
fun SizeLabelContent(variant: Int, sizeState: MutableFloatState) {
    val size = sizeState.floatValue
    when (variant) {
        0 -> Column {
            Text("${size.toInt()}sp")
            // Nine steps give 11 stops, so the value snaps to the whole numbers 12 through 22.
            Slider(value = size, onValueChange = { sizeState.floatValue = it }, valueRange = 12f..22f, steps = 9)
        }
        1 -> Column {
            Text("${size.toInt()}sp")
            Slider(value = size, onValueChange = { sizeState.floatValue = it }, valueRange = 10f..20f, steps = 9)
        }
        2 -> Column {
            Text(pluralStringResource(R.plurals.size_value_format_multiline, size.toInt(), size.toInt()))
            // 178 steps give 180 stops over 1..180, one for each integer; that integer also picks
            // the plural form.
            Slider(value = size, onValueChange = { sizeState.floatValue = it }, valueRange = 1f..180f, steps = 178)
        }
        else -> Column {
            Text(size.toInt().toString())
            // 98 steps split the span of 495 into 99 gaps of 5, so the stops fall at 5, 10, … 500.
            Slider(value = size, onValueChange = { sizeState.floatValue = it }, valueRange = 5f..500f, steps = 98)
        }
    }
}
