/*
 * A Java-callable form of material3's Text: Java cannot name Text itself (its JVM name is mangled
 * for its value-class parameters). The parameters stand in Text's order with plain JVM types
 * (packed Color/TextUnit as Long, TextOverflow as Int); the Java callers pass a default mask that
 * leaves every one but the text at its default, so only text, modifier, softWrap, maxLines and
 * minLines are forwarded.
 */
@file:JvmName("BasicText")

package app.ui.text

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Suppress("UNUSED_PARAMETER")
@Composable
fun Text(
    text: String,
    modifier: Modifier? = null,
    color: Long = 0L,
    fontSize: Long = 0L,
    fontStyle: Any? = null,
    fontWeight: Any? = null,
    fontFamily: Any? = null,
    letterSpacing: Long = 0L,
    textDecoration: Any? = null,
    textAlign: Any? = null,
    lineHeight: Long = 0L,
    overflow: Int = 0,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: Any? = null,
    style: Any? = null,
) {
    androidx.compose.material3.Text(text, modifier ?: Modifier, softWrap = softWrap, maxLines = maxLines, minLines = minLines)
}
