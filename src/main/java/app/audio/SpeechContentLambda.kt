/*
 * Renders one of several small composable bodies, chosen by variant, that all show the same text:
 * padded text, icon-and-label rows, single-line ellipsized rows, a lazy-list header, settings rows
 * and a content card. The Compose runtime calls invoke with a scope, a Composer and a changed
 * bitmask. Each branch casts these to the types its content needs, then may skip its group before
 * drawing. Variant 4 and the fallback nest a TextContentLambda that carries the same text.
 */
package app.audio

import com.dalvaro.andcode.R
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import theme.Dimens
import app.settings2.LazyHeader
import app.settings2.SettingsCard
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import ui.SettingsRow
import widgets.TextContentLambda

/**
 * text is shown by every branch, either directly, inside a formatted string or through a nested
 * lambda. variant selects the branch, and any value outside 0 to 8 falls to the content card.
 */
class SpeechContentLambda(
    val text: String,
    val variant: Int,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * The parameters are untyped, so the caller must pass the scope type the chosen branch casts
     * to, a Composer and a Number. Any mismatch throws ClassCastException. The result is always
     * Unit. The composable calls run in Content, invoked as the composable lambda it is.
     */
    override fun invoke(scope: Any?, composer: Any?, changed: Any?): Any {
        val content: @Composable () -> Unit = { Content(scope, composer, changed) }
        (content as ComposableLambda).invoke(composer as Composer, 1)
        return Unit
    }

    @Composable
    private fun Content(scope: Any?, composer: Any?, changed: Any?): Any {
        val modifier = Modifier
        val text = text
        when (variant) {
            0, 1 -> {
                scope as ColumnScope
                composer as Composer
                // Every branch repeats this skip check. With changed = 16, 16 and 17 gives 16, so
                // a skipping composer skips the group and nothing is emitted. With changed = 17 or
                // 0 the masked value is not 16, so the content is drawn.
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                Text(text, modifier.padding(14.dp))
            }
            2 -> {
                scope as RowScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                Icon(
                    imageVector = Icons.Filled.Folder,
                    contentDescription = null,
                    modifier = modifier.size(18.dp),
                )
                Spacer(modifier.width(8.dp))
                Text(
                    text = if (text.isBlank()) {
                        stringResource(R.string.speech_row_blank)
                    } else {
                        text
                    },
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            3 -> {
                scope as RowScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                Text(
                    text = text,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            4 -> {
                scope as LazyItemScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                LazyHeader(
                    text = stringResource(R.string.speech_section_title),
                    content = rememberComposableLambda(1425008322, true, TextContentLambda(text, 5)),
                )
            }
            5 -> {
                scope as RowScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                Icon(
                    Icons.Filled.Info,
                    stringResource(R.string.speech_notice_icon),
                )
                Spacer(
                    modifier.padding(horizontal = Dimens.iconSpacing),
                )
                // The text goes in as a format argument of the resource string rather than being
                // shown alone.
                Text(stringResource(R.string.speech_notice_text, text))
            }
            6, 8 -> {
                scope as LazyItemScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                SettingsRow(text)
            }
            7 -> {
                scope as LazyItemScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                // Variant 7 differs from 6 and 8 only by this top padding around the same settings
                // row.
                val rowModifier =
                    modifier.padding(top = Dimens.topPadding)
                Box(rowModifier) {
                    SettingsRow(text)
                }
            }
            else -> {
                scope as LazyItemScope
                composer as Composer
                if (((changed as Number).toInt() and 17) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    return Unit
                }
                SettingsCard(
                    content = rememberComposableLambda(1002901767, true, TextContentLambda(text, 25)),
                )
            }
        }
        return Unit
    }
}
