/*
 * The content of a section or card (a ColumnScope content) that shows one text, as
 * SpeechContentLambda nests it: variant 5 in a section, 25 in a card. The Compose runtime calls it
 * with the scope, a Composer and the changed flags.
 */
package widgets

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

class TextContentLambda(private val text: String, private val variant: Int) : (Any?, Composer, Int) -> Unit {
    override fun invoke(scope: Any?, composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { Text(text) }
        composableLambdaInstance(variant, true, content).invoke(composer, changed)
    }
}
